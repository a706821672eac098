/*
 * Saves and loads a bundle's 27 slots, collection mode and matching rule inside the item's
 * custom-data NBT under one "melrivio" compound. Reading prefers that compound, then falls back to
 * a byte array in the persistent data container, then to an empty state. Writing strips the
 * persistent-data keys, rebuilds the compound, clears the vanilla bundle contents and rewrites the
 * plugin's lore block. Item arrays in and out always have exactly STORAGE_SLOTS entries, with null
 * for empty slots. BundleState carries the decoded data between read, insert and write.
 */
package dev.melrivio;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class PaperBundleStorage {
    /**
     * Every item array here has this length: longer inputs are cut off and shorter ones padded
     * with null.
     */
    static final int STORAGE_SLOTS = 27;

    private static final String ROOT_KEY = "melrivio";
    private static final String ITEMS_KEY = "items";
    private static final String VERSION_KEY = "version";
    private static final String COLLECTION_KEY = "collection_mode";
    private static final String MATCH_KEY = "matching_rule";
    /**
     * Read accepts versions 1 through this value and treats a missing version as 1; write always
     * stamps this value.
     */
    private static final int STORAGE_VERSION = 2;
    /**
     * OPTIONAL_CODEC also encodes empty stacks, so empty slots keep their positions in the saved
     * list.
     */
    private static final Codec<List<ItemStack>> ITEMS_CODEC = ItemStack.OPTIONAL_CODEC.listOf();

    /**
     * Read only consults the contents key; the version key is only removed, in write.
     */
    private final NamespacedKey legacyContentsKey;
    private final NamespacedKey legacyVersionKey;

    PaperBundleStorage(Plugin plugin) {
        this.legacyContentsKey = new NamespacedKey(plugin, "slot_contents");
        this.legacyVersionKey = new NamespacedKey(plugin, "storage_version");
    }

    NamespacedKey legacyContentsKey() {
        return legacyContentsKey;
    }

    BundleState read(org.bukkit.inventory.ItemStack bundle) {
        ItemStack nms = CraftItemStack.asNMSCopy(bundle);
        CustomData customData = nms.get(DataComponents.CUSTOM_DATA);
        if (customData != null) {
            CompoundTag root = customData.copyTag();
            if (root.contains(ROOT_KEY)) {
                CompoundTag storage = root.getCompoundOrEmpty(ROOT_KEY);
                // A stored version of 0 or 3 throws here rather than being decoded.
                int version = storage.getIntOr(VERSION_KEY, 1);
                if (version < 1 || version > STORAGE_VERSION) {
                    throw new IllegalStateException("Unsupported bundle storage version " + version);
                }

                // The item codec needs registry access to resolve item and component ids, so plain
                // NbtOps is not enough.
                var ops = registries().createSerializationContext(NbtOps.INSTANCE);
                List<ItemStack> decoded = storage.read(ITEMS_KEY, ITEMS_CODEC, ops)
                    .orElseThrow(() -> new IllegalStateException("Bundle item list is malformed"));

                // Missing mode or rule strings fall back to OFF and EXACT, but an unrecognized
                // string throws in fromId.
                return new BundleState(
                    toBukkit(decoded),
                    CollectionMode.fromId(storage.getStringOr(COLLECTION_KEY, CollectionMode.OFF.id)),
                    MatchingRule.fromId(storage.getStringOr(MATCH_KEY, MatchingRule.EXACT.id))
                );
            }
        }

        byte[] legacy = bundle.getPersistentDataContainer().get(legacyContentsKey, PersistentDataType.BYTE_ARRAY);
        if (legacy != null) {
            // The byte-array form holds no mode or rule, so they start as OFF and EXACT; normalize
            // trims or pads to 27 slots.
            return new BundleState(normalize(org.bukkit.inventory.ItemStack.deserializeItemsFromBytes(legacy)), CollectionMode.OFF, MatchingRule.EXACT);
        }

        return BundleState.empty();
    }

    org.bukkit.inventory.ItemStack write(org.bukkit.inventory.ItemStack bundle, BundleState state) {
        // Works on a clone and returns a new stack, so callers must put the returned stack back in
        // place of the one they passed.
        org.bukkit.inventory.ItemStack cleaned = bundle.clone();
        cleaned.editPersistentDataContainer(container -> {
            container.remove(legacyContentsKey);
            container.remove(legacyVersionKey);
        });

        ItemStack nms = CraftItemStack.asNMSCopy(cleaned);
        CustomData existing = nms.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Starting from a copy of the existing custom data keeps unrelated keys; only ROOT_KEY is
        // replaced.
        CompoundTag root = existing.copyTag();
        // A fresh compound drops any stale keys left inside the previous storage compound.
        CompoundTag storage = new CompoundTag();
        storage.putInt(VERSION_KEY, STORAGE_VERSION);
        storage.putString(COLLECTION_KEY, state.collectionMode.id);
        storage.putString(MATCH_KEY, state.matchingRule.id);

        var ops = registries().createSerializationContext(NbtOps.INSTANCE);
        // toNms always gives 27 entries with EMPTY in the gaps, so read can rebuild slots at the
        // same indexes.
        storage.store(ITEMS_KEY, ITEMS_CODEC, ops, toNms(state.items));
        root.put(ROOT_KEY, storage);

        CustomData.set(DataComponents.CUSTOM_DATA, nms, root);
        // The vanilla bundle component is left empty; the stored items live only in the custom
        // data.
        nms.set(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
        updateLore(nms, state);

        return CraftItemStack.asCraftMirror(nms.copy());
    }

    /**
     * Mutates contents in place: first tops up similar stacks in slot order, then fills empty
     * slots with clones of moving, and returns a clone holding what did not fit, or null. For
     * example, 40 stone (max 64) with slot 0 holding 50 stone: slot 0 grows to 64, leaving 26,
     * which go into the first empty slot, so null is returned. contents must have at least 27
     * entries; moving itself is not changed.
     */
    static org.bukkit.inventory.ItemStack insert(org.bukkit.inventory.ItemStack[] contents, org.bukkit.inventory.ItemStack moving) {
        int remaining = moving.getAmount();

        for (int slot = 0; slot < STORAGE_SLOTS && remaining > 0; slot++) {
            org.bukkit.inventory.ItemStack existing = contents[slot];
            if (isEmpty(existing) || !existing.isSimilar(moving)) {
                continue;
            }

            // If existing already holds more than its max stack size, this is negative and the
            // check below skips the slot.
            int inserted = Math.min(existing.getMaxStackSize() - existing.getAmount(), remaining);
            if (inserted > 0) {
                existing.setAmount(existing.getAmount() + inserted);
                remaining -= inserted;
            }
        }

        for (int slot = 0; slot < STORAGE_SLOTS && remaining > 0; slot++) {
            if (!isEmpty(contents[slot])) {
                continue;
            }

            // A large remainder is split across several empty slots, one max stack each.
            int inserted = Math.min(moving.getMaxStackSize(), remaining);
            org.bukkit.inventory.ItemStack placed = moving.clone();
            placed.setAmount(inserted);
            contents[slot] = placed;
            remaining -= inserted;
        }

        if (remaining == 0) {
            return null;
        }

        org.bukkit.inventory.ItemStack leftover = moving.clone();
        leftover.setAmount(remaining);
        return leftover;
    }

    static boolean isBundle(org.bukkit.inventory.ItemStack stack) {
        // Converts to the NMS stack so any item whose class is BundleItem counts, whatever its
        // Bukkit type.
        return !isEmpty(stack) && CraftItemStack.asNMSCopy(stack).getItem() instanceof BundleItem;
    }

    static boolean isEmpty(org.bukkit.inventory.ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    /**
     * Clones every non-empty stack, so the result never shares stack objects with the input; empty
     * stacks become null.
     */
    private static org.bukkit.inventory.ItemStack[] normalize(org.bukkit.inventory.ItemStack[] input) {
        org.bukkit.inventory.ItemStack[] result = new org.bukkit.inventory.ItemStack[STORAGE_SLOTS];
        for (int slot = 0; slot < Math.min(input.length, STORAGE_SLOTS); slot++) {
            result[slot] = isEmpty(input[slot]) ? null : input[slot].clone();
        }

        return result;
    }

    /**
     * Expects at least 27 entries; BundleState.items is always normalized, so it meets this.
     */
    private static List<ItemStack> toNms(org.bukkit.inventory.ItemStack[] input) {
        NonNullList<ItemStack> result = NonNullList.withSize(STORAGE_SLOTS, ItemStack.EMPTY);
        for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
            if (!isEmpty(input[slot])) {
                result.set(slot, CraftItemStack.asNMSCopy(input[slot]));
            }
        }

        return result;
    }

    private static org.bukkit.inventory.ItemStack[] toBukkit(List<ItemStack> input) {
        org.bukkit.inventory.ItemStack[] result = new org.bukkit.inventory.ItemStack[STORAGE_SLOTS];
        for (int slot = 0; slot < Math.min(input.size(), STORAGE_SLOTS); slot++) {
            ItemStack item = input.get(slot);
            if (!item.isEmpty()) {
                // Copying before mirroring keeps the returned stacks from sharing state with the
                // decoded list.
                result[slot] = CraftItemStack.asCraftMirror(item.copy());
            }
        }

        return result;
    }

    private static HolderLookup.Provider registries() {
        // The cast only works when the server is CraftBukkit-based, as the CraftItemStack calls
        // here already assume.
        return ((CraftServer) Bukkit.getServer()).getServer().registryAccess();
    }

    /**
     * Keeps every lore line above the managed block and replaces the block. For example, lore
     * ["Custom", "27-slot Bundle …", "Slots: 3 / 27", "Collection: Off"] gives managedStart 1, so
     * "Custom" is kept and the fresh lines follow it. The Match line is added only in MATCHING
     * mode, so the block is three or four lines long.
     */
    private static void updateLore(ItemStack bundle, BundleState state) {
        ItemLore existing = bundle.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
        List<Component> lore = existing.lines();
        int managedStart = managedLoreStart(lore);
        List<Component> updated = new ArrayList<>(lore.subList(0, managedStart));
        updated.add(styled("27-slot Bundle \u2022 Right-click to open", ChatFormatting.DARK_GRAY));
        updated.add(styled("Slots: " + state.usedSlots() + " / " + STORAGE_SLOTS, ChatFormatting.GOLD));
        updated.add(styled("Collection: " + state.collectionMode.label, state.collectionMode.color));
        if (state.collectionMode == CollectionMode.MATCHING) {
            updated.add(styled("Match: " + state.matchingRule.label, ChatFormatting.AQUA));
        }
        bundle.set(DataComponents.LORE, new ItemLore(updated));
    }

    // Finds where the plugin-written lore block begins, so earlier lore lines are kept.
    private static int managedLoreStart(List<Component> lore) {
        // Tries the four-line block first, then three lines, then a lone header line; getString
        // compares plain text, so colors do not affect the match. If nothing matches, the result
        // is size and no line is removed.
        int size = lore.size();
        if (size >= 4
            && lore.get(size - 4).getString().startsWith("27-slot Bundle")
            && lore.get(size - 3).getString().startsWith("Slots: ")
            && lore.get(size - 2).getString().startsWith("Collection: ")
            && lore.get(size - 1).getString().startsWith("Match: ")) {
            return size - 4;
        }

        if (size >= 3
            && lore.get(size - 3).getString().startsWith("27-slot Bundle")
            && lore.get(size - 2).getString().startsWith("Slots: ")
            && lore.get(size - 1).getString().startsWith("Collection: ")) {
            return size - 3;
        }

        if (size >= 1 && lore.get(size - 1).getString().startsWith("27-slot Bundle")) {
            return size - 1;
        }

        return size;
    }

    private static Component styled(String text, ChatFormatting color) {
        // Lore renders italic by default, so italic is switched off explicitly.
        return Component.literal(text).withStyle(style -> style.withColor(color).withItalic(false));
    }

    /**
     * items is fixed at 27 slots, but mode and rule stay mutable so a menu can change them before
     * the next write.
     */
    static final class BundleState {
        final org.bukkit.inventory.ItemStack[] items;
        CollectionMode collectionMode;
        MatchingRule matchingRule;

        BundleState(org.bukkit.inventory.ItemStack[] items, CollectionMode collectionMode, MatchingRule matchingRule) {
            // normalize copies, so later changes to the caller's array do not reach this state.
            this.items = normalize(items);
            this.collectionMode = collectionMode;
            this.matchingRule = matchingRule;
        }

        static BundleState empty() {
            return new BundleState(new org.bukkit.inventory.ItemStack[STORAGE_SLOTS], CollectionMode.OFF, MatchingRule.EXACT);
        }

        /**
         * OFF accepts nothing and EVERYTHING accepts anything; MATCHING accepts a candidate only
         * when some stored stack matches it under matchingRule, so an empty bundle in MATCHING
         * mode accepts nothing.
         */
        boolean accepts(org.bukkit.inventory.ItemStack candidate) {
            if (collectionMode == CollectionMode.EVERYTHING) {
                return true;
            }

            if (collectionMode != CollectionMode.MATCHING) {
                return false;
            }

            for (org.bukkit.inventory.ItemStack existing : items) {
                if (!isEmpty(existing) && matchingRule.matches(existing, candidate)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Counts occupied slots, not item amounts: two full stacks of 64 count as 2.
         */
        int usedSlots() {
            int used = 0;
            for (org.bukkit.inventory.ItemStack item : items) {
                if (!isEmpty(item)) {
                    used++;
                }
            }

            return used;
        }
    }

    /**
     * id is the string saved by write and parsed by fromId, so changing an id makes existing saved
     * bundles fail to load; label and color only feed the lore.
     */
    enum CollectionMode {
        OFF("off", "Off", ChatFormatting.GRAY),
        MATCHING("matching", "Matching", ChatFormatting.GREEN),
        EVERYTHING("everything", "Everything", ChatFormatting.GOLD);

        final String id;
        final String label;
        final ChatFormatting color;

        CollectionMode(String id, String label, ChatFormatting color) {
            this.id = id;
            this.label = label;
            this.color = color;
        }

        static CollectionMode fromId(String id) {
            for (CollectionMode mode : values()) {
                if (mode.id.equals(id)) {
                    return mode;
                }
            }

            throw new IllegalStateException("Unknown collection mode: " + id);
        }

        /**
         * Cycles OFF, MATCHING, EVERYTHING, then back to OFF.
         */
        CollectionMode next() {
            return switch (this) {
                case OFF -> MATCHING;
                case MATCHING -> EVERYTHING;
                case EVERYTHING -> OFF;
            };
        }
    }

    enum MatchingRule {
        EXACT("exact", "Exact"),
        ITEM_TYPE("item_type", "Item Type");

        final String id;
        final String label;

        MatchingRule(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Unknown ids throw instead of falling back, so a bad stored value stops read.
         */
        static MatchingRule fromId(String id) {
            if (EXACT.id.equals(id)) {
                return EXACT;
            }

            if (ITEM_TYPE.id.equals(id)) {
                return ITEM_TYPE;
            }

            throw new IllegalStateException("Unknown matching rule: " + id);
        }

        MatchingRule next() {
            return this == EXACT ? ITEM_TYPE : EXACT;
        }

        /**
         * EXACT relies on isSimilar, which compares type and metadata but not amount; ITEM_TYPE
         * compares only the Material.
         */
        boolean matches(org.bukkit.inventory.ItemStack existing, org.bukkit.inventory.ItemStack candidate) {
            if (this == EXACT) {
                return existing.isSimilar(candidate);
            }

            return existing.getType() == candidate.getType();
        }
    }
}
