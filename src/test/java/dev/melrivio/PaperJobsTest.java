/*
 * Drives the Paper plugin through a CraftServer, checking how its menu opens, how toolbar clicks
 * and stored contents are saved into the bundle, how pickups fill bundles, and how old or bad data
 * is migrated or refused. Before each test there is a new server, a PaperBundleStorage made from
 * the loaded plugin and one player. The helpers write bundles with storage.write and read them
 * back with storage.read. Opening takes a right-click in the player's own inventory followed by a
 * tick, because the menu only appears on the next tick. Log records from the plugin's logger go
 * into LOG as "LEVEL message" so the tests can match them.
 */
package dev.melrivio;

import static dev.melrivio.PaperBundleStorage.CollectionMode.EVERYTHING;
import static dev.melrivio.PaperBundleStorage.CollectionMode.MATCHING;
import static dev.melrivio.PaperBundleStorage.CollectionMode.OFF;
import static dev.melrivio.PaperBundleStorage.MatchingRule.EXACT;
import static dev.melrivio.PaperBundleStorage.MatchingRule.ITEM_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Paper jobs P1-P8, through the plugin as the stand-in Paper server joins it. */
class PaperJobsTest {
    /**
     * The first line of the plugin's lore block; the lore checks use it to see where that block
     * starts.
     */
    private static final String HEADER = "27-slot Bundle \u2022 Right-click to open";
    /**
     * Static because the handler that fills it is added once per class load; start clears it for
     * each test.
     */
    private static final List<String> LOG = new ArrayList<>();

    static {
        // Added once per class load; every record from this logger is captured for the whole test
        // run.
        Logger.getLogger("MelriVio").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Kept as level plus message, for example "SEVERE Could not open ...", which the
                // tests compare as whole strings.
                LOG.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private CraftServer server;
    private PaperBundleStorage storage;
    private CraftPlayer player;

    @BeforeEach
    void start() {
        LOG.clear();
        server = new CraftServer();
        storage = new PaperBundleStorage(server.loadPlugin());
        player = server.addPlayer("Alex");
    }

    @Test
    void enablingPassesTheSelfCheckAndRegistersTheListeners() {
        assertTrue(LOG.contains("INFO The Bundle Project 2.1.3 enabled with Smart Collection"));
        player.getInventory().setItem(0, stored(OFF, EXACT));
        // A cancelled right-click with a bundle held shows the interact listener was registered
        // when the plugin enabled.
        assertTrue(server.interact(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND).isCancelled());
    }

    @Test
    void rightClickInTheInventoryOpensTheMenuOnTheNextTick() {
        player.getInventory().setItem(9, stored(OFF, EXACT, stack(Material.STONE, 5)));
        // The click is cancelled at once, but menu() stays null until the next tick opens it.
        assertTrue(server.click(player, 9, ClickType.RIGHT, -1).isCancelled());
        assertNull(menu());
        server.tick();
        assertEquals(9, menu().playerInventorySlot());
        // 27 storage slots plus a 9-slot toolbar row make 36.
        assertEquals(36, top().getSize());
        assertEquals(5, top().getItem(0).getAmount());
        List<Material> toolbar = new ArrayList<>();
        for (int slot = 27; slot < 36; slot++) {
            toolbar.add(top().getItem(slot).getType());
        }
        Material pane = Material.BLACK_STAINED_GLASS_PANE;
        // The toolbar row runs from 27 to 35: glass panes at both ends, and the mode, rule,
        // slot-count, close and book items in 28 to 32.
        assertEquals(List.of(pane, Material.HOPPER, Material.TARGET, Material.CHEST, Material.BARRIER, Material.BOOK, pane, pane, pane), toolbar);

        player.closeInventory();
        player.setItemOnCursor(stored(OFF, EXACT));
        // A bundle on the cursor cannot be opened; the click is cancelled and a yellow hint is
        // shown.
        assertTrue(server.click(player, 10, ClickType.RIGHT, -1).isCancelled());
        assertEquals(Component.text("Place the bundle in your inventory, then right-click it to open.", NamedTextColor.YELLOW), player.actionBar.get(0));
    }

    @Test
    void heldBundlesOpenFromEitherHand() {
        player.getInventory().setHeldItemSlot(2);
        player.getInventory().setItem(2, stored(OFF, EXACT, stack(Material.STONE, 1)));
        player.getInventory().setItem(40, stored(OFF, EXACT, stack(Material.DIAMOND, 2)));
        // A left click passes through uncancelled; only right clicks open.
        assertFalse(server.interact(player, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND).isCancelled());
        assertTrue(server.interact(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND).isCancelled());
        server.tick();
        assertEquals(2, menu().playerInventorySlot());
        // An off-hand right-click on a block opens the bundle in slot 40, which shows the diamond.
        server.interact(player, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.OFF_HAND);
        server.tick();
        assertEquals(40, menu().playerInventorySlot());
        assertEquals(Material.DIAMOND, top().getItem(0).getType());
        // An entity right-click with the main hand opens the hotbar bundle in slot 2 again.
        assertTrue(server.interactEntity(player, EquipmentSlot.HAND).isCancelled());
        server.tick();
        assertEquals(2, menu().playerInventorySlot());
    }

    @Test
    void toolbarButtonsCycleShowAndClose() {
        openAt(9, stored(OFF, EXACT, stack(Material.STONE, 5)));
        // Toolbar clicks are cancelled; the first mode click moves Off to Matching and the
        // bundle's lore follows at once.
        assertTrue(click(28, ClickType.LEFT).isCancelled());
        assertEquals("Collection: Matching", name(top().getItem(28)));
        assertEquals(List.of(HEADER, "Slots: 1 / 27", "Collection: Matching", "Match: Exact"), lore(bundleAt(9)));
        click(29, ClickType.LEFT);
        assertEquals("Match: Item Type", name(top().getItem(29)));
        click(28, ClickType.RIGHT);
        // The right and left clicks on the mode button take Matching through Everything back to
        // Off, and the Match line drops out of the lore.
        click(28, ClickType.LEFT);
        assertEquals("Collection: Off", name(top().getItem(28)));
        assertEquals(List.of(HEADER, "Slots: 1 / 27", "Collection: Off"), lore(bundleAt(9)));
        // The pane at 27 and the slot-count button at 30 both cancel the click, and the cursor
        // stays empty.
        assertTrue(click(27, ClickType.LEFT).isCancelled());
        assertTrue(click(30, ClickType.LEFT).isCancelled());
        assertTrue(player.getItemOnCursor().isEmpty());
        assertEquals("1 / 27 slots used", name(top().getItem(30)));
        click(31, ClickType.LEFT);
        assertNull(menu());
    }

    @Test
    void storedItemsAreSavedAfterClicksDragsShiftClicksAndClosing() {
        openAt(9, stored(OFF, EXACT, stack(Material.STONE, 60)));
        player.setItemOnCursor(stack(Material.DIAMOND, 10));
        click(3, ClickType.LEFT);
        // A plain click is saved on the next tick, not during the click.
        assertNull(saved(9)[3]);
        server.tick();
        assertEquals(10, saved(9)[3].getAmount());
        assertEquals("2 / 27 slots used", name(top().getItem(30)));
        click(3, ClickType.LEFT);
        // Picking the 10 diamonds back up and dragging them over slots 4 and 5 splits them 5 and
        // 5, and clears slot 3 once saved.
        server.drag(player, 4, 5);
        server.tick();
        assertNull(saved(9)[3]);
        assertEquals(5, saved(9)[5].getAmount());

        player.getInventory().setItem(10, stack(Material.STONE, 40));
        // Raw 37 is inventory slot 10. The plugin handles the shift-click itself and saves it at
        // once: 4 stone top slot 0 up from 60 to 64, and the other 36 go to slot 1.
        assertTrue(click(37, ClickType.SHIFT_LEFT).isCancelled());
        assertEquals(64, saved(9)[0].getAmount());
        assertEquals(36, saved(9)[1].getAmount());
        assertNull(player.getInventory().getItem(10));

        top().setItem(6, stack(Material.DIRT, 1));
        // Changes made straight to the top inventory are saved on close, on quit, and when the
        // server stops.
        player.closeInventory();
        assertEquals(Material.DIRT, saved(9)[6].getType());
        reopen(9);
        top().setItem(7, stack(Material.DIRT, 2));
        server.quit(player);
        assertEquals(2, saved(9)[7].getAmount());
        // A second player replaces the first, so saved(9) now reads the new player's slot 9.
        player = server.addPlayer("Bea");
        openAt(9, stored(OFF, EXACT));
        top().setItem(8, stack(Material.DIRT, 3));
        server.stop();
        assertEquals(3, saved(9)[8].getAmount());
    }

    @Test
    void bundlesNeverEnterStorageAndTheBackingBundleStaysPut() {
        player.getInventory().setItem(1, stored(OFF, EXACT));
        player.getInventory().setItem(40, stored(OFF, EXACT));
        player.getInventory().setItem(11, stored(OFF, EXACT));
        player.getInventory().setHeldItemSlot(2);
        player.getInventory().setItem(2, stored(OFF, EXACT));
        server.interact(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND);
        server.tick();
        player.setItemOnCursor(stored(OFF, EXACT));
        // Placing by click and by drag with a bundle on the cursor is refused.
        List<Cancellable> refused = new ArrayList<>(List.of(click(0, ClickType.LEFT), server.drag(player, 0, 1)));
        player.setItemOnCursor(null);
        // Number key 1 would bring hotbar 1's bundle in, swap-offhand the slot 40 bundle, and
        // shift-left on raw 38 the bundle in inventory slot 11.
        refused.addAll(List.of(server.click(player, 0, ClickType.NUMBER_KEY, 1), click(0, ClickType.SWAP_OFFHAND), click(38, ClickType.SHIFT_LEFT)));
        for (Cancellable event : refused) {
            assertTrue(event.isCancelled());
        }
        // Each of the five refusals plays the insert-fail sound once, and the fifth action-bar
        // message is the red refusal.
        assertEquals(5, player.sounds.stream().filter("minecraft:item.bundle.insert_fail"::equals).count());
        assertEquals(Component.text("Bundles cannot be stored inside bundles.", NamedTextColor.RED), player.actionBar.get(4));
        assertTrue(top().getItem(0) == null && top().getItem(1) == null);

        // The backing bundle in hotbar slot 2 is raw slot 65 of this view.
        assertTrue(click(65, ClickType.LEFT).isCancelled());
        // Number key 2 on raw 36 would swap the backing bundle out of hotbar slot 2; it is refused
        // and the same menu stays open.
        assertTrue(server.click(player, 36, ClickType.NUMBER_KEY, 2).isCancelled());
        assertTrue(PaperBundleStorage.isBundle(player.getInventory().getItem(2)));
        assertEquals(2, menu().playerInventorySlot());
    }

    @Test
    void pickupsFillMatchingBundlesFirstThenEverythingBundles() {
        ItemStack fancyStone = named(Material.STONE, "Fancy");
        player.getInventory().setItem(0, stored(EVERYTHING, EXACT));
        player.getInventory().setItem(40, stored(MATCHING, EXACT, fancyStone));
        player.getInventory().setItem(1, stored(OFF, EXACT, stack(Material.STONE, 1)));
        player.getInventory().setItem(2, stored(MATCHING, ITEM_TYPE));
        player.getInventory().setItem(3, stored(MATCHING, ITEM_TYPE, fancyStone));
        CraftItem stone = drop(stack(Material.STONE, 10));
        // The plain stone goes to slot 3, whose Item Type rule matches the named stone. It lands
        // in index 1 because the display names differ, so it does not stack with the sample.
        assertTrue(server.pickup(player, stone).isCancelled());
        assertEquals(10, saved(3)[1].getAmount());
        // When bundles take it all, the pickup is cancelled, the entity removed, and the 10
        // recorded once in the stat and in takenCounts.
        assertTrue(stone.getHandle().isRemoved());
        assertEquals(10, player.getHandle().stats.get(Stats.ITEM_PICKED_UP.get(Items.STONE)));
        assertEquals(List.of(10), player.getHandle().takenCounts);

        // An exact copy of the named stone goes to the Exact bundle in the off hand, before the held Everything bundle.
        server.pickup(player, drop(fancyStone.clone()));
        assertEquals(2, saved(40)[0].getAmount());
        reopen(0);
        // With slot 0's Everything bundle open, the diamonds go into the open top inventory and
        // are saved on close.
        server.pickup(player, drop(stack(Material.DIAMOND, 4)));
        assertEquals(4, top().getItem(0).getAmount());
        player.closeInventory();
        assertEquals(4, saved(0)[0].getAmount());

        CraftItem reserved = drop(stack(Material.DIAMOND, 1));
        reserved.getHandle().target = UUID.randomUUID();
        // A target set on the item, a player who cannot pick up, or a dropped bundle each leave
        // the event uncancelled and the bundle at 4.
        assertFalse(server.pickup(player, reserved).isCancelled());
        player.setCanPickupItems(false);
        assertFalse(server.pickup(player, drop(stack(Material.DIAMOND, 1))).isCancelled());
        player.setCanPickupItems(true);
        assertFalse(server.pickup(player, drop(stored(EVERYTHING, EXACT))).isCancelled());
        assertEquals(4, saved(0)[0].getAmount());
    }

    @Test
    void pickupsTheBundlesCannotHoldGoToTheInventoryThenStayOnTheGround() {
        // 26 full stacks leave index 26 as the bundle's only free slot.
        ItemStack[] full = new ItemStack[26];
        for (int slot = 0; slot < full.length; slot++) {
            full[slot] = stack(Material.DIRT, 64);
        }
        for (int slot = 1; slot < 36; slot++) {
            player.getInventory().setItem(slot, stack(Material.DIRT, 64));
        }
        player.getInventory().setItem(0, stored(EVERYTHING, EXACT, full));
        // Inventory slots 1 to 35 are full dirt except slot 35, which holds 50 stone.
        player.getInventory().setItem(35, stack(Material.STONE, 50));
        CraftItem stone = drop(stack(Material.STONE, 100));
        server.pickup(player, stone);
        assertEquals(64, saved(0)[26].getAmount());
        assertEquals(64, player.getInventory().getItem(35).getAmount());
        // Of 100 stone, 64 fill the free bundle slot and 14 top slot 35 up to 64, so 22 stay on
        // the ground and the stat counts 78.
        assertEquals(22, stone.getItemStack().getAmount());
        assertFalse(stone.getHandle().isRemoved());
        assertEquals(78, player.getHandle().stats.get(Stats.ITEM_PICKED_UP.get(Items.STONE)));
    }

    @Test
    void openingMigratesVanillaAndLegacyContents() {
        player.getInventory().setItem(9, vanilla(new net.minecraft.world.item.ItemStack(Items.STONE, 10),
                new net.minecraft.world.item.ItemStack(Items.BUNDLE)));
        reopen(9);
        assertEquals(10, top().getItem(0).getAmount());
        // The nested bundle comes back to inventory slot 0, and the chat message reports it.
        assertTrue(PaperBundleStorage.isBundle(player.getInventory().getItem(0)));
        assertEquals(Component.text("1 legacy bundle stack(s) did not fit in 27 slots and were returned to you.", NamedTextColor.YELLOW), player.chat.get(0));
        player.closeInventory();
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, stack(Material.DIRT, 64));
        }
        openAt(9, vanilla(new net.minecraft.world.item.ItemStack(Items.BUNDLE)));
        // With every inventory slot full, the nested bundle is dropped into the world instead.
        assertTrue(PaperBundleStorage.isBundle(player.getWorld().items.get(0).getItemStack()));
        openAt(9, vanilla(new net.minecraft.world.item.ItemStack(Items.DIAMOND, 3)));
        assertEquals(Component.text("Vanilla bundle contents migrated to 27 slots.", NamedTextColor.GREEN), player.actionBar.get(0));

        ItemStack legacy = new ItemStack(Material.BUNDLE);
        // Legacy contents keep their positions, so the null at index 0 puts the diamonds in slot
        // 1.
        ItemStack[] old = {null, stack(Material.DIAMOND, 7)};
        legacy.editPersistentDataContainer(data -> data.set(storage.legacyContentsKey(), PersistentDataType.BYTE_ARRAY, ItemStack.serializeItemsAsBytes(old)));
        openAt(9, legacy);
        assertEquals(7, top().getItem(1).getAmount());
        // The legacy key is removed once the contents move to the new storage.
        assertNull(bundleAt(9).getPersistentDataContainer().get(storage.legacyContentsKey(), PersistentDataType.BYTE_ARRAY));
        assertEquals(7, saved(9)[1].getAmount());
    }

    @Test
    void unreadableBundlesAreRefusedAndSkipped() {
        ItemStack newer = withStorage(tag -> tag.putInt("version", 3));
        openAt(9, newer);
        assertNull(menu());
        assertEquals(Component.text("This bundle's stored data could not be read.", NamedTextColor.RED), player.actionBar.get(0));
        // A newer version is refused with a red action-bar message, a SEVERE log line and the
        // bundle's custom data left unchanged.
        assertTrue(LOG.contains("SEVERE Could not open bundle for Alex: Unsupported bundle storage version 3"));
        assertEquals(CraftItemStack.asNMSCopy(newer).get(DataComponents.CUSTOM_DATA), CraftItemStack.asNMSCopy(bundleAt(9)).get(DataComponents.CUSTOM_DATA));

        player.getInventory().setItem(1, stored(EVERYTHING, EXACT));
        // The unreadable bundle in slot 9 is skipped with a warning, and the diamonds go to the
        // readable Everything bundle in slot 1.
        server.pickup(player, drop(stack(Material.DIAMOND, 2)));
        assertTrue(LOG.contains("WARNING Skipped unreadable collector bundle for Alex"));
        assertEquals(2, saved(1)[0].getAmount());
    }

    @Test
    void readRefusesUnknownVersionsIdsAndMalformedLists() {
        List<Consumer<CompoundTag>> faults = List.of(
                tag -> tag.putInt("version", 0),
                tag -> tag.putString("collection_mode", "sometimes"),
                tag -> tag.putString("matching_rule", "colour"),
                tag -> tag.putString("items", "none"),
                tag -> tag.remove("items"));
        for (Consumer<CompoundTag> fault : faults) {
            // Each fault changes one field of a valid tag, and read throws IllegalStateException
            // for each.
            assertThrows(IllegalStateException.class, () -> storage.read(withStorage(fault)));
        }
        // A missing version still reads, and keeps the Everything mode written by withStorage.
        assertEquals(EVERYTHING, storage.read(withStorage(tag -> tag.remove("version"))).collectionMode);
    }

    @Test
    void insertTopsUpThenFillsAndHandsBackTheRest() {
        ItemStack[] contents = new ItemStack[27];
        contents[0] = stack(Material.STONE, 70);
        contents[1] = stack(Material.STONE, 60);
        ItemStack moving = stack(Material.STONE, 40);
        // The 70-stone slot is over 64 and gets nothing; slot 1 is topped up by 4 to 64 and the
        // other 36 go to empty slot 2. The moving stack keeps its 40 and null is returned.
        assertNull(PaperBundleStorage.insert(contents, moving));
        assertEquals(List.of(70, 64, 36, 40), List.of(contents[0].getAmount(), contents[1].getAmount(), contents[2].getAmount(), moving.getAmount()));
        for (int slot = 3; slot < 27; slot++) {
            contents[slot] = stack(Material.DIRT, 64);
        }
        // With slots 3 to 26 full of dirt, 28 stone top slot 2 up from 36 to 64, and the 2 left
        // over come back.
        assertEquals(2, PaperBundleStorage.insert(contents, stack(Material.STONE, 30)).getAmount());
        assertEquals(64, contents[2].getAmount());
    }

    @Test
    void loreAboveThePluginBlockIsKept() {
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        bundle.editMeta(meta -> meta.lore(List.of(Component.text("Mine"), Component.text(HEADER))));
        // The user's line above the header is kept, the old header is replaced by a fresh block,
        // and an empty item array gives 0 / 27.
        ItemStack written = storage.write(bundle, new PaperBundleStorage.BundleState(new ItemStack[0], OFF, EXACT));
        assertEquals(List.of("Mine", HEADER, "Slots: 0 / 27", "Collection: Off"), lore(written));
    }

    private ItemStack withStorage(Consumer<CompoundTag> change) {
        net.minecraft.world.item.ItemStack bundle = CraftItemStack.asNMSCopy(stored(EVERYTHING, EXACT, stack(Material.STONE, 1)));
        CompoundTag root = bundle.get(DataComponents.CUSTOM_DATA).copyTag();
        // getCompoundOrEmpty hands back the nested tag held in root, so changes to it go into root
        // before root is stored.
        change.accept(root.getCompoundOrEmpty("melrivio"));
        CustomData.set(DataComponents.CUSTOM_DATA, bundle, root);
        return CraftItemStack.asCraftMirror(bundle);
    }

    private ItemStack stored(PaperBundleStorage.CollectionMode mode, PaperBundleStorage.MatchingRule rule, ItemStack... items) {
        // Builds the bundle through the plugin's own write, so its data and lore look as the
        // plugin saves them.
        return storage.write(new ItemStack(Material.BUNDLE), new PaperBundleStorage.BundleState(items, mode, rule));
    }

    private static ItemStack vanilla(net.minecraft.world.item.ItemStack... contents) {
        net.minecraft.world.item.ItemStack bundle = new net.minecraft.world.item.ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(contents)));
        // The mirror is backed by the server stack, so the vanilla contents component reaches the
        // plugin as it is.
        return CraftItemStack.asCraftMirror(bundle);
    }

    private static ItemStack stack(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    private static ItemStack named(Material type, String name) {
        ItemStack stack = new ItemStack(type);
        stack.editMeta(meta -> meta.displayName(Component.text(name)));
        return stack;
    }

    private ItemStack[] saved(int slot) {
        // Reads whatever stack is in the slot now, so it shows what was saved, not what the open
        // menu shows.
        return storage.read(bundleAt(slot)).items;
    }

    private ItemStack bundleAt(int slot) {
        return player.getInventory().getItem(slot);
    }

    private CraftItem drop(ItemStack stack) {
        return (CraftItem) player.getWorld().dropItemNaturally(player.getLocation(), stack);
    }

    private void openAt(int slot, ItemStack bundle) {
        // Closing first saves the previous menu before its slot is replaced.
        player.closeInventory();
        player.getInventory().setItem(slot, bundle);
        reopen(slot);
    }

    /** Right-clicks the slot in the player's own view, where hotbar slot h is raw slot 36 + h. */
    private void reopen(int slot) {
        player.closeInventory();
        server.click(player, slot < 9 ? 36 + slot : slot, ClickType.RIGHT, -1);
        // The menu opens only on the tick after the right-click.
        server.tick();
    }

    private InventoryClickEvent click(int rawSlot, ClickType type) {
        return server.click(player, rawSlot, type, -1);
    }

    private Inventory top() {
        return player.getOpenInventory().getTopInventory();
    }

    private BundleMenu menu() {
        // Any other top inventory, such as the player's own view, gives null.
        return top().getHolder() instanceof BundleMenu menu ? menu : null;
    }

    private static String name(ItemStack stack) {
        return CraftItemStack.asNMSCopy(stack).get(DataComponents.CUSTOM_NAME).getString();
    }

    private static List<String> lore(ItemStack stack) {
        return CraftItemStack.asNMSCopy(stack).get(DataComponents.LORE).lines().stream()
                .map(net.minecraft.network.chat.Component::getString).toList();
    }
}
