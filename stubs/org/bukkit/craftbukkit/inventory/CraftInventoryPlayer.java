// Stand-in for CraftBukkit's CraftInventoryPlayer: a PlayerInventory backed by the Minecraft player Inventory.
package org.bukkit.craftbukkit.inventory;

import java.util.HashMap;

import net.minecraft.world.entity.player.Inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {
    private final Inventory inventory;

    public CraftInventoryPlayer(Inventory inventory) {
        super(null, inventory, null);
        this.inventory = inventory;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return CraftItemStack.asCraftMirror(inventory.getItem(inventory.getSelectedSlot()));
    }

    @Override
    public ItemStack getItemInOffHand() {
        return CraftItemStack.asCraftMirror(inventory.getItem(Inventory.SLOT_OFFHAND));
    }

    @Override
    public int getHeldItemSlot() {
        return inventory.getSelectedSlot();
    }

    @Override
    public void setHeldItemSlot(int slot) {
        // Real CraftBukkit rejects a slot outside 0 to 8 with IllegalArgumentException and updates
        // the client, while this stub passes any value on unchecked.
        inventory.setSelectedSlot(slot);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            net.minecraft.world.item.ItemStack stack = CraftItemStack.asNMSCopy(items[index]);
            if (!inventory.add(stack)) {
                leftovers.put(index, CraftItemStack.asCraftMirror(stack));
            }
        }
        return leftovers;
    }
}
