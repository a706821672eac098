// Stand-in for Minecraft's ChestMenu: the container's rows, then inventory slots 9-35, then the hotbar 0-8.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> menuType, int containerId, Inventory inventory, Container container, int rows) {
        // Unlike the real menu, the container's size is never checked against rows times nine and
        // startOpen is never called.
        super(menuType, containerId);
        this.container = container;
        for (int slot = 0; slot < rows * 9; ++slot) {
            addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        int top = 31 + rows * 18;
        for (int slot = 9; slot < Inventory.INVENTORY_SIZE; ++slot) {
            addSlot(new Slot(inventory, slot, 8 + slot % 9 * 18, top + (slot / 9 - 1) * 18));
        }
        for (int slot = 0; slot < 9; ++slot) {
            addSlot(new Slot(inventory, slot, 8 + slot * 18, top + 58));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
