// Stand-in for the Forge loader and server start: builds the mod, starts the server, uses a bundle; also Forge's pickup.
package net.minecraftforge.fml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StartSupport;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ForgeStart {
    /** Forge finds this class by scanning for @Mod; the start names it and checks the annotation against mods.toml. */
    private static final String MOD_CLASS = "dev.melrivio.MelriVioForge";

    private ForgeStart() {
    }

    public static Object loadMod() throws Exception {
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(StartSupport.resource("META-INF/mods.toml"));
        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (!modId.find() || mod == null || !mod.value().equals(modId.group(1))) {
            throw new IllegalStateException("mods.toml and @Mod disagree on the mod id");
        }
        return modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(mod.value()));
    }

    /** Forge's pickup: the event first, then, unless cancelled, the rest of the stack into the inventory. */
    public static void pickup(ServerPlayer player, ItemEntity item) {
        if (EntityItemPickupEvent.BUS.post(new EntityItemPickupEvent(player, item))) {
            return;
        }
        player.getInventory().add(item.getItem());
        if (item.getItem().isEmpty()) {
            item.discard();
        }
    }

    public static void main(String[] args) throws Exception {
        // The server log shows INFO lines, also when Maven runs the start with -q.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        loadMod();
        MinecraftServer server = new MinecraftServer();
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        ServerPlayer player = StartSupport.playerWithBundle(server, args);
        PlayerInteractEvent.RightClickItem use = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        System.out.println("Use cancelled: " + PlayerInteractEvent.RightClickItem.BUS.post(use) + ", result " + use.getCancellationResult());
        StartSupport.printMenu(player);
        player.closeContainer();
    }
}
