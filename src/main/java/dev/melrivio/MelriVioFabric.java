/*
 * Hooks the mod into Fabric by sending item, block and entity use events to one shared handler,
 * and runs a storage self-check once the server has started.
 */
package dev.melrivio;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MelriVioFabric implements ModInitializer {
    public static final String MOD_ID = "melrivio";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // The block and entity callbacks below drop their hit result and target, so BundleCore.use
        // handles all three kinds of use alike.
        UseItemCallback.EVENT.register((player, level, hand) -> BundleCore.use(player, level, hand));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> BundleCore.use(player, level, hand));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> BundleCore.use(player, level, hand));
        // Runs after startup, when the server's registries can be passed in.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> BundleCore.runStorageSelfCheck(server.registryAccess()));
        LOGGER.info("The Bundle Project 2.1.0 enabled with Smart Collection");
    }
}
