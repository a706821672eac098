/*
 * Turns any BundleItem into 27 stored slots that open as a four-row server chest menu and can pick
 * up items on their own. A right-click reaches use, then open, which reads the stored state, wraps
 * it in a BundleContainer, persists it once and shows it through LockedBundleMenu. State lives in
 * the CUSTOM_DATA component as a versioned compound holding the mode, the rule and the item list;
 * readState can also import an older byte-array layout, and write clears the vanilla
 * BUNDLE_CONTENTS and redraws the lore. collect runs a MATCHING pass and then an EVERYTHING pass
 * over the inventory, and sends the pickup to the open menu's container when that menu is editing
 * the bundle in a slot.
 */
package dev.melrivio;

import com.mojang.serialization.Codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

public final class BundleCore {
    /**
     * Also the first toolbar index: menu slots 0 to 26 mirror storage, and 27 to 35 form the
     * toolbar row.
     */
    public static final int STORAGE_SLOTS = 27;

    /**
     * Four rows of nine, which matches the GENERIC_9x4 menu type and the row count passed to
     * ChestMenu.
     */
    private static final int MENU_SIZE = 36;
    /**
     * Button positions inside the toolbar row; slots 27 and 33 to 35 hold only filler panes.
     */
    private static final int COLLECTION_SLOT = 28;
    private static final int MATCH_SLOT = 29;
    private static final int INFO_SLOT = 30;
    private static final int CLOSE_SLOT = 31;
    private static final int HELP_SLOT = 32;

    private static final String ROOT_KEY = "melrivio";
    private static final String ITEMS_KEY = "items";
    private static final String VERSION_KEY = "version";
    private static final String COLLECTION_KEY = "collection_mode";
    private static final String MATCH_KEY = "matching_rule";
    private static final String BUKKIT_VALUES_KEY = "PublicBukkitValues";
    /**
     * Both legacy keys sit inside the PublicBukkitValues compound; the version key is only ever
     * removed, never read.
     */
    private static final String LEGACY_PAPER_CONTENTS_KEY = "melrivio:slot_contents";
    private static final String LEGACY_PAPER_VERSION_KEY = "melrivio:storage_version";
    /**
     * Written on every save; readState accepts versions 1 up to this value and treats a missing
     * version as 1.
     */
    private static final int STORAGE_VERSION = 2;
    /**
     * OPTIONAL_CODEC lets empty stacks be encoded, so slot positions survive the round trip.
     */
    private static final Codec<List<ItemStack>> ITEMS_CODEC = ItemStack.OPTIONAL_CODEC.listOf();
    private static final Component MENU_TITLE = Component.literal("27-Slot Bundle");

    private BundleCore() {
    }

    /**
     * Returns PASS for anything that is not a bundle. It returns SUCCESS on both sides, but the
     * menu opens only on the server.
     */
    public static InteractionResult use(Player player, Level level, InteractionHand hand) {
        ItemStack bundle = player.getItemInHand(hand);
        if (!isBundle(bundle)) {
            return InteractionResult.PASS;
        }

        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // The main hand maps to the selected hotbar index and the offhand to SLOT_OFFHAND;
            // this index is later used to check that the bundle is still in place and to lock it.
            int sourceSlot = hand == InteractionHand.MAIN_HAND
                    ? player.getInventory().getSelectedSlot()
                    : Inventory.SLOT_OFFHAND;
            open(serverPlayer, bundle, sourceSlot);
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Empty stacks are rejected before the item type is looked at.
     */
    public static boolean isBundle(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BundleItem;
    }

    /**
     * Verifies that bundle storage survives a write/read round trip and that the legacy Paper format still imports.
     */
    public static void runStorageSelfCheck(HolderLookup.Provider registries) {
        // Gives 27 empty, settable slots; filling slots 0 and 26 tests both ends of the range.
        List<ItemStack> items = normalizedCopies(List.of());
        items.set(0, new ItemStack(Items.ENCHANTED_BOOK));
        items.set(26, new ItemStack(Items.STONE, 64));
        BundleState expected = new BundleState(items, CollectionMode.MATCHING, MatchingRule.ITEM_TYPE);
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        write(bundle, registries, expected);
        BundleState decoded = readState(bundle, registries);
        // The last check confirms that write cleared the vanilla BUNDLE_CONTENTS component.
        if (!decoded.items.get(0).is(Items.ENCHANTED_BOOK)
                || decoded.items.get(26).getCount() != 64
                || decoded.collectionMode != CollectionMode.MATCHING
                || decoded.matchingRule != MatchingRule.ITEM_TYPE
                || !bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY).isEmpty()) {
            throw new IllegalStateException("Smart Collection storage self-check failed");
        }

        // Build the legacy Paper NBT shape and check that the reader still imports it.
        BundleState legacyDecoded = readState(legacyPaperBundle(registries, items), registries);
        if (!legacyDecoded.items.get(0).is(Items.ENCHANTED_BOOK)
                || legacyDecoded.items.get(26).getCount() != 64) {
            throw new IllegalStateException("Legacy Paper migration self-check failed");
        }
    }

    /**
     * Encodes the given items in the legacy byte layout and attaches them to a fresh bundle under
     * PublicBukkitValues, the place readLegacyPaper looks.
     */
    private static ItemStack legacyPaperBundle(HolderLookup.Provider registries, List<ItemStack> items) {
        try {
            RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
            // Mirror the legacy Paper byte format: format byte, count, then length-prefixed compressed item NBT.
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(encoded)) {
                // Format byte 1 is the only value readLegacyPaper accepts.
                output.writeByte(1);
                output.writeInt(items.size());
                for (ItemStack item : items) {
                    if (item.isEmpty()) {
                        // A length of zero marks an empty slot, and no payload follows it.
                        output.writeInt(0);
                        continue;
                    }
                    // The non-optional codec is used here because empty stacks were already
                    // skipped above.
                    CompoundTag itemTag = (CompoundTag) ItemStack.CODEC.encodeStart(ops, item).getOrThrow();
                    ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
                    NbtIo.writeCompressed(itemTag, itemBytes);
                    output.writeInt(itemBytes.size());
                    output.write(itemBytes.toByteArray());
                }
            }
            CompoundTag values = new CompoundTag();
            values.putByteArray(LEGACY_PAPER_CONTENTS_KEY, encoded.toByteArray());
            CompoundTag root = new CompoundTag();
            root.put(BUKKIT_VALUES_KEY, values);
            ItemStack bundle = new ItemStack(Items.BUNDLE);
            CustomData.set(DataComponents.CUSTOM_DATA, bundle, root);
            return bundle;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not build legacy Paper self-check data", exception);
        }
    }

    /**
     * Shrinks pickup in place and returns true only when at least part of it was stored. Example:
     * 20 items against a MATCHING bundle holding 60 of a 64-stack plus one free slot gives 4 to
     * the partial stack and 16 to the free slot, so pickup ends empty.
     */
    public static boolean collect(ServerPlayer player, ItemStack pickup) {
        if (pickup.isEmpty() || isBundle(pickup)) {
            return false;
        }

        int before = pickup.getCount();
        List<Integer> order = collectionOrder(player.getInventory());

        // Matching bundles must win every conflict before a global collector can place anything.
        collectPass(player, pickup, order, CollectionMode.MATCHING);
        if (!pickup.isEmpty()) {
            collectPass(player, pickup, order, CollectionMode.EVERYTHING);
        }

        // Comparing counts catches moves from either pass.
        if (pickup.getCount() == before) {
            return false;
        }
        player.getInventory().setChanged();
        return true;
    }

    /**
     * Offers the pickup to each bundle in order whose mode equals wantedMode, and stops as soon as
     * the pickup is empty.
     */
    private static void collectPass(ServerPlayer player, ItemStack pickup, List<Integer> order,
            CollectionMode wantedMode) {
        for (int slot : order) {
            if (pickup.isEmpty()) {
                return;
            }

            // The open UI is the canonical live state; the original ItemStack reference may be stale.
            if (player.containerMenu instanceof LockedBundleMenu menu && menu.sourceSlot == slot) {
                menu.collect(pickup, wantedMode);
                continue;
            }

            // Slots with no open menu are read straight from the stack's stored data.
            ItemStack bundle = player.getInventory().getItem(slot);
            if (!isBundle(bundle)) {
                continue;
            }

            try {
                BundleState state = readState(bundle, player.registryAccess());
                if (state.collectionMode != wantedMode || !state.accepts(pickup)) {
                    continue;
                }

                // The bundle is rewritten only when something moved, which leaves its components
                // untouched otherwise.
                int previous = pickup.getCount();
                insert(state.items, pickup);
                if (pickup.getCount() != previous) {
                    write(bundle, player.registryAccess(), state);
                }
            } catch (RuntimeException ignored) {
                // A malformed/newer bundle is intentionally never treated as an implicit destructive target.
            }
        }
    }

    /**
     * The LinkedHashSet drops repeats, so the selected slot added first is skipped later in the
     * loop. Example: with slot 3 selected, the order is 3, the offhand, then every index below
     * INVENTORY_SIZE except 3.
     */
    private static List<Integer> collectionOrder(Inventory inventory) {
        // Deterministic vanilla order: held slot first, then offhand, hotbar, and main inventory.
        Set<Integer> slots = new LinkedHashSet<>();
        slots.add(inventory.getSelectedSlot());
        slots.add(Inventory.SLOT_OFFHAND);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; ++slot) {
            slots.add(slot);
        }
        return List.copyOf(slots);
    }

    /**
     * Persisting right away stores any legacy or vanilla contents in the current format before the
     * menu appears.
     */
    private static void open(ServerPlayer player, ItemStack bundle, int sourceSlot) {
        try {
            BundleState state = readState(bundle, player.registryAccess());
            BundleContainer container = new BundleContainer(player, bundle, sourceSlot, state);
            container.persist();
            player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new LockedBundleMenu(
                            containerId, inventory, container, sourceSlot),
                    MENU_TITLE));
        } catch (RuntimeException exception) {
            // The true flag shows the error on the action bar rather than in chat.
            player.sendSystemMessage(Component.literal("This bundle's stored data could not be read.")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Data stored under the own root key wins; the legacy layout is tried only when that key is
     * missing, and a bundle with no custom data reads as empty.
     */
    private static BundleState readState(ItemStack bundle, HolderLookup.Provider registries) {
        CustomData customData = bundle.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return BundleState.empty();
        }

        // copyTag gives a separate tag, so reading never changes the stack's component.
        CompoundTag root = customData.copyTag();
        if (root.contains(ROOT_KEY)) {
            CompoundTag storage = root.getCompoundOrEmpty(ROOT_KEY);
            int version = storage.getIntOr(VERSION_KEY, 1);
            if (version < 1 || version > STORAGE_VERSION) {
                throw new IllegalStateException("Unsupported bundle storage version " + version);
            }
            RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
            // A list that fails to decode throws. Otherwise normalizedCopies pads or cuts it to
            // exactly 27 entries.
            List<ItemStack> items = storage.read(ITEMS_KEY, ITEMS_CODEC, ops)
                    .map(BundleCore::normalizedCopies)
                    .orElseThrow(() -> new IllegalStateException("Bundle item list is malformed"));
            // fromId throws on an unknown id, so one bad mode or rule fails the whole read; open
            // and collectPass catch that.
            return new BundleState(
                    items,
                    CollectionMode.fromId(storage.getStringOr(COLLECTION_KEY, CollectionMode.OFF.id)),
                    MatchingRule.fromId(storage.getStringOr(MATCH_KEY, MatchingRule.EXACT.id)));
        }

        // Imported legacy bundles start with collection off and exact matching.
        Optional<List<ItemStack>> legacyPaper = readLegacyPaper(root, registries);
        return legacyPaper
                .map(items -> new BundleState(items, CollectionMode.OFF, MatchingRule.EXACT))
                .orElseGet(BundleState::empty);
    }

    /**
     * Layout: an unsigned format byte, an int entry count, then for each entry an int length and
     * that many bytes of gzip NBT, where length 0 marks an empty slot. Returns empty when the byte
     * array is missing and throws when the data is malformed.
     */
    private static Optional<List<ItemStack>> readLegacyPaper(CompoundTag root, HolderLookup.Provider registries) {
        CompoundTag bukkitValues = root.getCompoundOrEmpty(BUKKIT_VALUES_KEY);
        Optional<byte[]> encoded = bukkitValues.getByteArray(LEGACY_PAPER_CONTENTS_KEY);
        if (encoded.isEmpty()) {
            return Optional.empty();
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded.get()))) {
            int format = input.readUnsignedByte();
            int size = input.readInt();
            // Up to 256 entries are decoded, but normalizedCopies keeps only the first 27.
            if (format != 1 || size < 0 || size > 256) {
                throw new IllegalStateException("Unsupported legacy Paper bundle format");
            }
            RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
            List<ItemStack> result = new ArrayList<>();
            for (int index = 0; index < size; ++index) {
                int length = input.readInt();
                // Each compressed entry is capped at 16 MiB before its bytes are read.
                if (length < 0 || length > 16 * 1024 * 1024) {
                    throw new IllegalStateException("Invalid legacy Paper item length");
                }
                if (length == 0) {
                    result.add(ItemStack.EMPTY);
                    continue;
                }
                // readNBytes returns fewer bytes at end of stream instead of throwing, so the
                // length is checked by hand.
                byte[] itemBytes = input.readNBytes(length);
                if (itemBytes.length != length) {
                    throw new IllegalStateException("Truncated legacy Paper item data");
                }
                // A 2 MiB quota, as the game puts on NBT from the network, bounds what one entry may expand to.
                CompoundTag itemTag = NbtIo.readCompressed(
                        new ByteArrayInputStream(itemBytes), NbtAccounter.create(2 * 1024 * 1024));
                ItemStack item = ItemStack.CODEC.parse(ops, itemTag)
                        .getOrThrow(error -> new IllegalStateException("Invalid legacy Paper item: " + error));
                result.add(item);
            }
            return Optional.of(normalizedCopies(result));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not decode legacy Paper bundle", exception);
        }
    }

    /**
     * Moves items from the vanilla BundleContents component into the stored slots. Nested bundles and anything
     * that does not fit go back to the player inventory, or are dropped if it is full.
     */
    private static boolean absorbVanillaContents(ServerPlayer player, ItemStack bundle, BundleState state) {
        // Returns true whenever the vanilla component held anything, even if all of it went back
        // to the player.
        BundleContents vanilla = bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
        if (vanilla.isEmpty()) {
            return false;
        }

        List<ItemStack> overflow = new ArrayList<>();
        // insert changes the stack it is given, so each stream copy is copied again before it is
        // moved.
        vanilla.itemCopyStream().forEach(copy -> {
            // Nested bundles are never stored; they go straight to the overflow list.
            if (isBundle(copy)) {
                overflow.add(copy);
                return;
            }
            ItemStack leftover = insert(state.items, copy.copy());
            if (!leftover.isEmpty()) {
                overflow.add(leftover);
            }
        });

        for (ItemStack stack : overflow) {
            ItemStack remainder = stack.copy();
            // Inventory.add shrinks remainder by whatever it manages to place, so only the rest is
            // dropped.
            player.getInventory().add(remainder);
            if (!remainder.isEmpty()) {
                player.drop(remainder, false);
            }
        }
        return true;
    }

    /**
     * Tops up existing stacks that have the same item and components first, then fills empty
     * slots, changing both contents and moving, and returns moving with what is left. Example: 100
     * items with a max of 64 and 50 already in slot 2 gives 14 to slot 2, then 64 and 22 to the
     * first two empty slots. contents must have at least 27 entries.
     */
    private static ItemStack insert(List<ItemStack> contents, ItemStack moving) {
        for (int slot = 0; slot < STORAGE_SLOTS && !moving.isEmpty(); ++slot) {
            ItemStack existing = contents.get(slot);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, moving)) {
                continue;
            }
            // room is 0 for a full stack, so nothing is moved there.
            int room = existing.getMaxStackSize() - existing.getCount();
            int inserted = Math.min(room, moving.getCount());
            if (inserted > 0) {
                existing.grow(inserted);
                moving.shrink(inserted);
            }
        }

        for (int slot = 0; slot < STORAGE_SLOTS && !moving.isEmpty(); ++slot) {
            if (contents.get(slot).isEmpty()) {
                int inserted = Math.min(moving.getMaxStackSize(), moving.getCount());
                // split takes the amount out of moving and returns it as a new stack for the slot.
                contents.set(slot, moving.split(inserted));
            }
        }
        return moving;
    }

    /**
     * Always returns exactly 27 entries: extra entries are dropped, missing ones become EMPTY, and
     * stacks are copied so the result shares no stack with the input.
     */
    private static List<ItemStack> normalizedCopies(List<ItemStack> input) {
        NonNullList<ItemStack> result = NonNullList.withSize(STORAGE_SLOTS, ItemStack.EMPTY);
        for (int slot = 0; slot < Math.min(input.size(), STORAGE_SLOTS); ++slot) {
            ItemStack stack = input.get(slot);
            result.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        }
        return result;
    }

    /**
     * Rewrites the bundle's storage from state, keeps other custom data keys, removes the legacy
     * keys, clears the vanilla contents and refreshes the lore.
     */
    private static void write(ItemStack bundle, HolderLookup.Provider registries, BundleState state) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // Working on a copy keeps the current CustomData value unchanged until it is replaced
        // below.
        CompoundTag root = bundle.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag storage = new CompoundTag();
        storage.putInt(VERSION_KEY, STORAGE_VERSION);
        storage.putString(COLLECTION_KEY, state.collectionMode.id);
        storage.putString(MATCH_KEY, state.matchingRule.id);
        storage.store(ITEMS_KEY, ITEMS_CODEC, ops, normalizedCopies(state.items));
        root.put(ROOT_KEY, storage);
        // Once the root key exists readState never reads the legacy keys, so they are removed
        // instead of left stale.
        removeLegacyPaperKeys(root);
        CustomData.set(DataComponents.CUSTOM_DATA, bundle, root);
        // Clear the vanilla component so the items are stored only once, in the custom data.
        bundle.set(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
        updateBundleLore(bundle, state);
    }

    private static void removeLegacyPaperKeys(CompoundTag root) {
        // The whole PublicBukkitValues compound is removed when only the legacy keys were in it.
        CompoundTag bukkitValues = root.getCompoundOrEmpty(BUKKIT_VALUES_KEY).copy();
        bukkitValues.remove(LEGACY_PAPER_CONTENTS_KEY);
        bukkitValues.remove(LEGACY_PAPER_VERSION_KEY);
        if (bukkitValues.isEmpty()) {
            root.remove(BUKKIT_VALUES_KEY);
        } else {
            root.put(BUKKIT_VALUES_KEY, bukkitValues);
        }
    }

    /**
     * Lore lines above the managed block are kept; the block itself is rebuilt, with three lines,
     * or four when the mode is MATCHING.
     */
    private static void updateBundleLore(ItemStack bundle, BundleState state) {
        ItemLore existing = bundle.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
        int managedStart = managedLoreStart(existing.lines());
        List<Component> lore = new ArrayList<>(existing.lines().subList(0, managedStart));
        lore.add(styled("27-slot Bundle \u2022 Right-click to open", ChatFormatting.DARK_GRAY));
        lore.add(styled("Slots: " + state.usedSlots() + " / " + STORAGE_SLOTS, ChatFormatting.GOLD));
        lore.add(styled("Collection: " + state.collectionMode.label, state.collectionMode.color));
        if (state.collectionMode == CollectionMode.MATCHING) {
            lore.add(styled("Match: " + state.matchingRule.label, ChatFormatting.AQUA));
        }
        bundle.set(DataComponents.LORE, new ItemLore(lore));
    }

    /**
     * Finds where the managed block starts by matching line prefixes from the end. Example: lines
     * [A, "27-slot Bundle…", "Slots: 3 / 27", "Collection: Off"] fail the four-line check, pass
     * the three-line one and return 1, so only A is kept. With no match, the block is appended
     * after all lines.
     */
    private static int managedLoreStart(List<Component> lines) {
        int size = lines.size();
        if (size >= 4
                && lines.get(size - 4).getString().startsWith("27-slot Bundle")
                && lines.get(size - 3).getString().startsWith("Slots: ")
                && lines.get(size - 2).getString().startsWith("Collection: ")
                && lines.get(size - 1).getString().startsWith("Match: ")) {
            return size - 4;
        }
        if (size >= 3
                && lines.get(size - 3).getString().startsWith("27-slot Bundle")
                && lines.get(size - 2).getString().startsWith("Slots: ")
                && lines.get(size - 1).getString().startsWith("Collection: ")) {
            return size - 3;
        }
        if (size >= 1 && lines.get(size - 1).getString().startsWith("27-slot Bundle")) {
            return size - 1;
        }
        return size;
    }

    private static ItemStack namedItem(Item item, String name, ChatFormatting color, List<Component> lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, styled(name, color));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * withItalic(false) overrides the italic style the game applies by default to custom names and
     * lore.
     */
    private static Component styled(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(style -> style.withColor(color).withItalic(false));
    }

    /**
     * id is the value saved in NBT, label is the shown text, and color styles both the lore line
     * and the toolbar button.
     */
    private enum CollectionMode {
        OFF("off", "Off", ChatFormatting.GRAY),
        MATCHING("matching", "Matching", ChatFormatting.GREEN),
        EVERYTHING("everything", "Everything", ChatFormatting.GOLD);

        private final String id;
        private final String label;
        private final ChatFormatting color;

        CollectionMode(String id, String label, ChatFormatting color) {
            this.id = id;
            this.label = label;
            this.color = color;
        }

        private static CollectionMode fromId(String id) {
            for (CollectionMode mode : values()) {
                if (mode.id.equals(id)) {
                    return mode;
                }
            }
            throw new IllegalStateException("Unknown collection mode: " + id);
        }

        /**
         * Cycles OFF, MATCHING, EVERYTHING and back to OFF.
         */
        private CollectionMode next() {
            return switch (this) {
                case OFF -> MATCHING;
                case MATCHING -> EVERYTHING;
                case EVERYTHING -> OFF;
            };
        }
    }

    private enum MatchingRule {
        EXACT("exact", "Exact"),
        ITEM_TYPE("item_type", "Item Type");

        private final String id;
        private final String label;

        MatchingRule(String id, String label) {
            this.id = id;
            this.label = label;
        }

        private static MatchingRule fromId(String id) {
            if (EXACT.id.equals(id)) {
                return EXACT;
            }
            if (ITEM_TYPE.id.equals(id)) {
                return ITEM_TYPE;
            }
            throw new IllegalStateException("Unknown matching rule: " + id);
        }

        private MatchingRule next() {
            return this == EXACT ? ITEM_TYPE : EXACT;
        }

        /**
         * EXACT compares item and all components; ITEM_TYPE compares only the item, so two
         * enchanted books with different enchantments match under ITEM_TYPE but not under EXACT.
         */
        private boolean matches(ItemStack existing, ItemStack candidate) {
            return this == EXACT
                    ? ItemStack.isSameItemSameComponents(existing, candidate)
                    : existing.is(candidate.getItem());
        }
    }

    /**
     * Mutable working state of one bundle; only BundleCore reaches the stored item list.
     */
    private static final class BundleState {
        /**
         * Always holds 27 entries because the constructor passes the list through
         * normalizedCopies.
         */
        private final List<ItemStack> items;
        private CollectionMode collectionMode;
        private MatchingRule matchingRule;

        private BundleState(List<ItemStack> items, CollectionMode collectionMode, MatchingRule matchingRule) {
            this.items = normalizedCopies(items);
            this.collectionMode = collectionMode;
            this.matchingRule = matchingRule;
        }

        private static BundleState empty() {
            return new BundleState(List.of(), CollectionMode.OFF, MatchingRule.EXACT);
        }

        /**
         * OFF never accepts. MATCHING needs at least one stored stack that the rule matches, so an
         * empty matching bundle collects nothing.
         */
        private boolean accepts(ItemStack candidate) {
            if (collectionMode == CollectionMode.EVERYTHING) {
                return true;
            }
            if (collectionMode != CollectionMode.MATCHING) {
                return false;
            }
            return items.stream().anyMatch(existing -> !existing.isEmpty()
                    && matchingRule.matches(existing, candidate));
        }

        private int usedSlots() {
            return (int) items.stream().filter(stack -> !stack.isEmpty()).count();
        }
    }

    /**
     * Slots 0 to 26 mirror state.items and 27 to 35 hold the toolbar. While loading is true,
     * setChanged does not persist, which lets the container rewrite its own slots without saving
     * in a loop.
     */
    private static final class BundleContainer extends SimpleContainer {
        private final ServerPlayer owner;
        private final ItemStack bundle;
        private final int sourceSlot;
        private final BundleState state;
        /**
         * Starts true so that filling the slots in the constructor does not persist.
         */
        private boolean loading = true;

        private BundleContainer(ServerPlayer owner, ItemStack bundle, int sourceSlot, BundleState state) {
            super(MENU_SIZE);
            this.owner = owner;
            this.bundle = bundle;
            this.sourceSlot = sourceSlot;
            this.state = state;
            for (int slot = 0; slot < STORAGE_SLOTS; ++slot) {
                // The slots get the state's own stack objects; syncStateItems later swaps the
                // state entries for copies.
                super.setItem(slot, state.items.get(slot));
            }
            renderToolbar();
            loading = false;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Toolbar slots never accept items, and bundles are refused everywhere.
            return slot < STORAGE_SLOTS && !BundleCore.isBundle(stack);
        }

        @Override
        public boolean stillValid(Player player) {
            // Identity check: once the player's source slot holds a different stack object, the
            // menu counts as invalid.
            return player == owner && owner.getInventory().getItem(sourceSlot) == bundle;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            if (!loading && bundle != null) {
                persist();
            }
        }

        @Override
        public void stopOpen(ContainerUser user) {
            // Closing the menu saves one last time.
            persist();
        }

        private void cycleCollectionMode() {
            state.collectionMode = state.collectionMode.next();
            persist();
        }

        private void cycleMatchingRule() {
            state.matchingRule = state.matchingRule.next();
            persist();
        }

        /**
         * Syncs from the slots first, because players may have changed them since the last save.
         */
        private void collect(ItemStack pickup, CollectionMode wantedMode) {
            syncStateItems();
            if (state.collectionMode != wantedMode || !state.accepts(pickup)) {
                return;
            }

            int previous = pickup.getCount();
            insert(state.items, pickup);
            if (pickup.getCount() == previous) {
                return;
            }

            // The slots are rewritten with loading set, so only the single persist below saves.
            loading = true;
            for (int slot = 0; slot < STORAGE_SLOTS; ++slot) {
                super.setItem(slot, state.items.get(slot));
            }
            loading = false;
            persist();
        }

        /**
         * Order matters: slots go into state, vanilla contents are absorbed before write clears
         * BUNDLE_CONTENTS, which would otherwise drop them, and the toolbar is redrawn after the
         * slot count changes.
         */
        private void persist() {
            syncStateItems();
            if (absorbVanillaContents(owner, bundle, state)) {
                loading = true;
                for (int slot = 0; slot < STORAGE_SLOTS; ++slot) {
                    super.setItem(slot, state.items.get(slot));
                }
                loading = false;
            }
            write(bundle, owner.registryAccess(), state);
            renderToolbar();
            owner.getInventory().setChanged();
        }

        private void syncStateItems() {
            for (int slot = 0; slot < STORAGE_SLOTS; ++slot) {
                ItemStack item = super.getItem(slot);
                // Copies are stored so that later edits to the slots do not reach the state's
                // list.
                state.items.set(slot, item.isEmpty() ? ItemStack.EMPTY : item.copy());
            }
        }

        /**
         * Saves and restores loading so it works from the constructor and from persist alike.
         * Filler covers all of 27 to 35, then the buttons overwrite 28 to 32.
         */
        private void renderToolbar() {
            boolean wasLoading = loading;
            loading = true;
            ItemStack filler = namedItem(Items.STAINED_GLASS_PANE.black(), " ", ChatFormatting.BLACK, List.of());
            for (int slot = STORAGE_SLOTS; slot < MENU_SIZE; ++slot) {
                super.setItem(slot, filler.copy());
            }
            super.setItem(COLLECTION_SLOT, namedItem(
                    Items.HOPPER,
                    "Collection: " + state.collectionMode.label,
                    state.collectionMode.color,
                    List.of(styled("Click to change collection mode.", ChatFormatting.GRAY))));
            super.setItem(MATCH_SLOT, namedItem(
                    Items.TARGET,
                    "Match: " + state.matchingRule.label,
                    ChatFormatting.AQUA,
                    List.of(
                            styled("Exact checks all item data.", ChatFormatting.GRAY),
                            styled("Item Type checks only the item ID.", ChatFormatting.GRAY))));
            super.setItem(INFO_SLOT, namedItem(
                    Items.CHEST,
                    state.usedSlots() + " / " + STORAGE_SLOTS + " slots used",
                    ChatFormatting.GOLD,
                    List.of(styled("Every full stack uses one slot.", ChatFormatting.GRAY))));
            super.setItem(CLOSE_SLOT, namedItem(Items.BARRIER, "Close", ChatFormatting.RED, List.of()));
            super.setItem(HELP_SLOT, namedItem(
                    Items.BOOK,
                    "Smart Collection",
                    ChatFormatting.AQUA,
                    List.of(
                            styled("Matching collects configured item types first.", ChatFormatting.GRAY),
                            styled("Everything collects any non-bundle item.", ChatFormatting.GRAY),
                            styled("Bundles cannot contain other bundles.", ChatFormatting.GRAY))));
            loading = wasLoading;
        }
    }

    private static final class LockedBundleMenu extends ChestMenu {
        private final int sourceSlot;
        private final BundleContainer container;

        private LockedBundleMenu(int containerId, Inventory inventory, BundleContainer container, int sourceSlot) {
            // Four rows here match MENU_SIZE and GENERIC_9x4.
            super(MenuType.GENERIC_9x4, containerId, inventory, container, 4);
            this.sourceSlot = sourceSlot;
            this.container = container;

            // Every top slot is replaced. Toolbar slots can never be picked up, and placement
            // follows canPlaceItem.
            for (int topSlot = 0; topSlot < MENU_SIZE; ++topSlot) {
                Slot old = slots.get(topSlot);
                final int checkedSlot = topSlot;
                Slot replacement = new Slot(container, topSlot, old.x, old.y) {
                    @Override
                    public boolean mayPickup(Player player) {
                        return checkedSlot < STORAGE_SLOTS;
                    }

                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return this.container.canPlaceItem(checkedSlot, stack);
                    }
                };
                // Setting index keeps each replacement at the position of the slot it replaces.
                replacement.index = topSlot;
                slots.set(topSlot, replacement);
            }

            // Prevent duplicating the bundle while it is being modified. Hotbar swaps are checked at the same source slot below.
            int sourceMenuSlot = menuIndexForInventorySlot(sourceSlot);
            if (sourceMenuSlot >= 0) {
                Slot old = slots.get(sourceMenuSlot);
                // old.container is the player's inventory, so this locks the real slot that holds
                // the bundle.
                Slot locked = new Slot(old.container, old.getContainerSlot(), old.x, old.y) {
                    @Override
                    public boolean mayPickup(Player player) {
                        return false;
                    }

                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }
                };
                locked.index = sourceMenuSlot;
                slots.set(sourceMenuSlot, locked);
            }
        }

        @Override
        public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
            // Clicks on the toolbar row run the buttons and never reach super.clicked, so no item
            // there can move.
            if (slotIndex >= STORAGE_SLOTS && slotIndex < MENU_SIZE) {
                if (slotIndex == COLLECTION_SLOT) {
                    container.cycleCollectionMode();
                    broadcastChanges();
                } else if (slotIndex == MATCH_SLOT) {
                    container.cycleMatchingRule();
                    broadcastChanges();
                } else if (slotIndex == CLOSE_SLOT && player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.closeContainer();
                }
                return;
            }

            // Blocks a number-key swap aimed at the hotbar slot that holds the bundle.
            if (input == ContainerInput.SWAP && buttonNum == sourceSlot) {
                return;
            }

            super.clicked(slotIndex, buttonNum, input, player);
            // Saves after every other click so the stored data follows the menu.
            container.persist();
            broadcastChanges();
        }

        private void collect(ItemStack pickup, CollectionMode wantedMode) {
            container.collect(pickup, wantedMode);
            broadcastChanges();
        }

        // Menu layout: the bundle slots first, then the 27 main inventory slots, then the 9 hotbar slots.
        private static int menuIndexForInventorySlot(int inventorySlot) {
            // Example: inventory slot 9 maps to 36 and 35 to 62; hotbar slot 3 maps to 36 + 27 + 3
            // = 66.
            if (inventorySlot >= 9 && inventorySlot < Inventory.INVENTORY_SIZE) {
                return MENU_SIZE + inventorySlot - 9;
            }
            if (inventorySlot >= 0 && inventorySlot < 9) {
                return MENU_SIZE + 27 + inventorySlot;
            }
            return -1;
        }
    }
}
