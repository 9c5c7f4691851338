// Stand-in for blaze3d's Window: framebuffer size, GUI scale and the GLFW handle the host gives it.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private long handle;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1);
    }

    /** The GLFW window handle (0 when the host made none). */
    public long getWindow() {
        return handle;
    }

    /** Host hook: the GLFW handle of its hidden window. */
    public void setHandle(long handle) {
        this.handle = handle;
    }

    /** Framebuffer width in pixels. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The largest scale up to {@code guiScale} (0 = as large as fits) that keeps at least 320x240 GUI units; even when unicode. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int i = 1;
        while (i != guiScale && i < width && i < height && width / (i + 1) >= 320 && height / (i + 1) >= 240) i++;
        if (forceUnicode && i % 2 != 0) i++;
        return i;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
