// Stand-in for Bukkit's static facade: forwards to the one running CraftServer.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import net.minecraft.world.SimpleContainer;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static CraftServer server;

    private Bukkit() {
    }

    /** Called by the CraftServer constructor; a newer server replaces an older one. */
    public static void setServer(CraftServer running) {
        // Real Bukkit throws UnsupportedOperationException when a server is already set, while
        // this stub just overwrites the old one.
        server = running;
    }

    public static CraftServer getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new CraftInventory(holder, new SimpleContainer(size), title);
    }
}
