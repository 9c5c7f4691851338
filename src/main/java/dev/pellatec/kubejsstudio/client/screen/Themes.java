package dev.pellatec.kubejsstudio.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.client.Prefs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Selectable themes. Each theme is a full colour palette packed into
 * {@link Theme}'s mutable fields; the whole studio renders through those fields,
 * so switching re-skins everything with no widget changes. Built-ins are always
 * available; any {@code .json} dropped in {@code config/kubejsstudio/themes/}
 * (auto-seeded with an example) is listed after them.
 */
public final class Themes {

    /** A palette: ordered token → ARGB, plus the light/dark flag for faint tints. */
    private record Def(String id, String name, boolean light, Map<String, Integer> colors) {}

    /** The built-in themes; the first ({@code dark}) is the default and the fallback. */
    private static final List<Def> BUILTIN = List.of(
            dark(), latte(), frappe(), macchiato(), mocha(),
            dracula(), everforest(), githubDark(), githubLight(), gruvbox(), kanagawa(),
            monokai(), nord(), oneDark(), rosePine(), solarizedDark(), solarizedLight(),
            tokyoNight());

    /**
     * Holds only the built-ins until the first scan.
     */
    private static List<Def> all = BUILTIN;
    /**
     * Default selection before any select() call. It is changed only by select().
     */
    private static String current = "dark";

    /** Apply a theme by id and make it current. */
    public static void select(String id) {
        scan();
        // Built-ins come first in the list, so a file whose name matches a built-in id (for
        // example dark.json) is listed but can never be selected. An unknown id selects dark, and
        // current becomes "dark" rather than the requested id.
        Def def = all.stream().filter(t -> t.id().equals(id)).findFirst().orElse(BUILTIN.get(0));
        current = def.id();
        apply(def);
    }

    static String currentName() {
        // Falls back to the raw id when the current theme is absent from the latest scan.
        for (Def d : all) if (d.id().equals(current)) return d.name();
        return current;
    }

    /** Opens the theme picker styled like every other dropdown, with the active theme
     *  marked, positioned at {@code (x, y)}. Selecting a theme re-skins the live studio
     *  and persists it. */
    static void openPicker(DropdownPopup dd, int x, int y, int screenW, int screenH) {
        scan();
        // Snapshot the list so a click at index i maps to the label drawn at i, even though
        // select() rescans before looking the id up.
        List<Def> defs = all;
        List<String> labels = new ArrayList<>();
        Font font = Minecraft.getInstance().font;
        // Width starts at 132 and grows to the widest label plus 12, with the "> " marker counted
        // in the measurement.
        int pw = 132;
        for (Def d : defs) {
            String label = (d.id().equals(current) ? "> " : "") + d.name();
            labels.add(label);
            pw = Math.max(pw, font.width(label) + 12);
        }
        dd.onSelect = i -> {
            select(defs.get(i).id());
            // Persist current rather than the clicked id, because select() may have fallen back to
            // dark if the file vanished since the picker opened.
            Prefs.theme = current;
            Prefs.save();
        };
        // Shifts the popup left so its right edge stays 8 px inside the screen. For example,
        // screenW 400 and pw 150 cap x at 242.
        dd.open(labels, Math.min(x, screenW - pw - 8), y, screenH, pw);
    }

    /** Write the palette into {@link Theme}'s fields and re-derive the shared tints. */
    private static void apply(Def def) {
        Map<String, Integer> c = def.colors();
        boolean light = def.light();
        // Anything the palette omits falls back to dark's value.
        Theme.WINDOW_BG = c.getOrDefault("windowBg", -267579113);
        Theme.TITLE_BG = c.getOrDefault("titleBg", -15065047);
        Theme.PANEL_BG = c.getOrDefault("panelBg", -15459805);
        Theme.CARD_BG = c.getOrDefault("cardBg", -14603979);
        Theme.INSET_BG = c.getOrDefault("insetBg", -16315888);
        Theme.BORDER = c.getOrDefault("border", -16513526);
        Theme.EDGE = c.getOrDefault("edge", -12892588);
        Theme.ACCENT = c.getOrDefault("accent", -10837249);
        Theme.TEXT = c.getOrDefault("text", -1249292);
        Theme.TEXT_DIM = c.getOrDefault("textDim", -6576458);
        Theme.TEXT_MUTED = c.getOrDefault("textMuted", -10195073);
        Theme.ERROR = c.getOrDefault("error", -38037);
        Theme.SUCCESS = c.getOrDefault("success", -10235766);
        Theme.WARN = c.getOrDefault("warn", -1720197);
        Theme.BTN = c.getOrDefault("btn", -14142913);
        Theme.BTN_DISABLED = c.getOrDefault("btnDisabled", -15328478);
        // Derived tints blend palette colours when not given; the faint overlays are fixed per light/dark.
        Theme.ACCENT_DIM = c.getOrDefault("accentDim", mix(Theme.ACCENT, Theme.WINDOW_BG, 0.70F));
        Theme.BTN_HOVER = c.getOrDefault("btnHover", mix(Theme.BTN, Theme.TEXT, 0.12F));
        // Palettes without onAccent get white on light themes and a fixed dark colour otherwise.
        Theme.ON_ACCENT = c.getOrDefault("onAccent", light ? -1 : -16052717);
        Theme.GUTTER_BG = c.getOrDefault("gutterBg", mix(Theme.INSET_BG, Theme.CARD_BG, 0.25F));
        // Keeps the accent's RGB at alpha 0x40. Row selection below uses alpha 0x33, and neither
        // that nor the hover, highlight, shadow or overlay values can be set by a palette.
        Theme.SELECTION = c.getOrDefault("selection", (Theme.ACCENT & 0x00FFFFFF) | 0x40000000);
        Theme.ROW_SELECTED = (Theme.ACCENT & 0x00FFFFFF) | 0x33000000;
        Theme.SLOT_HOVER = Theme.ROW_SELECTED;
        Theme.ROW_HOVER = light ? 0x17000000 : 0x1FFFFFFF;
        Theme.HIGHLIGHT = light ? 0x40FFFFFF : 0x1AFFFFFF;
        Theme.SHADOW = light ? 0x22000000 : 0x55000000;
        Theme.OVERLAY = 0x99000000;
        Theme.SYN_KEY = c.getOrDefault("synKey", -10837249);
        Theme.SYN_STR = c.getOrDefault("synStr", -6369686);
        Theme.SYN_NUM = c.getOrDefault("synNum", -2055334);
        Theme.SYN_LIT = c.getOrDefault("synLit", -3832128);
        Theme.SYN_PUNCT = c.getOrDefault("synPunct", -8682348);
        // Syntax text and comment default to the theme's TEXT and TEXT_MUTED, not dark's syntax
        // values. A palette that omits them follows its own text colours.
        Theme.SYN_TEXT = c.getOrDefault("synText", Theme.TEXT);
        Theme.SYN_COMMENT = c.getOrDefault("synComment", Theme.TEXT_MUTED);
        Theme.SYN_GLOBAL = c.getOrDefault("synGlobal", -11613776);
        Theme.SYN_LINK = c.getOrDefault("synLink", -11756570);
    }

    /** Linear blend of two ARGB colours into an opaque colour (used only for the
     *  derived tints when a theme doesn't define them explicitly). */
    private static int mix(int a, int b, float t) {
        // Per channel: a·(1−t) + b·t, truncated. For a red of 0xFF, b red of 0x00 and t = 0.25,
        // 255·0.75 = 191.25 gives 191. Input alpha is ignored; t = 0 gives a's RGB and t = 1 gives
        // b's.
        int r = (int) ((((a >> 16) & 0xFF) * (1 - t)) + (((b >> 16) & 0xFF) * t));
        int g = (int) ((((a >> 8) & 0xFF) * (1 - t)) + (((b >> 8) & 0xFF) * t));
        int bl = (int) (((a & 0xFF) * (1 - t)) + ((b & 0xFF) * t));
        // Alpha is always forced to FF, so translucent inputs such as WINDOW_BG yield an opaque
        // tint.
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** Rebuild the theme list: built-ins, then any {@code .json} in the themes folder
     *  (created with a seeded example on first use). */
    private static void scan() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("kubejsstudio").resolve("themes");
        try {
            // The example is seeded only when the folder is missing, so deleting example.json
            // alone does not bring it back. Any I/O failure is swallowed; if the folder cannot be
            // listed, only the built-ins remain.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("example.json"), example());
            }
        } catch (Exception ignored) {
        }
        // Built-ins first, then file themes in file-name order.
        List<Def> found = new ArrayList<>(BUILTIN);
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(p -> {
                        Def d = parse(p);
                        if (d != null) found.add(d);
                    });
        } catch (Exception ignored) {
        }
        // The list is replaced whole and never mutated, so a snapshot taken in openPicker keeps
        // matching its labels by index even after a later scan rebuilds it.
        all = found;
    }

    /** Parse one theme file: keys are palette tokens ({@code "windowBg": "#[AA]RRGGBB"}),
     *  plus optional {@code name}/{@code light}/{@code base}. The {@code base} theme
     *  (default {@code dark}) supplies every colour the file doesn't set; values that
     *  aren't strings starting with {@code #} are ignored. Returns null if unreadable. */
    private static Def parse(Path file) {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String fn = file.getFileName().toString();
            // The id is the file name minus ".json", so renaming the file changes the id stored in
            // Prefs.
            String id = fn.substring(0, fn.length() - ".json".length());
            // The base is looked up only among built-ins, so a file theme cannot extend another
            // file theme. An unknown base falls back to dark.
            String baseId = o.has("base") ? o.get("base").getAsString() : "dark";
            Def base = BUILTIN.stream().filter(b -> b.id().equals(baseId)).findFirst().orElse(BUILTIN.get(0));
            // Copy the base palette so file overrides never write into a built-in's map.
            Map<String, Integer> colors = new HashMap<>(base.colors());
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Only string values beginning with '#' count as colours, so "light" (a boolean)
                // is skipped here. A "name" or "base" starting with '#' would go to hex() and fail
                // to parse, and that rejects the whole file.
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString()) continue;
                String v = e.getValue().getAsString();
                if (!v.startsWith("#")) continue;
                // Unknown keys are stored too but apply() never reads them. One malformed hex
                // value throws, and the file is dropped from the list.
                colors.put(e.getKey(), hex(v));
            }
            String name = o.has("name") ? o.get("name").getAsString() : id;
            boolean light = o.has("light") ? o.get("light").getAsBoolean() : base.light();
            return new Def(id, name, light, colors);
        } catch (Exception e) {
            return null;
        }
    }

    /** {@code #RRGGBB} → opaque ARGB, {@code #AARRGGBB} → with alpha. */
    private static int hex(String s) {
        // A 7-character "#RRGGBB" gets alpha forced to FF; a 9-character "#AARRGGBB" keeps its
        // alpha, e.g. "#80FF0000" becomes 0x80FF0000. Shorter forms are not expanded: "#FFF"
        // becomes 0xFF000FFF.
        long v = Long.parseLong(s.substring(1), 16);
        if (s.length() <= 7) v |= 0xFF000000L;
        return (int) v;
    }

    /** The seeded example — a full manifest built from the default ({@code dark})
     *  palette, handed to users to copy and recolour. */
    private static String example() {
        StringBuilder sb = new StringBuilder("{\n");
        sb.append("  \"name\": \"Example\",\n  \"light\": false,\n  \"base\": \"dark\",\n");
        // dark() builds a LinkedHashMap, so the example lists the tokens in palette order and
        // covers every token dark defines.
        Map<String, Integer> c = dark().colors();
        int i = 0;
        for (Map.Entry<String, Integer> e : c.entrySet()) {
            sb.append("  \"").append(e.getKey()).append("\": \"#")
              .append(String.format("%08X", e.getValue())).append('"');
            // A comma goes after every entry but the last, because JSON rejects trailing commas.
            if (++i < c.size()) sb.append(',');
            sb.append('\n');
        }
        return sb.append("}\n").toString();
    }

    /** A {@code LinkedHashMap} of colour tokens from {@code (key, color, …)} pairs. */
    private static Map<String, Integer> pal(Object... kv) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // pal() runs while BUILTIN is initialised. An odd argument count or a wrong type throws
        // there and stops Themes from loading.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    /** The default dark theme, as a palette — the default base for file themes. */
    private static Def dark() {
        // Defines every token apply() reads, which is why it is the default base and the source of
        // the seeded example.
        return new Def("dark", "Studio Dark", false, pal(
                "windowBg", -267579113, "titleBg", -15065047, "panelBg", -15459805,
                "cardBg", -14603979, "insetBg", -16315888, "border", -16513526, "edge", -12892588,
                "accent", -10837249, "accentDim", -14270372,
                "text", -1249292, "textDim", -6576458, "textMuted", -10195073,
                "error", -38037, "success", -10235766, "warn", -1720197,
                "btn", -14142913, "btnHover", -13221553, "btnDisabled", -15328478, "onAccent", -16052717,
                "gutterBg", -16052975, "selection", 1429892773,
                "synKey", -10837249, "synStr", -6369686, "synNum", -2055334,
                "synLit", -3832128, "synPunct", -8682348, "synText", -1380878,
                "synComment", -10722448, "synGlobal", -11613776, "synLink", -11756570));
    }

    /** Catppuccin Mocha, mapped onto this studio's role set (its light counterpart is {@link #latte}). */
    private static Def mocha() {
        // No onAccent, so apply() picks one from the light flag. accentDim, btnHover and selection
        // are derived as well.
        return new Def("catppuccin-mocha", "Catppuccin Mocha", false, pal(
                "windowBg", -266856411, "titleBg", -15658725, "panelBg", -14803410,
                "cardBg", -13553084, "insetBg", -15658725, "border", -16053486, "edge", -12236966,
                "accent", -7752454,
                "text", -3287308, "textDim", -5853752, "textMuted", -9670522,
                "error", -816216, "success", -5839967, "warn", -400721,
                "btn", -13553084, "btnHover", -12236966, "btnDisabled", -14803410,
                "gutterBg", -15198171,
                "synKey", -3430665, "synStr", -5839967, "synNum", -347257,
                "synLit", -864819, "synPunct", -8420196, "synText", -3287308, "synComment", -9670522,
                "synGlobal", -7019819, "synLink", -9123860));
    }

    // ── Catppuccin family ──

    /** Catppuccin Latte — the light flavour, mapped onto this studio's roles. */
    private static Def latte() {
        return new Def("catppuccin-latte", "Catppuccin Latte", true, pal(
                "windowBg", -252710411, "titleBg", -2301720, "panelBg", -1644049,
                "cardBg", -3354406, "insetBg", -328705, "border", -5459778, "edge", -4407092,
                "accent", -14784779,
                "text", -11776151, "textDim", -9670779, "textMuted", -6512464,
                "error", -3010759, "success", -12541909, "warn", -2126307,
                "btn", -3354406, "btnHover", -4407092, "btnDisabled", -1644049,
                "gutterBg", -1052171,
                "synKey", -7849489, "synStr", -12541909, "synNum", -105461,
                "synLit", -2262920, "synPunct", -7565407, "synText", -11776151, "synComment", -8618093,
                "synGlobal", -15232359, "synLink", -14639179));
    }

    /** Catppuccin Frappé, mapped onto this studio's roles. */
    private static Def frappe() {
        return new Def("catppuccin-frappe", "Catppuccin Frappe", false, pal(
                "windowBg", -265737156, "titleBg", -14473676, "panelBg", -13618106,
                "cardBg", -12499623, "insetBg", -14473676, "border", -15000021, "edge", -11446419,
                "accent", -7558418,
                "text", -3747595, "textDim", -5919282, "textMuted", -9209452,
                "error", -1604988, "success", -5844599, "warn", -1718128,
                "btn", -12499623, "btnHover", -11446419, "btnDisabled", -13618106,
                "gutterBg", -14078916,
                "synKey", -3498266, "synStr", -5844599, "synNum", -1073290,
                "synLit", -1130818, "synPunct", -8156249, "synText", -3747595, "synComment", -9209452,
                "synGlobal", -8271682, "synLink", -8011300));
    }

    /** Catppuccin Macchiato, mapped onto this studio's roles. */
    private static Def macchiato() {
        return new Def("catppuccin-macchiato", "Catppuccin Macchiato", false, pal(
                "windowBg", -266461136, "titleBg", -15197914, "panelBg", -14407878,
                "cardBg", -13223345, "insetBg", -15197914, "border", -15658464, "edge", -11973276,
                "accent", -7688716,
                "text", -3484683, "textDim", -5919285, "textMuted", -9538675,
                "error", -1210474, "success", -5842283, "warn", -1125217,
                "btn", -13223345, "btnHover", -11973276, "btnDisabled", -14407878,
                "gutterBg", -14802896,
                "synKey", -3759882, "synStr", -5842283, "synNum", -677505,
                "synLit", -997690, "synPunct", -8353886, "synText", -3484683, "synComment", -9538675,
                "synGlobal", -7612982, "synLink", -8534812));
    }

    // ── Other palettes ──

    /** Dracula — the classic dark theme. */
    private static Def dracula() {
        return new Def("dracula", "Dracula", false, pal(
                "windowBg", -266066383, "titleBg", -14605780, "panelBg", -14144970,
                "cardBg", -13355194, "insetBg", -15132127, "border", -15461092, "edge", -12434352,
                "accent", -4353031,
                "text", -460558, "textDim", -6379321, "textMuted", -10325340,
                "error", -43691, "success", -11470213, "warn", -918900,
                "btn", -13355194, "btnHover", -12434352, "btnDisabled", -14144970,
                "synKey", -34362, "synStr", -918900, "synNum", -4353031,
                "synLit", -4353031, "synPunct", -6379321, "synText", -460558, "synComment", -10325340,
                "synGlobal", -7607811, "synLink", -7607811));
    }

    /** Everforest Dark — warm, easy-on-eye greens. */
    private static Def everforest() {
        return new Def("everforest-dark", "Everforest Dark", false, pal(
                "windowBg", -265472709, "titleBg", -14472658, "panelBg", -13353148,
                "cardBg", -12761011, "insetBg", -14472658, "border", -15065053, "edge", -12103080,
                "accent", -5783424,
                "text", -2898262, "textDim", -6444640, "textMuted", -8747912,
                "error", -1671552, "success", -5783424, "warn", -2376577,
                "btn", -12761011, "btnHover", -12103080, "btnDisabled", -13814469,
                "onAccent", -14472658,
                "synKey", -1671552, "synStr", -5783424, "synNum", -2713162,
                "synLit", -1664907, "synPunct", -7102575, "synText", -2898262, "synComment", -8023415,
                "synGlobal", -8142702, "synLink", -8406093));
    }

    /** GitHub Dark / Light — the familiar repo-page palettes. */
    private static Def githubDark() {
        return new Def("github-dark", "GitHub Dark", false, pal(
                "windowBg", -267579113, "titleBg", -16710647, "panelBg", -15328478,
                "cardBg", -14604755, "insetBg", -16710647, "border", -16513269, "edge", -13617603,
                "accent", -10967297,
                "text", -1643021, "textDim", -7629666, "textMuted", -9537919,
                "error", -503479, "success", -12601008, "warn", -2975454,
                "btn", -14604755, "btnHover", -13617603, "btnDisabled", -15328478,
                "synKey", -33934, "synStr", -5908737, "synNum", -8797953,
                "synLit", -8797953, "synPunct", -7629666, "synText", -3550759, "synComment", -7629666,
                "synGlobal", -2971393, "synLink", -10967297));
    }

    /**
     * Light flag set, so apply() uses white onAccent and the light faint overlays.
     */
    private static Def githubLight() {
        return new Def("github-light", "GitHub Light", true, pal(
                "windowBg", -251658241, "titleBg", -591622, "panelBg", -591622,
                "cardBg", -1380622, "insetBg", -1, "border", -5261119, "edge", -3090466,
                "accent", -16160294,
                "text", -14736600, "textDim", -10130058, "textMuted", -7563873,
                "error", -3202514, "success", -15040713, "warn", -6658304,
                "btn", -1380622, "btnHover", -2235415, "btnDisabled", -591622,
                "gutterBg", -591622,
                "synKey", -3202514, "synStr", -16109463, "synNum", -16428882,
                "synLit", -16428882, "synPunct", -11050902, "synText", -14407377, "synComment", -9537663,
                "synGlobal", -8236833, "synLink", -16160294));
    }

    /** Kanagawa — inky blues and warm gold. */
    private static Def kanagawa() {
        return new Def("kanagawa", "Kanagawa", false, pal(
                "windowBg", -266395864, "titleBg", -15329763, "panelBg", -14013897,
                "cardBg", -13224378, "insetBg", -15329763, "border", -15724523, "edge", -11250579,
                "accent", -8479528,
                "text", -2304070, "textDim", -3620717, "textMuted", -9277079,
                "error", -41630, "success", -6767764, "warn", -1653884,
                "btn", -13224378, "btnHover", -11250579, "btnDisabled", -14737624,
                "synKey", -6979656, "synStr", -6767764, "synNum", -2982247,
                "synLit", -24474, "synPunct", -6509622, "synText", -2304070, "synComment", -9277079,
                "synGlobal", -8738657, "synLink", -8407862));
    }

    /** Monokai — warm vivid accents on charcoal. */
    private static Def monokai() {
        return new Def("monokai", "Monokai", false, pal(
                "windowBg", -265869278, "titleBg", -14803172, "panelBg", -13816281,
                "cardBg", -12698318, "insetBg", -14803172, "border", -15329519, "edge", -11974594,
                "accent", -157921,
                "text", -460558, "textDim", -4342349, "textMuted", -9080482,
                "error", -448910, "success", -5840338, "warn", -1647756,
                "btn", -12698318, "btnHover", -11974594, "btnDisabled", -14211038,
                "onAccent", -14803172,
                "synKey", -448910, "synStr", -1647756, "synNum", -5340673,
                "synLit", -5340673, "synPunct", -6513517, "synText", -460558, "synComment", -9080482,
                "synGlobal", -10036753, "synLink", -10036753));
    }

    /** Rosé Pine — muted dusk palette. */
    private static Def rosePine() {
        return new Def("rose-pine", "Rose Pine", false, pal(
                "windowBg", -266791132, "titleBg", -14738130, "panelBg", -14738130,
                "cardBg", -14277830, "insetBg", -15396066, "border", -15790826, "edge", -12567214,
                "accent", -3889177,
                "text", -2040076, "textDim", -7304022, "textMuted", -9540986,
                "error", -1347694, "success", -6500392, "warn", -605833,
                "btn", -14277830, "btnHover", -12567214, "btnDisabled", -14738130,
                "synKey", -13536113, "synStr", -605833, "synNum", -1327942,
                "synLit", -1327942, "synPunct", -7304022, "synText", -2040076, "synComment", -9540986,
                "synGlobal", -6500392, "synLink", -3889177));
    }

    /** Solarized — Dark and Light share one accent/status set and swap the text and
     *  surface tones. */
    private static Def solarizedDark() {
        return new Def("solarized-dark", "Solarized Dark", false, pal(
                "windowBg", -268424394, "titleBg", -16768725, "panelBg", -16304574,
                "cardBg", -15776172, "insetBg", -16768725, "border", -16771040, "edge", -13413026,
                "accent", -14251054,
                "text", -7102047, "textDim", -8153962, "textMuted", -10981771,
                "error", -2346449, "success", -8021760, "warn", -4880128,
                "btn", -16304574, "btnHover", -15776172, "btnDisabled", -16766154,
                "synKey", -8021760, "synStr", -13983336, "synNum", -2935166,
                "synLit", -3454186, "synPunct", -10126461, "synText", -7102047, "synComment", -10981771,
                "synGlobal", -14251054, "synLink", -9670204));
    }

    /**
     * Light counterpart of solarizedDark: same accent, status and syntax accents, with swapped
     * surface and text tones.
     */
    private static Def solarizedLight() {
        return new Def("solarized-light", "Solarized Light", true, pal(
                "windowBg", -251791645, "titleBg", -1120043, "panelBg", -1120043,
                "cardBg", -1844023, "insetBg", -784, "border", -3817816, "edge", -2896716,
                "accent", -14251054,
                "text", -10981771, "textDim", -10126461, "textMuted", -7102047,
                "error", -2346449, "success", -8021760, "warn", -4880128,
                "btn", -1646387, "btnHover", -2567748, "btnDisabled", -1120043,
                "gutterBg", -528163,
                "synKey", -8021760, "synStr", -13983336, "synNum", -2935166,
                "synLit", -3454186, "synPunct", -8153962, "synText", -10981771, "synComment", -7102047,
                "synGlobal", -14251054, "synLink", -9670204));
    }

    /** Tokyo Night — cool blue-violet palette. */
    private static Def tokyoNight() {
        return new Def("tokyo-night", "Tokyo Night", false, pal(
                "windowBg", -266724570, "titleBg", -15329762, "panelBg", -14802896,
                "cardBg", -14078398, "insetBg", -15329762, "border", -15724520, "edge", -12498840,
                "accent", -8740105,
                "text", -4142347, "textDim", -5656106, "textMuted", -11116663,
                "error", -559474, "success", -6369686, "warn", -2052248,
                "btn", -14078398, "btnHover", -12893599, "btnDisabled", -15066330,
                "synKey", -4482313, "synStr", -6369686, "synNum", -24988,
                "synLit", -24988, "synPunct", -9209182, "synText", -4142347, "synComment", -11116663,
                "synGlobal", -8531969, "synLink", -13974562));
    }

    /** Nord — arctic blue-grey palette. */
    private static Def nord() {
        return new Def("nord", "Nord", false, pal(
                "windowBg", -265407424, "titleBg", -14209994, "panelBg", -12893614,
                "cardBg", -12366754, "insetBg", -14407373, "border", -14933717, "edge", -11774358,
                "accent", -7814960,
                "text", -1249292, "textDim", -2564375, "textMuted", -10391928,
                "error", -4234902, "success", -6046068, "warn", -1324149,
                "btn", -12893614, "btnHover", -12366754, "btnDisabled", -13749184,
                "synKey", -8281663, "synStr", -6046068, "synNum", -4944211,
                "synLit", -3111056, "synPunct", -8681311, "synText", -2564375, "synComment", -10391928,
                "synGlobal", -7357253, "synLink", -10583636));
    }

    /** Gruvbox Dark — retro warm earth tones. */
    private static Def gruvbox() {
        return new Def("gruvbox-dark", "Gruvbox Dark", false, pal(
                "windowBg", -265803736, "titleBg", -14868447, "panelBg", -13488081,
                "cardBg", -12830666, "insetBg", -14868447, "border", -15460841, "edge", -11515579,
                "accent", -98279,
                "text", -1320014, "textDim", -4346221, "textMuted", -7175308,
                "error", -308940, "success", -4670682, "warn", -344785,
                "btn", -12830666, "btnHover", -11515579, "btnDisabled", -14145496,
                "onAccent", -14868447,
                "synKey", -308940, "synStr", -4670682, "synNum", -2914661,
                "synLit", -98279, "synPunct", -5727868, "synText", -1320014, "synComment", -7175308,
                "synGlobal", -7421828, "synLink", -8149608));
    }

    /** One Dark — balanced cool dark palette. */
    private static Def oneDark() {
        return new Def("one-dark", "One Dark", false, pal(
                "windowBg", -265802700, "titleBg", -14605013, "panelBg", -13881030,
                "cardBg", -13420478, "insetBg", -14605013, "border", -15197408, "edge", -12696495,
                "accent", -10375185,
                "text", -2630944, "textDim", -5524801, "textMuted", -10722448,
                "error", -2069387, "success", -6765703, "warn", -1720197,
                "btn", -13420478, "btnHover", -12696495, "btnDisabled", -14144460,
                "synKey", -3770147, "synStr", -6765703, "synNum", -3040666,
                "synLit", -11094334, "synPunct", -8090728, "synText", -5524801, "synComment", -10722448,
                "synGlobal", -11094334, "synLink", -10375185));
    }

    /**
     * Static-only holder; never instantiated.
     */
    private Themes() {}
}
