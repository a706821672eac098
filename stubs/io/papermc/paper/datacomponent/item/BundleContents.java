// Stand-in for Paper's BundleContents data component: the items in a vanilla bundle.
package io.papermc.paper.datacomponent.item;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public record BundleContents(List<ItemStack> contents) {
}
