// Stand-in for the Fabric loader and server start: runs the mod's main entrypoint, starts the server, uses a bundle.
package net.fabricmc.loader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StartSupport;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public final class FabricStart {
    private FabricStart() {
    }

    public static void main(String[] args) throws Exception {
        // The server log shows INFO lines, also when Maven runs the start with -q.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        Matcher entrypoint = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
                .matcher(StartSupport.resource("fabric.mod.json"));
        if (!entrypoint.find()) {
            throw new IllegalStateException("fabric.mod.json names no main entrypoint");
        }
        ((ModInitializer) Class.forName(entrypoint.group(1)).getDeclaredConstructor().newInstance()).onInitialize();

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        ServerPlayer player = StartSupport.playerWithBundle(server, args);
        System.out.println("Use: " + UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND));
        StartSupport.printMenu(player);
        player.closeContainer();
    }
}
