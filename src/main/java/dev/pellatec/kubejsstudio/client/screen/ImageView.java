package dev.pellatec.kubejsstudio.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Pan'n'zoom image viewer. The image is read and uploaded as a dynamic texture when
 * opened, and released again on close.
 */
final class ImageView {

    /** Past this the image is refused rather than uploaded. */
    private static final long MAX_PIXELS = 4096L * 4096L;

    private ResourceLocation loc;
    private int imgW;
    private int imgH;
    private long bytes;

    /** View transform: screen px = viewport + offset + imagePx * scale. */
    private float scale = 1f;
    private double offsetX;
    private double offsetY;
    private boolean needFit;
    private boolean oversize;

    /** Loads `file`. Returns false on IO/decode failure or a refused oversize image. */
    boolean open(Path file) {
        // Releases any texture from a previous image before loading a new one.
        close();
        oversize = false;
        // try-with-resources: the compressed stream is closed even when read or size throws.
        try (InputStream in = Files.newInputStream(file)) {
            // The file size is used only for the info line.
            bytes = Files.size(file);
            NativeImage img = NativeImage.read(in);
            imgW = img.getWidth();
            imgH = img.getHeight();
            // The long cast keeps width times height from overflowing int. For example, 5000 x
            // 4000 = 20,000,000 is over the 16,777,216 limit and is refused.
            if ((long) imgW * imgH > MAX_PIXELS) {
                // Never handed to a texture, so it must be freed here.
                img.close(); // don't upload oversize images
                oversize = true;
                loc = null;
                return false;
            }
            loc = Minecraft.getInstance().getTextureManager().register(
                    "kubejsstudio_preview", new DynamicTexture(img));
            // The viewport size isn't known here, so fitting waits for the next render.
            needFit = true;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            // Leaves ready() false; render() then shows the generic error.
            loc = null;
            return false;
        }
    }

    boolean ready() {
        return loc != null;
    }

    /** Centers the image at a zoom that fits the viewport (never upscaling past 100%). */
    void resetView(int w, int h) {
        // Reserves 16px across and 28px down for margins and the info line, and caps zoom at 1.
        // For example, an 800x600 image in a 400x300 region gets min(0.48, 0.453) = 0.453.
        scale = Math.min(1f, Math.min((w - 16f) / imgW, (h - 28f) / imgH));
        offsetX = (w - imgW * scale) / 2f;
        offsetY = (h - 28 - imgH * scale) / 2f + 4; // +4 balances the info line at the base
    }

    /** Zooms by one wheel notch toward the cursor. */
    boolean zoom(double delta, double mx, double my, int x, int y) {
        // One notch is always 10% regardless of delta size. 1/1.1 exactly undoes a zoom in.
        float factor = delta > 0 ? 1.1f : 1 / 1.1f;
        // Zoom stays between 2% and 3200%.
        float newScale = Mth.clamp(scale * factor, 0.02f, 32f);
        double cx = mx - x;
        double cy = my - y;
        // Keep the image point under the cursor fixed while the scale changes.
        double imgX = (cx - offsetX) / scale;
        double imgY = (cy - offsetY) / scale;
        offsetX = cx - imgX * newScale;
        offsetY = cy - imgY * newScale;
        scale = newScale;
        return true;
    }

    void pan(double dx, double dy) {
        offsetX += dx;
        offsetY += dy;
    }

    /** Draws the checkerboard, image and info line inside the region `(x, y, w, h)`. */
    void render(GuiGraphics g, int x, int y, int w, int h) {
        checker(g, x, y, w, h);
        Font font = Minecraft.getInstance().font;
        if (loc == null) {
            String msg = oversize
                    ? "Image too large to preview (" + imgW + " x " + imgH + ")"
                    : "Cannot preview image";
            g.drawString(font, msg, x + (w - font.width(msg)) / 2, y + h / 2 - 4, Theme.ERROR, false);
            return;
        }
        if (needFit) {
            resetView(w, h);
            needFit = false;
        }
        int dx = x + (int) Math.round(offsetX);
        int dy = y + (int) Math.round(offsetY);
        // At least 1px so extreme zoom-out still draws something.
        int dw = Math.max(1, Math.round(imgW * scale));
        int dh = Math.max(1, Math.round(imgH * scale));
        // The bottom 18px is kept for the info line.
        g.enableScissor(x, y, x + w, y + h - 18); // don't paint over the info line
        // Stretches the whole texture (imgW x imgH from 0,0) into dw x dh.
        g.blit(loc, dx, dy, dw, dh, 0f, 0f, imgW, imgH, imgW, imgH);
        g.disableScissor();
        String info = imgW + " x " + imgH + "  -  " + size(bytes) + "  -  "
                + Math.round(scale * 100f) + "%";
        g.drawString(font, info, x + (w - font.width(info)) / 2, y + h - 12, Theme.TEXT_DIM, false);
    }

    void close() {
        if (loc != null) {
            Minecraft.getInstance().getTextureManager().release(loc);
            loc = null;
        }
    }

    /** Alpha checkerboard so transparent PNG regions read as transparent, not black. */
    private static void checker(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        int c = 8;
        for (int yy = 0; yy < h; yy += c) {
            // Odd rows start one square later, which alternates the pattern: row 0 at x 0, row 1
            // at x 8.
            for (int xx = (yy / c % 2) * c; xx < w; xx += 2 * c) {
                // Edge squares are clipped to the region.
                g.fill(x + xx, y + yy, Math.min(x + xx + c, x + w), Math.min(y + yy + c, y + h),
                        0xFF242424);
            }
        }
    }

    private static String size(long b) {
        if (b < 1024) {
            return b + " B";
        }
        if (b < 1024 * 1024) {
            // Locale.ROOT keeps a dot separator. For example, 1536 bytes shows as "1.5 KB".
            return String.format(Locale.ROOT, "%.1f KB", b / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024.0));
    }
}
