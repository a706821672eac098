// Start for the stand-in Paper server: enables the plugin, opens a vanilla bundle through it and prints the menu.
package org.bukkit.craftbukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.StartSupport;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class PaperStart {
    private PaperStart() {
    }

    public static void main(String[] args) {
        CraftServer server = new CraftServer();
        server.loadPlugin();
        CraftPlayer player = server.addPlayer("Alex");

        // A bundle with vanilla contents: opening it makes the plugin move them into its 27 slots.
        player.getInventory().setItem(9, CraftItemStack.asCraftMirror(StartSupport.bundle(args)));

        // Raw slot 9 of the player's own view is inventory slot 9; the menu opens on the next tick.
        server.click(player, 9, ClickType.RIGHT, -1);
        server.tick();

        Inventory top = player.getOpenInventory().getTopInventory();
        System.out.println("Menu: " + text(((CraftInventory) top).title()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            org.bukkit.inventory.ItemStack item = top.getItem(slot);
            if (item != null) {
                var name = CraftItemStack.asNMSCopy(item).get(DataComponents.CUSTOM_NAME);
                System.out.printf("  %2d: %2d x %-25s %s%n", slot, item.getAmount(), item.getType(), name == null ? "" : name.getString());
            }
        }
        player.actionBar.forEach(line -> System.out.println("Action bar: " + text(line)));
        player.chat.forEach(line -> System.out.println("Chat: " + text(line)));
        server.stop();
    }

    private static String text(Component component) {
        return component instanceof TextComponent literal ? literal.content() : String.valueOf(component);
    }
}
