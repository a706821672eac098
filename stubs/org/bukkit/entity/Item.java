// Stand-in for Bukkit's Item entity: an item stack lying on the ground.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item {
    /** A copy of the stack on the ground. */
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
