/*
 * Holds the state of one open bundle menu: the player inventory slot the bundle came from, the
 * collection mode and matching rule being edited, and the Bukkit inventory the menu shows. The
 * menu is built first and its inventory attached afterward through inventory(...); until then
 * getInventory throws, so attaching must come before anything asks the holder for its inventory.
 */
package dev.melrivio;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

final class BundleMenu implements InventoryHolder {
    private final int playerInventorySlot;
    private PaperBundleStorage.CollectionMode collectionMode;
    private PaperBundleStorage.MatchingRule matchingRule;
    private Inventory inventory;

    BundleMenu(int playerInventorySlot, PaperBundleStorage.CollectionMode collectionMode, PaperBundleStorage.MatchingRule matchingRule) {
        this.playerInventorySlot = playerInventorySlot;
        this.collectionMode = collectionMode;
        this.matchingRule = matchingRule;
    }

    int playerInventorySlot() {
        return playerInventorySlot;
    }

    PaperBundleStorage.CollectionMode collectionMode() {
        return collectionMode;
    }

    PaperBundleStorage.MatchingRule matchingRule() {
        return matchingRule;
    }

    /**
     * Each call moves one step through the mode cycle and changes only this menu's copy.
     */
    void cycleCollectionMode() {
        collectionMode = collectionMode.next();
    }

    void cycleMatchingRule() {
        matchingRule = matchingRule.next();
    }

    void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // A null inventory means inventory(...) has not been called yet.
        if (inventory == null) {
            throw new IllegalStateException("Bundle menu inventory has not been attached yet");
        }

        return inventory;
    }
}
