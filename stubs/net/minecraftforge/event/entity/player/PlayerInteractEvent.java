// Stand-in for Forge's PlayerInteractEvent: a player using the item in one hand, and the use's result.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.EventBus;

/**
 * Carries no block position or face, unlike Forge's event, and extends no player event type.
 */
public abstract class PlayerInteractEvent {
    private final Player player;
    private final InteractionHand hand;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        this.player = player;
        this.hand = hand;
    }

    public Player getEntity() {
        return player;
    }

    public Level getLevel() {
        return player.level();
    }

    public InteractionHand getHand() {
        return hand;
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        cancellationResult = result;
    }

    public static final class RightClickItem extends PlayerInteractEvent {
        public static final EventBus<RightClickItem> BUS = new EventBus<>();

        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }

    public static final class RightClickBlock extends PlayerInteractEvent {
        public static final EventBus<RightClickBlock> BUS = new EventBus<>();

        /**
         * Takes no hit result and has none of Forge's useBlock or useItem settings.
         */
        public RightClickBlock(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }

    public static final class EntityInteractSpecific extends PlayerInteractEvent {
        public static final EventBus<EntityInteractSpecific> BUS = new EventBus<>();

        public EntityInteractSpecific(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }
}
