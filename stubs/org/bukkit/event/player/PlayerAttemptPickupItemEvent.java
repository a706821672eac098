// Stand-in for Paper's PlayerAttemptPickupItemEvent: a player touches an item on the ground.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class PlayerAttemptPickupItemEvent extends Event implements Cancellable {
    private final Player player;
    private final Item item;
    private boolean cancelled;

    public PlayerAttemptPickupItemEvent(Player player, Item item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() {
        return player;
    }

    public Item getItem() {
        return item;
    }

    public void setFlyAtPlayer(boolean flyAtPlayer) {
        // Only the pickup animation depends on it, and this stand-in draws none.
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
