// Stand-in for Forge's EntityItemPickupEvent: a player touching an item on the ground.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.EventBus;

/**
 * Has no way to cancel the pickup, unlike Forge's event, which is cancellable.
 */
public final class EntityItemPickupEvent {
    public static final EventBus<EntityItemPickupEvent> BUS = new EventBus<>();

    private final Player player;
    private final ItemEntity item;
    private Result result = Result.DEFAULT;

    public EntityItemPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getEntity() {
        return player;
    }

    public ItemEntity getItem() {
        return item;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
