// Stand-in for Bukkit's PersistentDataContainer: a live view of "PublicBukkitValues" in a stack's custom data.
package org.bukkit.persistence;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private static final String ROOT_KEY = "PublicBukkitValues";

    private final ItemStack stack;

    /** Made by Bukkit's ItemStack for its own Minecraft stack. */
    public PersistentDataContainer(ItemStack stack) {
        this.stack = stack;
    }

    /** Null when the key is unset or holds another kind of value. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Tag tag = values(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()).get(key.toString());
        return tag == null ? null : type.fromTag(tag);
    }

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        edit(values -> values.put(key.toString(), type.toTag(value)));
    }

    public void remove(NamespacedKey key) {
        edit(values -> values.remove(key.toString()));
    }

    private static CompoundTag values(CompoundTag root) {
        return root.getCompoundOrEmpty(ROOT_KEY);
    }

    private void edit(Consumer<CompoundTag> change) {
        if (stack == ItemStack.EMPTY) {
            return; // the shared empty stack must never change
        }
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag values = values(root);
        change.accept(values);
        // No values left drops the compound; CustomData.set drops a then empty component.
        if (values.isEmpty()) {
            root.remove(ROOT_KEY);
        } else {
            root.put(ROOT_KEY, values);
        }
        CustomData.set(DataComponents.CUSTOM_DATA, stack, root);
    }
}
