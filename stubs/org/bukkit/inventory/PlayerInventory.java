// Stand-in for Bukkit's PlayerInventory: hotbar 0-8, main 9-35, armour 36-39, off-hand 40.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    /** Returns what did not fit, keyed by the argument's index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
