// Stand-in for Minecraft's Style: text colour and font id, immutable, unset values inherited from the parent.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final Integer color;
    private final ResourceLocation font;

    private Style(Integer color, ResourceLocation font) {
        this.color = color;
        this.font = font;
    }

    /** RGB, or null when unset. */
    public Integer getColor() {
        return color;
    }

    /** The font id, or null for the default font. */
    public ResourceLocation getFont() {
        return font;
    }

    public Style withFont(ResourceLocation font) {
        return new Style(color, font);
    }

    public Style applyFormat(ChatFormatting format) {
        return new Style(format.getColor(), font);
    }

    /** This style with the parent's values where this one leaves them unset. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, font != null ? font : parent.font);
    }
}
