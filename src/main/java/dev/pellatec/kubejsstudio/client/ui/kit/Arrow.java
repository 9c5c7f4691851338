package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.client.ui.theme.StudioTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A direction arrow rasterized as an antialiased triangle in raw screen pixels.
 *
 * <p>The pose is scaled back by the combined GUI and Studio scale so each
 * filled pixel is one screen pixel, and coverage is estimated with 4×4
 * supersampling per pixel.
 */
public final class Arrow extends UIElement {

    /** Supersamples per pixel along each axis. */
    private static final int SAMPLES = 4;

    public enum Dir { UP, DOWN, RIGHT }

    private Dir dir;
    private boolean muted;

    public Arrow(Dir dir) {
        this.dir = dir;
        setAllowHitTest(false);
        // The width follows the font size and flexShrink 0 keeps it. The height fills the parent
        // so the arrow centres vertically.
        layout(l -> l.width(Math.round(StudioTheme.fontSize(7f))).heightPercent(100)
                .flexShrink(0));
    }

    /** True when a custom UI font is configured. */
    public static boolean vector() { return !Settings.uiFont.isEmpty(); }

    /** The small-triangle character for {@code dir}. */
    public static String glyph(Dir dir) {
        return switch (dir) {
            case UP -> "\u25b4";
            case DOWN -> "\u25be";
            case RIGHT -> "\u25b8";
        };
    }

    public Arrow setDir(Dir dir) { this.dir = dir; return this; }

    public Arrow muted() { this.muted = true; return this; }

    @Override
    public void drawContents(GUIContext ctx) {
        super.drawContents(ctx);
        GuiGraphics g = ctx.graphics;
        // Pixels per UI unit (GUI scale × Studio scale), clamped to 1..4.
        int n = Mth.clamp(Math.round(
                (float) Minecraft.getInstance().getWindow().getGuiScale() * StudioUi.scale()), 1, SAMPLES);
        // Half extents in raw pixels, e.g. fontSize(7) = 7 at n = 2 gives halfW 7.
        float halfW = StudioTheme.fontSize(7f) / 2f * n;
        float halfH = StudioTheme.fontSize(5f) / 2f * n;
        int color = muted ? Palette.current().textDim() : Palette.current().text();

        g.pose().pushPose();
        g.pose().translate(getContentX() + getContentWidth() / 2f,
                getContentY() + getContentHeight() / 2f, 0f);
        g.pose().scale(1f / n, 1f / n, 1f); // back to raw screen pixels
        switch (dir) {
            case UP -> triangle(g, -halfW, halfH, halfW, halfH, 0, -halfH, color);
            case DOWN -> triangle(g, -halfW, -halfH, halfW, -halfH, 0, halfH, color);
            // Axes are swapped for RIGHT: the base is vertical at x = -halfH and the tip is at x =
            // +halfH.
            case RIGHT -> triangle(g, -halfH, -halfW, -halfH, halfW, halfH, 0, color);
        }
        g.pose().popPose();
    }

    /** Fill a triangle by per-pixel supersample coverage; vertex order doesn't matter. */
    private static void triangle(GuiGraphics g, float ax, float ay, float bx, float by,
                                 float cx, float cy, int argb) {
        // The bounding box is floored and ceiled so pixels that are only partly covered are still
        // visited.
        int x0 = Mth.floor(Math.min(ax, Math.min(bx, cx)));
        int x1 = Mth.ceil(Math.max(ax, Math.max(bx, cx)));
        int y0 = Mth.floor(Math.min(ay, Math.min(by, cy)));
        int y1 = Mth.ceil(Math.max(ay, Math.max(by, cy)));
        int rgb = argb & 0xFFFFFF;
        int a = argb >>> 24;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int hit = 0;
                for (int sy = 0; sy < SAMPLES; sy++) {
                    for (int sx = 0; sx < SAMPLES; sx++) {
                        // Samples sit at sub-cell centres, at offsets 0.125, 0.375, 0.625 and
                        // 0.875 for 4 samples.
                        float px = x + (sx + 0.5f) / SAMPLES;
                        float py = y + (sy + 0.5f) / SAMPLES;
                        if (inside(px, py, ax, ay, bx, by, cx, cy)) hit++;
                    }
                }
                // Coverage scales alpha, e.g. a = 255 with 8 of 16 hits gives 127. Pixels with no
                // hits are skipped.
                int av = a * hit / (SAMPLES * SAMPLES);
                // Per-pixel alpha antialiases the edges.
                if (av > 0) g.fill(x, y, x + 1, y + 1, (av << 24) | rgb);
            }
        }
    }

    private static boolean inside(float px, float py, float ax, float ay, float bx, float by,
                                  float cx, float cy) {
        float d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by);
        float d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy);
        float d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay);
        // A point is inside when the three edge signs do not disagree, which holds for either
        // winding. Points on an edge count as inside.
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(neg && pos);
    }
}
