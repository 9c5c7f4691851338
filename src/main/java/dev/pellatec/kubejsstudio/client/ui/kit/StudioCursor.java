package dev.pellatec.kubejsstudio.client.ui.kit;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The mouse cursor shape on the game window. A screen asks for a shape during its
 * render pass ({@link #want}); {@link #frame} then shows it, or the default arrow
 * when nothing was asked for.
 */
public final class StudioCursor {

    public enum Shape {
        TEXT(GLFW.GLFW_IBEAM_CURSOR);

        final int glfw;
        Shape(int glfw) { this.glfw = glfw; }
    }

    /** GLFW cursor handles, created on first use and kept for the session. */
    private static final long[] HANDLES = new long[Shape.values().length];
    /** Asked for in this frame; null is the default arrow. */
    private static Shape wanted;
    /** On the window now; null is the default arrow. */
    private static Shape shown;

    private StudioCursor() {}

    public static void want(Shape shape) {
        wanted = shape;
    }

    /** Shows the shape asked for in this frame, then forgets the request. */
    public static void frame() {
        show(wanted);
        wanted = null;
    }

    /** Back to the default arrow, e.g. when a screen closes. */
    public static void reset() {
        wanted = null;
        show(null);
    }

    private static void show(Shape shape) {
        // GLFW is called only on a change, and not at all without a window.
        long window = Minecraft.getInstance().getWindow().getWindow();
        if (shape == shown || window == 0) return;
        long cursor = 0;
        if (shape != null) {
            if (HANDLES[shape.ordinal()] == 0) HANDLES[shape.ordinal()] = GLFW.glfwCreateStandardCursor(shape.glfw);
            cursor = HANDLES[shape.ordinal()];
        }
        GLFW.glfwSetCursor(window, cursor);
        shown = shape;
    }
}
