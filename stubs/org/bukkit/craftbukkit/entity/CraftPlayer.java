// Stand-in for CraftBukkit's CraftPlayer: a Bukkit Player over a Minecraft ServerPlayer; keeps what it was sent.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class CraftPlayer implements Player {
    /** What this player was sent, for starts and tests to read. */
    public final List<Component> actionBar = new ArrayList<>();
    public final List<Component> chat = new ArrayList<>();
    public final List<String> sounds = new ArrayList<>();
    /** Cleared when the server lets the player quit. */
    public boolean online = true;

    private final ServerPlayer handle;
    private final String name;
    private final World world;
    private final CraftInventoryPlayer inventory;
    // With no menu open the player sees its own 9 crafting and armour slots on top, which gives
    // the generic raw-slot mapping Bukkit's numbers: 9-35 main inventory, 36-44 hotbar.
    private final InventoryView ownView;
    private InventoryView openView;
    private net.minecraft.world.item.ItemStack cursor = net.minecraft.world.item.ItemStack.EMPTY;
    private boolean canPickupItems = true;

    public CraftPlayer(ServerPlayer handle, String name, World world) {
        this.handle = handle;
        this.name = name;
        this.world = world;
        this.inventory = new CraftInventoryPlayer(handle.getInventory());
        this.ownView = new InventoryView(this, new CraftInventory(null, new SimpleContainer(9), Component.text("Crafting")));
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return handle.getUUID();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, 0, 64, 0);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView == null ? ownView : openView;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        openView = new InventoryView(this, top);
        return openView;
    }

    /** Fires InventoryCloseEvent, gives the cursor back (or drops it) and shows the player's own view. */
    @Override
    public void closeInventory() {
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(getOpenInventory()));
        openView = null;
        ItemStack carried = getItemOnCursor();
        cursor = net.minecraft.world.item.ItemStack.EMPTY;
        if (!carried.isEmpty()) {
            inventory.addItem(carried).values().forEach(left -> world.dropItemNaturally(getLocation(), left));
        }
    }

    /** A live view of the cursor stack, empty when nothing is carried. */
    @Override
    public ItemStack getItemOnCursor() {
        return CraftItemStack.asCraftMirror(cursor);
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = CraftItemStack.asNMSCopy(item);
    }

    @Override
    public void sendMessage(Component message) {
        chat.add(message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar.add(message);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
    }
}
