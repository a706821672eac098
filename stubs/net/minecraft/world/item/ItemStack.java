// Stand-in for Minecraft's ItemStack: an item type, a count and the components set on it.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /** Writes the id, the count and every component; an empty stack is refused. */
    public static final Codec<ItemStack> CODEC = new Codec<>(ItemStack::encode, ItemStack::decode);
    /** Like CODEC, but an empty stack is written as an empty compound, so it keeps its place in a list. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>(
            stack -> stack.isEmpty() ? new CompoundTag() : encode(stack),
            tag -> tag instanceof CompoundTag compound && compound.isEmpty() ? EMPTY : decode(tag));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Reads only the item's default size; the real stack reads its MAX_STACK_SIZE component, which
     * a stack may override.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copy();
        part.count = taken;
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // An unset component gives null here, while the real stack falls back to the item's
        // prototype components.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    /** A null value removes the component. */
    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) {
            components.remove(type);
        } else {
            components.put(type, value);
        }
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    @SuppressWarnings("unchecked")
    private static Tag encode(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Empty stacks are not allowed");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", stack.item.toString());
        tag.putInt("count", stack.count);
        CompoundTag components = new CompoundTag();
        stack.components.forEach((type, value) -> components.put(type.name(),
                ((Codec<Object>) type.codec()).encodeStart(NbtOps.INSTANCE, value).getOrThrow()));
        if (!components.isEmpty()) {
            tag.put("components", components);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack decode(Tag tag) {
        if (!(tag instanceof CompoundTag compound)) {
            throw new IllegalArgumentException("Not an item: " + tag);
        }
        String id = compound.getStringOr("id", "");
        Item item = Items.byId(id);
        int count = compound.getIntOr("count", 1);
        // Any positive count is accepted, while the real codec limits the count to 1 through 99.
        if (item == null || item == Items.AIR || count <= 0) {
            throw new IllegalArgumentException("Unknown item or bad count: " + id + " x" + count);
        }
        ItemStack stack = new ItemStack(item, count);
        CompoundTag components = compound.getCompoundOrEmpty("components");
        for (String name : components.keySet()) {
            DataComponentType<Object> type = (DataComponentType<Object>) DataComponents.byName(name);
            if (type == null) {
                throw new IllegalArgumentException("Unknown component: " + name);
            }
            stack.set(type, type.codec().parse(NbtOps.INSTANCE, components.get(name)).getOrThrow());
        }
        return stack;
    }
}
