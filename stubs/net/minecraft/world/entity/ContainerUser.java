// Stand-in for Minecraft's ContainerUser: whoever has a container open.
package net.minecraft.world.entity;

public interface ContainerUser {
}
