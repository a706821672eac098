// Stand-in for CraftBukkit's CraftInventory: a Bukkit inventory backed by a Minecraft Container.
package org.bukkit.craftbukkit.inventory;

import net.kyori.adventure.text.Component;
import net.minecraft.world.Container;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {
    private final InventoryHolder holder;
    private final Container container;
    private final Component title;

    public CraftInventory(InventoryHolder holder, Container container, Component title) {
        this.holder = holder;
        this.container = container;
        this.title = title;
    }

    /** The Minecraft slots, for host clicks. */
    public Container getContainer() {
        return container;
    }

    /** The title the menu was created with, for starts and tests. */
    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return container.getContainerSize();
    }

    /** A live mirror of the slot's stack, or null when it is empty. */
    @Override
    public ItemStack getItem(int slot) {
        net.minecraft.world.item.ItemStack stack = container.getItem(slot);
        return stack.isEmpty() ? null : CraftItemStack.asCraftMirror(stack);
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        container.setItem(slot, CraftItemStack.asNMSCopy(item));
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
