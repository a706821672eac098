// Stand-in for Minecraft's NbtIo: a compound tag in the gzip-compressed binary NBT form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(stream))) {
            output.writeByte(tag.getId());
            output.writeUTF("");
            tag.write(output);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(stream))) {
            byte id = input.readByte();
            input.readUTF();
            if (!(read(id, input, accounter) instanceof CompoundTag compound)) {
                throw new IOException("Root tag must be a compound");
            }
            return compound;
        }
    }

    /**
     * Charges a flat 8 bytes per tag and tracks no depth, unlike Minecraft, which charges by tag
     * type and limits nesting to 512 levels.
     */
    private static Tag read(byte id, DataInput input, NbtAccounter accounter) throws IOException {
        // Each tag costs a few bytes of its own, besides its payload.
        accounter.accountBytes(8);
        switch (id) {
            case 3:
                return new IntTag(input.readInt());
            case 7:
                int length = input.readInt();
                accounter.accountBytes(length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            case 8:
                String text = input.readUTF();
                accounter.accountBytes(2L * text.length());
                return new StringTag(text);
            case 9:
                byte type = input.readByte();
                ListTag list = new ListTag();
                for (int size = input.readInt(); list.size() < size; ) {
                    list.add(read(type, input, accounter));
                }
                return list;
            case 10:
                CompoundTag compound = new CompoundTag();
                for (byte next = input.readByte(); next != 0; next = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, read(next, input, accounter));
                }
                return compound;
            // Byte, short, long, float, double, int array and long array tags throw here, though
            // Minecraft reads them.
            default:
                throw new IOException("Unknown tag type " + id);
        }
    }
}
