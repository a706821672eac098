// Stand-in for CraftBukkit's CraftItem: the Bukkit view of a Minecraft ItemEntity.
package org.bukkit.craftbukkit.entity;

import net.minecraft.world.entity.item.ItemEntity;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class CraftItem implements Item {
    private final ItemEntity handle;

    public CraftItem(ItemEntity handle) {
        this.handle = handle;
    }

    public ItemEntity getHandle() {
        return handle;
    }

    @Override
    public ItemStack getItemStack() {
        return CraftItemStack.asCraftMirror(handle.getItem().copy());
    }

    @Override
    public void setItemStack(ItemStack stack) {
        handle.setItem(CraftItemStack.asNMSCopy(stack));
    }
}
