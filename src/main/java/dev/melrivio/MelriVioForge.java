/*
 * Connects the mod to Forge events. Right-clicks on items, blocks and entities go to
 * BundleCore.use, item pickups go to BundleCore.collect, and a storage self-check runs once the
 * server has started. Pickup handling reads ItemEntity's private target field through reflection,
 * and that field is resolved once, when the class loads.
 */
package dev.melrivio;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(MelriVioForge.MOD_ID)
public final class MelriVioForge {
    public static final String MOD_ID = "melrivio";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Looked up during class initialisation, so if the field is missing the mod fails with
     * ExceptionInInitializerError at load time instead of on every pickup.
     */
    private static final Field ITEM_TARGET_FIELD = itemTargetField();

    public MelriVioForge(FMLJavaModLoadingContext context) {
        PlayerInteractEvent.RightClickItem.BUS.addListener(this::onRightClickItem);
        PlayerInteractEvent.RightClickBlock.BUS.addListener(this::onRightClickBlock);
        PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(this::onRightClickEntity);
        EntityItemPickupEvent.BUS.addListener(this::onItemPickup);
        ServerStartedEvent.BUS.addListener(this::onServerStarted);
        LOGGER.info("The Bundle Project 2.1.0 enabled with Smart Collection");
    }

    private boolean onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        return handleRightClick(event);
    }

    private boolean onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        return handleRightClick(event);
    }

    private boolean onRightClickEntity(PlayerInteractEvent.EntityInteractSpecific event) {
        return handleRightClick(event);
    }

    /**
     * PASS means BundleCore did nothing, so false leaves the click to normal handling; any other
     * result is stored as the cancellation result and true is returned.
     */
    private boolean handleRightClick(PlayerInteractEvent event) {
        InteractionResult result = BundleCore.use(event.getEntity(), event.getLevel(), event.getHand());
        if (result == InteractionResult.PASS) {
            return false;
        }

        event.setCancellationResult(result);
        return true;
    }

    private boolean onItemPickup(EntityItemPickupEvent event) {
        // Only server-side players collect.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return false;
        }

        // Items reserved for another player are left to the normal pickup logic.
        UUID target = itemTarget(event);
        // A null target means any player may pick the item up.
        if (target != null && !target.equals(player.getUUID())) {
            return false;
        }

        ItemStack pickup = event.getItem().getItem();
        // The item type is taken before collect runs, because collect may empty the stack.
        Item pickedItem = pickup.getItem();
        // collect shrinks the stack in place, so the absorbed amount is the count before minus the
        // count after: 64 before and 20 left gives 44 for the pickup animation and the stat.
        int before = pickup.getCount();
        if (BundleCore.collect(player, pickup)) {
            int collected = before - pickup.getCount();
            player.take(event.getItem(), collected);
            player.awardStat(Stats.ITEM_PICKED_UP.get(pickedItem), collected);
            // The result is set to ALLOW only when the whole stack was absorbed; a partial
            // collection leaves the result unchanged.
            if (pickup.isEmpty()) {
                event.setResult(Result.ALLOW);
            }
        }
        return false;
    }

    private boolean onServerStarted(ServerStartedEvent event) {
        BundleCore.runStorageSelfCheck(event.getServer().registryAccess());
        return false;
    }

    private static Field itemTargetField() {
        try {
            Field field = ItemEntity.class.getDeclaredField("target");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private static UUID itemTarget(EntityItemPickupEvent event) {
        try {
            // Yields null when the item has no target player.
            return (UUID) ITEM_TARGET_FIELD.get(event.getItem());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Could not read item pickup target", exception);
        }
    }
}
