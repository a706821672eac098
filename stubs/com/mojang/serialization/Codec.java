// Stand-in for DataFixerUpper's Codec: turns a value into an NBT tag and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class Codec<A> {
    private final Function<A, Tag> encoder;
    private final Function<Tag, A> decoder;

    public Codec(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public Codec<List<A>> listOf() {
        return new Codec<>(values -> {
            ListTag list = new ListTag();
            values.forEach(value -> list.add(encoder.apply(value)));
            return list;
        }, tag -> {
            if (!(tag instanceof ListTag list)) {
                throw new IllegalArgumentException("Not a list: " + tag);
            }
            List<A> values = new ArrayList<>();
            list.forEach(element -> values.add(decoder.apply(element)));
            return values;
        });
    }

    /**
     * The ops argument is ignored and the result is always an NBT tag, unlike DataFixerUpper,
     * where the ops decide the output format.
     */
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success((T) encoder.apply(value));
        } catch (RuntimeException exception) {
            return DataResult.error(String.valueOf(exception.getMessage()));
        }
    }

    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decoder.apply((Tag) input));
        } catch (RuntimeException exception) {
            return DataResult.error(String.valueOf(exception.getMessage()));
        }
    }
}
