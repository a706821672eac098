// Stand-in for CraftBukkit's CraftItemStack: the bridge between Bukkit and Minecraft item stacks.
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.item.ItemStack;

public final class CraftItemStack extends org.bukkit.inventory.ItemStack {
    private CraftItemStack(ItemStack handle) {
        super(handle);
    }

    /** A copy of the Minecraft stack behind a Bukkit stack; null gives EMPTY. */
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack.handle().copy();
    }

    /** A live Bukkit view of this very Minecraft stack. */
    public static CraftItemStack asCraftMirror(ItemStack stack) {
        return new CraftItemStack(stack);
    }
}
