// Stand-in for Minecraft's ItemEntity: a stack lying on the ground, maybe reserved for one player.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    /** The only player allowed to pick this item up, or null for anyone. */
    public UUID target;
    private ItemStack item;

    public ItemEntity(ItemStack item) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }
}
