// Shared by the three starts (no Minecraft class): a bundle holding the items named on the command line, and the mods' menu printout.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.Level;

public final class StartSupport {
    private StartSupport() {
    }

    public static String resource(String name) throws IOException {
        try (InputStream input = StartSupport.class.getClassLoader().getResourceAsStream(name)) {
            if (input == null) {
                throw new IOException("Missing " + name + " on the classpath");
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A bundle with vanilla contents: each argument is "item:count", by default stone:32 diamond:3. */
    public static ItemStack bundle(String[] args) {
        List<ItemStack> contents = new ArrayList<>();
        for (String arg : args.length == 0 ? new String[] {"stone:32", "diamond:3"} : args) {
            String[] parts = arg.split(":");
            contents.add(new ItemStack(Items.byId("minecraft:" + parts[0]), Integer.parseInt(parts[1])));
        }
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(contents));
        return bundle;
    }

    /** A player on the server holding the bundle in hotbar slot 0. */
    public static ServerPlayer playerWithBundle(MinecraftServer server, String[] args) {
        ServerPlayer player = new ServerPlayer(server, new Level(false));
        player.getInventory().setItem(0, bundle(args));
        return player;
    }

    public static void printMenu(ServerPlayer player) {
        player.actionBar.forEach(line -> System.out.println("Action bar: " + line.getString()));
        if (player.containerMenu == null) {
            System.out.println("No menu is open");
            return;
        }
        System.out.println("Opened \"" + player.screens.get(player.screens.size() - 1).getString() + "\":");
        for (int index = 0; index < 36; ++index) {
            ItemStack item = player.containerMenu.slots.get(index).getItem();
            Component name = item.get(DataComponents.CUSTOM_NAME);
            if (!item.isEmpty()) {
                System.out.println("  slot " + index + ": " + item + (name == null ? "" : " \"" + name.getString() + "\""));
            }
        }
    }
}
