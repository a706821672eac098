// Stand-in for the Minecraft server: only its registries; starts and tests create players beside it.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;

public class MinecraftServer {
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };

    public HolderLookup.Provider registryAccess() {
        return registries;
    }
}
