// Stand-in for Forge's event Result.
package net.minecraftforge.common.util;

public enum Result {
    ALLOW, DEFAULT, DENY
}
