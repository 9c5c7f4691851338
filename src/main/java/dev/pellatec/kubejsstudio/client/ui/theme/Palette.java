package dev.pellatec.kubejsstudio.client.ui.theme;

import dev.pellatec.kubejsstudio.client.screen.Theme;

/**
 * The studio's colours (ARGB), read live from the theme picked with {@code Themes}, so
 * both UI generations always draw in the same theme.
 */
public final class Palette {

    private static final Palette CURRENT = new Palette();

    private Palette() {}

    public static Palette current() {
        return CURRENT;
    }

    public int text() { return Theme.TEXT; }
    public int textDim() { return Theme.TEXT_DIM; }
    public int textMuted() { return Theme.TEXT_MUTED; }
    public int accent() { return Theme.ACCENT; }
    public int error() { return Theme.ERROR; }
    public int warn() { return Theme.WARN; }
    public int synLit() { return Theme.SYN_LIT; }
    /** A slot is drawn as the theme's inset well ({@code Theme.inset}). */
    public int slotBg() { return Theme.INSET_BG; }
    public int slotEdge() { return Theme.BORDER; }
    public int slotHoverFill() { return Theme.SLOT_HOVER; }
}
