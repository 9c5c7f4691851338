/*
 * Keeps a list of colour palettes, built-in ones followed by ones read from JSON files in the
 * config folder, and copies the chosen palette into Theme's static fields, which the rest of the
 * studio reads when drawing. Both select and openPicker call scan first. scan rebuilds the shared
 * list all from BUILTIN plus every file that parses, so files added while the game runs show up on
 * the next call. select resolves an id to a Def, falling back to the first built-in, records it in
 * current and passes it to apply. apply writes every field, using a default for each token the
 * palette omits, and derives the tints. openPicker shows the same list as dropdown labels and,
 * when one is chosen, selects it and saves its id to Prefs.
 */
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
     * Starts as the built-ins alone and is replaced wholesale by scan, never appended to in place,
     * so a reference captured earlier keeps its contents; its order is the picker order, built-ins
     * first in BUILTIN's order, then files.
     */
    private static List<Def> all = BUILTIN;
    /**
     * Only ever set by select to an id it actually resolved, so a request for an unknown id leaves
     * dark's id here.
     */
    private static String current = "dark";

    /** Apply a theme by id and make it current. */
    public static void select(String id) {
        // Rescanning first lets a theme file added since the last call be chosen by id straight
        // away.
        scan();
        // Built-ins precede file themes in all, so a file named after a built-in id (dark.json,
        // say) is never the one found here; an id matching nothing falls back to dark.
        Def def = all.stream().filter(t -> t.id().equals(id)).findFirst().orElse(BUILTIN.get(0));
        current = def.id();
        apply(def);
    }

    /**
     * Linear search by current; if that id is not in all, the raw id is returned in place of a
     * display name.
     */
    static String currentName() {
        for (Def d : all) if (d.id().equals(current)) return d.name();
        return current;
    }

    /** Opens the theme picker styled like every other dropdown, with the active theme
     *  marked, positioned at {@code (x, y)}. Selecting a theme re-skins the live studio
     *  and persists it. */
    static void openPicker(DropdownPopup dd, int x, int y, int screenW, int screenH) {
        // Rescan so the picker lists every file theme present right now.
        scan();
        List<Def> defs = all;
        List<String> labels = new ArrayList<>();
        Font font = Minecraft.getInstance().font;
        // Popup width starts at 132 px and widens to the widest label plus 12 px of padding.
        int pw = 132;
        for (Def d : defs) {
            // The "> " prefix marks the active theme and is included in the measured width.
            String label = (d.id().equals(current) ? "> " : "") + d.name();
            labels.add(label);
            pw = Math.max(pw, font.width(label) + 12);
        }
        // The handler indexes defs, the snapshot taken above, so index i keeps matching labels
        // even though select rescans and replaces all.
        dd.onSelect = i -> {
            select(defs.get(i).id());
            // current holds the resolved id after select, so the persisted value is always an id
            // that was found in the list.
            Prefs.theme = current;
            Prefs.save();
        };
        // Clamps x so the popup's right edge stays 8 px inside the screen: with screenW 400 and pw
        // 132, x 300 becomes min(300, 260) = 260, while a small x such as 40 is kept.
        dd.open(labels, Math.min(x, screenW - pw - 8), y, screenH, pw);
    }

    /** Write the palette into {@link Theme}'s fields and re-derive the shared tints. */
    private static void apply(Def def) {
        Map<String, Integer> c = def.colors();
        boolean light = def.light();
        // Anything the palette omits falls back to dark's value.
        Theme.WINDOW_BG = c.getOrDefault("windowBg", 0xF00D1117);
        Theme.TITLE_BG = c.getOrDefault("titleBg", 0xFF1A2029);
        Theme.PANEL_BG = c.getOrDefault("panelBg", 0xFF141A23);
        Theme.CARD_BG = c.getOrDefault("cardBg", 0xFF212935);
        Theme.INSET_BG = c.getOrDefault("insetBg", 0xFF070A10);
        Theme.BORDER = c.getOrDefault("border", 0xFF04060A);
        Theme.EDGE = c.getOrDefault("edge", 0xFF3B4654);
        Theme.ACCENT = c.getOrDefault("accent", 0xFF5AA2FF);
        Theme.TEXT = c.getOrDefault("text", 0xFFECEFF4);
        Theme.TEXT_DIM = c.getOrDefault("textDim", 0xFF9BA6B6);
        Theme.TEXT_MUTED = c.getOrDefault("textMuted", 0xFF646F7F);
        Theme.ERROR = c.getOrDefault("error", 0xFFFF6B6B);
        Theme.SUCCESS = c.getOrDefault("success", 0xFF63D08A);
        Theme.WARN = c.getOrDefault("warn", 0xFFE5C07B);
        Theme.BTN = c.getOrDefault("btn", 0xFF28323F);
        Theme.BTN_DISABLED = c.getOrDefault("btnDisabled", 0xFF161B22);
        // Derived tints blend palette colours when not given; the faint overlays are fixed per light/dark.
        Theme.ACCENT_DIM = c.getOrDefault("accentDim", mix(Theme.ACCENT, Theme.WINDOW_BG, 0.70F));
        // Button hover moves the button colour 12% of the way toward the text colour.
        Theme.BTN_HOVER = c.getOrDefault("btnHover", mix(Theme.BTN, Theme.TEXT, 0.12F));
        // Without an explicit onAccent, content drawn on the accent is opaque white for light
        // palettes and a near-black for dark ones.
        Theme.ON_ACCENT = c.getOrDefault("onAccent", light ? 0xFFFFFFFF : 0xFF0B0E13);
        // Gutter defaults to a point a quarter of the way from insetBg toward cardBg.
        Theme.GUTTER_BG = c.getOrDefault("gutterBg", mix(Theme.INSET_BG, Theme.CARD_BG, 0.25F));
        // Selection keeps the accent's RGB and replaces its alpha with 0x40, unless the palette
        // sets selection itself.
        Theme.SELECTION = c.getOrDefault("selection", (Theme.ACCENT & 0x00FFFFFF) | 0x40000000);
        // Row selection cannot be set by a palette: it is always the accent with alpha 0x33, e.g.
        // 0xFF5AA2FF gives 0x335AA2FF, and slot hover reuses it.
        Theme.ROW_SELECTED = (Theme.ACCENT & 0x00FFFFFF) | 0x33000000;
        Theme.SLOT_HOVER = Theme.ROW_SELECTED;
        // ROW_HOVER is a faint black on light palettes and a faint white on dark ones; HIGHLIGHT
        // stays white and SHADOW black with alphas picked by the flag, and OVERLAY is identical
        // for every theme.
        Theme.ROW_HOVER = light ? 0x17000000 : 0x1FFFFFFF;
        Theme.HIGHLIGHT = light ? 0x40FFFFFF : 0x1AFFFFFF;
        Theme.SHADOW = light ? 0x22000000 : 0x55000000;
        Theme.OVERLAY = 0x99000000;
        Theme.SYN_KEY = c.getOrDefault("synKey", 0xFF5AA2FF);
        Theme.SYN_STR = c.getOrDefault("synStr", 0xFF9ECE6A);
        Theme.SYN_NUM = c.getOrDefault("synNum", 0xFFE0A35A);
        Theme.SYN_LIT = c.getOrDefault("synLit", 0xFFC586C0);
        Theme.SYN_PUNCT = c.getOrDefault("synPunct", 0xFF7B8494);
        // Syntax text and comment colours default to TEXT and TEXT_MUTED as just assigned, so
        // these lines must stay after those two.
        Theme.SYN_TEXT = c.getOrDefault("synText", Theme.TEXT);
        Theme.SYN_COMMENT = c.getOrDefault("synComment", Theme.TEXT_MUTED);
        Theme.SYN_GLOBAL = c.getOrDefault("synGlobal", 0xFF4EC9B0);
        Theme.SYN_LINK = c.getOrDefault("synLink", 0xFF4C9BE6);
    }

    /** Linear blend of two ARGB colours into an opaque colour (used only for the
     *  derived tints when a theme doesn't define them explicitly). */
    private static int mix(int a, int b, float t) {
        // Each channel is extracted and blended as a*(1-t)+b*t, then truncated toward zero; with t
        // in 0..1 each result stays in 0..255. For a=0xFF191A21, b=0xFF343746, t=0.25, red is
        // 25*0.75+52*0.25=31.75, truncated to 31, and the result is 0xFF1F212A.
        int r = (int) ((((a >> 16) & 0xFF) * (1 - t)) + (((b >> 16) & 0xFF) * t));
        int g = (int) ((((a >> 8) & 0xFF) * (1 - t)) + (((b >> 8) & 0xFF) * t));
        int bl = (int) (((a & 0xFF) * (1 - t)) + ((b & 0xFF) * t));
        // Input alpha is ignored and the output alpha forced to 0xFF, so blending a translucent
        // window background still yields an opaque tint.
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** Rebuild the theme list: built-ins, then any {@code .json} in the themes folder
     *  (created with a seeded example on first use). */
    private static void scan() {
        // Resolved under the loader's config directory on every call rather than cached.
        Path dir = FMLPaths.CONFIGDIR.get().resolve("kubejsstudio").resolve("themes");
        try {
            // The example is written only when the folder itself is missing, so deleting
            // example.json from an existing folder keeps it deleted; failures here are swallowed.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("example.json"), example());
            }
        } catch (Exception ignored) {
        }
        // Seeded with the built-ins so they always come first and remain available even when the
        // folder cannot be listed, in which case the catch below leaves only them.
        List<Def> found = new ArrayList<>(BUILTIN);
        try (Stream<Path> files = Files.list(dir)) {
            // Only names ending in .json qualify, sorted by Path's natural ordering so file themes
            // keep a stable order after the built-ins.
            files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(p -> {
                        // A file that fails to parse yields null and is skipped without any
                        // message.
                        Def d = parse(p);
                        if (d != null) found.add(d);
                    });
        } catch (Exception ignored) {
        }
        // Published in one assignment once the walk is done.
        all = found;
    }

    /** Parse one theme file: keys are palette tokens ({@code "windowBg": "#[AA]RRGGBB"}),
     *  plus optional {@code name}/{@code light}/{@code base}. The {@code base} theme
     *  (default {@code dark}) supplies every colour the file doesn't set; values that
     *  aren't strings starting with {@code #} are ignored. Returns null if unreadable. */
    private static Def parse(Path file) {
        try {
            // An I/O error, malformed JSON or a root that is not an object throws here and is
            // caught below, so the file yields null.
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String fn = file.getFileName().toString();
            // The id is the file name minus ".json", e.g. ocean.json gives ocean; scan only passes
            // names with that suffix.
            String id = fn.substring(0, fn.length() - ".json".length());
            String baseId = o.has("base") ? o.get("base").getAsString() : "dark";
            // base is looked up among the built-ins only, never other file themes; an unknown base
            // falls back to dark.
            Def base = BUILTIN.stream().filter(b -> b.id().equals(baseId)).findFirst().orElse(BUILTIN.get(0));
            // Copying base's map means each token the file omits keeps the base's value where the
            // base defines one; tokens the base also lacks are later derived by apply.
            Map<String, Integer> colors = new HashMap<>(base.colors());
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Only string values starting with # are taken as colours, so the boolean light is
                // skipped and so, normally, are name and base; unknown keys are stored but apply
                // never reads them.
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString()) continue;
                String v = e.getValue().getAsString();
                if (!v.startsWith("#")) continue;
                // A malformed hex string throws inside hex and discards the whole file, not just
                // that entry.
                colors.put(e.getKey(), hex(v));
            }
            // Display name defaults to the id.
            String name = o.has("name") ? o.get("name").getAsString() : id;
            // The light flag defaults to the base's flag, which changes onAccent and the faint
            // overlays.
            boolean light = o.has("light") ? o.get("light").getAsBoolean() : base.light();
            return new Def(id, name, light, colors);
        } catch (Exception e) {
            return null;
        }
    }

    /** {@code #RRGGBB} → opaque ARGB, {@code #AARRGGBB} → with alpha. */
    private static int hex(String s) {
        // Digits after # are parsed as a long so eight digits with a high alpha byte fit; the cast
        // back to int keeps the low 32 bits as the signed ARGB value.
        long v = Long.parseLong(s.substring(1), 16);
        // Strings of up to seven characters get alpha 0xFF: "#1E66F5" becomes 0xFF1E66F5, while
        // "#80FFFFFF" (nine characters) keeps its 0x80 alpha.
        if (s.length() <= 7) v |= 0xFF000000L;
        return (int) v;
    }

    /** The seeded example — a full manifest built from the default ({@code dark})
     *  palette, handed to users to copy and recolour. */
    private static String example() {
        StringBuilder sb = new StringBuilder("{\n");
        sb.append("  \"name\": \"Example\",\n  \"light\": false,\n  \"base\": \"dark\",\n");
        // dark's palette is a LinkedHashMap, so tokens appear in the same order dark() lists them.
        Map<String, Integer> c = dark().colors();
        int i = 0;
        for (Map.Entry<String, Integer> e : c.entrySet()) {
            // %08X prints an Integer's bits as unsigned hex, so a negative ARGB such as 0xF00D1117
            // comes out as "F00D1117", which hex reads back with its alpha intact.
            sb.append("  \"").append(e.getKey()).append("\": \"#")
              .append(String.format("%08X", e.getValue())).append('"');
            // A comma follows every entry except the last, keeping the output valid JSON.
            if (++i < c.size()) sb.append(',');
            sb.append('\n');
        }
        return sb.append("}\n").toString();
    }

    /** A {@code LinkedHashMap} of colour tokens from {@code (key, color, …)} pairs. */
    private static Map<String, Integer> pal(Object... kv) {
        // Insertion order is kept so example() emits tokens in the order they are listed.
        Map<String, Integer> m = new LinkedHashMap<>();
        // Arguments must alternate a String key and an Integer value with an even count; an odd
        // count or a wrong type throws.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    /** The default dark theme, as a palette — the default base for file themes. */
    private static Def dark() {
        // dark is the only built-in that sets every token apply reads, including accentDim,
        // onAccent and selection, so nothing is derived for it; it also supplies the fallback
        // literals in apply.
        return new Def("dark", "Studio Dark", false, pal(
                "windowBg", 0xF00D1117, "titleBg", 0xFF1A2029, "panelBg", 0xFF141A23,
                "cardBg", 0xFF212935, "insetBg", 0xFF070A10, "border", 0xFF04060A, "edge", 0xFF3B4654,
                "accent", 0xFF5AA2FF, "accentDim", 0xFF26405C,
                "text", 0xFFECEFF4, "textDim", 0xFF9BA6B6, "textMuted", 0xFF646F7F,
                "error", 0xFFFF6B6B, "success", 0xFF63D08A, "warn", 0xFFE5C07B,
                "btn", 0xFF28323F, "btnHover", 0xFF36414F, "btnDisabled", 0xFF161B22, "onAccent", 0xFF0B0E13,
                "gutterBg", 0xFF0B0D11, "selection", 0x553A6EA5,
                "synKey", 0xFF5AA2FF, "synStr", 0xFF9ECE6A, "synNum", 0xFFE0A35A,
                "synLit", 0xFFC586C0, "synPunct", 0xFF7B8494, "synText", 0xFFEAEDF2,
                "synComment", 0xFF5C6370, "synGlobal", 0xFF4EC9B0, "synLink", 0xFF4C9BE6));
    }

    /** Catppuccin Mocha, mapped onto this studio's role set (its light counterpart is {@link #latte}). */
    private static Def mocha() {
        // Leaves accentDim, onAccent and selection unset, so apply derives them from accent,
        // windowBg and the dark flag.
        return new Def("catppuccin-mocha", "Catppuccin Mocha", false, pal(
                "windowBg", 0xF0181825, "titleBg", 0xFF11111B, "panelBg", 0xFF1E1E2E,
                "cardBg", 0xFF313244, "insetBg", 0xFF11111B, "border", 0xFF0B0B12, "edge", 0xFF45475A,
                "accent", 0xFF89B4FA,
                "text", 0xFFCDD6F4, "textDim", 0xFFA6ADC8, "textMuted", 0xFF6C7086,
                "error", 0xFFF38BA8, "success", 0xFFA6E3A1, "warn", 0xFFF9E2AF,
                "btn", 0xFF313244, "btnHover", 0xFF45475A, "btnDisabled", 0xFF1E1E2E,
                "gutterBg", 0xFF181825,
                "synKey", 0xFFCBA6F7, "synStr", 0xFFA6E3A1, "synNum", 0xFFFAB387,
                "synLit", 0xFFF2CDCD, "synPunct", 0xFF7F849C, "synText", 0xFFCDD6F4, "synComment", 0xFF6C7086,
                "synGlobal", 0xFF94E2D5, "synLink", 0xFF74C7EC));
    }

    // ── Catppuccin family ──

    /** Catppuccin Latte — the light flavour, mapped onto this studio's roles. */
    private static Def latte() {
        // light is true here, so the derived onAccent is opaque white and the row-hover, highlight
        // and shadow overlays take their light values.
        return new Def("catppuccin-latte", "Catppuccin Latte", true, pal(
                "windowBg", 0xF0EFF1F5, "titleBg", 0xFFDCE0E8, "panelBg", 0xFFE6E9EF,
                "cardBg", 0xFFCCD0DA, "insetBg", 0xFFFAFBFF, "border", 0xFFACB0BE, "edge", 0xFFBCC0CC,
                "accent", 0xFF1E66F5,
                "text", 0xFF4C4F69, "textDim", 0xFF6C6F85, "textMuted", 0xFF9CA0B0,
                "error", 0xFFD20F39, "success", 0xFF40A02B, "warn", 0xFFDF8E1D,
                "btn", 0xFFCCD0DA, "btnHover", 0xFFBCC0CC, "btnDisabled", 0xFFE6E9EF,
                "gutterBg", 0xFFEFF1F5,
                "synKey", 0xFF8839EF, "synStr", 0xFF40A02B, "synNum", 0xFFFE640B,
                "synLit", 0xFFDD7878, "synPunct", 0xFF8C8FA1, "synText", 0xFF4C4F69, "synComment", 0xFF7C7F93,
                "synGlobal", 0xFF179299, "synLink", 0xFF209FB5));
    }

    /** Catppuccin Frappé, mapped onto this studio's roles. */
    private static Def frappe() {
        // Sets the same tokens as the other dark palettes in this family; accentDim, onAccent and
        // selection come from apply's derivations.
        return new Def("catppuccin-frappe", "Catppuccin Frappe", false, pal(
                "windowBg", 0xF0292C3C, "titleBg", 0xFF232634, "panelBg", 0xFF303446,
                "cardBg", 0xFF414559, "insetBg", 0xFF232634, "border", 0xFF1B1E2B, "edge", 0xFF51576D,
                "accent", 0xFF8CAAEE,
                "text", 0xFFC6D0F5, "textDim", 0xFFA5ADCE, "textMuted", 0xFF737994,
                "error", 0xFFE78284, "success", 0xFFA6D189, "warn", 0xFFE5C890,
                "btn", 0xFF414559, "btnHover", 0xFF51576D, "btnDisabled", 0xFF303446,
                "gutterBg", 0xFF292C3C,
                "synKey", 0xFFCA9EE6, "synStr", 0xFFA6D189, "synNum", 0xFFEF9F76,
                "synLit", 0xFFEEBEBE, "synPunct", 0xFF838BA7, "synText", 0xFFC6D0F5, "synComment", 0xFF737994,
                "synGlobal", 0xFF81C8BE, "synLink", 0xFF85C1DC));
    }

    /** Catppuccin Macchiato, mapped onto this studio's roles. */
    private static Def macchiato() {
        // Like the palette above, it omits accentDim, onAccent and selection, so apply fills them
        // in.
        return new Def("catppuccin-macchiato", "Catppuccin Macchiato", false, pal(
                "windowBg", 0xF01E2030, "titleBg", 0xFF181926, "panelBg", 0xFF24273A,
                "cardBg", 0xFF363A4F, "insetBg", 0xFF181926, "border", 0xFF111220, "edge", 0xFF494D64,
                "accent", 0xFF8AADF4,
                "text", 0xFFCAD3F5, "textDim", 0xFFA5ADCB, "textMuted", 0xFF6E738D,
                "error", 0xFFED8796, "success", 0xFFA6DA95, "warn", 0xFFEED49F,
                "btn", 0xFF363A4F, "btnHover", 0xFF494D64, "btnDisabled", 0xFF24273A,
                "gutterBg", 0xFF1E2030,
                "synKey", 0xFFC6A0F6, "synStr", 0xFFA6DA95, "synNum", 0xFFF5A97F,
                "synLit", 0xFFF0C6C6, "synPunct", 0xFF8087A2, "synText", 0xFFCAD3F5, "synComment", 0xFF6E738D,
                "synGlobal", 0xFF8BD5CA, "synLink", 0xFF7DC4E4));
    }

    // ── Other palettes ──

    /** Dracula — the classic dark theme. */
    private static Def dracula() {
        // Omits gutterBg, so apply blends it from insetBg 0xFF191A21 and cardBg 0xFF343746 at
        // 0.25, giving 0xFF1F212A.
        return new Def("dracula", "Dracula", false, pal(
                "windowBg", 0xF0242631, "titleBg", 0xFF21222C, "panelBg", 0xFF282A36,
                "cardBg", 0xFF343746, "insetBg", 0xFF191A21, "border", 0xFF14151C, "edge", 0xFF424450,
                "accent", 0xFFBD93F9,
                "text", 0xFFF8F8F2, "textDim", 0xFF9EA8C7, "textMuted", 0xFF6272A4,
                "error", 0xFFFF5555, "success", 0xFF50FA7B, "warn", 0xFFF1FA8C,
                "btn", 0xFF343746, "btnHover", 0xFF424450, "btnDisabled", 0xFF282A36,
                "synKey", 0xFFFF79C6, "synStr", 0xFFF1FA8C, "synNum", 0xFFBD93F9,
                "synLit", 0xFFBD93F9, "synPunct", 0xFF9EA8C7, "synText", 0xFFF8F8F2, "synComment", 0xFF6272A4,
                "synGlobal", 0xFF8BE9FD, "synLink", 0xFF8BE9FD));
    }

    /** Everforest Dark — warm, easy-on-eye greens. */
    private static Def everforest() {
        // Sets onAccent explicitly, overriding the near-black default; gutterBg is still derived.
        return new Def("everforest-dark", "Everforest Dark", false, pal(
                "windowBg", 0xF02D353B, "titleBg", 0xFF232A2E, "panelBg", 0xFF343F44,
                "cardBg", 0xFF3D484D, "insetBg", 0xFF232A2E, "border", 0xFF1A2023, "edge", 0xFF475258,
                "accent", 0xFFA7C080,
                "text", 0xFFD3C6AA, "textDim", 0xFF9DA9A0, "textMuted", 0xFF7A8478,
                "error", 0xFFE67E80, "success", 0xFFA7C080, "warn", 0xFFDBBC7F,
                "btn", 0xFF3D484D, "btnHover", 0xFF475258, "btnDisabled", 0xFF2D353B,
                "onAccent", 0xFF232A2E,
                "synKey", 0xFFE67E80, "synStr", 0xFFA7C080, "synNum", 0xFFD699B6,
                "synLit", 0xFFE69875, "synPunct", 0xFF939F91, "synText", 0xFFD3C6AA, "synComment", 0xFF859289,
                "synGlobal", 0xFF83C092, "synLink", 0xFF7FBBB3));
    }

    /** GitHub Dark / Light — the familiar repo-page palettes. */
    private static Def githubDark() {
        // Shares dark's window background value but omits gutterBg and onAccent, which apply
        // derives.
        return new Def("github-dark", "GitHub Dark", false, pal(
                "windowBg", 0xF00D1117, "titleBg", 0xFF010409, "panelBg", 0xFF161B22,
                "cardBg", 0xFF21262D, "insetBg", 0xFF010409, "border", 0xFF04070B, "edge", 0xFF30363D,
                "accent", 0xFF58A6FF,
                "text", 0xFFE6EDF3, "textDim", 0xFF8B949E, "textMuted", 0xFF6E7681,
                "error", 0xFFF85149, "success", 0xFF3FB950, "warn", 0xFFD29922,
                "btn", 0xFF21262D, "btnHover", 0xFF30363D, "btnDisabled", 0xFF161B22,
                "synKey", 0xFFFF7B72, "synStr", 0xFFA5D6FF, "synNum", 0xFF79C0FF,
                "synLit", 0xFF79C0FF, "synPunct", 0xFF8B949E, "synText", 0xFFC9D1D9, "synComment", 0xFF8B949E,
                "synGlobal", 0xFFD2A8FF, "synLink", 0xFF58A6FF));
    }

    /**
     * Marked light, so with no onAccent given, content on the accent is drawn in opaque white.
     */
    private static Def githubLight() {
        return new Def("github-light", "GitHub Light", true, pal(
                "windowBg", 0xF0FFFFFF, "titleBg", 0xFFF6F8FA, "panelBg", 0xFFF6F8FA,
                "cardBg", 0xFFEAEEF2, "insetBg", 0xFFFFFFFF, "border", 0xFFAFB8C1, "edge", 0xFFD0D7DE,
                "accent", 0xFF0969DA,
                "text", 0xFF1F2328, "textDim", 0xFF656D76, "textMuted", 0xFF8C959F,
                "error", 0xFFCF222E, "success", 0xFF1A7F37, "warn", 0xFF9A6700,
                "btn", 0xFFEAEEF2, "btnHover", 0xFFDDE3E9, "btnDisabled", 0xFFF6F8FA,
                "gutterBg", 0xFFF6F8FA,
                "synKey", 0xFFCF222E, "synStr", 0xFF0A3069, "synNum", 0xFF0550AE,
                "synLit", 0xFF0550AE, "synPunct", 0xFF57606A, "synText", 0xFF24292F, "synComment", 0xFF6E7781,
                "synGlobal", 0xFF8250DF, "synLink", 0xFF0969DA));
    }

    /** Kanagawa — inky blues and warm gold. */
    private static Def kanagawa() {
        // edge and btnHover share one value here, and gutterBg is derived.
        return new Def("kanagawa", "Kanagawa", false, pal(
                "windowBg", 0xF01F1F28, "titleBg", 0xFF16161D, "panelBg", 0xFF2A2A37,
                "cardBg", 0xFF363646, "insetBg", 0xFF16161D, "border", 0xFF101015, "edge", 0xFF54546D,
                "accent", 0xFF7E9CD8,
                "text", 0xFFDCD7BA, "textDim", 0xFFC8C093, "textMuted", 0xFF727169,
                "error", 0xFFFF5D62, "success", 0xFF98BB6C, "warn", 0xFFE6C384,
                "btn", 0xFF363646, "btnHover", 0xFF54546D, "btnDisabled", 0xFF1F1F28,
                "synKey", 0xFF957FB8, "synStr", 0xFF98BB6C, "synNum", 0xFFD27E99,
                "synLit", 0xFFFFA066, "synPunct", 0xFF9CABCA, "synText", 0xFFDCD7BA, "synComment", 0xFF727169,
                "synGlobal", 0xFF7AA89F, "synLink", 0xFF7FB4CA));
    }

    /** Monokai — warm vivid accents on charcoal. */
    private static Def monokai() {
        // onAccent is set equal to titleBg rather than left to the default.
        return new Def("monokai", "Monokai", false, pal(
                "windowBg", 0xF0272822, "titleBg", 0xFF1E1F1C, "panelBg", 0xFF2D2E27,
                "cardBg", 0xFF3E3D32, "insetBg", 0xFF1E1F1C, "border", 0xFF161711, "edge", 0xFF49483E,
                "accent", 0xFFFD971F,
                "text", 0xFFF8F8F2, "textDim", 0xFFBDBDB3, "textMuted", 0xFF75715E,
                "error", 0xFFF92672, "success", 0xFFA6E22E, "warn", 0xFFE6DB74,
                "btn", 0xFF3E3D32, "btnHover", 0xFF49483E, "btnDisabled", 0xFF272822,
                "onAccent", 0xFF1E1F1C,
                "synKey", 0xFFF92672, "synStr", 0xFFE6DB74, "synNum", 0xFFAE81FF,
                "synLit", 0xFFAE81FF, "synPunct", 0xFF9C9C93, "synText", 0xFFF8F8F2, "synComment", 0xFF75715E,
                "synGlobal", 0xFF66D9EF, "synLink", 0xFF66D9EF));
    }

    /** Rosé Pine — muted dusk palette. */
    private static Def rosePine() {
        // titleBg and panelBg hold the same value, so the title bar and panels share one surface
        // colour.
        return new Def("rose-pine", "Rose Pine", false, pal(
                "windowBg", 0xF0191724, "titleBg", 0xFF1F1D2E, "panelBg", 0xFF1F1D2E,
                "cardBg", 0xFF26233A, "insetBg", 0xFF15131E, "border", 0xFF0F0D16, "edge", 0xFF403D52,
                "accent", 0xFFC4A7E7,
                "text", 0xFFE0DEF4, "textDim", 0xFF908CAA, "textMuted", 0xFF6E6A86,
                "error", 0xFFEB6F92, "success", 0xFF9CCFD8, "warn", 0xFFF6C177,
                "btn", 0xFF26233A, "btnHover", 0xFF403D52, "btnDisabled", 0xFF1F1D2E,
                "synKey", 0xFF31748F, "synStr", 0xFFF6C177, "synNum", 0xFFEBBCBA,
                "synLit", 0xFFEBBCBA, "synPunct", 0xFF908CAA, "synText", 0xFFE0DEF4, "synComment", 0xFF6E6A86,
                "synGlobal", 0xFF9CCFD8, "synLink", 0xFFC4A7E7));
    }

    /** Solarized — Dark and Light share one accent/status set and swap the text and
     *  surface tones. */
    private static Def solarizedDark() {
        // accent, error, success, warn and the synKey, synStr, synNum, synLit, synGlobal and
        // synLink tokens are identical to solarizedLight's; surfaces, text and the remaining
        // syntax tokens differ.
        return new Def("solarized-dark", "Solarized Dark", false, pal(
                "windowBg", 0xF0002B36, "titleBg", 0xFF00212B, "panelBg", 0xFF073642,
                "cardBg", 0xFF0F4654, "insetBg", 0xFF00212B, "border", 0xFF001820, "edge", 0xFF33555E,
                "accent", 0xFF268BD2,
                "text", 0xFF93A1A1, "textDim", 0xFF839496, "textMuted", 0xFF586E75,
                "error", 0xFFDC322F, "success", 0xFF859900, "warn", 0xFFB58900,
                "btn", 0xFF073642, "btnHover", 0xFF0F4654, "btnDisabled", 0xFF002B36,
                "synKey", 0xFF859900, "synStr", 0xFF2AA198, "synNum", 0xFFD33682,
                "synLit", 0xFFCB4B16, "synPunct", 0xFF657B83, "synText", 0xFF93A1A1, "synComment", 0xFF586E75,
                "synGlobal", 0xFF268BD2, "synLink", 0xFF6C71C4));
    }

    /**
     * Marked light and, unlike its dark counterpart, sets gutterBg itself instead of having it
     * blended.
     */
    private static Def solarizedLight() {
        return new Def("solarized-light", "Solarized Light", true, pal(
                "windowBg", 0xF0FDF6E3, "titleBg", 0xFFEEE8D5, "panelBg", 0xFFEEE8D5,
                "cardBg", 0xFFE3DCC9, "insetBg", 0xFFFFFCF0, "border", 0xFFC5BEA8, "edge", 0xFFD3CCB4,
                "accent", 0xFF268BD2,
                "text", 0xFF586E75, "textDim", 0xFF657B83, "textMuted", 0xFF93A1A1,
                "error", 0xFFDC322F, "success", 0xFF859900, "warn", 0xFFB58900,
                "btn", 0xFFE6E0CD, "btnHover", 0xFFD8D1BC, "btnDisabled", 0xFFEEE8D5,
                "gutterBg", 0xFFF7F0DD,
                "synKey", 0xFF859900, "synStr", 0xFF2AA198, "synNum", 0xFFD33682,
                "synLit", 0xFFCB4B16, "synPunct", 0xFF839496, "synText", 0xFF586E75, "synComment", 0xFF93A1A1,
                "synGlobal", 0xFF268BD2, "synLink", 0xFF6C71C4));
    }

    /** Tokyo Night — cool blue-violet palette. */
    private static Def tokyoNight() {
        // synNum and synLit share one value, so both token kinds render in the same colour.
        return new Def("tokyo-night", "Tokyo Night", false, pal(
                "windowBg", 0xF01A1B26, "titleBg", 0xFF16161E, "panelBg", 0xFF1E2030,
                "cardBg", 0xFF292E42, "insetBg", 0xFF16161E, "border", 0xFF101018, "edge", 0xFF414868,
                "accent", 0xFF7AA2F7,
                "text", 0xFFC0CAF5, "textDim", 0xFFA9B1D6, "textMuted", 0xFF565F89,
                "error", 0xFFF7768E, "success", 0xFF9ECE6A, "warn", 0xFFE0AF68,
                "btn", 0xFF292E42, "btnHover", 0xFF3B4261, "btnDisabled", 0xFF1A1B26,
                "synKey", 0xFFBB9AF7, "synStr", 0xFF9ECE6A, "synNum", 0xFFFF9E64,
                "synLit", 0xFFFF9E64, "synPunct", 0xFF737AA2, "synText", 0xFFC0CAF5, "synComment", 0xFF565F89,
                "synGlobal", 0xFF7DCFFF, "synLink", 0xFF2AC3DE));
    }

    /** Nord — arctic blue-grey palette. */
    private static Def nord() {
        // textDim and synText share one value here.
        return new Def("nord", "Nord", false, pal(
                "windowBg", 0xF02E3440, "titleBg", 0xFF272C36, "panelBg", 0xFF3B4252,
                "cardBg", 0xFF434C5E, "insetBg", 0xFF242933, "border", 0xFF1C212B, "edge", 0xFF4C566A,
                "accent", 0xFF88C0D0,
                "text", 0xFFECEFF4, "textDim", 0xFFD8DEE9, "textMuted", 0xFF616E88,
                "error", 0xFFBF616A, "success", 0xFFA3BE8C, "warn", 0xFFEBCB8B,
                "btn", 0xFF3B4252, "btnHover", 0xFF434C5E, "btnDisabled", 0xFF2E3440,
                "synKey", 0xFF81A1C1, "synStr", 0xFFA3BE8C, "synNum", 0xFFB48EAD,
                "synLit", 0xFFD08770, "synPunct", 0xFF7B88A1, "synText", 0xFFD8DEE9, "synComment", 0xFF616E88,
                "synGlobal", 0xFF8FBCBB, "synLink", 0xFF5E81AC));
    }

    /** Gruvbox Dark — retro warm earth tones. */
    private static Def gruvbox() {
        // accent and synLit share a value, and onAccent equals both titleBg and insetBg.
        return new Def("gruvbox-dark", "Gruvbox Dark", false, pal(
                "windowBg", 0xF0282828, "titleBg", 0xFF1D2021, "panelBg", 0xFF32302F,
                "cardBg", 0xFF3C3836, "insetBg", 0xFF1D2021, "border", 0xFF141617, "edge", 0xFF504945,
                "accent", 0xFFFE8019,
                "text", 0xFFEBDBB2, "textDim", 0xFFBDAE93, "textMuted", 0xFF928374,
                "error", 0xFFFB4934, "success", 0xFFB8BB26, "warn", 0xFFFABD2F,
                "btn", 0xFF3C3836, "btnHover", 0xFF504945, "btnDisabled", 0xFF282828,
                "onAccent", 0xFF1D2021,
                "synKey", 0xFFFB4934, "synStr", 0xFFB8BB26, "synNum", 0xFFD3869B,
                "synLit", 0xFFFE8019, "synPunct", 0xFFA89984, "synText", 0xFFEBDBB2, "synComment", 0xFF928374,
                "synGlobal", 0xFF8EC07C, "synLink", 0xFF83A598));
    }

    /** One Dark — balanced cool dark palette. */
    private static Def oneDark() {
        // synLit and synGlobal share a value; gutterBg and onAccent are derived by apply.
        return new Def("one-dark", "One Dark", false, pal(
                "windowBg", 0xF0282C34, "titleBg", 0xFF21252B, "panelBg", 0xFF2C313A,
                "cardBg", 0xFF333842, "insetBg", 0xFF21252B, "border", 0xFF181B20, "edge", 0xFF3E4451,
                "accent", 0xFF61AFEF,
                "text", 0xFFD7DAE0, "textDim", 0xFFABB2BF, "textMuted", 0xFF5C6370,
                "error", 0xFFE06C75, "success", 0xFF98C379, "warn", 0xFFE5C07B,
                "btn", 0xFF333842, "btnHover", 0xFF3E4451, "btnDisabled", 0xFF282C34,
                "synKey", 0xFFC678DD, "synStr", 0xFF98C379, "synNum", 0xFFD19A66,
                "synLit", 0xFF56B6C2, "synPunct", 0xFF848B98, "synText", 0xFFABB2BF, "synComment", 0xFF5C6370,
                "synGlobal", 0xFF56B6C2, "synLink", 0xFF61AFEF));
    }

    /**
     * Not instantiable; all state and entry points are static.
     */
    private Themes() {}
}
