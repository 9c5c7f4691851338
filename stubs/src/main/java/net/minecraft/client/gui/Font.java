// Stand-in for Minecraft's Font: a monospaced Java2D font, 6 px per character, 9 px per line.
package net.minecraft.client.gui;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every character, in GUI units. */
    static final int ADVANCE = 6;

    public final int lineHeight = 9;
    /** The font sets other than the default that a style can name, by the face they draw in here. */
    private static final Map<ResourceLocation, java.awt.Font> SETS =
            Map.of(ResourceLocation.withDefaultNamespace("uniform"), face("DejaVu Serif"));

    /** The face glyphs are drawn with. */
    final java.awt.Font awt;

    /** Minecraft's font (DejaVu Sans Mono where installed). */
    public Font() {
        this("DejaVu Sans Mono");
    }

    /** A font in {@code family} where installed, else in a monospaced face. */
    public Font(String family) {
        awt = face(family);
    }

    private static java.awt.Font face(String family) {
        boolean installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
                .contains(family);
        return new java.awt.Font(installed ? family : java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    }

    /** The face for text in {@code style}: that of the font set it names, else this font's. */
    java.awt.Font face(Style style) {
        return style.getFont() == null ? awt : SETS.getOrDefault(style.getFont(), awt);
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((i, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * ADVANCE;
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / ADVANCE);
        return n >= text.codePointCount(0, text.length()) ? text : text.substring(0, text.offsetByCodePoints(0, n));
    }
}
