// Stand-in for Minecraft's DataComponents: the item components this project reads and writes.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    private static final Map<String, DataComponentType<?>> BY_NAME = new HashMap<>();
    private static final Codec<Component> TEXT_CODEC = new Codec<>(DataComponents::encodeText, DataComponents::decodeText);

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("minecraft:custom_data",
            new Codec<>(CustomData::copyTag, tag -> CustomData.of((CompoundTag) tag)));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("minecraft:bundle_contents",
            new Codec<>(contents -> ItemStack.CODEC.listOf().encodeStart(NbtOps.INSTANCE, contents.itemCopyStream().toList()).getOrThrow(),
                    tag -> new BundleContents(ItemStack.CODEC.listOf().parse(NbtOps.INSTANCE, tag).getOrThrow())));
    public static final DataComponentType<ItemLore> LORE = register("minecraft:lore",
            new Codec<>(lore -> TEXT_CODEC.listOf().encodeStart(NbtOps.INSTANCE, lore.lines()).getOrThrow(),
                    tag -> new ItemLore(TEXT_CODEC.listOf().parse(NbtOps.INSTANCE, tag).getOrThrow())));
    public static final DataComponentType<Component> CUSTOM_NAME = register("minecraft:custom_name", TEXT_CODEC);

    private DataComponents() {
    }

    /** Returns null for a name that names no component. */
    public static DataComponentType<?> byName(String name) {
        return BY_NAME.get(name);
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(name, codec);
        BY_NAME.put(name, type);
        return type;
    }

    private static Tag encodeText(Component text) {
        CompoundTag tag = new CompoundTag();
        tag.putString("text", text.getString());
        if (text.style().color() != null) {
            // The colour is written as the enum constant name, such as RED, unlike Minecraft,
            // which writes the lowercase name red.
            tag.putString("color", text.style().color().name());
        }
        if (text.style().italic() != null) {
            // Italic is stored as an int tag of 1 or 0 here, unlike Minecraft, whose boolean style
            // fields become byte tags in NBT.
            tag.putInt("italic", text.style().italic() ? 1 : 0);
        }
        return tag;
    }

    private static Component decodeText(Tag tag) {
        CompoundTag compound = (CompoundTag) tag;
        String color = compound.getStringOr("color", null);
        Boolean italic = compound.get("italic") instanceof IntTag flag ? flag.value() != 0 : null;
        return new Component(compound.getStringOr("text", ""),
                new Style(color == null ? null : ChatFormatting.valueOf(color), italic));
    }
}
