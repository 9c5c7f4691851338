package dev.pellatec.kubejsstudio.client.ui.theme;

import com.lowdragmc.lowdraglib2.gui.LDLibFonts;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;

/**
 * The LDLib2 stylesheet of the Studio screens and the UI font size, both from {@link Palette}.
 * The rules read the palette when they are applied, so a theme change shows on the next frame.
 */
public final class StudioTheme {

    /** Line height of the vanilla font, the size that base sizes are given in. */
    private static final float BASE_LINE = 9f;

    private StudioTheme() {}

    /** The sheet for the style classes that the Studio elements carry. */
    public static Stylesheet sheet() {
        return new Stylesheet()
                .add("studio-root", s -> s.color(Palette.current().text()))
                .add("list-inset", s -> s.background(Palette.current().slotBg()).border(Palette.current().slotEdge()))
                .add("id-row-sel", s -> s.background(Palette.current().slotHoverFill()))
                .add("member-icon-empty", s -> s.border(Palette.current().slotEdge()))
                .add("id-selected", s -> s.color(Palette.current().accent()))
                .add("id-override", s -> s.color(Palette.current().warn()))
                .add("muted", s -> s.color(Palette.current().textDim()))
                .add("completion-popup", s -> s.background(Palette.current().slotBg()).border(Palette.current().accent()));
    }

    /** A size given against the vanilla font (e.g. 7 for a glyph), in the UI font's proportion. */
    public static float fontSize(float base) {
        return base * LDLibFonts.font().lineHeight / BASE_LINE;
    }
}
