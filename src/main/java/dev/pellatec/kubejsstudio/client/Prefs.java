package dev.pellatec.kubejsstudio.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.client.screen.Themes;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The studio screens' preferences: last tab, panel widths and folds, output backend and theme.
 * Every public field is one key of {@code config/kubejsstudio/prefs.json}.
 */
public final class Prefs {

    /** Last open tab: 0 recipes, 1 tags, 2 loot, 3 properties, 4 files. */
    public static int tab = 0;
    /** KubeJS is the preferred output backend. */
    public static boolean kubejs = false;
    public static boolean pendingCollapsed = false;
    public static int pendingHeight = 120;
    /** Left list of the tag, loot and properties tabs. */
    public static int sideListW = 200;
    public static boolean sideListCollapsed = false;
    public static int recipesBrowserW = 200;
    public static boolean browserCollapsed = false;
    /** Line wrap of the recipe tab's code editor. */
    public static boolean wrap = false;
    /** The properties tab edits blocks (false: items). */
    public static boolean propsBlocks = false;
    public static boolean filesExplorerCollapsed = false;
    public static int filesExplorerW = 220;
    public static boolean filesFavoritesCollapsed = false;
    /** Paths of favourite and pinned files, in the order they were added. */
    public static Set<String> favorites = new LinkedHashSet<>();
    public static Set<String> pinnedFiles = new LinkedHashSet<>();
    /** Id of the selected theme (see {@link Themes}). */
    public static String theme = "dark";

    private static final Gson GSON = new Gson();

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("kubejsstudio").resolve("prefs.json");
    }

    /** Re-read the file (a missing or broken one leaves the values as they are) and apply the theme. */
    public static void load() {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            for (Field f : Prefs.class.getFields()) {
                if (o.has(f.getName())) f.set(null, GSON.fromJson(o.get(f.getName()), f.getGenericType()));
            }
        } catch (Exception ignored) {
        }
        Themes.select(theme);
    }

    /** Write every preference; I/O errors are swallowed. */
    public static void save() {
        try {
            JsonObject o = new JsonObject();
            for (Field f : Prefs.class.getFields()) o.add(f.getName(), GSON.toJsonTree(f.get(null), f.getGenericType()));
            Files.createDirectories(file().getParent());
            Files.writeString(file(), o.toString());
        } catch (Exception ignored) {
        }
    }

    private Prefs() {}
}
