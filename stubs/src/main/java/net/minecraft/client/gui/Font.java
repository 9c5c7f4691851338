// Stand-in for Minecraft's Font: a monospaced Java2D font, 6 px per character, 9 px per line.
package net.minecraft.client.gui;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every character, in GUI units. */
    static final int ADVANCE = 6;

    public final int lineHeight = 9;
    /** The face glyphs are drawn with (DejaVu Sans Mono where installed). */
    final java.awt.Font awt;

    public Font() {
        String family = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
                .contains("DejaVu Sans Mono") ? "DejaVu Sans Mono" : java.awt.Font.MONOSPACED;
        awt = new java.awt.Font(family, java.awt.Font.PLAIN, 10);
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
