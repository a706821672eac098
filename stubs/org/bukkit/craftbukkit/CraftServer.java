// Stand-in for CraftBukkit's CraftServer: loads the plugin from plugin.yml, ticks, and turns player input into events.
package org.bukkit.craftbukkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class CraftServer {
    private final MinecraftServer server = new MinecraftServer();
    private final Level level = new Level(false);
    private final World world = new World(level);
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<CraftPlayer> players = new ArrayList<>();
    private JavaPlugin plugin;

    /** The new server becomes the one Bukkit's static methods use. */
    public CraftServer() {
        Bukkit.setServer(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A copy, so a handler may let players quit while a caller loops over it. */
    public List<CraftPlayer> getOnlinePlayers() {
        // Real CraftServer returns a live unmodifiable view of its player list rather than a
        // snapshot like this one.
        return List.copyOf(players);
    }

    /** Creates plugin.yml's "main:" class, names it from "name:" and enables it; onEnable's failure propagates. */
    public JavaPlugin loadPlugin() {
        Map<String, String> fields = new HashMap<>();
        try (InputStream input = CraftServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            for (String line : new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                int colon = line.indexOf(':');
                if (colon > 0 && !Character.isWhitespace(line.charAt(0))) {
                    fields.put(line.substring(0, colon), line.substring(colon + 1).trim().replaceAll("^['\"]|['\"]$", ""));
                }
            }
            JavaPlugin created = (JavaPlugin) Class.forName(fields.get("main")).getDeclaredConstructor().newInstance();
            created.init(fields.get("name"));
            created.onEnable();
            plugin = created;
            return created;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load the plugin from plugin.yml", exception);
        }
    }

    public CraftPlayer addPlayer(String name) {
        CraftPlayer player = new CraftPlayer(new ServerPlayer(server, level), name, world);
        players.add(player);
        return player;
    }

    public void tick() {
        scheduler.tick();
    }

    public void quit(CraftPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        players.remove(player);
    }

    public void stop() {
        if (plugin != null) {
            plugin.onDisable();
            plugin = null;
        }
    }

    /** Uncancelled, LEFT/RIGHT pick up, place or swap with the cursor, NUMBER_KEY swaps with that hotbar slot. */
    public InventoryClickEvent click(CraftPlayer player, int rawSlot, ClickType click, int hotbarButton) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, hotbarButton);
        pluginManager.callEvent(event);
        if (event.isCancelled() || !(view.getInventory(rawSlot) instanceof CraftInventory clicked)) {
            return event;
        }
        Slot slot = new Slot(clicked.getContainer(), view.convertSlot(rawSlot), 0, 0);
        ServerPlayer handle = player.getHandle();
        // Only LEFT, RIGHT and NUMBER_KEY move items here, unlike the real server, where
        // shift-clicks, drops and the other click types also act once the event is not cancelled.
        if (click == ClickType.LEFT || click == ClickType.RIGHT) {
            ItemStack carried = AbstractContainerMenu.pickup(slot, CraftItemStack.asNMSCopy(player.getItemOnCursor()),
                    click == ClickType.LEFT ? 0 : 1, handle);
            player.setItemOnCursor(CraftItemStack.asCraftMirror(carried));
        } else if (click == ClickType.NUMBER_KEY && hotbarButton >= 0 && hotbarButton < 9) {
            ItemStack held = handle.getInventory().getItem(hotbarButton);
            handle.getInventory().setItem(hotbarButton, slot.getItem());
            slot.set(held);
        }
        return event;
    }

    /** Spreads the cursor evenly (at least one each while it lasts) over raw slots it fits; null if none. */
    public InventoryDragEvent drag(CraftPlayer player, int... rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = CraftItemStack.asNMSCopy(player.getItemOnCursor());
        int each = Math.max(1, cursor.getCount() / Math.max(1, rawSlots.length));
        int left = cursor.getCount();
        Map<Integer, org.bukkit.inventory.ItemStack> newItems = new LinkedHashMap<>();
        for (int raw : rawSlots) {
            Inventory target = view.getInventory(raw);
            ItemStack existing = target == null ? ItemStack.EMPTY : CraftItemStack.asNMSCopy(target.getItem(view.convertSlot(raw)));
            int put = Math.min(Math.min(each, left), cursor.getMaxStackSize() - existing.getCount());
            if (target == null || put <= 0 || !existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, cursor)) {
                continue;
            }
            ItemStack placed = cursor.copy();
            placed.setCount(existing.getCount() + put);
            newItems.put(raw, CraftItemStack.asCraftMirror(placed));
            left -= put;
        }
        if (newItems.isEmpty()) {
            return null;
        }
        InventoryDragEvent event = new InventoryDragEvent(view, player.getItemOnCursor().clone(), newItems);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            newItems.forEach((raw, item) -> view.getInventory(raw).setItem(view.convertSlot(raw), item));
            cursor.setCount(left);
            player.setItemOnCursor(CraftItemStack.asCraftMirror(cursor));
        }
        return event;
    }

    // Interactions have no plain effect here: the stand-in items have no use of their own.
    public PlayerInteractEvent interact(CraftPlayer player, Action action, EquipmentSlot hand) {
        PlayerInventory inventory = player.getInventory();
        org.bukkit.inventory.ItemStack item = hand == EquipmentSlot.HAND ? inventory.getItemInMainHand() : inventory.getItemInOffHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, item.isEmpty() ? null : item, hand);
        pluginManager.callEvent(event);
        return event;
    }

    public PlayerInteractEntityEvent interactEntity(CraftPlayer player, EquipmentSlot hand) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, hand);
        pluginManager.callEvent(event);
        return event;
    }

    /** Uncancelled and allowed, the ground stack goes into the inventory; it shrinks, or is discarded once empty. */
    public PlayerAttemptPickupItemEvent pickup(CraftPlayer player, CraftItem item) {
        PlayerAttemptPickupItemEvent event = new PlayerAttemptPickupItemEvent(player, item);
        pluginManager.callEvent(event);
        ItemEntity entity = item.getHandle();
        boolean allowed = player.getCanPickupItems() && !entity.isRemoved()
                && (entity.target == null || entity.target.equals(player.getUniqueId()));
        if (!event.isCancelled() && allowed) {
            ItemStack stack = entity.getItem();
            player.getHandle().getInventory().add(stack);
            if (stack.isEmpty()) {
                entity.discard();
            }
        }
        return event;
    }
}
