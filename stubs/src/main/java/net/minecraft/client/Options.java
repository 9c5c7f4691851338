// Stand-in for Minecraft's Options: GUI scale (3), unicode font (off) and the key mappings.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(3);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    public KeyMapping[] keyMappings = new KeyMapping[0];

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }
}
