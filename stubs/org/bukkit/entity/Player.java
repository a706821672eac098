// Stand-in for Bukkit's Player: a human entity that is online, hears sounds and gets messages.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;

public interface Player extends HumanEntity {
    UUID getUniqueId();

    boolean isOnline();

    boolean getCanPickupItems();

    void setCanPickupItems(boolean pickup);

    World getWorld();

    Location getLocation();

    void sendMessage(Component message);

    void sendActionBar(Component message);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
}
