// Stand-in for Minecraft's Entity: an id and whether it was removed from the world.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();
    private boolean removed;

    public UUID getUUID() {
        return uuid;
    }

    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
