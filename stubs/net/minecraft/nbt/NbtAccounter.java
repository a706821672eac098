// Stand-in for Minecraft's NbtAccounter: the byte budget for reading NBT; reading past it throws.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    /** Charged before the bytes are allocated, so an oversized tag is never built. */
    public void accountBytes(long bytes) {
        if (bytes > quota - used) {
            throw new IllegalStateException("NBT tag is larger than the " + quota + " byte quota");
        }
        used += bytes;
    }
}
