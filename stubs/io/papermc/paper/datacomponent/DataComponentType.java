// Stand-in for Paper's DataComponentType: one item component, read from a Minecraft stack as Paper's value.
package io.papermc.paper.datacomponent;

import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

public final class DataComponentType<T> {
    private final Function<ItemStack, T> reader;

    DataComponentType(Function<ItemStack, T> reader) {
        this.reader = reader;
    }

    /** Null when the component is unset; used by Bukkit's ItemStack.getData. */
    public T read(ItemStack stack) {
        return reader.apply(stack);
    }
}
