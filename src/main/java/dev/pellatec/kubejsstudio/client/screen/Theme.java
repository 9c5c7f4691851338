package dev.pellatec.kubejsstudio.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The live palette (ARGB) that every studio screen draws with, plus the shared drawing helpers.
 * {@link Themes} rewrites the colours when a theme is picked; they start as the dark theme.
 */
public final class Theme {

    public static int WINDOW_BG = 0xF00D1117;
    public static int TITLE_BG = 0xFF1A2029;
    public static int PANEL_BG = 0xFF141A23;
    public static int CARD_BG = 0xFF212935;
    public static int INSET_BG = 0xFF070A10;
    public static int BORDER = 0xFF04060A;
    public static int EDGE = 0xFF3B4654;
    public static int ACCENT = 0xFF5AA2FF;
    public static int TEXT = 0xFFECEFF4;
    public static int TEXT_DIM = 0xFF9BA6B6;
    public static int TEXT_MUTED = 0xFF646F7F;
    public static int ERROR = 0xFFFF6B6B;
    public static int SUCCESS = 0xFF63D08A;
    public static int WARN = 0xFFE5C07B;
    public static int BTN = 0xFF28323F;
    public static int BTN_DISABLED = 0xFF161B22;
    public static int ACCENT_DIM = 0xFF26405C;
    public static int BTN_HOVER = 0xFF36414F;
    /** Text on an accent fill. */
    public static int ON_ACCENT = 0xFF0B0E13;
    public static int GUTTER_BG = 0xFF0B0D11;
    public static int SELECTION = 0x553A6EA5;
    public static int ROW_SELECTED = 0x335AA2FF;
    public static int SLOT_HOVER = 0x335AA2FF;
    public static int ROW_HOVER = 0x1FFFFFFF;
    /** Faint light tint laid over a hovered accent fill. */
    public static int HIGHLIGHT = 0x1AFFFFFF;
    /** Drop shadow of the main window. */
    public static int SHADOW = 0x55000000;
    /** Dims the screen behind a modal popup. */
    public static int OVERLAY = 0x99000000;
    public static int SYN_KEY = 0xFF5AA2FF;
    public static int SYN_STR = 0xFF9ECE6A;
    public static int SYN_NUM = 0xFFE0A35A;
    public static int SYN_LIT = 0xFFC586C0;
    public static int SYN_PUNCT = 0xFF7B8494;
    public static int SYN_TEXT = 0xFFEAEDF2;
    public static int SYN_COMMENT = 0xFF5C6370;
    public static int SYN_GLOBAL = 0xFF4EC9B0;
    public static int SYN_LINK = 0xFF4C9BE6;

    /** The main window: a drop shadow right and below, the body and its frame. */
    static void window(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x + w, y + 3, x + w + 3, y + h + 3, SHADOW);
        g.fill(x + 3, y + h, x + w, y + h + 3, SHADOW);
        g.fill(x, y, x + w, y + h, WINDOW_BG);
        g.renderOutline(x, y, w, h, EDGE);
    }

    /** A side or bottom pane. */
    static void panel(GuiGraphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, BORDER);
    }

    /** An opaque box (popup, tooltip) framed in {@code border}. */
    static void panel(GuiGraphics g, int x, int y, int w, int h, int border) {
        g.fill(x, y, x + w, y + h, PANEL_BG);
        g.renderOutline(x, y, w, h, border);
    }

    /** The card behind the recipe form. */
    static void card(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, CARD_BG);
        g.renderOutline(x, y, w, h, EDGE);
    }

    /** A sunken well (editor, list, field); its content starts 1 px in. */
    static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, INSET_BG);
        g.renderOutline(x, y, w, h, BORDER);
    }

    static void divider(GuiGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, EDGE);
    }

    /** A one-line caption above a pane. */
    static void header(GuiGraphics g, Font font, String text, int x, int y) {
        g.drawString(font, text, x, y, TEXT_DIM, false);
    }

    static void scaled(GuiGraphics g, Font font, String text, int x, int y, float scale, int color) {
        scaled(g, font, text, x, y, scale, color, false);
    }

    /** Text drawn {@code scale} times its size, with its top-left at (x, y). */
    static void scaled(GuiGraphics g, Font font, String text, int x, int y, float scale, int color, boolean shadow) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, color, shadow);
        g.pose().popPose();
    }

    /** Text for a narrow rail: one letter per line, centred on (cx, cy). */
    static void vtext(GuiGraphics g, Font font, String text, int cx, int cy, int color) {
        int top = cy - text.length() * 9 / 2;
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            g.drawString(font, c, cx - font.width(c) / 2, top + i * 9, color, false);
        }
    }

    /** A 7x7 close cross from (x, y). */
    static void cross(GuiGraphics g, int x, int y, int color) {
        for (int i = 0; i < 7; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
            g.fill(x + 6 - i, y + i, x + 7 - i, y + i + 1, color);
        }
    }

    /** A pushpin in the box of {@link #cross}. */
    static void pin(GuiGraphics g, int x, int y, int color) {
        glyph(g, x, y, color, ".#####.", "..###..", "..###..", "#######", "...#...", "...#...", "...#...");
    }

    /** A 7x7 favourite star from (x, y). */
    static void star(GuiGraphics g, int x, int y, int color) {
        glyph(g, x, y, color, "...#...", "..###..", "#######", ".#####.", "..###..", ".##.##.", ".#...#.");
    }

    /** A small arrow centred on (x, y), pointing right (0), left (1), down (2) or up (3). */
    static void chevron(GuiGraphics g, int x, int y, int dir, int color) {
        for (int i = 0; i < 3; i++) {
            switch (dir) {
                case 0 -> g.fill(x - 1 + i, y - 2 + i, x + i, y + 3 - i, color);
                case 1 -> g.fill(x + 1 - i, y - 2 + i, x + 2 - i, y + 3 - i, color);
                case 2 -> g.fill(x - 2 + i, y - 1 + i, x + 3 - i, y + i, color);
                default -> g.fill(x - 2 + i, y + 1 - i, x + 3 - i, y + 2 - i, color);
            }
        }
    }

    /** A 10x10 circular arrow from (x, y). */
    static void refresh(GuiGraphics g, int x, int y, int color) {
        glyph(g, x, y, color, "..####.#..", ".#....##..", "#....###..", "#.........", "#.........",
                "#........#", "#........#", ".#......#.", "..#....#..", "...####...");
    }

    /** Draws the {@code #} cells of the rows as pixels from (x, y). */
    private static void glyph(GuiGraphics g, int x, int y, int color, String... rows) {
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                if (rows[r].charAt(c) == '#') g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
            }
        }
    }

    private Theme() {}
}
