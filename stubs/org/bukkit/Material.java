// Stand-in for Bukkit's Material: item types, each matching the Minecraft item "minecraft:" + lower-case name.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, DIAMOND, ENCHANTED_BOOK, BUNDLE, HOPPER, TARGET, CHEST, BARRIER, BOOK, BLACK_STAINED_GLASS_PANE
}
