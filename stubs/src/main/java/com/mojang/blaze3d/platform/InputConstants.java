// Stand-in for blaze3d's InputConstants: key types, key values, and which keys the host reports as held.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Whether the host holds that key down (the window handle is not needed here). */
    public static boolean isKeyDown(long window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Host hook: marks a key held or released. */
    public static void setKeyDown(int key, boolean down) {
        synchronized (HELD) {
            if (down) HELD.add(key);
            else HELD.remove(key);
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(value);
        }
    }

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
