// Stand-in for Minecraft's text Component: a literal text with a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public record Component(String text, Style style) {
    public static Component literal(String text) {
        return new Component(text, Style.EMPTY);
    }

    /**
     * Returns a new component, while Minecraft's withStyle restyles and returns the same one.
     */
    public Component withStyle(ChatFormatting color) {
        return new Component(text, style.withColor(color));
    }

    public Component withStyle(UnaryOperator<Style> change) {
        return new Component(text, change.apply(style));
    }

    public String getString() {
        return text;
    }
}
