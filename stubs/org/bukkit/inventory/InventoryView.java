// Stand-in for Bukkit's InventoryView: a top inventory over the player's own, numbered by raw slot.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public final class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    /** The inventory a raw slot falls in, or null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** Raw slots after the top run over main inventory 9-35, then the hotbar 0-8. */
    public int convertSlot(int rawSlot) {
        int bottom = rawSlot - top.getSize();
        if (rawSlot < 0 || bottom < 0) {
            return rawSlot;
        }
        return bottom < 27 ? bottom + 9 : bottom - 27;
    }
}
