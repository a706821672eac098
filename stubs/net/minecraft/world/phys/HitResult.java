// Stand-in for Minecraft's HitResult: where a use hit a block or an entity.
package net.minecraft.world.phys;

public record HitResult(double x, double y, double z) {
}
