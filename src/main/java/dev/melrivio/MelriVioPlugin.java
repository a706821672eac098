/*
 * Replaces the vanilla bundle behavior with a 36-slot chest menu: raw slots 0-26 hold items and
 * 27-35 form a toolbar row. Right-clicking a bundle in the player inventory, or using one in hand,
 * opens the menu one tick later through openBundle. That reads the item's state through
 * PaperBundleStorage and moves any vanilla bundle contents into it. Each BundleMenu remembers the
 * player-inventory slot of its bundle, and persist writes the menu back to the item in that slot,
 * either at once or a tick later through schedulePersist. Ground pickups are routed into collector
 * bundles, MATCHING ones first and then EVERYTHING ones.
 */
package dev.melrivio;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class MelriVioPlugin extends JavaPlugin implements Listener {
    /**
     * Raw slots below this value are storage; the toolbar takes raw slots from here up to
     * MENU_SIZE, and raw slots at or above MENU_SIZE belong to the player inventory shown under
     * the menu.
     */
    private static final int STORAGE_SLOTS = 27;
    private static final int MENU_SIZE = 36;
    private static final int COLLECTION_SLOT = 28;
    private static final int MATCH_SLOT = 29;
    private static final int INFO_SLOT = 30;
    private static final int CLOSE_SLOT = 31;
    private static final int HELP_SLOT = 32;

    /**
     * Assigned once in onEnable and shared by opening, saving, migration and pickup collection;
     * every bundle's state is read from and written to the item itself through this object.
     */
    private PaperBundleStorage storage;

    @Override
    public void onEnable() {
        storage = new PaperBundleStorage(this);
        // The self-check runs before any listener is registered, so when it throws no bundle
        // handling is ever active.
        runStorageSelfCheck();
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("The Bundle Project 2.1.3 enabled with Smart Collection");
    }

    @Override
    public void onDisable() {
        // Saves each open menu into its bundle item and closes it, so edits made since the last
        // save are written back to the item before the plugin stops.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof BundleMenu menu) {
                persist(menu, player);
                player.closeInventory();
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBundleRightClick(InventoryClickEvent event) {
        // Clicks made while a bundle menu is open are left to onBundleMenuClick.
        if (event.getView().getTopInventory().getHolder() instanceof BundleMenu) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player) || event.getClick() != ClickType.RIGHT) {
            return;
        }

        // A carried bundle right-clicked onto a non-bundle slot is cancelled, so the vanilla
        // insert or extract action of the carried bundle never runs; the player is told to place
        // it first.
        if (isBundle(event.getCursor()) && !isBundle(event.getCurrentItem())) {
            event.setCancelled(true);
            player.sendActionBar(Component.text("Place the bundle in your inventory, then right-click it to open.", NamedTextColor.YELLOW));
            return;
        }
        // Only bundles in the player's own inventory can open, because the menu stores its bundle
        // as a player-inventory slot index and writes back to that slot.
        if (event.getClickedInventory() == player.getInventory() && isBundle(event.getCurrentItem())) {
            event.setCancelled(true);
            final int playerInventorySlot = event.getSlot();
            // Opening waits one tick instead of happening inside the click being processed, and
            // the slot is checked again because the bundle may have moved or the player may have
            // left in between.
            Bukkit.getScheduler().runTask(this,
                    () -> {
                        if (player.isOnline() && isBundle(player.getInventory().getItem(playerInventorySlot))) {
                            openBundle(player, playerInventorySlot);
                        }
                    });
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHeldBundleUse(PlayerInteractEvent event) {
        // Any right-click, at air or at a block, with a bundle in the hand used is cancelled so
        // the vanilla bundle action does not happen, and the menu opens on the next tick.
        if (event.getAction().isRightClick() && isBundle(event.getItem())) {
            event.setCancelled(true);
            scheduleHeldBundleOpen(event.getPlayer(), event.getHand());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHeldBundleUseOnEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        EquipmentSlot hand = event.getHand();
        // This event reports only the hand, so the bundle is taken from the main or off-hand slot
        // that matches it.
        ItemStack bundle = hand == EquipmentSlot.HAND
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        if (!isBundle(bundle)) {
            return;
        }
        event.setCancelled(true);
        scheduleHeldBundleOpen(player, hand);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBundleMenuClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof BundleMenu menu)) {
            return;
        }
        // A non-player clicker can't be matched to a menu slot, so its click is simply blocked.
        if (!(event.getWhoClicked() instanceof Player player)) {
            event.setCancelled(true);
            return;
        }

        int rawSlot = event.getRawSlot();
        // A negative raw slot is a click outside the window, which changes no menu slot and is
        // allowed through.
        if (rawSlot < 0) {
            return;
        }
        if (rawSlot < MENU_SIZE) {
            // Toolbar clicks are always cancelled. The mode buttons change the menu and save at
            // once, and persist also redraws the toolbar so the new label shows. Info, help and
            // filler panes do nothing.
            if (rawSlot >= STORAGE_SLOTS) {
                event.setCancelled(true);
                if (rawSlot == COLLECTION_SLOT) {
                    menu.cycleCollectionMode();
                    persist(menu, player);
                } else if (rawSlot == MATCH_SLOT) {
                    menu.cycleMatchingRule();
                    persist(menu, player);
                } else if (rawSlot == CLOSE_SLOT) {
                    player.closeInventory();
                }
                return;
            }

            // The item that would land in storage depends on the click type, so it is resolved
            // before the nested-bundle check.
            ItemStack incoming = incomingForTopClick(event, player);
            if (isBundle(incoming)) {
                event.setCancelled(true);
                rejectNestedBundle(player);
                return;
            }
            // getHotbarButton is -1 for clicks that are not number keys and so never equals a slot
            // index (0-40). A number-key swap with the bundle's own slot, or an off-hand swap when
            // the bundle sits in off-hand slot 40, is blocked so the bundle cannot be moved into
            // its own storage.
            if (event.getHotbarButton() == menu.playerInventorySlot()
                    || (event.getClick() == ClickType.SWAP_OFFHAND && menu.playerInventorySlot() == 40)) {
                event.setCancelled(true);
                return;
            }
            // Other storage clicks are applied by the server itself; the save runs a tick later so
            // it reads the menu after the change.
            schedulePersist(menu, player);
            return;
        }

        // The bundle's own slot in the lower inventory is locked while its menu is open, since
        // persist finds the item through that slot and would stop saving if the bundle moved away.
        if (event.getClickedInventory() == player.getInventory()
                && event.getSlot() == menu.playerInventorySlot()) {
            event.setCancelled(true);
            schedulePersist(menu, player);
            return;
        }
        if (event.getHotbarButton() == menu.playerInventorySlot()
                || (event.getClick() == ClickType.SWAP_OFFHAND && menu.playerInventorySlot() == 40)) {
            event.setCancelled(true);
            return;
        }
        // Shift-clicks from the player inventory are done by hand with insertIntoStorage, which
        // only fills slots 0-26, so nothing is ever placed or stacked in the toolbar row. The
        // stack left in the clicked slot is the part that did not fit, or nothing at all.
        if (event.isShiftClick() && event.getClickedInventory() == player.getInventory()) {
            event.setCancelled(true);
            ItemStack moving = event.getCurrentItem();
            if (isEmpty(moving)) {
                return;
            }
            if (isBundle(moving)) {
                rejectNestedBundle(player);
                return;
            }
            ItemStack leftover = insertIntoStorage(menu.getInventory(), moving.clone());
            event.setCurrentItem(isEmpty(leftover) ? null : leftover);
            persist(menu, player);
            return;
        }
        // Remaining lower-inventory clicks may still change the menu, for example by collecting to
        // the cursor, so a save is scheduled for the next tick.
        schedulePersist(menu, player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBundleMenuDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof BundleMenu menu)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            event.setCancelled(true);
            return;
        }
        // One toolbar slot in a drag cancels the whole drag. A drag over the bundle's own
        // inventory slot is cancelled as well; convertSlot turns the raw view slot into the
        // player-inventory index that the menu stores.
        for (int raw : event.getRawSlots()) {
            if (raw >= STORAGE_SLOTS && raw < MENU_SIZE) {
                event.setCancelled(true);
                return;
            }
            if (raw >= MENU_SIZE && event.getView().convertSlot(raw) == menu.playerInventorySlot()) {
                event.setCancelled(true);
                schedulePersist(menu, player);
                return;
            }
        }
        // A bundle dragged across any storage slot is refused; a drag that reaches only the player
        // inventory is still allowed.
        if (isBundle(event.getOldCursor()) && event.getRawSlots().stream().anyMatch(raw -> raw < STORAGE_SLOTS)) {
            event.setCancelled(true);
            rejectNestedBundle(player);
            return;
        }
        schedulePersist(menu, player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBundleMenuClose(InventoryCloseEvent event) {
        // MONITOR priority runs after the other listeners, so the menu is saved in its final state
        // when it closes.
        if (event.getView().getTopInventory().getHolder() instanceof BundleMenu menu
                && event.getPlayer() instanceof Player player) {
            persist(menu, player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A quitting player's menu is saved here from the player's current inventory before they
        // go offline.
        if (event.getPlayer().getOpenInventory().getTopInventory().getHolder() instanceof BundleMenu menu) {
            persist(menu, event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGroundItemPickup(PlayerAttemptPickupItemEvent event) {
        Player player = event.getPlayer();
        ItemEntity nmsItem = ((CraftItem) event.getItem()).getHandle();
        // Players who can't pick up items, and items reserved for another player's UUID, are left
        // to the server's own pickup rules.
        if (!player.getCanPickupItems() || (nmsItem.target != null && !nmsItem.target.equals(player.getUniqueId()))) {
            return;
        }

        ItemStack original = event.getItem().getItemStack();
        // Bundles are never collected into bundles, so they take the normal pickup path.
        if (isEmpty(original) || isBundle(original)) {
            return;
        }

        // Collection runs on a clone, so the ground entity's stack is only changed below. When no
        // item at all went into a bundle, the event is left alone and the normal pickup happens.
        ItemStack bundleRemainder = collectIntoBundles(player, original.clone());
        int afterBundles = isEmpty(bundleRemainder) ? 0 : bundleRemainder.getAmount();
        if (afterBundles == original.getAmount()) {
            return;
        }

        // Handle the pickup manually so the bundled part never enters the regular inventory
        event.setCancelled(true);
        // From here the pickup is done by hand. Example: 64 stone, bundles take 40, leaving 24;
        // the inventory fits 10, so 14 stay on the ground. That gives remaining 14 and acquired
        // 50, and the animation and pickup statistic both use 50. addItem with one stack returns
        // at most one leftover entry, which is why only the first value is read.
        event.setFlyAtPlayer(false);
        ItemStack groundRemainder = null;
        if (!isEmpty(bundleRemainder)) {
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(bundleRemainder);
            if (!leftovers.isEmpty()) {
                groundRemainder = leftovers.values().iterator().next();
            }
        }

        int remaining = isEmpty(groundRemainder) ? 0 : groundRemainder.getAmount();
        int acquired = original.getAmount() - remaining;
        ServerPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        Item pickedItem = CraftItemStack.asNMSCopy(original).getItem();
        nmsPlayer.take(nmsItem, acquired);
        nmsPlayer.awardStat(Stats.ITEM_PICKED_UP.get(pickedItem), acquired);
        nmsPlayer.onItemPickup(nmsItem);
        // The entity is removed only when nothing is left; otherwise it stays on the ground
        // holding just the part that did not fit.
        if (remaining == 0) {
            nmsItem.discard();
        } else {
            event.getItem().setItemStack(groundRemainder);
        }
    }

    /**
     * Two passes over the same slot order, so MATCHING bundles fill before any EVERYTHING bundle
     * gets the rest. Bundles in any other mode match neither pass.
     */
    private ItemStack collectIntoBundles(Player player, ItemStack pickup) {
        List<Integer> order = collectionOrder(player.getInventory());
        ItemStack remainder = collectPass(player, pickup, order, PaperBundleStorage.CollectionMode.MATCHING);
        if (!isEmpty(remainder)) {
            remainder = collectPass(player, remainder, order, PaperBundleStorage.CollectionMode.EVERYTHING);
        }
        return remainder;
    }

    private ItemStack collectPass(
            Player player,
            ItemStack pickup,
            List<Integer> order,
            PaperBundleStorage.CollectionMode wantedMode) {
        ItemStack remainder = pickup;
        for (int slot : order) {
            if (isEmpty(remainder)) {
                return null;
            }
            // When the bundle in this slot is the one open in a menu, its state comes from the
            // live menu slots rather than the item, because the menu may hold unsaved edits that
            // persist would later write over the item.
            BundleMenu openMenu = player.getOpenInventory().getTopInventory().getHolder() instanceof BundleMenu menu
                    && menu.playerInventorySlot() == slot ? menu : null;
            ItemStack bundle = player.getInventory().getItem(slot);
            if (!isBundle(bundle)) {
                continue;
            }
            try {
                PaperBundleStorage.BundleState state = openMenu == null
                        ? storage.read(bundle)
                        : stateFromMenu(openMenu);
                // A bundle is skipped if its mode is not the one this pass wants or if its state
                // refuses the stack.
                if (state.collectionMode != wantedMode || !state.accepts(remainder)) {
                    continue;
                }

                int before = remainder.getAmount();
                // insert places items into the state's array and returns what did not fit, which
                // is empty or null when everything fit. An unchanged amount means nothing was
                // placed, and then nothing is written.
                remainder = PaperBundleStorage.insert(state.items, remainder);
                int after = isEmpty(remainder) ? 0 : remainder.getAmount();
                if (after == before) {
                    continue;
                }

                // An open bundle is updated through its menu slots and then saved, which keeps the
                // visible menu and the item in step; any other bundle gets its new data written
                // into its inventory slot.
                if (openMenu != null) {
                    for (int storageSlot = 0; storageSlot < STORAGE_SLOTS; storageSlot++) {
                        openMenu.getInventory().setItem(storageSlot, state.items[storageSlot]);
                    }
                    persist(openMenu, player);
                } else {
                    player.getInventory().setItem(slot, storage.write(bundle, state));
                }
            } catch (RuntimeException exception) {
                getLogger().warning("Skipped unreadable collector bundle for " + player.getName());
            }
        }
        return remainder;
    }

    /**
     * Clones each stack, so inserting into the returned state does not change menu items until
     * collectPass copies them back.
     */
    private PaperBundleStorage.BundleState stateFromMenu(BundleMenu menu) {
        ItemStack[] contents = new ItemStack[STORAGE_SLOTS];
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack item = menu.getInventory().getItem(slot);
            contents[slot] = isEmpty(item) ? null : item.clone();
        }
        return new PaperBundleStorage.BundleState(contents, menu.collectionMode(), menu.matchingRule());
    }

    /**
     * LinkedHashSet keeps the first position of each slot and removes repeats. With held slot 3
     * the order is 3, 40, then 0-2, 4-8 and 9-35. Armor slots 36-39 are never searched.
     */
    private static List<Integer> collectionOrder(PlayerInventory inventory) {
        Set<Integer> slots = new LinkedHashSet<>();
        slots.add(inventory.getHeldItemSlot());
        slots.add(40); // off-hand
        for (int slot = 0; slot < 9; slot++) {
            slots.add(slot); // hotbar
        }
        for (int slot = 9; slot < 36; slot++) {
            slots.add(slot); // main inventory
        }
        return List.copyOf(slots);
    }

    private void openBundle(Player player, int playerInventorySlot) {
        ItemStack bundle = player.getInventory().getItem(playerInventorySlot);
        PaperBundleStorage.BundleState state;
        try {
            // loadOrMigrate may write the bundle and hand back or drop vanilla contents before the
            // menu opens; any failure to read stops the open with a message to the player.
            state = loadOrMigrate(player, playerInventorySlot, bundle);
        } catch (RuntimeException exception) {
            getLogger().severe("Could not open bundle for " + player.getName() + ": " + exception.getMessage());
            player.sendActionBar(Component.text("This bundle's stored data could not be read.", NamedTextColor.RED));
            return;
        }
        // The holder must exist before createInventory can be given it, so the inventory is linked
        // back into the menu afterward; holder checks in every listener rely on this link.
        BundleMenu menu = new BundleMenu(playerInventorySlot, state.collectionMode, state.matchingRule);
        Inventory inventory = Bukkit.createInventory(menu, MENU_SIZE, Component.text("27-Slot Bundle", NamedTextColor.DARK_GREEN));
        menu.inventory(inventory);
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            inventory.setItem(slot, state.items[slot]);
        }
        renderToolbar(menu);
        player.openInventory(inventory);
    }

    private void scheduleHeldBundleOpen(Player player, EquipmentSlot hand) {
        // The source slot is fixed when the event fires, 40 for the off hand or the current hotbar
        // slot otherwise, and it is checked again before opening in case the item moved during the
        // tick.
        int sourceSlot = hand == EquipmentSlot.OFF_HAND ? 40 : player.getInventory().getHeldItemSlot();
        Bukkit.getScheduler().runTask(this, () -> {
            if (player.isOnline() && isBundle(player.getInventory().getItem(sourceSlot))) {
                openBundle(player, sourceSlot);
            }
        });
    }

    private void renderToolbar(BundleMenu menu) {
        Inventory inventory = menu.getInventory();
        ItemStack filler = namedItem(Material.BLACK_STAINED_GLASS_PANE, Component.empty(), List.of());
        // All nine toolbar slots are first filled with blank panes, and the five button slots are
        // then overwritten.
        for (int slot = STORAGE_SLOTS; slot < MENU_SIZE; slot++) {
            inventory.setItem(slot, filler);
        }
        // Counts storage slots that hold any stack, whatever its size; for example, 5 filled slots
        // show "5 / 27 slots used". persist calls this after each save, so the count stays
        // current.
        int used = 0;
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            if (!isEmpty(inventory.getItem(slot))) {
                used++;
            }
        }
        // OFF shows gray and MATCHING green; any other mode shows gold.
        inventory.setItem(COLLECTION_SLOT, namedItem(Material.HOPPER,
                Component.text("Collection: " + menu.collectionMode().label,
                        menu.collectionMode() == PaperBundleStorage.CollectionMode.OFF ? NamedTextColor.GRAY
                                : menu.collectionMode() == PaperBundleStorage.CollectionMode.MATCHING
                                        ? NamedTextColor.GREEN : NamedTextColor.GOLD),
                List.of(Component.text("Click to change collection mode.", NamedTextColor.GRAY))));
        inventory.setItem(MATCH_SLOT, namedItem(Material.TARGET,
                Component.text("Match: " + menu.matchingRule().label, NamedTextColor.AQUA),
                List.of(
                        Component.text("Exact checks all item data.", NamedTextColor.GRAY),
                        Component.text("Item Type checks only the item ID.", NamedTextColor.GRAY))));
        inventory.setItem(INFO_SLOT, namedItem(Material.CHEST,
                Component.text(used + " / " + STORAGE_SLOTS + " slots used", NamedTextColor.GOLD),
                List.of(Component.text("Every full stack uses one slot.", NamedTextColor.GRAY))));
        inventory.setItem(CLOSE_SLOT, namedItem(Material.BARRIER, Component.text("Close", NamedTextColor.RED), List.of()));
        inventory.setItem(HELP_SLOT, namedItem(Material.BOOK,
                Component.text("Smart Collection", NamedTextColor.AQUA),
                List.of(
                        Component.text("Matching collectors are tried first.", NamedTextColor.GRAY),
                        Component.text("Everything collectors accept any item.", NamedTextColor.GRAY),
                        Component.text("Bundles cannot contain other bundles.", NamedTextColor.GRAY))));
    }

    private PaperBundleStorage.BundleState loadOrMigrate(Player player, int sourceSlot, ItemStack bundle) {
        // vanillaContents is read before absorption and is only used to choose the message. The
        // bundle is written back at once, so absorbed items are held only in the stored state.
        PaperBundleStorage.BundleState state = storage.read(bundle);
        BundleContents vanilla = bundle.getData(DataComponentTypes.BUNDLE_CONTENTS);
        List<ItemStack> vanillaContents = vanilla == null ? List.of() : vanilla.contents();
        int overflowStacks = absorbVanillaContents(player, bundle, state);
        ItemStack updatedBundle = storage.write(bundle, state);
        player.getInventory().setItem(sourceSlot, updatedBundle);
        if (overflowStacks > 0) {
            player.sendMessage(Component.text(
                    overflowStacks + " legacy bundle stack(s) did not fit in 27 slots and were returned to you.",
                    NamedTextColor.YELLOW));
        } else if (!vanillaContents.isEmpty()) {
            player.sendActionBar(Component.text("Vanilla bundle contents migrated to 27 slots.", NamedTextColor.GREEN));
        }
        return state;
    }

    /**
     * Returns false and writes nothing if the remembered slot no longer holds a bundle, or if any
     * storage slot holds a bundle; in the second case the player is warned.
     */
    private boolean persist(BundleMenu menu, Player player) {
        ItemStack bundle = player.getInventory().getItem(menu.playerInventorySlot());
        if (!isBundle(bundle)) {
            return false;
        }
        ItemStack[] contents = new ItemStack[STORAGE_SLOTS];
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            ItemStack item = menu.getInventory().getItem(slot);
            if (isBundle(item)) {
                rejectNestedBundle(player);
                return false;
            }
            contents[slot] = isEmpty(item) ? null : item.clone();
        }
        PaperBundleStorage.BundleState state = new PaperBundleStorage.BundleState(
                contents,
                menu.collectionMode(),
                menu.matchingRule());
        // Vanilla contents are checked before absorbing them. If any were moved into the state,
        // the menu is updated to match, otherwise the next save from the menu would drop them.
        boolean absorbedVanillaItems = hasVanillaContents(bundle);
        absorbVanillaContents(player, bundle, state);
        if (absorbedVanillaItems) {
            for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
                ItemStack item = state.items[slot];
                menu.getInventory().setItem(slot, isEmpty(item) ? null : item.clone());
            }
        }
        player.getInventory().setItem(menu.playerInventorySlot(), storage.write(bundle, state));
        renderToolbar(menu);
        return true;
    }

    /**
     * Each vanilla entry is merged into state.items. Nested bundles are never merged, and anything
     * that does not fit goes to the player inventory, or to the ground at the player's feet when
     * the inventory is full. The result counts vanilla entries not fully absorbed, not items.
     * Callers write the bundle straight after, so absorbed items are not left in both places.
     */
    private int absorbVanillaContents(Player player, ItemStack bundle, PaperBundleStorage.BundleState state) {
        BundleContents vanilla = bundle.getData(DataComponentTypes.BUNDLE_CONTENTS);
        if (vanilla == null || vanilla.contents().isEmpty()) {
            return 0;
        }
        int overflowStacks = 0;
        for (ItemStack vanillaItem : vanilla.contents()) {
            ItemStack leftover = isBundle(vanillaItem)
                    ? vanillaItem.clone()
                    : PaperBundleStorage.insert(state.items, vanillaItem.clone());
            if (!isEmpty(leftover)) {
                Map<Integer, ItemStack> leftovers = player.getInventory().addItem(leftover);
                for (ItemStack dropped : leftovers.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), dropped);
                }
                overflowStacks++;
            }
        }
        return overflowStacks;
    }

    private boolean hasVanillaContents(ItemStack bundle) {
        BundleContents vanilla = bundle.getData(DataComponentTypes.BUNDLE_CONTENTS);
        return vanilla != null && !vanilla.contents().isEmpty();
    }

    /**
     * Round-trips a sample through the codec with items in the first and last slots. It checks
     * that a written bundle keeps an empty BUNDLE_CONTENTS component and that stacks stored under
     * the legacy key still decode; any mismatch throws IllegalStateException.
     */
    private void runStorageSelfCheck() {
        if (!PaperBundleStorage.isBundle(new ItemStack(Material.BUNDLE))) {
            throw new IllegalStateException("Empty vanilla bundle detection self-check failed");
        }
        ItemStack[] sample = new ItemStack[STORAGE_SLOTS];
        sample[0] = new ItemStack(Material.ENCHANTED_BOOK);
        sample[26] = new ItemStack(Material.STONE, 64);
        PaperBundleStorage.BundleState sampleState = new PaperBundleStorage.BundleState(
                sample,
                PaperBundleStorage.CollectionMode.MATCHING,
                PaperBundleStorage.MatchingRule.ITEM_TYPE);
        ItemStack encodedBundle = storage.write(new ItemStack(Material.BUNDLE), sampleState);
        PaperBundleStorage.BundleState decoded = storage.read(encodedBundle);
        BundleContents vanilla = encodedBundle.getData(DataComponentTypes.BUNDLE_CONTENTS);
        if (decoded.items[0] == null || decoded.items[0].getType() != Material.ENCHANTED_BOOK
                || decoded.items[26] == null || decoded.items[26].getAmount() != 64
                || decoded.collectionMode != PaperBundleStorage.CollectionMode.MATCHING
                || decoded.matchingRule != PaperBundleStorage.MatchingRule.ITEM_TYPE
                || vanilla == null || !vanilla.contents().isEmpty()) {
            throw new IllegalStateException("Smart Collection storage codec self-check failed");
        }

        ItemStack legacyBundle = new ItemStack(Material.BUNDLE);
        legacyBundle.editPersistentDataContainer(container -> container.set(
                storage.legacyContentsKey(),
                PersistentDataType.BYTE_ARRAY,
                ItemStack.serializeItemsAsBytes(sample)));
        PaperBundleStorage.BundleState legacyDecoded = storage.read(legacyBundle);
        if (legacyDecoded.items[0] == null || legacyDecoded.items[0].getType() != Material.ENCHANTED_BOOK
                || legacyDecoded.items[26] == null || legacyDecoded.items[26].getAmount() != 64) {
            throw new IllegalStateException("Legacy Paper migration self-check failed");
        }
    }

    /**
     * Runs one tick later, and only while the player is online and still has this exact menu open,
     * checked by holder identity; a menu closed in between was already saved by the close handler.
     */
    private void schedulePersist(BundleMenu menu, Player player) {
        Bukkit.getScheduler().runTask(this, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() == menu) {
                persist(menu, player);
            }
        });
    }

    /**
     * Two passes. First similar stacks are topped up to their max stack size, then empty slots get
     * new clones. Example: 40 stone with 50 stone in slot 2 fills slot 2 to 64, leaving 26 for the
     * first empty slot. Returns null when everything fits, otherwise a clone holding the amount
     * left over.
     */
    private ItemStack insertIntoStorage(Inventory inventory, ItemStack moving) {
        int remaining = moving.getAmount();
        for (int slot = 0; slot < STORAGE_SLOTS && remaining > 0; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (!isEmpty(existing) && existing.isSimilar(moving)) {
                // Math.max keeps the room at zero when a stack already exceeds its max size.
                int room = Math.max(0, existing.getMaxStackSize() - existing.getAmount());
                int inserted = Math.min(room, remaining);
                existing.setAmount(existing.getAmount() + inserted);
                inventory.setItem(slot, existing);
                remaining -= inserted;
            }
        }
        for (int slot = 0; slot < STORAGE_SLOTS && remaining > 0; slot++) {
            if (isEmpty(inventory.getItem(slot))) {
                int inserted = Math.min(moving.getMaxStackSize(), remaining);
                ItemStack placed = moving.clone();
                placed.setAmount(inserted);
                inventory.setItem(slot, placed);
                remaining -= inserted;
            }
        }
        if (remaining == 0) {
            return null;
        }
        ItemStack leftover = moving.clone();
        leftover.setAmount(remaining);
        return leftover;
    }

    /**
     * Copies at most 27 entries into a fresh array and turns empty stacks into null; a shorter
     * input leaves its last slots null, and a longer one is cut off.
     */
    private ItemStack[] normalize(ItemStack[] saved) {
        ItemStack[] normalized = new ItemStack[STORAGE_SLOTS];
        for (int slot = 0; slot < Math.min(saved.length, STORAGE_SLOTS); slot++) {
            normalized[slot] = isEmpty(saved[slot]) ? null : saved[slot].clone();
        }
        return normalized;
    }

    /**
     * Resolves the stack a top-slot click would move into storage: the hotbar item for number
     * keys, the off-hand item for off-hand swaps, and the cursor for all other clicks.
     */
    private ItemStack incomingForTopClick(InventoryClickEvent event, Player player) {
        if (event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() >= 0) {
            return player.getInventory().getItem(event.getHotbarButton());
        }
        if (event.getClick() == ClickType.SWAP_OFFHAND) {
            return player.getInventory().getItemInOffHand();
        }
        return event.getCursor();
    }

    private boolean isBundle(ItemStack stack) {
        return PaperBundleStorage.isBundle(stack);
    }

    private void rejectNestedBundle(Player player) {
        player.sendActionBar(Component.text("Bundles cannot be stored inside bundles.", NamedTextColor.RED));
        player.playSound(player.getLocation(), "minecraft:item.bundle.insert_fail", SoundCategory.PLAYERS, 0.7F, 1.0F);
    }

    private static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    /**
     * Custom names and lore show in italics by default, so italics are turned off for every line
     * to keep the toolbar text plain.
     */
    private static ItemStack namedItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            meta.lore(lore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
        });
        return item;
    }
}
