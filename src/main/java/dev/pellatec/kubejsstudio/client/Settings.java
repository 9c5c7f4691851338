package dev.pellatec.kubejsstudio.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Settings of the studio's LDLib screens, read once from {@code config/kubejsstudio/settings.json}
 * (one key per field). The defaults leave the view as Minecraft draws it.
 */
public final class Settings {

    /** 0 follows Minecraft's GUI scale, 1 uses {@link #guiScaleFixed}, 2 {@link #guiScaleCustom} (see UiScale). */
    public static int guiScaleMode = 0;
    /** Whole pixels per UI unit in the fixed mode. */
    public static int guiScaleFixed = 2;
    /** Factor on Minecraft's GUI scale in the custom mode. */
    public static float guiScaleCustom = 1f;
    /** Font id for the studio's text, e.g. {@code minecraft:uniform}; empty for none. */
    public static String uiFont = "";
    /** "Vanilla text": LDLib's text is drawn in Minecraft's font on the studio screens. */
    private static boolean vanillaText = false;

    static {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(
                    FMLPaths.CONFIGDIR.get().resolve("kubejsstudio").resolve("settings.json"))).getAsJsonObject();
            for (Field f : Settings.class.getDeclaredFields()) {
                if (o.has(f.getName())) f.set(null, new Gson().fromJson(o.get(f.getName()), f.getType()));
            }
        } catch (Exception ignored) {
            // No file, or a broken one: the defaults stay.
        }
    }

    /** The font id that a font setting names, or null when none is set. */
    public static ResourceLocation font(String setting) {
        return setting.isEmpty() ? null : ResourceLocation.tryParse(setting);
    }

    public static boolean vanillaText() {
        return vanillaText;
    }

    private Settings() {}
}
