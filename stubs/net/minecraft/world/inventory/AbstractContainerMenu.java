// Stand-in for Minecraft's AbstractContainerMenu: menu slots, the carried stack, and PICKUP and SWAP clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** PICKUP with button 0 moves whole stacks and with button 1 halves or places one; SWAP trades with inventory slot buttonNum. */
    public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotIndex);
        if (input == ContainerInput.PICKUP) {
            carried = pickup(slot, carried, buttonNum, player);
        } else if (input == ContainerInput.SWAP) {
            Inventory inventory = player.getInventory();
            ItemStack held = inventory.getItem(buttonNum);
            ItemStack item = slot.getItem();
            if (slot.mayPickup(player) && (held.isEmpty() || slot.mayPlace(held))) {
                inventory.setItem(buttonNum, item);
                slot.set(held);
            }
        }
    }

    /** One left (button 0) or right (button 1) click on a slot; returns the new carried stack. */
    public static ItemStack pickup(Slot slot, ItemStack carried, int button, Player player) {
        ItemStack item = slot.getItem();
        if (item.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                slot.set(carried.split(Math.min(button == 0 ? carried.getCount() : 1, carried.getMaxStackSize())));
            }
        } else if (carried.isEmpty()) {
            if (slot.mayPickup(player)) {
                carried = item.split(button == 0 ? item.getCount() : (item.getCount() + 1) / 2);
                slot.set(item.isEmpty() ? ItemStack.EMPTY : item);
            }
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(item, carried)) {
                int moved = Math.min(button == 0 ? carried.getCount() : 1, item.getMaxStackSize() - item.getCount());
                if (moved > 0) {
                    item.grow(moved);
                    carried.shrink(moved);
                    slot.set(item);
                }
            } else if (slot.mayPickup(player)) {
                slot.set(carried);
                carried = item;
            }
        }
        return carried.isEmpty() ? ItemStack.EMPTY : carried;
    }

    public void broadcastChanges() {
        // No client is connected to this stand-in, so there are no slot updates to send.
    }

    /** Called when the menu closes: a carried stack goes back to the inventory, or to the ground. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.getInventory().add(carried)) {
            player.drop(carried, false);
        }
        carried = ItemStack.EMPTY;
    }
}
