// Stand-in for Minecraft's ServerPlayer: opens and closes menus and keeps what it was sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Stat;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** What this player was sent: chat lines, action-bar lines, opened screen titles, pickup animations. */
    public final List<Component> chat = new ArrayList<>();
    public final List<Component> actionBar = new ArrayList<>();
    public final List<Component> screens = new ArrayList<>();
    public final List<Integer> takenCounts = new ArrayList<>();
    public final Map<Stat<?>, Integer> stats = new HashMap<>();
    private final MinecraftServer server;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, Level level) {
        super(level);
        this.server = server;
    }

    public HolderLookup.Provider registryAccess() {
        return server.registryAccess();
    }

    public OptionalInt openMenu(SimpleMenuProvider provider) {
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        containerMenu = menu;
        screens.add(provider.getDisplayName());
        return OptionalInt.of(menu.containerId);
    }

    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        containerMenu = null;
        if (menu != null) {
            menu.removed(this);
        }
    }

    /** One server tick: a menu that is no longer valid is closed. */
    public void tick() {
        if (containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message);
    }

    /** The pickup animation of an item flying to the player. */
    public void take(Entity entity, int amount) {
        takenCounts.add(amount);
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public void onItemPickup(ItemEntity item) {
        // No advancements exist in this stand-in, so no pickup trigger fires.
    }
}
