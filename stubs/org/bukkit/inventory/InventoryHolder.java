// Stand-in for Bukkit's InventoryHolder: the owner a custom inventory is created for.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
