// Stand-in for Bukkit's PersistentDataType: how one kind of value is kept as an NBT tag.
package org.bukkit.persistence;

import java.util.function.Function;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.Tag;

public final class PersistentDataType<T> {
    public static final PersistentDataType<byte[]> BYTE_ARRAY = new PersistentDataType<>(
            ByteArrayTag::new, tag -> tag instanceof ByteArrayTag bytes ? bytes.getAsByteArray() : null);

    private final Function<T, Tag> toTag;
    private final Function<Tag, T> fromTag;

    private PersistentDataType(Function<T, Tag> toTag, Function<Tag, T> fromTag) {
        this.toTag = toTag;
        this.fromTag = fromTag;
    }

    Tag toTag(T value) {
        return toTag.apply(value);
    }

    /** Null when the tag holds another kind of value. */
    T fromTag(Tag tag) {
        return fromTag.apply(tag);
    }
}
