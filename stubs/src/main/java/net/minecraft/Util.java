// Stand-in for Minecraft's Util: clock, platform hand-off (logged on this headless host), description ids.
package net.minecraft;

import java.io.File;

import net.minecraft.resources.ResourceLocation;

public class Util {

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.current;
    }

    /** "item.minecraft.stone" from ("item", minecraft:stone). */
    public static String makeDescriptionId(String type, ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface"
                : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public enum OS {
        LINUX, UNKNOWN;

        static final OS current = System.getProperty("os.name", "").toLowerCase().contains("linux") ? LINUX : UNKNOWN;

        /** No desktop here: the request is logged. */
        public void openUri(String uri) {
            System.out.println("[Util] open URI: " + uri);
        }

        public void openFile(File file) {
            System.out.println("[Util] open file: " + file);
        }
    }
}
