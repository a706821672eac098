// Stand-in for Forge's ServerStartedEvent: posted once the server is up.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.EventBus;

public final class ServerStartedEvent {
    public static final EventBus<ServerStartedEvent> BUS = new EventBus<>();

    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
