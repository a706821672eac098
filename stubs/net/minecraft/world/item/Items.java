// Stand-in for Minecraft's Items: the item types this project, its starts and its tests use, by id.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public final class Items {
    private static final Map<String, Item> BY_ID = new HashMap<>();

    public static final Item AIR = register(new Item("minecraft:air", 64));
    public static final Item STONE = register(new Item("minecraft:stone", 64));
    public static final Item DIRT = register(new Item("minecraft:dirt", 64));
    public static final Item DIAMOND = register(new Item("minecraft:diamond", 64));
    public static final Item ENCHANTED_BOOK = register(new Item("minecraft:enchanted_book", 1));
    public static final Item BUNDLE = register(new BundleItem("minecraft:bundle"));
    public static final Item HOPPER = register(new Item("minecraft:hopper", 64));
    public static final Item TARGET = register(new Item("minecraft:target", 64));
    public static final Item CHEST = register(new Item("minecraft:chest", 64));
    public static final Item BARRIER = register(new Item("minecraft:barrier", 64));
    public static final Item BOOK = register(new Item("minecraft:book", 64));
    public static final Dyed STAINED_GLASS_PANE = new Dyed(register(new Item("minecraft:black_stained_glass_pane", 64)));

    private Items() {
    }

    /** Returns null for an id that names no item. */
    public static Item byId(String id) {
        return BY_ID.get(id);
    }

    private static Item register(Item item) {
        BY_ID.put(item.toString(), item);
        return item;
    }

    /** The colours of one dyed item family; only black is used. */
    public record Dyed(Item black) {
    }
}
