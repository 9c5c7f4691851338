package dev.pellatec.kubejsstudio.client.ui;

/**
 * The Studio UI scale, as a factor on top of Minecraft's GUI scale (1 = as vanilla).
 *
 * <p>Modes: 0 follows Minecraft, 1 is a whole pixel scale (1..maxFixed), 2 is a
 * free factor up to the one that reaches maxFixed.
 */
public final class UiScale {

    private UiScale() {}

    /** The factor StudioUi renders with; a fixed scale of 2 under GUI scale 4 gives 0.5. */
    public static float factor(int mode, int fixed, float custom, double mcGuiScale, int maxFixed) {
        return switch (mode) {
            case 1 -> (float) (Math.clamp(fixed, 1, maxFixed) / mcGuiScale);
            // Bounded to the same pixel span as the fixed mode: one pixel per unit up to maxFixed.
            case 2 -> Math.clamp(custom, (float) (1 / mcGuiScale), maxCustom(mcGuiScale, maxFixed));
            default -> 1f;
        };
    }

    /**
     * Largest whole pixel scale whose view is still at least 320 x 240 (Minecraft's own rule),
     * e.g. 4 for 1920 x 1080; never below 1.
     */
    public static int maxFixed(int fbW, int fbH) {
        return Math.max(1, Math.min(fbW / 320, fbH / 240));
    }

    /** Largest custom factor: the one that reaches maxFixed pixels per unit. */
    public static float maxCustom(double mcGuiScale, int maxFixed) {
        return (float) (maxFixed / mcGuiScale);
    }
}
