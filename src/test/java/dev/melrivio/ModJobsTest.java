/*
 * Drives the Fabric and Forge bundle mods through the hooks they register, checking the menu, the
 * stored item data, the lore and the messages each hook leaves behind. Each test builds a fresh
 * server player holding a bundle, fires a use callback or posts a Forge event, and then clicks raw
 * menu slots. The helpers build bundles with a "Lore" line, with vanilla contents or with
 * hand-built custom data. Every player shares SERVER, and the hooks only exist once startBothMods
 * has run before the tests.
 */
package dev.melrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.FabricStart;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ForgeStart;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Fabric and Forge jobs M1-M6, through the mod classes as the stand-in servers join them. */
class ModJobsTest {
    /**
     * Every player made by playerWith lives on this one server, which is also handed to both
     * server-start hooks.
     */
    private static final MinecraftServer SERVER = new MinecraftServer();
    /**
     * Passed to the block and entity use callbacks; no test checks its position.
     */
    private static final HitResult HIT = new HitResult(0, 64, 0);

    /**
     * Runs once before any test, so the Fabric callbacks and Forge buses already hold both mods'
     * hooks when the tests invoke them.
     */
    @BeforeAll
    static void startBothMods() throws Exception {
        // Each start registers its mod's hooks, starts the server and opens one bundle.
        FabricStart.main(new String[0]);
        ForgeStart.main(new String[0]);
    }

    @Test
    void serverStartRunsTheSelfCheckOnBothHosts() {
        // The test passes if neither self-check throws; the Forge post also has to report the
        // event as not cancelled.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(SERVER);
        assertFalse(ServerStartedEvent.BUS.post(new ServerStartedEvent(SERVER)));
    }

    @Test
    void usingABundleOpensTheMenuOnTheServerOnly() {
        // The bundle in slot 0 is the main-hand item the use callback opens.
        ServerPlayer player = playerWith(bundle());
        player.getInventory().setItem(40, bundle());
        assertEquals(InteractionResult.SUCCESS, UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND));
        assertSame(MenuType.GENERIC_9x4, player.containerMenu.getType());
        assertEquals("27-Slot Bundle", player.screens.get(0).getString());
        // 36 menu slots (27 storage and 9 toolbar) plus 36 player slots give 72.
        assertEquals(72, player.containerMenu.slots.size());
        // With the off-hand bundle as the source, the main-hand bundle's slot is not locked.
        assertEquals(InteractionResult.SUCCESS, UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.OFF_HAND, HIT));
        // Raw slot 63 follows the 36 menu slots and 27 main-inventory slots, so it is hotbar slot
        // 0, the main-hand bundle; it can be picked up and then put back.
        click(player, 63);
        assertEquals(Items.BUNDLE, player.containerMenu.getCarried().getItem());
        click(player, 63);
        assertEquals(InteractionResult.SUCCESS, UseEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, player, HIT));
        // Item use, block use and entity use each opened a screen, so three are recorded.
        assertEquals(3, player.screens.size());

        ServerPlayer client = playerWith(bundle());
        // With a client-side level the callback still answers SUCCESS but opens no menu.
        assertEquals(InteractionResult.SUCCESS, UseItemCallback.EVENT.invoker().interact(client, new Level(true), InteractionHand.MAIN_HAND));
        assertNull(client.containerMenu);

        ServerPlayer holdingStone = playerWith(new ItemStack(Items.STONE));
        assertEquals(InteractionResult.PASS, UseItemCallback.EVENT.invoker().interact(holdingStone, holdingStone.level(), InteractionHand.MAIN_HAND));
        PlayerInteractEvent.RightClickBlock stoneUse = new PlayerInteractEvent.RightClickBlock(holdingStone, InteractionHand.MAIN_HAND);
        // A stone use passes on both hosts: Fabric returns PASS, the Forge event stays uncancelled
        // and no menu opens.
        assertFalse(PlayerInteractEvent.RightClickBlock.BUS.post(stoneUse));
        assertNull(holdingStone.containerMenu);

        ServerPlayer forgePlayer = playerWith(bundle());
        PlayerInteractEvent.EntityInteractSpecific use = new PlayerInteractEvent.EntityInteractSpecific(forgePlayer, InteractionHand.MAIN_HAND);
        // Forge reports a handled use by cancelling the event and setting SUCCESS as its
        // cancellation result.
        assertTrue(PlayerInteractEvent.EntityInteractSpecific.BUS.post(use));
        assertEquals(InteractionResult.SUCCESS, use.getCancellationResult());
        assertNotNull(forgePlayer.containerMenu);
    }

    @Test
    void toolbarCyclesModeAndRuleAndCloses() {
        ServerPlayer player = open(bundle(new ItemStack(Items.STONE, 5)));
        // Slot 28 is the collection-mode button; one click moves Off to Matching and rewrites the
        // held bundle's lore at once.
        click(player, 28);
        assertEquals("Collection: Matching", name(shown(player, 28)));
        assertEquals(List.of("Lore", "27-slot Bundle \u2022 Right-click to open", "Slots: 1 / 27", "Collection: Matching", "Match: Exact"),
                lore(player.getInventory().getItem(0)));
        click(player, 29);
        // Slot 29 switches the rule from Exact to Item Type, and a second mode click moves
        // Matching to Everything, which drops the Match line.
        click(player, 28);
        assertEquals("Match: Item Type", name(shown(player, 29)));
        assertEquals(List.of("Lore", "27-slot Bundle \u2022 Right-click to open", "Slots: 1 / 27", "Collection: Everything"),
                lore(player.getInventory().getItem(0)));
        click(player, 30);
        // The slot-count button at 30 shows a count and leaves the cursor empty; the button at 31
        // closes the menu.
        assertTrue(player.containerMenu.getCarried().isEmpty());
        assertEquals("1 / 27 slots used", name(shown(player, 30)));
        click(player, 31);
        assertNull(player.containerMenu);
    }

    @Test
    void clicksAreWrittenAtOnceAndTheBundleStaysPut() {
        ServerPlayer player = open(bundle());
        player.containerMenu.setCarried(new ItemStack(Items.DIAMOND, 7));
        // Dropping the carried diamonds into storage slot 5 writes them to the bundle's data
        // during the click itself.
        click(player, 5);
        // A copy taken right after the click, as if the server stopped, already holds the diamonds.
        ServerPlayer reloaded = open(player.getInventory().getItem(0).copy());
        assertEquals(7, shown(reloaded, 5).getCount());

        player.containerMenu.setCarried(bundle());
        click(player, 6);
        // A carried bundle is refused, so slot 6 stays empty.
        assertTrue(shown(player, 6).isEmpty());
        player.containerMenu.setCarried(ItemStack.EMPTY);
        click(player, 63);
        // Slot 63 is the backing bundle in hotbar 0 and cannot be picked up.
        assertTrue(player.containerMenu.getCarried().isEmpty());
        player.getInventory().setItem(1, new ItemStack(Items.DIRT, 2));
        // SWAP on raw slot 64 (hotbar 1) with button 0 would trade it with hotbar 0, but the
        // backing bundle stays in place.
        player.containerMenu.clicked(64, 0, ContainerInput.SWAP, player);
        assertEquals(Items.BUNDLE, player.getInventory().getItem(0).getItem());
        // Button 1 swaps storage slot 5 with hotbar 1, so the dirt goes in and the diamonds come
        // out.
        player.containerMenu.clicked(5, 1, ContainerInput.SWAP, player);
        assertEquals(Items.DIRT, shown(player, 5).getItem());

        ItemStack backing = player.getInventory().getItem(0);
        player.getInventory().setItem(0, ItemStack.EMPTY);
        // With the backing bundle gone from slot 0, the next tick closes the menu, while the
        // removed stack keeps the dirt it was given.
        player.tick();
        assertNull(player.containerMenu);
        assertEquals(Items.DIRT, open(backing).containerMenu.slots.get(5).getItem().getItem());
    }

    @Test
    void forgePickupFillsMatchingBundlesFirst() {
        // Zero, one and two mode clicks give Off, Matching and Everything; slot 1 holds a stone
        // sample and slot 2 a diamond sample.
        ServerPlayer player = playerWith(configured(bundle(), 2, ItemStack.EMPTY));
        player.getInventory().setItem(1, configured(bundle(), 1, new ItemStack(Items.STONE)));
        player.getInventory().setItem(2, configured(bundle(), 0, new ItemStack(Items.DIAMOND)));
        ItemEntity stone = new ItemEntity(new ItemStack(Items.STONE, 20));
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, stone);
        // The Forge event stays uncancelled with an ALLOW result, and the whole stack of 20 counts
        // once as taken and in the pickup stat.
        assertFalse(EntityItemPickupEvent.BUS.post(event));
        assertEquals(Result.ALLOW, event.getResult());
        assertEquals(List.of(20), player.takenCounts);
        assertEquals(20, player.stats.get(Stats.ITEM_PICKED_UP.get(Items.STONE)));

        // The open Everything bundle is filled through its menu; the Off bundle takes nothing.
        player.getInventory().setSelectedSlot(0);
        UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
        // The diamonds land in the open Everything bundle's menu, not in the Off bundle that
        // already holds diamonds.
        ForgeStart.pickup(player, new ItemEntity(new ItemStack(Items.DIAMOND, 4)));
        assertEquals(4, shown(player, 0).getCount());
        player.closeContainer();
        // The Matching bundle took all 20 stone on top of its sample of 1, giving 21.
        assertEquals(21, open(player.getInventory().getItem(1)).containerMenu.slots.get(0).getItem().getCount());

        ItemEntity reserved = new ItemEntity(new ItemStack(Items.DIRT, 3));
        reserved.target = UUID.randomUUID();
        // A dirt entity with a target set goes to no bundle; it ends up as a stack of 3 in
        // inventory slot 3 and the entity is removed.
        ForgeStart.pickup(player, reserved);
        assertEquals(3, player.getInventory().getItem(3).getCount());
        assertTrue(reserved.isRemoved());
    }

    @Test
    void openingMigratesVanillaAndLegacyDataAndRefusesBadData() throws IOException {
        // Opening migrates vanilla bundle contents: the stone moves into slot 0 and the nested
        // bundle comes back to inventory slot 1.
        ServerPlayer player = open(bundle(new ItemStack(Items.STONE, 10), bundle()));
        assertEquals(10, shown(player, 0).getCount());
        assertEquals(Items.BUNDLE, player.getInventory().getItem(1).getItem());
        // Once migrated, the vanilla contents component is left empty.
        assertTrue(player.getInventory().getItem(0).get(DataComponents.BUNDLE_CONTENTS).isEmpty());

        ItemStack legacy = legacyOf(new org.bukkit.inventory.ItemStack(Material.DIAMOND, 5), null);
        ServerPlayer legacyPlayer = open(legacy);
        assertEquals(5, shown(legacyPlayer, 0).getCount());
        // The legacy bytes are moved into the mod's own tag and the old PublicBukkitValues entry
        // is removed.
        CompoundTag rewritten = legacy.get(DataComponents.CUSTOM_DATA).copyTag();
        assertTrue(rewritten.contains("melrivio"));
        assertFalse(rewritten.contains("PublicBukkitValues"));

        // Each refused bundle changes one field from the valid one at the end: the version, the
        // mode, the rule, or a missing items list.
        assertRefused(storage(3, "off", "exact", true));
        assertRefused(storage(0, "off", "exact", true));
        assertRefused(storage(2, "sometimes", "exact", true));
        assertRefused(storage(2, "off", "colour", true));
        assertRefused(storage(2, "off", "exact", false));
        // The legacy cases give a format byte of 2, a negative entry length, a length of 40 with
        // no bytes behind it, and an entry count of 257.
        assertRefused(legacy(2, 1, 0));
        assertRefused(legacy(1, 1, -1));
        assertRefused(legacy(1, 1, 40));
        assertRefused(legacy(1, 257));
        // A few KiB of gzip that expand to an 8 MiB tag, past the quota one entry may use.
        org.bukkit.inventory.ItemStack padded = new org.bukkit.inventory.ItemStack(Material.STONE);
        CompoundTag padding = new CompoundTag();
        padding.putByteArray("padding", new byte[8 * 1024 * 1024]);
        CustomData.set(DataComponents.CUSTOM_DATA, padded.handle(), padding);
        assertRefused(legacyOf(padded));
        // Version 1 with known mode and rule and an items list opens, so each refusal above comes
        // from the field that was changed.
        assertNotNull(open(storage(1, "off", "exact", true)).containerMenu);
    }

    /**
     * A refused open still answers SUCCESS, opens no menu, shows the red action-bar message and
     * leaves the custom data exactly as it was.
     */
    private static void assertRefused(ItemStack bundle) {
        CustomData before = bundle.get(DataComponents.CUSTOM_DATA);
        ServerPlayer player = playerWith(bundle);
        assertEquals(InteractionResult.SUCCESS, UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND));
        assertNull(player.containerMenu);
        assertEquals(Component.literal("This bundle's stored data could not be read.").withStyle(ChatFormatting.RED), player.actionBar.get(0));
        assertEquals(before, bundle.get(DataComponents.CUSTOM_DATA));
    }

    /**
     * Version 1 is written by leaving the key out; every other number gets an explicit version
     * entry.
     */
    private static ItemStack storage(int version, String mode, String rule, boolean withItems) {
        return withData(root -> {
            CompoundTag storage = new CompoundTag();
            if (version != 1) {
                storage.putInt("version", version);
            }
            storage.putString("collection_mode", mode);
            storage.putString("matching_rule", rule);
            if (withItems) {
                // The items list is encoded with the optional item-stack codec, the same form the
                // mod reads.
                storage.store("items", ItemStack.OPTIONAL_CODEC.listOf(), NbtOps.INSTANCE, List.of(new ItemStack(Items.STONE)));
            }
            root.put("melrivio", storage);
        });
    }

    /** Format byte, entry count, then the given entry lengths with no item bytes behind them. */
    private static ItemStack legacy(int format, int count, int... lengths) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            // Only the declared lengths are written, so any positive length runs past the end of
            // the buffer.
            output.writeByte(format);
            output.writeInt(count);
            for (int length : lengths) {
                output.writeInt(length);
            }
        }
        return withData(root -> {
            CompoundTag values = new CompoundTag();
            values.putByteArray("melrivio:slot_contents", bytes.toByteArray());
            root.put("PublicBukkitValues", values);
        });
    }

    /** Legacy data exactly as the stand-in Paper writes it. */
    private static ItemStack legacyOf(org.bukkit.inventory.ItemStack... items) {
        return withData(root -> {
            CompoundTag values = new CompoundTag();
            values.putByteArray("melrivio:slot_contents", org.bukkit.inventory.ItemStack.serializeItemsAsBytes(items));
            root.put("PublicBukkitValues", values);
        });
    }

    /**
     * Builds the whole custom-data root through the callback, then puts it on a fresh bundle that
     * already carries the "Lore" line.
     */
    private static ItemStack withData(Consumer<CompoundTag> fill) {
        CompoundTag root = new CompoundTag();
        fill.accept(root);
        ItemStack bundle = bundle();
        CustomData.set(DataComponents.CUSTOM_DATA, bundle, root);
        return bundle;
    }

    /** Sets the collection mode with that many toolbar clicks, and stores one sample item. */
    private static ItemStack configured(ItemStack bundle, int modeClicks, ItemStack sample) {
        // The menu writes back into this same stack on each click, so the stack passed in comes
        // back already configured.
        ServerPlayer player = open(bundle);
        player.containerMenu.setCarried(sample);
        click(player, 0);
        for (int clicks = 0; clicks < modeClicks; ++clicks) {
            click(player, 28);
        }
        player.closeContainer();
        return bundle;
    }

    private static ItemStack bundle(ItemStack... vanillaContents) {
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        // The fixed "Lore" line lets the lore assertions check that existing lines stay above the
        // mod's lines.
        bundle.set(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(List.of(Component.literal("Lore"))));
        // Vanilla contents are set only when given, so bundle() with no arguments carries no
        // contents component.
        if (vanillaContents.length > 0) {
            bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(vanillaContents)));
        }
        return bundle;
    }

    private static ServerPlayer playerWith(ItemStack held) {
        // The level is built with false, the server side on which the use callback opens menus.
        ServerPlayer player = new ServerPlayer(SERVER, new Level(false));
        player.getInventory().setItem(0, held);
        return player;
    }

    private static ServerPlayer open(ItemStack bundle) {
        ServerPlayer player = playerWith(bundle);
        // When the open is refused, containerMenu stays null and the callers see that.
        UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
        return player;
    }

    private static void click(ServerPlayer player, int slot) {
        // A plain left-click pickup with button 0, the way a menu slot or toolbar button is
        // clicked.
        player.containerMenu.clicked(slot, 0, ContainerInput.PICKUP, player);
    }

    private static ItemStack shown(ServerPlayer player, int slot) {
        return player.containerMenu.slots.get(slot).getItem();
    }

    private static String name(ItemStack stack) {
        return stack.get(DataComponents.CUSTOM_NAME).getString();
    }

    private static List<String> lore(ItemStack stack) {
        return stack.get(DataComponents.LORE).lines().stream().map(Component::getString).toList();
    }
}
