// Stand-in for Minecraft's NbtAccounter: the byte budget for reading NBT, here without a limit.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
