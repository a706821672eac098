// Stand-in for Minecraft's ChatFormatting: the text colours this project uses.
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_GREEN, DARK_GRAY, GRAY, GREEN, AQUA, RED, YELLOW, GOLD
}
