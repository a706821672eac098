// Stand-in for Bukkit's World: a Minecraft level and the items lying in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class World {
    /** Every item dropped through this world, so starts and tests can find it. */
    public final List<CraftItem> items = new ArrayList<>();
    private final Level level;

    public World(Level level) {
        this.level = level;
    }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        ItemEntity entity = new ItemEntity(CraftItemStack.asNMSCopy(stack));
        level.entities.add(entity);
        CraftItem item = new CraftItem(entity);
        items.add(item);
        return item;
    }
}
