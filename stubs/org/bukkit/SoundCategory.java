// Stand-in for Bukkit's SoundCategory: the volume slider a sound plays under.
package org.bukkit;

public enum SoundCategory {
    MASTER, PLAYERS
}
