// Stand-in for Minecraft's NBT Tag: one value of the binary tag format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;
}
