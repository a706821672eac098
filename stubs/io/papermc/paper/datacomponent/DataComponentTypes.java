// Stand-in for Paper's DataComponentTypes: the item components the plugin reads.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.BundleContents;

import net.minecraft.core.component.DataComponents;

import org.bukkit.craftbukkit.inventory.CraftItemStack;

public final class DataComponentTypes {
    /** The vanilla bundle's items, each a mirror of its own copy. */
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>(stack -> {
        net.minecraft.world.item.component.BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
        return contents == null ? null : new BundleContents(
                contents.itemCopyStream().<org.bukkit.inventory.ItemStack>map(CraftItemStack::asCraftMirror).toList());
    });

    private DataComponentTypes() {
    }
}
