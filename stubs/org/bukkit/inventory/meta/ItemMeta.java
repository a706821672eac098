// Stand-in for Bukkit's ItemMeta: writes a name and lore straight into the Minecraft stack it was made for.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class ItemMeta {
    private final ItemStack stack;

    /** Made by Bukkit's ItemStack.editMeta for its own Minecraft stack. */
    public ItemMeta(ItemStack stack) {
        this.stack = stack;
    }

    /** Null removes the custom name. */
    public void displayName(Component name) {
        stack.set(DataComponents.CUSTOM_NAME, name == null ? null : toMinecraft(name));
    }

    /** Null removes the lore. */
    public void lore(List<Component> lines) {
        stack.set(DataComponents.LORE, lines == null ? null : new ItemLore(lines.stream().map(ItemMeta::toMinecraft).toList()));
    }

    // Only what the Minecraft stand-in can hold: the text, a named colour and the italic flag.
    private static net.minecraft.network.chat.Component toMinecraft(Component text) {
        String content = text instanceof TextComponent literal ? literal.content() : "";
        ChatFormatting color = text.color() == null ? null
                : ChatFormatting.valueOf(NamedTextColor.NAMES.keyOrThrow(NamedTextColor.nearestTo(text.color())).toUpperCase(Locale.ROOT));
        TextDecoration.State italic = text.decoration(TextDecoration.ITALIC);
        return new net.minecraft.network.chat.Component(content,
                new Style(color, italic == TextDecoration.State.NOT_SET ? null : italic == TextDecoration.State.TRUE));
    }
}
