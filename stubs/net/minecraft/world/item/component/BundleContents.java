// Stand-in for Minecraft's BundleContents component: the items in a vanilla bundle.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    /**
     * Keeps no weight fraction, unlike the real component, so how full the bundle is goes
     * untracked.
     */
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = items.stream().map(ItemStack::copy).toList();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Stream<ItemStack> itemCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BundleContents contents) || contents.items.size() != items.size()) {
            return false;
        }
        for (int index = 0; index < items.size(); ++index) {
            ItemStack mine = items.get(index);
            ItemStack theirs = contents.items.get(index);
            if (mine.getCount() != theirs.getCount() || !ItemStack.isSameItemSameComponents(mine, theirs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
