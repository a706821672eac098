// Stand-in for Bukkit's Inventory: numbered slots; getItem gives null for an empty slot.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    /** A null or empty stack clears the slot. */
    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();
}
