// Stand-in for Minecraft's KeyMapping: a named key binding that counts the presses of its key until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.key = type.getOrCreate(keyCode);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Host hook: one press of the bound key. */
    public void click() {
        clickCount++;
    }

    /** Takes one queued press, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
