/*
 * Implements an in-game text editor widget whose buffer is a list of logical lines plus a caret
 * (cr, cc) and a selection anchor (ar, ac), both kept as line/column pairs. Every text mutation
 * goes through a few primitives (insert, deleteSel, backspace, newline and the word deletes), is
 * preceded by an undo snapshot via beginEdit or discreteEdit, and is followed by afterEdit, which
 * marks layout and diagnostics stale. ensureLayout lazily turns the lines into visual rows
 * (vrows), which rendering, mouse hit-testing, vertical movement and scrolling all index into, so
 * bounds must be set before any of them run. render runs the debounced diagnostics, then draws
 * text, inline item icons, squiggles and scrollbars, then either the completion popup or the hover
 * and signature boxes. Completion and hover data come from IntelStore, ScriptContext, KubeSchemas
 * and GameState; a static weak registry lets dataReloaded reach every live editor.
 */
package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.client.files.CodeFormat;
import dev.pellatec.kubejsstudio.client.intel.CompletionEngine;
import dev.pellatec.kubejsstudio.client.intel.Diagnostics;
import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.KubeSchemas;
import dev.pellatec.kubejsstudio.client.intel.Query;
import dev.pellatec.kubejsstudio.client.intel.RhinoSyntax;
import dev.pellatec.kubejsstudio.client.intel.ScriptContext;
import dev.pellatec.kubejsstudio.client.intel.SymbolIndex;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Syntax-colored multi-line text editor: selection, clipboard, proportional-font wrapping, undo/redo, bracket
 * auto-pairing, a KubeJS completion popup (Ctrl+Space / auto on typing) and live diagnostics.
 */
public final class CodeEditor {
    /**
     * Scrollbar thickness in pixels; it is both the drawn bar size and the hit zone mouseClicked
     * tests, and it is taken off the visible height and width whenever a bar is shown.
     */
    private static final int BAR = 5;

    /** Editor language. Selects highlighting, validation and diagnostics. */
    enum Lang {
        /**
         * Default for a new editor; gets bracket and double-quote auto-pairing, identifier
         * completion from JSON_LITERALS and inline item icons, but no diagnostics markers.
         */
        JSON,
        /**
         * The only language that uses the completion engine, hover docs, signature help,
         * single-quote pairing and the full syntax plus id diagnostics pass.
         */
        KUBEJS,
        /**
         * Disables highlighting, auto-pairing, completion and icons; typed characters are inserted
         * verbatim.
         */
        PLAIN,
        /**
         * Gets comment and section highlighting, single-quoted strings, TOML diagnostics and
         * allowed-value completion from comments above a key.
         */
        TOML
    }

    /**
     * Colored as keywords by wordColor and appended to the KubeJS identifier completion pool.
     */
    private static final Set<String> JS_KEYWORDS = Set.of(
            "const", "let", "var", "function", "return", "if", "else", "for", "while", "new", "true", "false",
            "null");
    /**
     * Colored as globals by wordColor even when the index doesn't list them, and also part of the
     * identifier completion pool.
     */
    private static final Set<String> JS_GLOBALS = Set.of("event", "ServerEvents", "Item", "Ingredient", "Block",
            "Fluid");

    /**
     * Dotted names offered by suggestIdentifier, matched by case-insensitive prefix including the
     * dot: typing "event.sm" yields event.smelting, event.smoking and event.smithing in list
     * order.
     */
    private static final List<String> KUBE_API = List.of(
            // recipe events
            "ServerEvents.recipes",
            "event.shaped",
            "event.shapeless",
            "event.smelting",
            "event.blasting",
            "event.smoking",
            "event.campfireCooking",
            "event.stonecutting",
            "event.smithing",
            "event.custom",
            "event.remove",
            // common helpers
            "Item.of",
            "Ingredient.of");

    /**
     * Identifier completion pool for JSON; suggestIdentifier needs at least two typed characters,
     * so "tr" offers "true".
     */
    private static final List<String> JSON_LITERALS = List.of("true", "false", "null");
    /**
     * TOML has no null literal, so only the two booleans are offered.
     */
    private static final List<String> TOML_LITERALS = List.of("true", "false");

    /** Hover docs for the most common JS keywords. */
    private static final Map<String, String> KEYWORD_DOC = Map.of(
            "const",
            "Block-scoped constant binding",
            "let",
            "Block-scoped variable",
            "var",
            "Function-scoped variable",
            "function",
            "Function declaration",
            "return",
            "Return a value from the enclosing function",
            "if",
            "Conditional branch",
            "for",
            "Loop statement",
            "while",
            "Loop while a condition holds",
            "new",
            "Construct a new instance");

    /** Hover docs for common KubeJS globals and event methods. */
    private static final Map<String, String[]> BUILTIN_HOVER = Map.ofEntries(
            Map.entry("console", new String[] {"console", "KubeJS logger; writes to the game log and console"}),
            Map.entry("console.log", new String[] {"console.log(...args)", "Print a message to the log"}),
            Map.entry("console.info", new String[] {"console.info(...args)", "Print an info message to the log"}),
            Map.entry("console.warn", new String[] {"console.warn(...args)", "Print a warning to the log"}),
            Map.entry("console.error", new String[] {"console.error(...args)", "Print an error to the log"}),
            Map.entry(
                    "console.debug",
                    new String[] {"console.debug(...args)", "Print a debug message (needs debug logging enabled)"}),
            Map.entry("Item", new String[] {"Item", "Item helpers - Item.of(id), Item.getList(), ..."}),
            Map.entry(
                    "Item.of",
                    new String[] {
                        "Item.of(id: string, count?: number)", "Create an ItemStack from an item id, with optional count and NBT"
                    }),
            Map.entry("Ingredient", new String[] {"Ingredient", "Ingredient helpers - Ingredient.of(id | #tag)"}),
            Map.entry(
                    "Ingredient.of",
                    new String[] {
                        "Ingredient.of(id: string)", "Create an ingredient from an item id, #tag, or another ingredient"
                    }),
            Map.entry("Block", new String[] {"Block", "Block helpers and lookups"}),
            Map.entry("Fluid", new String[] {"Fluid", "Fluid helpers - Fluid.of(id, amount?)"}),
            Map.entry("Utils", new String[] {"Utils", "KubeJS utility helpers (ids, text, random, ...)"}),
            Map.entry("Platform", new String[] {"Platform", "Loader/platform info - isForge, isFabric, mods, isLoaded(id)"}),
            Map.entry("JsonIO", new String[] {"JsonIO", "Read and write JSON files"}),
            Map.entry("global", new String[] {"global", "Object shared and persisted across KubeJS script scopes"}),
            Map.entry(
                    "event.add",
                    new String[] {"event.add(tag: string, ...entries: string)", "Add items/ids to a tag"}),
            Map.entry(
                    "event.remove",
                    new String[] {"event.remove(...)", "Remove entries from a tag, or remove recipes matching a filter"}),
            Map.entry(
                    "event.shaped",
                    new String[] {"event.shaped(output, pattern: string[], keys: object)", "Define a shaped crafting recipe"}),
            Map.entry(
                    "event.shapeless",
                    new String[] {"event.shapeless(output, inputs: array)", "Define a shapeless crafting recipe"}),
            Map.entry(
                    "event.smelting",
                    new String[] {"event.smelting(output, input)", "Define a smelting (furnace) recipe"}),
            Map.entry(
                    "event.custom",
                    new String[] {"event.custom(json: object)", "Define a recipe from a raw JSON object"}),
            Map.entry(
                    "event.recipes",
                    new String[] {
                        "event.recipes", "Recipe registry accessors, e.g. event.recipes.minecraft.crafting_shaped(...)"
                    }));

    /** Classifies string ids against the live game state for the unknown-id check. */
    private static final Diagnostics.IdChecker ID_CHECK = GameState::classifyId;

    // selection anchor (ar,ac) and caret (cr,cc) in logical line/col
    private final List<String> lines = new ArrayList<>(List.of(""));
    /**
     * Caret (cr, cc) and anchor (ar, ac); the selection is empty exactly when both pairs are
     * equal. Columns are char indices into lines.get(row) in the range 0..length, and every edit
     * primitive ends by collapsing the anchor onto the caret.
     */
    private int cr, cc, ar, ac;
    /**
     * Measured from the start of the caret's visual row (advanceW from the chunk start), so with
     * wrapping it is relative to the chunk. Horizontal moves refresh it through updatePref;
     * moveVisual and pageMove only read it, which keeps the caret's x when crossing shorter lines.
     */
    private int prefPx; // preferred horizontal pixel for up/down
    /**
     * scrollY counts visual rows, scrollX counts pixels; scrollX is forced to 0 while wrapping.
     */
    private int scrollY, scrollX;
    /**
     * Set by mouseClicked according to where the press landed, read by mouseDragged, and all
     * cleared together by mouseReleased.
     */
    private boolean draggingSel, draggingV, draggingH;
    /**
     * Time of the last caret move or edit; the caret draws while (now - blink) % 1000 < 500, so it
     * is solid for half a second right after input.
     */
    private long blink;

    /**
     * Last pointer position seen by mouseMoved; -1 before the first call.
     */
    private int hoverMx = -1, hoverMy = -1;
    /**
     * Time the pointer last changed position; renderHover waits HOVER_DELAY ms from here.
     */
    private long hoverStart;
    private static final long HOVER_DELAY = 400;

    /**
     * Rebuilt by ensureLayout whenever layoutDirty is set. endCol is exclusive, and every logical
     * line owns at least one entry, an empty line getting {li, 0, 0}.
     */
    private final List<int[]> vrows = new ArrayList<>(); // {logicalLine, startCol, endCol}
    /**
     * Set by any text change, size change, language change or wrap toggle; cleared only by
     * ensureLayout.
     */
    private boolean layoutDirty = true;
    /**
     * Widest line in pixels including icon slots; drives needsH, maxScrollX and the horizontal
     * thumb size.
     */
    private int maxW;

    /**
     * Text inserted on accept; suggDetail, suggDoc and suggArgs below are kept index-aligned with
     * it by offer and offerRich.
     */
    private final List<String> sugg = new ArrayList<>();
    private final List<String> suggDetail = new ArrayList<>();
    private final List<String> suggDoc = new ArrayList<>(); // parallel hover docs
    private final List<String> suggArgs = new ArrayList<>(); // snippet parameter list to add on Enter
    /**
     * Highlighted entry; Up and Down wrap modulo the list size.
     */
    private int suggIdx;
    /**
     * Column where the replaced text begins; acceptSuggest replaces line[suggCol, cc) with the
     * chosen entry.
     */
    private int suggCol;
    /**
     * While true, render draws the popup instead of hover and signature, and keyPressed routes
     * Escape, Enter, Tab, Up and Down to it.
     */
    private boolean suggOpen;
    /**
     * Set by each updateSuggest call; only Ctrl+Space passes true.
     */
    private boolean suggExplicit;
    private String suggReg; // registry for icons while a string completion is open
    private boolean suggTagList; // the string in progress holds a tag id (#tag)
    /**
     * Lazily filled per entry by suggIcon and emptied each time offer installs a new list.
     */
    private final Map<String, List<ItemStack>> suggIcons = new HashMap<>();

    /**
     * Cached so a resting pointer over the same id doesn't re-resolve its stacks every frame;
     * replaced when the hovered id changes.
     */
    private String hoverIdKey = ""; // id whose stacks are cached in hoverIdStacks
    private List<ItemStack> hoverIdStacks = List.of();
    /**
     * Per-frame outputs of hoverInfo: renderHover clears them before each call and sizes the box
     * from whatever hoverInfo left in them.
     */
    private List<ItemStack> hoverStacks = List.of();
    /**
     * Opaque ARGB swatch color for a hovered color string, 0 when none.
     */
    private int hoverColor;
    private String primary = ""; // our own X11 PRIMARY selection

    /**
     * Sorted by row then column for KubeJS; the status strip jumps to the first one.
     */
    private List<Diagnostics.Marker> markers = List.of();
    /**
     * Edits set this with diagAt = now; render reruns diagnostics once DIAG_DEBOUNCE ms have
     * passed, so a burst of typing costs one pass.
     */
    private boolean diagDirty;
    private long diagAt;
    /**
     * Milliseconds of quiet after the last edit before diagnostics rerun.
     */
    private static final long DIAG_DEBOUNCE = 250;

    /**
     * Changing it through setLang relayouts, since inline icons and thus widths depend on the
     * language.
     */
    private Lang lang = Lang.JSON;
    /**
     * Passed unchanged to Diagnostics.scan on each KubeJS pass.
     */
    private String scriptType; // KubeJS script type, null = unknown
    /** When set, every diagnostics pass wraps the body in this KubeJS event skeleton, so a bare snippet is
     *  checked as if it were the full script it will be pasted into. */
    private String snippetHead;

    /**
     * When true, lines wider than the text area are split into several vrows and horizontal
     * scrolling is off.
     */
    private boolean wrap;

    /**
     * Only gates drawing the caret in render; input methods don't check it.
     */
    boolean focused;
    /**
     * Unsaved-changes flag: set by every edit and by undo/redo, cleared by applyText and
     * markSaved.
     */
    boolean dirty;

    /**
     * Every hit test and the layout width derive from these; bounds must be called before
     * rendering or mouse handling.
     */
    private int x, y, w, h; // screen bounds of the full editor, incl. scrollbar margins

    /**
     * Coalescing kinds for beginEdit; 0 means no run is in progress, so the next edit of any kind
     * snapshots.
     */
    private static final int EDIT_TYPE = 1, EDIT_DELETE = 2;

    /**
     * Whole buffer text plus caret and anchor; restore splits the text back into lines.
     */
    private record Snap(String text, int cr, int cc, int ar, int ac) {}

    /**
     * Newest snapshot first (push/pop); snapshot caps it at 200 by dropping the oldest from the
     * tail.
     */
    private final Deque<Snap> undo = new ArrayDeque<>();
    private final Deque<Snap> redo = new ArrayDeque<>();
    /**
     * Kind of the edit run in progress; reset to 0 by moves, discrete edits, undo, redo and
     * setText.
     */
    private int editKind;

    /**
     * Only a size change can change wrapping, so merely moving the editor keeps the cached layout.
     */
    void bounds(int x, int y, int w, int h) {
        if (this.w != w || this.h != h) layoutDirty = true;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    void setLang(Lang lang) {
        // Layout goes stale because deco() returns no icons for TOML and PLAIN, which changes line
        // widths.
        this.lang = lang;
        layoutDirty = true;
        // Runs at once rather than through the debounce, so markers match the new language on the
        // next frame.
        recomputeDiagnostics();
    }

    Lang lang() {
        return lang;
    }

    /** Script type passed to the diagnostics (null = unknown). */
    void setScriptType(String type) {
        // Recomputed immediately since the script type can change which diagnostics apply.
        this.scriptType = type;
        recomputeDiagnostics();
    }

    /** Set (or clear, with null) the KubeJS event skeleton the body is validated inside. */
    void setSnippet(String head) {
        this.snippetHead = head;
        // A null head makes recomputeDiagnostics and suggestKube work on the bare buffer again.
        recomputeDiagnostics();
    }

    void setWrap(boolean wrap) {
        this.wrap = wrap;
        // Wrapping never scrolls horizontally, so a leftover offset would hide the start of each
        // row.
        scrollX = 0;
        layoutDirty = true;
    }

    boolean wrap() {
        return wrap;
    }

    /**
     * Replaces the content, then drops both histories so undo can't step back into the previous
     * document.
     */
    void setText(String text) {
        applyText(text);
        undo.clear();
        redo.clear();
        // A fresh run begins, so the first keystroke in the new text gets its own snapshot.
        editKind = 0;
    }

    private void applyText(String text) {
        lines.clear();
        // The -1 limit keeps trailing empty strings, so "a\n" becomes ["a", ""] and getText
        // returns exactly the input.
        for (String l : text.split("\n", -1)) lines.add(l);
        if (lines.isEmpty()) lines.add("");
        prefPx = 0;
        // Caret, anchor and scroll all reset to the top; callers that treat this as an edit set
        // dirty again afterwards.
        scrollX = scrollY = 0;
        ac = ar = cc = cr = 0;
        dirty = false;
        layoutDirty = true;
        // A popup would point at columns in the old text.
        closeSuggest();
        recomputeDiagnostics();
    }

    /**
     * Exact inverse of the split in applyText.
     */
    String getText() {
        return String.join("\n", lines);
    }

    void markSaved() {
        dirty = false;
    }

    /** Flip between the editor's preferred compact/pretty form; a second call restores it. */
    boolean toggleFormat() {
        try {
            String t = getText();
            // The current shape of the text picks the direction: multiline text is compacted,
            // single-line text is expanded, so two calls round-trip.
            boolean ml = CodeFormat.multiline(t.strip());
            String out =
                    lang == Lang.JSON
                            ? ml ? CodeFormat.compactJson(t) : CodeFormat.prettyJson(t)
                            : ml ? CodeFormat.compactJs(t) : CodeFormat.expandJs(t);
            // The snapshot is taken only after the formatter returned, so a parse failure leaves
            // both the buffer and the undo history untouched.
            discreteEdit();
            // applyText moves the caret to the start and clears dirty, which the next line sets
            // again.
            applyText(out);
            dirty = true;
            return true;
        } catch (RuntimeException ex) {
            // content didn't parse; leave the buffer untouched
            return false;
        }
    }

    /** Re-indent the buffer; false (unchanged) if the language has no formatter or the content won't parse. */
    boolean format() {
        // KubeJS has a formatter too, but only JSON is re-indented here; other languages report no
        // change.
        if (lang != Lang.JSON) return false;
        try {
            String out = CodeFormat.prettyJson(getText());
            discreteEdit();
            applyText(out);
            dirty = true;
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Whether {@link #formatReadable} applies (JSON and KubeJS, the languages with a formatter). */
    boolean canFormat() {
        return lang == Lang.JSON || lang == Lang.KUBEJS;
    }

    /** One-way multiline: pretty-printed JSON, brace-expanded statements for KubeJS. */
    boolean formatReadable() {
        // Returns false without touching the buffer for TOML and PLAIN.
        if (!canFormat()) return false;
        try {
            String t = getText();
            String out = lang == Lang.JSON ? CodeFormat.prettyJson(t) : CodeFormat.expandJs(t);
            // Already in readable form: reports success without a snapshot or dirty flag, so no
            // empty undo step appears.
            if (out.equals(t)) return true;
            discreteEdit();
            applyText(out);
            dirty = true;
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    // ===================================================================== metrics

    private static Font font() {
        // The proportional game font; all column-to-pixel mapping measures through it.
        return Minecraft.getInstance().font;
    }

    private int lineH() {
        // Two extra pixels of spacing per row; with the usual 9-pixel font rows are 11 px apart.
        return font().lineHeight + 2;
    }

    private int gutterW() {
        // Wide enough for the largest line number plus 8 px padding, at least 16 px; it widens
        // when the line count gains a digit.
        return Math.max(16, font().width(String.valueOf(lines.size())) + 8);
    }

    private int textX() {
        // Four pixels of gap between the gutter and the text.
        return x + gutterW() + 4;
    }

    private int textWidth() {
        // The width minus the gutter and 10 px of margins; the floor of 8 keeps wrapEnd and
        // wrapText working in tiny editors.
        return Math.max(8, w - gutterW() - 10);
    }

    private boolean needsH() {
        ensureLayout();
        // Wrapped text never overflows horizontally, so no horizontal bar is shown while wrapping.
        return !wrap && maxW > textWidth();
    }

    private int visibleRows() {
        // Six pixels of vertical padding plus a horizontal scrollbar when shown; e.g. h = 100, no
        // bar, 11 px rows gives 94 / 11 = 8 rows, never fewer than 1.
        int avail = h - 6 - (needsH() ? BAR : 0);
        return Math.max(1, avail / lineH());
    }

    private boolean needsV() {
        ensureLayout();
        // Counts visual rows, so heavily wrapped text can need a vertical bar even with few
        // logical lines.
        return vrows.size() > visibleRows();
    }

    // ===================================================================== text model

    private String cur() {
        // Valid only while cr is in range; clampCursor restores that after line removals.
        return lines.get(cr);
    }

    private boolean hasSel() {
        return cr != ar || cc != ac;
    }

    /** Selection as {startRow, startCol, endRow, endCol} normalized. */
    private int[] sel() {
        // Normalizes so the start comes first; e.g. anchor (3, 5) with caret (1, 2) gives {1, 2,
        // 3, 5}.
        if (ar < cr || (ar == cr && ac <= cc)) return new int[] {ar, ac, cr, cc};
        return new int[] {cr, cc, ar, ac};
    }

    // ===================================================================== layout

    private void ensureLayout() {
        // Lazy: every reader of vrows or maxW calls this first, so repeated calls between edits
        // cost nothing.
        if (!layoutDirty) return;
        layoutDirty = false;
        vrows.clear();
        Font f = font();
        int tw = textWidth();
        maxW = 0;
        for (int li = 0; li < lines.size(); li++) {
            String s = lines.get(li);
            // Width includes one ICON_W slot per inline icon, so horizontal scrolling reaches the
            // end of decorated lines.
            maxW = Math.max(maxW, f.width(s) + ICON_W * deco(s).cols.length);
            // Lines that fit, including empty ones, get a single row covering the whole line.
            if (wrap && f.width(s) > tw) {
                int start = 0;
                while (start < s.length()) {
                    // Each chunk starts where the previous ended, so chunks tile the line without
                    // gaps or overlaps.
                    int end = wrapEnd(f, s, start, tw);
                    vrows.add(new int[] {li, start, end});
                    start = end;
                }
            } else {
                vrows.add(new int[] {li, 0, s.length()});
            }
        }
    }

    /** End column of a wrap chunk starting at {@code start}: breaks after the last space that fits. */
    private int wrapEnd(Font f, String s, int start, int tw) {
        // Sums per-character widths from start; lastSpace remembers the last space reached within
        // the width.
        int i = start, width = 0, lastSpace = -1;
        while (i < s.length()) {
            int cw = f.width(String.valueOf(s.charAt(i)));
            // The i > start guard keeps at least one character per chunk, so a glyph wider than tw
            // can't stall the loop in ensureLayout.
            if (width + cw > tw && i > start) break;
            width += cw;
            if (s.charAt(i) == ' ') lastSpace = i;
            i++;
        }
        // The rest of the line fits, so this is the final chunk.
        if (i >= s.length()) return s.length();
        // Breaks after the space so it stays at the end of this chunk: "foo bar" that fits up to
        // "foo ba" ends at 4, giving "foo " and "bar". A space only at the chunk start can't be
        // used, so the break falls at i.
        return lastSpace > start ? lastSpace + 1 : i;
    }

    private int caretVRow() {
        // Finds the visual row holding the caret by scanning all rows of the caret's logical line.
        ensureLayout();
        int last = 0;
        for (int i = 0; i < vrows.size(); i++) {
            int[] v = vrows.get(i);
            if (v[0] != cr) continue;
            last = i;
            // E.g. chunks [0, 4) and [4, 7): cc = 2 returns the first row, cc = 4 skips it and
            // returns the second, and cc = 7 returns the second via the line-end check.
            if (cc < v[2]) return i;
            if (cc == v[2]) {
                // boundary between wrap chunks belongs to the next one, except at end of line
                boolean lineEnd = v[2] == lines.get(cr).length();
                if (lineEnd) return i;
            }
        }
        // Fallback for a caret past the last chunk's end: the last row seen for the line.
        return last;
    }

    /** Pixel x inside the text area (screen-absolute, minus scroll) for a logical column on a visual row. */
    private int colPx(int vi, int col) {
        int[] v = vrows.get(vi);
        // Adds the text-area origin and subtracts horizontal scroll from the advance within the
        // row.
        return textX() - scrollX + advanceW(lines.get(v[0]), v[1], col);
    }

    /** Logical column within a visual row for a screen-absolute pixel x. */
    private int colAtPx(int vi, int pxX) {
        int[] v = vrows.get(vi);
        // Converts to row-relative pixels before the glyph search in colAtPixel.
        return colAtPixel(lines.get(v[0]), v[1], v[2], pxX - (textX() - scrollX));
    }

    // ===================================================================== editing ops

    private void deleteSel() {
        // No-op without a selection; the edit commands call it unconditionally before inserting.
        if (!hasSel()) return;
        int[] s = sel();
        if (s[0] == s[2]) {
            // Single line: splices out [start, end) of that line.
            lines.set(s[0], lines.get(s[0]).substring(0, s[1]) + lines.get(s[0]).substring(s[3]));
        } else {
            String head = lines.get(s[0]).substring(0, s[1]);
            String tail = lines.get(s[2]).substring(s[3]);
            // Removes from the highest index down so earlier indices stay valid; the first line is
            // then replaced by the joined head and tail.
            for (int i = s[2]; i > s[0]; i--) lines.remove(i);
            lines.set(s[0], head + tail);
        }
        // Caret and anchor both collapse to the old selection start.
        cr = ar = s[0];
        cc = ac = s[1];
    }

    private void insert(String str) {
        // Typing or pasting over a selection replaces it.
        deleteSel();
        // The -1 limit keeps a trailing empty part, so inserting "x\n" moves the caret to the
        // start of a new line.
        String[] parts = str.split("\n", -1);
        String line = cur();
        String head = line.substring(0, cc), tail = line.substring(cc);
        // Caret at column 2 of "abcd" inserting "X\nY" produces "abX" and "Ycd" with the caret at
        // (row + 1, 1).
        if (parts.length == 1) {
            lines.set(cr, head + parts[0] + tail);
            cc += parts[0].length();
        } else {
            lines.set(cr, head + parts[0]);
            int at = cr + 1;
            // Middle parts become whole lines; the last part takes the original tail.
            for (int i = 1; i < parts.length - 1; i++) lines.add(at++, parts[i]);
            lines.add(at, parts[parts.length - 1] + tail);
            cr += parts.length - 1;
            cc = parts[parts.length - 1].length();
        }
        ar = cr;
        ac = cc;
    }

    /** Backspace. Removes an adjacent auto-paired closer (so typing the opener self-pairs cleanly). */
    private void backspace() {
        // A selection is deleted whole instead of one character.
        if (hasSel()) {
            deleteSel();
            return;
        }
        if (cc > 0) {
            char left = cur().charAt(cc - 1);
            // When the character right of the caret is the closer for the one being removed, both
            // go: "(|)" becomes "|", and '"|"' becomes "|".
            int to = cc < cur().length() && closerFor(left) == cur().charAt(cc) ? cc + 1 : cc;
            lines.set(cr, cur().substring(0, cc - 1) + cur().substring(to));
            cc--;
        } else if (cr > 0) {
            String prev = lines.get(cr - 1);
            lines.set(cr - 1, prev + cur());
            lines.remove(cr);
            cr--;
            cc = prev.length();
        }
        ar = cr;
        ac = cc;
    }

    private static char closerFor(char open) {
        // Mirrors the auto-pairing in charTyped; 0 stands for "no closer" and doesn't match
        // printable text.
        return switch (open) {
            case '{' -> '}';
            case '[' -> ']';
            case '(' -> ')';
            case '"' -> '"';
            case '\'' -> '\'';
            default -> 0;
        };
    }

    private void delete() {
        // A selection is deleted whole instead of one character.
        if (hasSel()) {
            deleteSel();
            return;
        }
        // Deletes the character right of the caret; at the end of the line the next line is pulled
        // up, and at the end of the last line nothing happens.
        if (cc < cur().length()) {
            lines.set(cr, cur().substring(0, cc) + cur().substring(cc + 1));
        } else if (cr < lines.size() - 1) {
            lines.set(cr, cur() + lines.get(cr + 1));
            lines.remove(cr + 1);
        }
        ar = cr;
        ac = cc;
    }

    private void newline() {
        // A selection is replaced by the newline.
        deleteSel();
        String line = cur();
        String head = line.substring(0, cc), tail = line.substring(cc);
        // Indentation is copied from the text left of the caret, counting spaces only.
        String indent = leadingWs(head);
        String trimmed = head.stripTrailing();
        // An opener ending the head, possibly followed by spaces, makes the new line one level
        // (two spaces) deeper.
        boolean open = trimmed.endsWith("{") || trimmed.endsWith("[") || trimmed.endsWith("(");

        if (open && !tail.isEmpty() && tail.charAt(0) == closerFor(trimmed.charAt(trimmed.length() - 1))) {
            // split a fresh empty body line out of the newly typed block
            lines.set(cr, head);
            // Between an opener and its own closer, e.g. "foo(|)", three lines result: "foo(", the
            // indent plus two spaces with the caret at its end, and the indent plus ")".
            lines.add(cr + 1, indent + "  ");
            lines.add(cr + 2, indent + tail);
            cr += 1;
            cc = indent.length() + 2;
        } else {
            // Otherwise the tail moves to the new line, indented one level deeper only after an
            // opener.
            if (open) indent += "  ";
            lines.set(cr, head);
            lines.add(cr + 1, indent + tail);
            cr += 1;
            cc = indent.length();
        }
        ar = cr;
        ac = cc;
    }

    private static String leadingWs(String s) {
        // Tabs are not counted, unlike isSpace.
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') i++;
        return s.substring(0, i);
    }

    // ===================================================================== input

    boolean charTyped(char c) {
        // Control characters and DEL are left to keyPressed; returning false lets the caller
        // handle them.
        if (c < 32 || c == 127) return false;
        // Consecutive typed characters share one undo run, so undo removes a typed word at once.
        beginEdit(EDIT_TYPE);
        // 0 at end of line, which matches none of the step-over characters below.
        char next = cc < cur().length() ? cur().charAt(cc) : 0;
        // Plain text gets no pairing or step-over.
        if (lang == Lang.PLAIN) {
            insert(String.valueOf(c));
        } else if ((c == '"' || c == '\'' || c == '}' || c == ']' || c == ')') && next == c) {
            cc++; // step over an auto-inserted closer
        } else if (c == '{') {
            // Opener and closer go in together and the caret steps back between them.
            insert("{}");
            cc--;
        } else if (c == '[') {
            insert("[]");
            cc--;
        } else if (c == '(') {
            insert("()");
            cc--;
        } else if (c == '"') {
            insert("\"\"");
            cc--;
        } else if (c == '\'' && lang == Lang.KUBEJS) {
            insert("''");
            cc--;
        } else {
            insert(String.valueOf(c));
        }
        // Needed because the step-over branch moves cc without going through insert.
        ar = cr;
        ac = cc;
        dirty = true;
        afterEdit();
        // Every typed character re-evaluates completion, so the popup follows the typed prefix.
        updateSuggest();
        return true;
    }

    boolean keyPressed(int key, int scan, int mods) {
        // Dispatch order: popup keys first, then Ctrl shortcuts, then plain keys; unhandled keys
        // return false so the caller can use them.
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;

        // Only these four keys are captured by an open popup; other keys fall through, and the
        // move and edit handlers close or refresh it.
        if (suggOpen) {
            switch (key) {
                case GLFW.GLFW_KEY_ESCAPE -> {
                    closeSuggest();
                    return true;
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_TAB -> {
                    acceptSuggest();
                    return true;
                }
                case GLFW.GLFW_KEY_DOWN -> {
                    // Wraps: Down on the last entry goes to the first, and Up on the first goes to
                    // the last.
                    suggIdx = (suggIdx + 1) % sugg.size();
                    return true;
                }
                case GLFW.GLFW_KEY_UP -> {
                    suggIdx = (suggIdx - 1 + sugg.size()) % sugg.size();
                    return true;
                }
            }
        }

        if (ctrl) {
            switch (key) {
                // Anchor at the document start, caret at the end; also mirrored into the PRIMARY
                // slot.
                case GLFW.GLFW_KEY_A -> {
                    ar = 0;
                    ac = 0;
                    cr = lines.size() - 1;
                    cc = cur().length();
                    updatePref();
                    syncPrimary();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    copy();
                    return true;
                }
                // Without a selection Ctrl+X does nothing but is still consumed.
                case GLFW.GLFW_KEY_X -> {
                    if (hasSel()) {
                        discreteEdit();
                        copy();
                        deleteSel();
                        dirty = true;
                        afterEdit();
                    }
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    paste();
                    return true;
                }
                // explicit = true opens the list even with an empty prefix.
                case GLFW.GLFW_KEY_SPACE -> { // force completion
                    updateSuggest(true);
                    return true;
                }
                // Shift+Ctrl+Z and Ctrl+Y both redo.
                case GLFW.GLFW_KEY_Z -> { // Z / Shift+Z
                    if (shift) doRedo();
                    else doUndo();
                    return true;
                }
                case GLFW.GLFW_KEY_Y -> {
                    doRedo();
                    return true;
                }
                // wordLeft may also move cr, via moveLineUpEnd, when the caret starts at column 0.
                case GLFW.GLFW_KEY_LEFT -> {
                    cc = wordLeft();
                    if (!shift) collapse();
                    updatePref();
                    afterMove();
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT -> {
                    cc = wordRight();
                    if (!shift) collapse();
                    updatePref();
                    afterMove();
                    return true;
                }
                case GLFW.GLFW_KEY_HOME -> { // Ctrl+Home
                    cr = 0;
                    cc = 0;
                    if (!shift) collapse();
                    updatePref();
                    afterMove();
                    return true;
                }
                case GLFW.GLFW_KEY_END -> { // Ctrl+End
                    cr = lines.size() - 1;
                    cc = cur().length();
                    if (!shift) collapse();
                    updatePref();
                    afterMove();
                    return true;
                }
                // A discrete edit, so each word deletion is its own undo step.
                case GLFW.GLFW_KEY_BACKSPACE -> { // Ctrl+Backspace: delete the word to the left
                    discreteEdit();
                    deleteWordLeft();
                    dirty = true;
                    afterEdit();
                    updateSuggest();
                    return true;
                }
                case GLFW.GLFW_KEY_DELETE -> { // Ctrl+Delete: delete the word to the right
                    discreteEdit();
                    deleteWordRight();
                    dirty = true;
                    afterEdit();
                    return true;
                }
            }
        }

        // Plain keys; these also run when Ctrl is held with a key the Ctrl switch didn't take.
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                discreteEdit();
                newline();
                dirty = true;
                afterEdit();
                return true;
            }
            // Repeated Backspace and Delete presses share one EDIT_DELETE undo run.
            case GLFW.GLFW_KEY_BACKSPACE -> {
                beginEdit(EDIT_DELETE);
                backspace();
                dirty = true;
                afterEdit();
                updateSuggest();
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                beginEdit(EDIT_DELETE);
                delete();
                dirty = true;
                afterEdit();
                return true;
            }
            // Tab is consumed even in PLAIN, so focus never leaves the editor through it.
            case GLFW.GLFW_KEY_TAB -> {
                tabKey(shift);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                moveLeft(shift);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                moveRight(shift);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                moveVisual(1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                moveVisual(-1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                pageMove(-1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                pageMove(1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> { // Home: first non-whitespace, then column 0, then again toggles
                smartHome();
                if (!shift) collapse();
                updatePref();
                afterMove();
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                cc = cur().length();
                if (!shift) collapse();
                updatePref();
                afterMove();
                return true;
            }
        }
        // Unknown keys aren't consumed.
        return false;
    }

    // ----- undo / redo ----------------------------------------------------------

    private void beginEdit(int kind) {
        // The snapshot records the state before the first edit of a run; typing "abc" after a
        // caret move takes one snapshot, so one undo removes all three letters. afterMove resets
        // editKind, so a move splits runs.
        if (editKind == kind) return; // coalesce runs of the same edit kind
        snapshot();
        editKind = kind;
    }

    private void discreteEdit() {
        // Always snapshots and resets the kind, so the next typed character starts a fresh run
        // rather than joining this step.
        snapshot();
        editKind = 0;
    }

    private void snapshot() {
        // Any new edit invalidates redo; the history keeps at most 200 states, dropping the
        // oldest.
        undo.push(new Snap(getText(), cr, cc, ar, ac));
        if (undo.size() > 200) undo.removeLast();
        redo.clear();
    }

    private void doUndo() {
        // The current state goes to redo first, so redo can return to it.
        if (undo.isEmpty()) return;
        redo.push(new Snap(getText(), cr, cc, ar, ac));
        restore(undo.pop());
        editKind = 0;
    }

    private void doRedo() {
        // Mirror of doUndo: the current state goes back onto undo before stepping forward.
        if (redo.isEmpty()) return;
        undo.push(new Snap(getText(), cr, cc, ar, ac));
        restore(redo.pop());
        editKind = 0;
    }

    private void restore(Snap s) {
        lines.clear();
        // Same -1 split as applyText so trailing empty lines survive the round trip.
        for (String l : s.text.split("\n", -1)) lines.add(l);
        if (lines.isEmpty()) lines.add("");
        cr = s.cr;
        ar = s.ar;
        cc = s.cc;
        ac = s.ac;
        dirty = true;
        layoutDirty = true;
        // Clamps the caret into the restored text before layout-dependent scrolling.
        clampCursor();
        closeSuggest();
        ensureVisible();
        // Diagnostics go through the debounce like normal edits rather than running immediately.
        diagDirty = true;
        diagAt = millis();
    }

    // ----- word / smart movement and deletion ----------------------------------

    /** Ctrl+Backspace: delete back to the previous word start. */
    private void deleteWordLeft() {
        // A selection is deleted whole instead.
        if (hasSel()) {
            deleteSel();
            return;
        }
        // At column 0 this behaves like Backspace and joins onto the previous line.
        if (cc == 0) {
            backspace();
            return;
        }
        String s = cur();
        int i = cc;
        while (i > 0 && isSpace(s.charAt(i - 1))) i--;
        // Skips spaces, then one run of word characters or else one run of punctuation: "foo.bar
        // |" deletes "bar  ", and a second press deletes ".".
        if (i > 0 && isWord(s.charAt(i - 1))) while (i > 0 && isWord(s.charAt(i - 1))) i--;
        else while (i > 0 && !isWord(s.charAt(i - 1)) && !isSpace(s.charAt(i - 1))) i--;
        // The caret lands where the deletion started.
        lines.set(cr, s.substring(0, i) + s.substring(cc));
        cc = i;
        ar = cr;
        ac = cc;
    }

    /** Ctrl+Delete: delete forward to the next word end. */
    private void deleteWordRight() {
        // A selection is deleted whole instead.
        if (hasSel()) {
            deleteSel();
            return;
        }
        String s = cur();
        // At end of line this behaves like Delete and pulls the next line up.
        if (cc >= s.length()) {
            delete();
            return;
        }
        int i = cc;
        while (i < s.length() && isSpace(s.charAt(i))) i++;
        // Same rule as deleteWordLeft, forwards: "|  foo()" deletes "  foo", leaving "()".
        if (i < s.length() && isWord(s.charAt(i))) while (i < s.length() && isWord(s.charAt(i))) i++;
        else while (i < s.length() && !isWord(s.charAt(i)) && !isSpace(s.charAt(i))) i++;
        // Text after the caret shifts left, so the caret column stays put.
        lines.set(cr, s.substring(0, cc) + s.substring(i));
        ar = cr;
        ac = cc;
    }

    /** Home: jump to the first non-whitespace character; pressing it again snaps to column 0. */
    private void smartHome() {
        String s = cur();
        int ns = 0;
        while (ns < s.length() && isSpace(s.charAt(ns))) ns++;
        cc = cc == ns ? 0 : ns;
    }

    /** PgUp/PgDn: move and scroll by one screenful of visual rows. */
    private void pageMove(int dir, boolean shift) {
        ensureLayout();
        int vr = visibleRows();
        // Target row one screenful away, clamped to the first and last visual rows.
        int ti = Mth.clamp(caretVRow() + dir * vr, 0, vrows.size() - 1);
        int[] tv = vrows.get(ti);
        cr = tv[0];
        // Column from prefPx, which stays unchanged so repeated paging keeps the same x.
        cc = colAtPixel(lines.get(tv[0]), tv[1], tv[2], prefPx);
        if (!shift) collapse();
        // Scrolls by the same amount so the caret keeps its screen position; afterMove then
        // corrects if it still isn't visible.
        scrollY = Mth.clamp(scrollY + dir * vr, 0, maxScrollY());
        afterMove();
    }

    /** Tab: indent a multi-line selection, dedent with shift, otherwise insert two spaces. */
    private void tabKey(boolean shift) {
        // Every branch is one discrete undo step.
        if (multiLineSel()) {
            discreteEdit();
            if (shift) dedentSel();
            else indentSel();
            dirty = true;
            afterEdit();
        } else if (shift) {
            discreteEdit();
            // Shift+Tab without a multi-line selection strips up to two leading spaces wherever
            // the caret is, shifting it left by the removed count but not below 0.
            int r = removeIndent(cr);
            cc = Math.max(0, cc - r);
            collapse();
            dirty = true;
            afterEdit();
        } else {
            discreteEdit();
            // Two spaces, replacing any single-line selection.
            insert("  ");
            dirty = true;
            afterEdit();
        }
    }

    private boolean multiLineSel() {
        // A selection within one row doesn't count, so Tab then replaces it with spaces.
        return hasSel() && sel()[0] != sel()[2];
    }

    /** Last row actually covered by the selection; a trailing line-start line is not indented. */
    private int blockEnd(int[] s) {
        // E.g. a selection from (2, 3) to (5, 0) indents rows 2 to 4 only; a selection ending at
        // column 0 of its first row still covers that row.
        return s[3] == 0 && s[2] > s[0] ? s[2] - 1 : s[2];
    }

    private void indentSel() {
        // Two spaces go before each covered line.
        int[] s = sel();
        int last = blockEnd(s);
        for (int li = s[0]; li <= last; li++) lines.set(li, "  " + lines.get(li));
        // The selection is rebuilt forwards from start to end, shifted two columns wherever its
        // line was indented, whichever direction it had before.
        ar = s[0];
        ac = s[1] + 2;
        cr = s[2];
        cc = s[2] <= last ? s[3] + 2 : s[3];
    }

    private void dedentSel() {
        // Removed counts for the first and last rows are kept to shift the selection columns.
        int[] s = sel();
        int last = blockEnd(s);
        int headR = 0, tailR = 0;
        for (int li = s[0]; li <= last; li++) {
            int r = removeIndent(li);
            if (li == s[0]) headR = r;
            if (li == s[2]) tailR = r;
        }
        ar = s[0];
        // Columns shrink by the spaces removed, floored at 0 when the selection started inside the
        // removed indent.
        ac = Math.max(0, s[1] - headR);
        cr = s[2];
        cc = Math.max(0, s[3] - tailR);
    }

    /** Strips up to two leading spaces from a line; returns how many were removed. */
    private int removeIndent(int li) {
        // Fewer than two leading spaces removes what is there, possibly none.
        String s = lines.get(li);
        int r = 0;
        while (r < 2 && r < s.length() && s.charAt(r) == ' ') r++;
        if (r > 0) lines.set(li, s.substring(r));
        return r;
    }

    private int wordLeft() {
        // Returns the new column; at column 0 it crosses to the previous line's end by
        // decrementing cr, and on the first line it stays at 0.
        String s = cur();
        int i = cc;
        if (i == 0) return cr > 0 ? moveLineUpEnd() : 0;
        while (i > 0 && isSpace(s.charAt(i - 1))) i--;
        // Spaces, then one run of word characters or one run of punctuation, as in deleteWordLeft.
        if (i > 0 && isWord(s.charAt(i - 1))) while (i > 0 && isWord(s.charAt(i - 1))) i--;
        else while (i > 0 && !isWord(s.charAt(i - 1)) && !isSpace(s.charAt(i - 1))) i--;
        return i;
    }

    private int wordRight() {
        // Returns the new column; at end of line it crosses to the next line's start by
        // incrementing cr, and on the last line it stays at the end.
        String s = cur();
        int i = cc;
        if (i >= s.length()) return cr < lines.size() - 1 ? moveLineDownStart() : s.length();
        while (i < s.length() && isSpace(s.charAt(i))) i++;
        if (i < s.length() && isWord(s.charAt(i))) while (i < s.length() && isWord(s.charAt(i))) i++;
        else while (i < s.length() && !isWord(s.charAt(i)) && !isSpace(s.charAt(i))) i++;
        return i;
    }

    private static boolean isSpace(char c) {
        // Tabs count here even though leadingWs and removeIndent only handle spaces.
        return c == ' ' || c == '\t';
    }

    /** Ctrl+Left at column 0: cross up to the previous line's end. */
    private int moveLineUpEnd() {
        // Changes cr as a side effect; the caller stores the returned column into cc.
        cr--;
        return cur().length();
    }

    /** Ctrl+Right at end of line: cross down to the next line's start. */
    private int moveLineDownStart() {
        // Changes cr as a side effect; the caller stores the returned column into cc.
        cr++;
        return 0;
    }

    private static boolean isWord(char c) {
        // '.' and '$' end a word here, unlike isIdentChar.
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private void moveLeft(boolean shift) {
        // At column 0 moves to the end of the previous line; at the document start it stays.
        if (cc > 0) cc--;
        else if (cr > 0) {
            cr--;
            cc = cur().length();
        }
        if (!shift) collapse();
        updatePref();
        afterMove();
    }

    private void moveRight(boolean shift) {
        // At end of line moves to the start of the next line; at the document end it stays.
        if (cc < cur().length()) cc++;
        else if (cr < lines.size() - 1) {
            cr++;
            cc = 0;
        }
        if (!shift) collapse();
        updatePref();
        afterMove();
    }

    private void moveVisual(int dir, boolean shift) {
        // Steps one visual row, so with wrapping Up/Down walk through the chunks of a long line.
        ensureLayout();
        int cvi = caretVRow();
        // Clamped at the first and last rows; there the caret only snaps to the prefPx column of
        // its own row.
        int ti = Mth.clamp(cvi + dir, 0, vrows.size() - 1);
        int[] tv = vrows.get(ti);
        cr = tv[0];
        // prefPx is read but not updated, so passing a shorter row doesn't lose the original x.
        cc = colAtPixel(lines.get(tv[0]), tv[1], tv[2], prefPx);
        if (!shift) collapse();
        afterMove();
    }

    private void updatePref() {
        // Recomputes the remembered x from the caret's actual position on its visual row.
        ensureLayout();
        int vi = caretVRow();
        int[] v = vrows.get(vi);
        // Measured from the chunk start, matching how moveVisual and pageMove feed it back to
        // colAtPixel.
        prefPx = advanceW(lines.get(v[0]), v[1], cc);
    }

    /** Mirrors a real selection to our own PRIMARY slot (no-op for empty selections). */
    private void syncPrimary() {
        // A collapsed caret keeps the previous PRIMARY text, so a click doesn't wipe what
        // middle-click would paste.
        if (hasSel()) primary = selectedText();
    }

    private void collapse() {
        // Drops the selection by moving the anchor onto the caret.
        ar = cr;
        ac = cc;
    }

    private void afterMove() {
        // A caret move ends coalescing, so the next typed character starts a new undo step.
        editKind = 0;
        // Moving the caret invalidates the popup's replacement column.
        closeSuggest();
        blink = millis();
        ensureVisible();
        syncPrimary();
    }

    private void afterEdit() {
        // Layout is marked stale first because updatePref and ensureVisible read vrows through
        // ensureLayout.
        layoutDirty = true;
        // Clamps before any use of cur(), since edits like line joins can leave cr past the end.
        clampCursor();
        updatePref();
        blink = millis();
        ensureVisible();
        // Diagnostics are deferred; render reruns them after the debounce.
        diagDirty = true;
        diagAt = millis();
    }

    // ===================================================================== diagnostics

    /** Reruns validation for the active language; cheap enough to call per edit. */
    private void recomputeDiagnostics() {
        // Clears the debounce flag first, so each render sees a settled state.
        diagDirty = false;
        if (lang == Lang.KUBEJS) {
            String text = snippetHead == null ? getText() : snippetHead + "\n" + getText() + "\n})";
            List<Diagnostics.Marker> syntax = RhinoSyntax.scan(text);
            // A null syntax result counts as no syntax markers; the null itself is what the next
            // call receives as a flag.
            List<Diagnostics.Marker> all = new ArrayList<>(syntax == null ? List.of() : syntax);
            all.addAll(Diagnostics.scan(text, IntelStore.get().index(), ID_CHECK, schemaArgs(), syntax == null, scriptType));
            if (snippetHead != null) {
                // Markers are mapped back to editor rows before sorting.
                all = unwrapMarkers(all);
            }
            // Row-then-column order, so markers.get(0) is the earliest in the text.
            all.sort((a, b) -> a.row() != b.row() ? Integer.compare(a.row(), b.row()) : Integer.compare(a.col(), b.col()));
            markers = all;
        } else if (lang == Lang.TOML) {
            // TOML markers come straight from the plain text; snippet heads apply only to KubeJS.
            markers = Diagnostics.scanToml(getText());
        } else {
            // JSON and PLAIN show no markers.
            markers = List.of();
        }
    }

    /** Maps {@code markers} produced against the snippet-wrapped text back onto the editor's own lines. */
    private List<Diagnostics.Marker> unwrapMarkers(List<Diagnostics.Marker> in) {
        // Index of the editor's last real line, where markers on the synthetic tail are pinned.
        int last = lines.size() - 1;
        List<Diagnostics.Marker> out = new ArrayList<>(in.size());
        for (Diagnostics.Marker m : in) {
            // E.g. with a three-line body, wrapped rows 1 to 3 become rows 0 to 2; markers on the
            // header (row 0) are dropped.
            int row = m.row() - 1; // body starts one line under the skeleton header
            if (row < 0) continue;
            if (row > last) // the synthetic "})" tail
            {
                // Anything past the body lies on the appended "})" line, so it becomes a
                // one-character marker on the last character of the last body line.
                out.add(new Diagnostics.Marker(
                        last, Math.max(0, lines.get(last).length() - 1), 1, m.severity(), m.message()));
            } else {
                // Columns are unchanged because the header is a separate line.
                out.add(new Diagnostics.Marker(row, m.col(), m.len(), m.severity(), m.message()));
            }
        }
        return out;
    }

    /** Arity sets from the recipe schemas, keyed by recipe id - feeds the wrong-argument-count check.
     *  Empty for known recipe ids without a schema. */
    public static Map<String, Set<Integer>> schemaArgs() {
        // Schema arities first; recipe ids without a schema are then added with an empty set.
        Map<String, Set<Integer>> out = new HashMap<>();
        for (Map.Entry<String, KubeSchemas.Schema> e : KubeSchemas.all().entrySet()) {
            out.put(e.getKey(), e.getValue().argCounts());
        }
        // putIfAbsent keeps the schema-derived sets for ids that have both.
        for (String id : GameState.recipeSchemaIds()) out.putIfAbsent(id, Set.of());
        return out;
    }

    /** Allowed values declared on a TOML key via an "# Allowed values: a, b" comment line above it (other
     *  comment lines in between are skipped), or null when there's no such comment. */
    private List<String> tomlAllowed(int row) {
        // Walks upward from the line above the key; a blank or non-comment line ends the search.
        for (int r = row - 1; r >= 0; r--) {
            String s = lines.get(r).trim();
            if (s.isEmpty() || !s.startsWith("#")) return null;
            String body = s.substring(1).trim();
            // Case-insensitive, so "# allowed values: a, b, c" yields [a, b, c] with empty items
            // skipped.
            if (body.toLowerCase(Locale.ROOT).startsWith("allowed values:")) {
                List<String> out = new ArrayList<>();
                for (String p : body.substring(body.indexOf(':') + 1).split(",")) {
                    p = p.trim();
                    if (!p.isEmpty()) out.add(p);
                }
                return out;
            }
        }
        // Reached when every line above is a comment and none declares values.
        return null;
    }

    private void clampCursor() {
        // Keeps the caret within the document after edits that remove lines or shorten the current
        // one.
        cr = Mth.clamp(cr, 0, lines.size() - 1);
        cc = Mth.clamp(cc, 0, cur().length());
    }

    // ===================================================================== clipboard

    private void copy() {
        // With no selection the system clipboard keeps its previous content.
        if (hasSel()) Minecraft.getInstance().keyboardHandler.setClipboard(selectedText());
    }

    private String selectedText() {
        int[] s = sel();
        // Lines are joined with '\n': the first from its start column, the last up to its end
        // column.
        if (s[0] == s[2]) return lines.get(s[0]).substring(s[1], s[3]);
        StringBuilder sb = new StringBuilder(lines.get(s[0]).substring(s[1]));
        for (int i = s[0] + 1; i < s[2]; i++) sb.append('\n').append(lines.get(i));
        sb.append('\n').append(lines.get(s[2]), 0, s[3]);
        return sb.toString();
    }

    private void paste() {
        // One discrete undo step per paste; insert replaces any selection.
        discreteEdit();
        // Carriage returns are dropped so CRLF clipboard text doesn't leave '\r' at line ends.
        insert(Minecraft.getInstance().keyboardHandler.getClipboard().replace("\r", ""));
        dirty = true;
        afterEdit();
    }

    // ===================================================================== suggestions

    private void updateSuggest() {
        // Typed-input entry point; only Ctrl+Space passes true.
        updateSuggest(false);
    }

    /** {@code explicit} (Ctrl+Space) bypasses the typing debounces and opens the full list. */
    private void updateSuggest(boolean explicit) {
        // Closes first, so a position with no matches ends with no popup at all.
        closeSuggest();
        suggExplicit = explicit;
        if (lang == Lang.PLAIN) return;
        String line = cur();
        // Inside an unclosed string the string sources win over identifier completion in every
        // language.
        int[] str = stringSpan(line, cc);
        if (str != null) {
            suggestInString(line, str[0]);
        } else if (lang == Lang.KUBEJS) {
            suggestKube();
        } else {
            suggestIdentifier(line);
        }
    }

    /** Schema-resolved completions via the KubeJS Studio core engine (SymbolIndex + ScriptContext +
     *  CompletionEngine), falling back to the plain identifier pool when the engine finds no context
     *  or no hits. */
    private void suggestKube() {
        // `event.recipes.|` chains are handled first
        if (suggestRecipesChain(cur())) return;
        // snippets are checked as the KubeJS event body they will be pasted into
        int off = caretOffset();
        // suggestRecipesChain and caretOffset have already run; with a snippet head the text is
        // wrapped as in recomputeDiagnostics and the caret offset shifts by the head length plus
        // its newline.
        String text = getText();
        if (snippetHead != null) {
            text = snippetHead + "\n" + text + "\n})";
            off += snippetHead.length() + 1;
        }
        IntelStore store = IntelStore.get();
        // Asks the script analyzer what kind of completion the caret position wants.
        Query q = ScriptContext.analyze(text, off, store.index());
        if (q.kind() == Query.Kind.NONE) {
            suggestIdentifier(cur()); // no context: plain identifier pool
            return;
        }
        // automatic pops only once something is typed; MEMBERS is unambiguous and safe after '.'
        if (!suggExplicit && q.prefix().isEmpty() && q.kind() != Query.Kind.MEMBERS) return;
        // Suggestions resolved for the query against the current symbol index.
        List<CompletionEngine.Suggestion> hits = CompletionEngine.suggest(q, store.index());
        if (hits.isEmpty()) {
            suggestIdentifier(cur());
            return;
        }
        // The replacement starts where the typed prefix starts, e.g. caret at 12 with prefix "sme"
        // gives column 9.
        offerRich(hits, cc - q.prefix().length());
    }

    /** `event.recipes.|` / `event.recipes.<ns>.|` - recipe namespaces, then the recipe types in that
     *  namespace. Returns true when it owns the context, with suggestions or not. */
    private boolean suggestRecipesChain(String line) {
        int s = cc;
        while (s > 0 && isIdentChar(line.charAt(s - 1))) s--;
        // Needs "<segment>.<prefix>"; e.g. "event.recipes.mi|" gives prefix "mi" and seg1
        // "recipes", while "event.recipes.minecraft.sm|" gives seg1 "minecraft".
        if (s < 1 || line.charAt(s - 1) != '.') return false;
        String prefix = line.substring(s, cc);
        int e1 = s - 1, s1 = wordStart(line, e1), e2;
        String seg1 = line.substring(s1, e1);
        // Namespace level only when "recipes" itself follows a dot, so a bare "recipes." doesn't
        // qualify.
        if (seg1.equals("recipes") && s1 >= 1 && line.charAt(s1 - 1) == '.') {
            // `event.recipes.<prefix>|` - namespaces from the schemas, else from the known recipe schema ids
            List<String> ns = KubeSchemas.namespaces();
            // Without schemas, namespaces come from the part before ':' of each known recipe
            // schema id, sorted and deduplicated by the TreeSet.
            if (ns.isEmpty()) {
                Set<String> set = new TreeSet<>();
                for (String id : GameState.recipeSchemaIds()) {
                    int i = id.indexOf(':');
                    if (i > 0) set.add(id.substring(0, i));
                }
                ns = new ArrayList<>(set);
            }
            List<CompletionEngine.Suggestion> hits = new ArrayList<>();
            // Namespaces are filtered starts-with first, then contains; the replacement column is
            // the start of the typed prefix.
            for (String n : filterPlain(ns, prefix)) hits.add(new CompletionEngine.Suggestion(n, "recipe namespace", ""));
            offerRich(hits, s);
            return true;
        }
        // Type level needs "recipes" two segments back, again preceded by a dot.
        if (!(s1 >= 1 && line.charAt(s1 - 1) == '.')) return false;
        e2 = s1 - 1;
        int s2 = wordStart(line, e2);
        if (!line.substring(s2, e2).equals("recipes")) return false;
        // `event.recipes.<ns>.<prefix>|` - the namespace's recipe types
        List<CompletionEngine.Suggestion> hits = new ArrayList<>();
        // Schemas give signatures, docs and snippet args; otherwise bare type names come from ids
        // in "<ns>:" form, sorted alphabetically.
        List<KubeSchemas.Schema> in = KubeSchemas.inNamespace(seg1);
        if (!in.isEmpty()) {
            for (KubeSchemas.Schema sc : in) {
                hits.add(new CompletionEngine.Suggestion(sc.path(), sc.signature(), "Recipe type " + sc.id(), schemaArgsFor(sc)));
            }
        } else {
            for (String id : GameState.recipeSchemaIds()) {
                if (id.startsWith(seg1 + ":")) hits.add(new CompletionEngine.Suggestion(id.substring(seg1.length() + 1), "recipe type", ""));
            }
            hits.sort((a, b) -> a.insert().compareTo(b.insert()));
        }
        // No types known for this namespace: the caller falls back to the general engine.
        if (hits.isEmpty()) return false;
        // starts-with before containing, case-insensitive
        List<CompletionEngine.Suggestion> filtered = new ArrayList<>();
        String q = prefix.toLowerCase(Locale.ROOT);
        for (CompletionEngine.Suggestion sg : hits) {
            if (sg.insert().toLowerCase(Locale.ROOT).startsWith(q)) filtered.add(sg);
        }
        // Contains-matches are added only while starts-matches are below the popup's 60-entry cap.
        if (filtered.size() < 60) {
            for (CompletionEngine.Suggestion sg : hits) {
                if (!sg.insert().toLowerCase(Locale.ROOT).startsWith(q)
                        && sg.insert().toLowerCase(Locale.ROOT).contains(q)) {
                    filtered.add(sg);
                }
            }
        }
        offerRich(filtered, s);
        return true;
    }

    /** A schema's non-optional keys as an accept-on-Enter snippet parameter list. */
    private static String schemaArgsFor(KubeSchemas.Schema sc) {
        // E.g. required keys output and input give "(" + two placeholders + ")"; a schema with
        // only optional keys gives "()".
        StringBuilder b = new StringBuilder("(");
        for (KubeSchemas.Key k : sc.keys()) {
            if (k.optional()) continue;
            // Separator only after the first parameter, since b already holds "(".
            if (b.length() > 1) b.append(", ");
            b.append(CompletionEngine.placeholder(k.type()));
        }
        return b.append(')').toString();
    }

    /** Case-insensitive starts-with matches first, then contains. */
    private static List<String> filterPlain(List<String> source, String prefix) {
        // An empty prefix matches everything; unlike filter this keeps every match.
        String q = prefix.toLowerCase(Locale.ROOT);
        List<String> starts = new ArrayList<>(), contains = new ArrayList<>();
        for (String v : source) {
            String low = v.toLowerCase(Locale.ROOT);
            if (low.startsWith(q)) starts.add(v);
            else if (low.contains(q)) contains.add(v);
        }
        starts.addAll(contains);
        return starts;
    }

    /** Absolute offset of the caret in the buffer text (lines joined by '\n'). */
    private int caretOffset() {
        // Offset into getText(), as ScriptContext expects.
        return offsetOf(cr, cc);
    }

    private int offsetOf(int li, int col) {
        int off = 0;
        // One extra per line for its '\n'; e.g. lines "ab" and "cde" with (1, 2) gives 3 + 2 = 5.
        for (int i = 0; i < li; i++) off += lines.get(i).length() + 1;
        return off + col;
    }

    /** Content start when the caret sits inside an unclosed string, honoring escapes; null if not in one. */
    private int[] stringSpan(String line, int upTo) {
        // Scans only the caret's line up to the caret; a string opened on an earlier line is not
        // seen.
        char q = 0;
        int qstart = -1;
        for (int i = 0; i < upTo; i++) {
            char ch = line.charAt(i);
            // A character right after a backslash is skipped, so \" doesn't close the string.
            if (i > 0 && line.charAt(i - 1) == '\\') continue;
            if (q == 0) {
                // Single quotes open strings only in KubeJS and TOML, matching colorize.
                if (ch == '"' || (ch == '\'' && (lang == Lang.KUBEJS || lang == Lang.TOML))) {
                    q = ch;
                    qstart = i + 1;
                }
            } else if (ch == q) {
                q = 0;
                qstart = -1;
            }
        }
        // The start is wrapped in an array so null can mean "not in a string"; e.g. "add('mine|"
        // gives {5}.
        return q == 0 ? null : new int[] {qstart};
    }

    /** String completions: `#tag` references, tag-event `tags("<reg>")` sources and methods, bare `'item'`
     *  arguments and known keys (item/ingredient/id/base/addition/template) -> registry ids; `tag: '...'`
     *  keys -> item tags; `type:` keys -> recipe type ids. */
    private void suggestInString(String line, int qstart) {
        // The typed text after the quote is the filter; key and call describe where the string
        // sits.
        String content = line.substring(qstart, cc);
        String key = keyBefore(line, qstart);
        String call = lang == Lang.KUBEJS ? enclosingCall(line, qstart) : null;
        // Inside the tags("...") call itself the string names a registry, so no enclosing tag
        // registry is looked up there.
        String tagReg = lang == Lang.KUBEJS && !"tags".equals(call) ? enclosingTagRegistry() : null;
        // Only these tag-event methods take tag or element ids of the enclosing registry.
        boolean tagMethod =
                tagReg != null
                        && call != null
                        && (call.equals("add") || call.equals("remove") || call.equals("removeAll")
                                || call.equals("addAll"));
        List<String> source;
        String prefix = "";
        String iconReg = null;
        boolean iconTags = false;
        // "#..." means a tag id: the '#' is stripped for matching and re-added to each result
        // through filter's prefix.
        if (content.startsWith("#")) {
            source = tagMethod ? GameState.tagIds(tagReg) : GameState.itemTagIds();
            prefix = "#";
            content = content.substring(1);
            iconReg = tagMethod ? tagReg : "item";
            iconTags = true;
        } else if ("tags".equals(call)) {
            // tags("|") completes registry names.
            source = GameState.tagRegistries();
        } else if (tagMethod) {
            iconTags = firstCallArg(line, qstart); // first arg is the tag id, the rest are members/tags
            source = iconTags ? GameState.tagIds(tagReg) : GameState.elementIds(tagReg);
            iconReg = tagReg;
        } else if ("tag".equals(key)) {
            source = GameState.itemTagIds();
            iconReg = "item";
            iconTags = true;
        } else if ("type".equals(key)) {
            // "type" keys complete recipe type ids.
            source = GameState.recipeTypeIds();
        } else if (lang == Lang.KUBEJS && "id".equals(key)) {
            source = GameState.recipeIds();
        } else if ("item".equals(key)
                || "id".equals(key)
                || "ingredient".equals(key)
                || "base".equals(key)
                || "addition".equals(key)
                || "template".equals(key)) {
            // Item-valued keys complete item ids with item icons.
            source = GameState.itemIds();
            iconReg = "item";
        } else if (lang == Lang.TOML) {
            // "# Allowed values: a, b" on the line(s) above a key: that key's closed set, nothing else
            source = tomlAllowed(cr);
            if (source == null) return;
        } else if (lang == Lang.KUBEJS) {
            if (!suggExplicit && content.isEmpty()) return; // unknown key + fresh quotes: stay quiet
            // Other KubeJS strings default to item ids once something is typed or completion is
            // forced.
            source = GameState.itemIds();
            iconReg = "item";
        } else {
            // JSON strings under an unrecognized key get no completion.
            return;
        }
        // The popup replaces from the string content start, so the quote itself stays.
        offer(filter(source, content, prefix), qstart, iconReg, iconTags);
    }

    /**
     * Captures the registry argument of a ".tags(" call written with lowercase id characters in
     * either quote style.
     */
    private static final java.util.regex.Pattern TAGS_CALL =
            java.util.regex.Pattern.compile("\\.tags\\(\\s*['\"]([a-z0-9_./:-]+)['\"]");

    /** Registry named by the nearest preceding {@code X.tags("reg")} call whose callback body still
     *  encloses the caret (namespace stripped), or null. */
    private String enclosingTagRegistry() {
        // For each tags(...) call before the caret, the first '{' after it is taken as the
        // callback body; the last call whose body encloses the caret wins, so an inner or later
        // call overrides earlier ones.
        String text = getText();
        int off = caretOffset();
        java.util.regex.Matcher m = TAGS_CALL.matcher(text);
        String reg = null;
        while (m.find() && m.start() < off) {
            int brace = text.indexOf('{', m.end());
            // A body opening at or after the caret can't enclose it.
            if (brace < 0 || brace >= off) continue;
            if (off <= matchBrace(text, brace)) reg = m.group(1);
        }
        if (reg == null) return null;
        int c = reg.indexOf(':');
        // "minecraft:item" becomes "item", matching the bare registry names used with GameState.
        return c >= 0 ? reg.substring(c + 1) : reg;
    }

    /** Index of the brace matching the one at {@code open} (string/comment blind; good enough here). */
    private static int matchBrace(String text, int open) {
        // Counts every brace in the text, including those inside strings and comments.
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        // An unmatched brace reports the text length, so an unclosed body counts as enclosing
        // everything after it.
        return text.length();
    }

    /** True when the string opening at {@code qstart} is the first argument of its enclosing call
     *  (nothing but whitespace between the opener's paren and the quote). */
    private static boolean firstCallArg(String line, int qstart) {
        // qstart - 1 is the quote itself; e.g. "e.add( '" is true, "e.add('#a', '" is false.
        return line.substring(0, Math.max(0, qstart - 1)).stripTrailing().endsWith("(");
    }

    /** Method name of the innermost call the string opening at {@code qstart} is an argument of
     *  (`e.tag(TAG_TAG, "a:" + ...` -> "tag"), scanning back over whole argument expressions; null once
     *  we leave the line's call scope. */
    private static String enclosingCall(String line, int qstart) {
        // Starts just left of the quote; closers raise depth so complete nested arguments like
        // "[1]" or "f(x)" are skipped.
        int depth = 0;
        for (int i = qstart - 2; i >= 0; i--) {
            char c = line.charAt(i);
            if (c == ')' || c == ']' || c == '}') {
                depth++;
            } else if (c == '[' || c == '{') {
                // An unmatched '[' or '{' means the string sits in an array or object literal, not
                // directly in a call: "e.add(['" gives null.
                if (depth-- == 0) return null;
            } else if (c == '(') {
                // The first unmatched '(' is the enclosing call; the identifier run before it is
                // its name.
                if (depth-- == 0) {
                    int e = i, s = i;
                    while (s > 0 && isIdentChar(line.charAt(s - 1))) s--;
                    // "" when the paren has no name directly before it, e.g. a grouping paren.
                    return s < e ? line.substring(s, e) : "";
                }
            }
        }
        return null;
    }

    /** Identifier completion for JSON/TOML (literals) and KubeJS (curated API, globals and keywords). */
    private void suggestIdentifier(String line) {
        // Walks back over letters, digits, '.' and '_', so a dotted token like "event.sm" is
        // completed whole.
        int start = cc;
        while (start > 0) {
            char ch = line.charAt(start - 1);
            if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_') start--;
            else break;
        }
        String token = line.substring(start, cc);
        // One character is too little to open a popup.
        if (token.length() < 2) return;

        String q = token.toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (String w : identifierPool()) {
            // Case-insensitive prefix match; the popup replaces from the token start.
            if (w.toLowerCase(Locale.ROOT).startsWith(q)) hits.add(w);
        }
        offer(hits, start);
    }

    private List<String> identifierPool() {
        // The KubeJS pool lists the curated API first; the sets' iteration order is unspecified.
        return switch (lang) {
            case KUBEJS -> {
                List<String> l = new ArrayList<>(KUBE_API);
                l.addAll(JS_GLOBALS);
                l.addAll(JS_KEYWORDS);
                yield l;
            }
            case JSON -> JSON_LITERALS;
            case TOML -> TOML_LITERALS;
            case PLAIN -> List.of();
        };
    }

    private List<String> filter(List<String> source, String content, String prefix) {
        // content is matched case-insensitively; prefix is only prepended to results, never
        // matched.
        String q = content.toLowerCase(Locale.ROOT);
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String s : source) {
            String low = s.toLowerCase(Locale.ROOT);
            if (low.startsWith(q)) starts.add(prefix + s);
            else if (low.contains(q)) contains.add(prefix + s);
            // Stops scanning once 60 starts-matches are found; contains-matches gathered so far
            // still follow them.
            if (starts.size() >= 60) break; // already as many as the popup takes
        }
        starts.addAll(contains);
        return starts;
    }

    private void offer(List<String> options, int col) {
        // Plain entries without icons.
        offer(options, col, null, false);
    }

    private void offer(List<String> options, int col, String iconReg, boolean iconTags) {
        // Empty options leave the popup closed, as updateSuggest already closed it.
        if (options.isEmpty()) return;
        sugg.clear();
        suggDetail.clear();
        suggDoc.clear();
        suggArgs.clear();
        suggIcons.clear();
        suggReg = iconReg;
        suggTagList = iconTags;
        // Capped at 60, matching the cap used by filter and suggestRecipesChain.
        int n = Math.min(60, options.size());
        sugg.addAll(options.subList(0, n));
        // Detail, doc and args are blank for plain entries but must stay index-aligned with sugg.
        for (int i = 0; i < n; i++) {
            suggDetail.add("");
            suggDoc.add("");
            suggArgs.add("");
        }
        suggCol = col;
        suggIdx = 0;
        suggOpen = true;
    }

    private void offerRich(List<CompletionEngine.Suggestion> hits, int col) {
        // No list is installed for no hits, so the popup stays closed.
        if (hits.isEmpty()) return;
        sugg.clear();
        suggDetail.clear();
        suggDoc.clear();
        suggArgs.clear();
        // A null registry makes renderSuggest draw no icons and makes acceptSuggest consider call
        // snippets.
        suggReg = null;
        int n = Math.min(60, hits.size());
        for (int i = 0; i < n; i++) {
            CompletionEngine.Suggestion s = hits.get(i);
            sugg.add(s.insert());
            suggDetail.add(s.detail());
            suggDoc.add(s.doc());
            suggArgs.add(s.args());
        }
        suggCol = col;
        suggIdx = 0;
        suggOpen = true;
    }

    /** The object key a string value at {@code qstart} is assigned to, or null if not "key": "value". */
    private static String keyBefore(String line, int qstart) {
        // Text before the opening quote must end with ':' for the string to be a value.
        String before = line.substring(0, Math.max(0, qstart - 1)).stripTrailing();
        if (!before.endsWith(":")) return null;
        String b = before.substring(0, before.length() - 1).stripTrailing();
        // Quoted keys: "\"item\": \"" gives "item"; bare identifier keys: "tag: '" gives "tag";
        // "foo('" gives null.
        if (b.endsWith("\"")) {
            int s = b.lastIndexOf('"', b.length() - 2);
            return s < 0 ? null : b.substring(s + 1, b.length() - 1);
        }
        int s = b.length();
        while (s > 0 && (Character.isLetterOrDigit(b.charAt(s - 1)) || b.charAt(s - 1) == '_')) s--;
        return s == b.length() ? null : b.substring(s);
    }

    private void acceptSuggest() {
        // Entry and detail for the highlighted row; the accept is one discrete undo step.
        String pick = sugg.get(suggIdx);
        String det = suggDetail.get(suggIdx);
        discreteEdit();

        // KubeJS event members take a callback by default: accepting inserts the full block
        // with the caret ready inside it. An existing '(' gets plain insertion.
        boolean beforeParen = cc < cur().length() && cur().charAt(cc) == '(';
        // A detail containing "(event:" marks a KubeJS event; e.g. "recipes" on a line indented
        // two spaces becomes "recipes(event => {", a body line with four spaces, and "  })".
        if (lang == Lang.KUBEJS && suggReg == null && det.contains("(event:") && !beforeParen) {
            String indent = leadingWs(cur());
            // Events whose signature declares a String target get a 'target' placeholder first.
            String target = det.contains("(target: String") ? "'target', " : "";
            // The typed prefix is removed before insert, which leaves the caret on the closing
            // line.
            lines.set(cr, cur().substring(0, suggCol) + cur().substring(cc));
            cc = suggCol;
            ar = cr;
            ac = cc;
            insert(pick + "(" + target + "event => {\n" + indent + "  \n" + indent + "})");
            // Steps back from the "})" line to the empty body line and puts the caret at its end.
            cr--;
            cc = lines.get(cr).length(); // end of the empty body line
            ar = cr;
            ac = cc;
            dirty = true;
            closeSuggest();
            afterEdit();
            return;
        }

        // signature snippet for KubeJS members (registry-sourced ids are plain names, no call parens);
        // an existing '(' after the caret skips the call wrapper
        String args = suggArgs.get(suggIdx);
        String ins = pick;
        int caretAt = -1;
        if (lang == Lang.KUBEJS && suggReg == null && !beforeParen) {
            // Without snippet args the detail's own signature decides: "pick()" means no
            // parameters, anything else after "pick(" means parameters.
            if (args.isEmpty() && det.startsWith(pick + "(")) {
                // no snippet args: take the parens from the signature in the detail
                args = det.startsWith(pick + "()") ? "()" : null;
            }
            // E.g. pick "of" at column 5 becomes "of()" with the caret at 8, between the parens.
            if (args == null) { // takes parameters: empty parens with the caret between them
                ins = pick + "()";
                caretAt = suggCol + pick.length() + 1;
            } else if (!args.isEmpty()) {
                ins = pick + args;
                // With a real parameter list the caret lands after '(' and one further step past
                // an opening quote, bracket or brace, so it sits inside the first placeholder.
                if (!args.equals("()")) { // caret lands on the first argument (inside the empty braces too)
                    caretAt = suggCol + pick.length() + 1;
                    char c0 = args.charAt(1);
                    if (c0 == '\'' || c0 == '[' || c0 == '{') caretAt++;
                }
            }
        }

        // Replaces the typed prefix [suggCol, cc) with the insertion, keeping the rest of the
        // line.
        lines.set(cr, cur().substring(0, suggCol) + ins + cur().substring(cc));
        // Without a snippet target the caret goes to the end of the inserted text.
        cc = caretAt >= 0 ? caretAt : suggCol + ins.length();
        ar = cr;
        ac = cc;
        dirty = true;
        closeSuggest();
        afterEdit();
    }

    private void closeSuggest() {
        // The lists keep their contents; only suggOpen decides whether they are used.
        suggOpen = false;
        suggIdx = 0;
    }

    // ===================================================================== mouse / scroll

    private static final java.util.regex.Pattern URL =
            java.util.regex.Pattern.compile("https?://[\\w./#?&=%~:+,;@!$*'()-]+");

    /** Opens the http(s) URL under a click (callers gate on {@code Screen.hasControlDown()}).
     *  Returns true when a link was under the pointer. */
    private boolean openLinkAt(double mx, double my) {
        // Row from the pointer y (3 px top padding), column from colAtPixel on that row's chunk.
        ensureLayout();
        int vi = scrollY + (int) ((my - y - 3) / lineH());
        if (vi < 0 || vi >= vrows.size()) return false;
        int[] v = vrows.get(vi);
        String line = lines.get(v[0]);
        int px = (int) (mx - textX() + scrollX);
        int col = colAtPixel(line, v[1], v[2], px);
        java.util.regex.Matcher m = URL.matcher(line);
        while (m.find()) {
            // The end is inclusive, so a click just right of the last character still counts.
            if (col >= m.start() && col <= m.end()) {
                // Trailing punctuation such as a closing ')' or a sentence '.' is stripped before
                // opening.
                String url = line.substring(m.start(), m.end()).replaceAll("[.,;:)'\"]+$", "");
                net.minecraft.Util.getPlatform().openUri(url);
                return true;
            }
        }
        return false;
    }

    /** Inserts the text selection last made inside this editor (its own PRIMARY slot), falling back to
     *  the real X11 PRIMARY selection cross-app; a no-op when both are empty. */
    private void pastePrimary() {
        // This editor's own last selection is preferred over the system one.
        String s = primary;
        if (s == null || s.isEmpty()) s = readSystemPrimary();
        if (s == null || s.isEmpty()) return;
        // One undo step; insert replaces any selection.
        discreteEdit();
        insert(s.replace("\r", ""));
        dirty = true;
        afterEdit();
    }

    /** X11 PRIMARY selection via the platform paste tools; null on non-Linux or when all fail. */
    private static String readSystemPrimary() {
        // Only Linux is tried; on other systems there is no PRIMARY selection to read.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) return null;
        String[][] cmds = {
            {"wl-paste", "--primary", "--no-newline"},
            {"xsel", "-o", "-p"},
            {"xclip", "-selection", "primary", "-o"},
        };
        // The Wayland tool is tried first, then the two X11 tools; the first non-empty success
        // wins.
        for (String[] cmd : cmds) {
            try {
                Process p =
                        new ProcessBuilder(cmd).redirectErrorStream(false).start();
                // Each tool gets 250 ms; a hung one is killed and the next is tried.
                if (!p.waitFor(250L, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly();
                    continue;
                }
                // A nonzero exit means nothing was read, so the next tool is tried.
                if (p.exitValue() != 0) continue;
                String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                if (!out.isEmpty()) return out;
            } catch (Exception ignored) {
                // tool missing; try the next one
            }
        }
        return null;
    }

    /** Inserts at the caret without touching any selection.
     *  Single-line fragments only - multi-line callers go through {@link #insertBlock}. */
    void insertAtCaret(String s) {
        // One undo step per insertion.
        discreteEdit();
        // Splices into the caret line without a selection check or newline splitting.
        lines.set(cr, cur().substring(0, cc) + s + cur().substring(cc));
        cc += s.length();
        // The anchor collapses onto the caret, so any earlier selection is dropped but its text
        // kept.
        ar = cr;
        ac = cc;
        dirty = true;
        afterEdit();
    }

    /** Splices an id at the caret: inside an existing string the bare id, otherwise a quoted literal. */
    void insertId(String id) {
        // Inside a string the bare id goes in; outside, a single-quoted literal, whatever the
        // language.
        int[] str = stringSpan(cur(), cc);
        insertAtCaret(str != null ? id : "'" + id + "'");
    }

    /**
     * Inserts a multi-line block at the caret, re-indenting continuation lines so they sit under the
     * caret's current line.
     */
    void insertBlock(String s) {
        // Indentation is read before insert can change the caret line.
        String indent = leadingWs(cur());
        discreteEdit();
        // Each newline gains the caret line's indent: on a line indented four spaces, "a\nb"
        // becomes "a" and "    b".
        insert(s.replace("\n", "\n" + indent));
        dirty = true;
        afterEdit();
    }

    boolean mouseClicked(double mx, double my, int button) {
        // Clicks outside the editor bounds are not consumed.
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        // ctrl+click opens an http(s) link under the pointer
        if (button == 0 && net.minecraft.client.gui.screens.Screen.hasControlDown() && openLinkAt(mx, my)) return true;
        if (button == 2) {
            // middle click pastes the PRIMARY selection (cross-app where the tools exist)
            placeCursorAt(mx, my);
            collapse();
            pastePrimary();
            return true;
        }
        // Scrollbar hit zones are tested only when the bar is shown.
        if (needsV() && mx >= x + w - BAR) {
            draggingV = true;
            vBarTo(my);
            return true;
        }
        if (needsH() && my >= y + h - BAR) {
            draggingH = true;
            hBarTo(mx);
            return true;
        }
        // A click on the status strip jumps to the first (earliest) marker.
        if (stripVisible() && my >= stripY() && my < stripY() + lineH()) {
            // jump to the first marker
            cr = markers.get(0).row();
            cc = markers.get(0).col();
            collapse();
            afterMove();
            return true;
        }
        // Any other click places the caret, drops the selection and starts a drag that extends
        // from this anchor.
        placeCursorAt(mx, my);
        collapse();
        draggingSel = true;
        afterMove();
        return true;
    }

    boolean mouseDragged(double mx, double my, int button) {
        // Scrollbar drags keep following the pointer even outside the bar.
        if (draggingV) {
            vBarTo(my);
            return true;
        }
        if (draggingH) {
            hBarTo(mx);
            return true;
        }
        if (draggingSel) {
            // The anchor stays where the press was, so moving the caret grows the selection;
            // afterMove isn't called, so PRIMARY updates only on release.
            placeCursorAt(mx, my);
            blink = millis();
            ensureVisible();
            return true;
        }
        return false;
    }

    void mouseReleased() {
        // PRIMARY is updated once per drag, on release.
        if (draggingSel) syncPrimary();
        draggingH = draggingV = draggingSel = false;
    }

    /** Pointer tracking for the hover popup; restarts the delay whenever the position changes. */
    void mouseMoved(double mx, double my) {
        // Any pixel change restarts the hover delay, so the tooltip appears only once the pointer
        // rests.
        if ((int) mx != hoverMx || (int) my != hoverMy) hoverStart = millis();
        hoverMx = (int) mx;
        hoverMy = (int) my;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        // Three rows per notch whatever the delta size; positive deltas scroll up.
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        scrollY = Mth.clamp(scrollY - (int) Math.signum(delta) * 3, 0, maxScrollY());
        return true;
    }

    private void placeCursorAt(double mx, double my) {
        // Visual row from the pointer y with the same 3 px top padding render uses.
        ensureLayout();
        int vi = scrollY + (int) ((my - y - 3) / lineH());
        // Below the last row the caret goes to the end of the document.
        if (vi >= vrows.size()) {
            cr = lines.size() - 1;
            cc = cur().length();
        } else {
            // Rows above the first clamp to row 0.
            vi = Math.max(vi, 0);
            int[] v = vrows.get(vi);
            int px = (int) (mx - textX() + scrollX);
            cr = v[0];
            cc = colAtPixel(lines.get(v[0]), v[1], v[2], px);
        }
        // A click sets the remembered x, so a following Up/Down keeps this column.
        updatePref();
    }

    /** Column whose glyph boundary is closest to {@code px} within [from, to). */
    private int colAtPixel(String line, int from, int to, int px) {
        // At or left of the row start the first column is returned.
        if (px <= 0) return from;
        Font f = font();
        int[] as = deco(line).cols;
        int k = 0;
        while (k < as.length && as[k] < from) k++;
        int acc = 0;
        for (int i = from; i < to; i++) {
            if (k < as.length && as[k] == i) {
                acc += ICON_W;
                k++;
            }
            int cw = f.width(String.valueOf(line.charAt(i)));
            // An icon slot counts before the character at its column, and a column is chosen once
            // the pointer reaches a character's midpoint; e.g. 6 px characters and px = 8 give
            // column 1.
            if (acc + cw / 2 >= px) return i;
            acc += cw;
        }
        // Past the last midpoint the row end is returned.
        return to;
    }

    private int maxScrollY() {
        // Rows that can scroll off; 0 when everything fits.
        ensureLayout();
        return Math.max(0, vrows.size() - visibleRows());
    }

    private int maxScrollX() {
        // Two extra pixels so a caret at the end of the widest line stays visible.
        return Math.max(0, maxW - textWidth() + 2);
    }

    private void vBarTo(double my) {
        // Centers the visible window on the pointer's fraction of the editor height; e.g. h = 100,
        // pointer halfway, 40 rows and 8 visible gives 20 - 4 = 16.
        int vr = visibleRows();
        double frac = (my - y) / Math.max(1, h);
        scrollY = Mth.clamp((int) (frac * vrows.size() - vr / 2.0), 0, maxScrollY());
    }

    private void hBarTo(double mx) {
        // Same centering horizontally in pixel terms, clamped to maxScrollX.
        double frac = (mx - x) / Math.max(1, w);
        scrollX = Mth.clamp((int) (frac * maxW - textWidth() / 2.0), 0, maxScrollX());
    }

    private void ensureVisible() {
        // Scrolls by the least amount needed to bring the caret row into view.
        ensureLayout();
        int vr = visibleRows();
        int cvi = caretVRow();
        if (cvi < scrollY) scrollY = cvi;
        else if (cvi >= scrollY + vr) scrollY = cvi - vr + 1;
        scrollY = Mth.clamp(scrollY, 0, maxScrollY());
        // Horizontally the caret is kept at least 2 px inside the right edge; with wrapping the
        // offset is simply 0.
        if (!wrap) {
            int[] v = vrows.get(cvi);
            int caretPx = advanceW(lines.get(v[0]), v[1], cc);
            int tw = textWidth();
            if (caretPx - scrollX < 0) scrollX = caretPx;
            else if (caretPx - scrollX > tw - 2) scrollX = caretPx - tw + 2;
            scrollX = Mth.clamp(scrollX, 0, maxScrollX());
        } else {
            scrollX = 0;
        }
    }

    // ===================================================================== hover tooltips

    private static boolean isIdentChar(char c) {
        // Includes '$', unlike isWord, since JavaScript identifiers may contain it.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static int wordStart(String line, int col) {
        // Start of the identifier run ending at col; col itself if the char before isn't part of
        // one.
        int s = col;
        while (s > 0 && isIdentChar(line.charAt(s - 1))) s--;
        return s;
    }

    /** Identifier under a logical column, or "" when the position isn't on one. */
    private static String wordAt(String line, int col) {
        // Extends both ways from col; a column right after a word still finds it through
        // wordStart.
        int s = wordStart(line, col);
        int e = col;
        while (e < line.length() && isIdentChar(line.charAt(e))) e++;
        return s < e ? line.substring(s, e) : "";
    }

    /** Docs for `obj.member` via the IntelStore core when the receiver types; null otherwise. */
    private String[] lookupHover(int li, String line, int ws, String word) {
        // Only "receiver.word" forms qualify; the receiver's type comes from analyzing just after
        // the dot.
        if (ws == 0 || line.charAt(ws - 1) != '.') return null;
        IntelStore store = IntelStore.get();
        SymbolIndex index = store.index();
        int dot = offsetOf(li, ws - 1);
        Query q = ScriptContext.analyze(getText(), dot + 1, index); // position just after the '.'
        // Only member positions with a resolved type produce docs.
        if (q.kind() != Query.Kind.MEMBERS || q.typeName() == null) return null;
        List<SymbolIndex.Member> hits = new ArrayList<>();
        for (SymbolIndex.Member m : store.members(q.typeName())) {
            if (m.name().equals(word)) hits.add(m);
        }
        if (hits.isEmpty()) return null;
        // Documented overloads sort first (false before true), so hits.get(0).doc() is a real doc
        // when any overload has one.
        hits.sort((a, b) -> Boolean.compare(a.doc() == null || a.doc().isEmpty(), b.doc() == null || b.doc().isEmpty()));
        List<String> out = new ArrayList<>();
        // Up to three signatures, then "+N more overloads", the first doc and the event meta line.
        for (int i = 0; i < Math.min(3, hits.size()); i++) out.add(hits.get(i).signature());
        if (hits.size() > 3) out.add("+" + (hits.size() - 3) + " more overloads");
        String doc = hits.get(0).doc();
        if (doc != null && !doc.isEmpty()) out.add(doc);
        String meta = metaLine(index, q.typeName(), word);
        if (meta != null) out.add(meta);
        return out.toArray(String[]::new);
    }

    /** Event meta line ("sides|target") for a member, e.g. "Server and client scripts; target argument
     *  required". Null when not catalogued. */
    private static String metaLine(SymbolIndex index, String type, String member) {
        // Looked up as "<type>.<member>"; the value has the form "sides|target".
        String meta = index.eventMeta.get(type + "." + member);
        if (meta == null) return null;
        int bar = meta.indexOf('|');
        if (bar < 0) return null;
        String sides = meta.substring(0, bar), target = meta.substring(bar + 1);
        StringBuilder b = new StringBuilder();
        if (!sides.isEmpty()) {
            // "startup|" gives "Startup scripts (restart to apply)"; "|optional" alone gives
            // "Optional target filter".
            b.append(Character.toUpperCase(sides.charAt(0))).append(sides.substring(1).replace("+", " and "))
                    .append(" scripts");
            if (sides.equals("startup")) b.append(" (restart to apply)");
        }
        // The capitalized first letter depends on whether a sides part came before.
        if (target.equals("required")) b.append(b.isEmpty() ? "T" : "; t").append("arget argument required");
        else if (target.equals("optional")) b.append(b.isEmpty() ? "O" : "; o").append("ptional target filter");
        return b.isEmpty() ? null : b.toString();
    }

    /** Hover for an identifier: its resolved type and, when the index knows it, a doc line.
     *  See {@link ScriptContext#resolveWord}. */
    private String[] identifierHover(int li, int ws, String word) {
        // Resolves the word's type at its own start offset, so local bindings in scope are found.
        IntelStore store = IntelStore.get();
        SymbolIndex index = store.index();
        String type = ScriptContext.resolveWord(getText(), offsetOf(li, ws), word, index);
        if (type == null) return null;
        SymbolIndex.Type t = store.type(type);
        String head = word + ": " + type;
        String doc = t == null ? null : t.doc();
        // Head line "word: Type", plus the type's doc when the index has one.
        return doc == null || doc.isEmpty() ? new String[] {head} : new String[] {head, doc};
    }

    /** Hover for the segments of the {@code event.recipes.<ns>.<type>(...)} chain under the pointer:
     *  the namespace, or the recipe type's signature. */
    private String[] recipesChainHover(String line, int ws, String word) {
        // Mirrors suggestRecipesChain: hovering "minecraft" in "event.recipes.minecraft" describes
        // the namespace, hovering "smelting" after it describes the recipe type.
        if (ws < 1 || line.charAt(ws - 1) != '.') return null;
        int e1 = ws - 1, s1 = wordStart(line, e1);
        String seg1 = line.substring(s1, e1);
        if (seg1.equals("recipes")) {
            List<KubeSchemas.Schema> in = KubeSchemas.inNamespace(word);
            if (!in.isEmpty()) {
                return new String[] {
                    "Recipe namespace: " + word,
                    in.size() + " recipe types, e.g. event.recipes." + word + "." + in.get(0).path() + "(...)"
                };
            }
            // Without schemas the namespace is counted from known recipe schema ids, with the
            // first match as the example.
            int n = 0;
            String sample = null;
            for (String id : GameState.recipeSchemaIds()) {
                if (!id.startsWith(word + ":")) continue;
                n++;
                if (sample == null) sample = id.substring(word.length() + 1);
            }
            return n == 0
                    ? null
                    : new String[] {
                        "Recipe namespace: " + word, n + " recipe types, e.g. event.recipes." + word + "." + sample + "(...)"
                    };
        }
        // The type level needs "recipes." two segments back.
        if (!(s1 >= 1 && line.charAt(s1 - 1) == '.')) return null;
        int e2 = s1 - 1, s2 = wordStart(line, e2);
        if (!line.substring(s2, e2).equals("recipes")) return null;
        KubeSchemas.Schema sc = KubeSchemas.all().get(seg1 + ":" + word);
        if (sc != null) {
            return new String[] {
                sc.signature(), "Recipe type " + seg1 + ":" + word + "; also accepts one json object",
                "Returns a KubeRecipe; chain .id('ns:name')"
            };
        }
        // Ids known without a schema get a generic signature.
        if (GameState.recipeSchemaIds().contains(seg1 + ":" + word)) {
            return new String[] {
                "event.recipes." + seg1 + "." + word + "(...)", "Recipe type " + seg1 + ":" + word
            };
        }
        return null;
    }

    /**
     * "<count>x <id>" stack strings; e.g. "3x foo:bar" captures "3" and "foo:bar".
     */
    private static final java.util.regex.Pattern COUNT_ID =
            java.util.regex.Pattern.compile("^(\\d+)x\\s+(.+)$");
    /**
     * Three, six or eight hex digits after '#' or "0x".
     */
    private static final java.util.regex.Pattern HEX_COLOR =
            java.util.regex.Pattern.compile("^(#|0x)([0-9a-fA-F]{6}|[0-9a-fA-F]{8}|[0-9a-fA-F]{3})$");

    /** Decodes a #RGB / #RRGGBB / 0xRRGGBB (alpha ignored) color string, or null. */
    private static Integer parseColor(String s) {
        // Returns the color without alpha; the hover caller ORs in full opacity.
        var m = HEX_COLOR.matcher(s);
        if (!m.matches()) return null;
        String hex = m.group(2);
        // Three digits double each one, so "#abc" becomes "aabbcc".
        if (hex.length() == 3) {
            StringBuilder b = new StringBuilder(6);
            for (char c : hex.toCharArray()) b.append(c).append(c);
            hex = b.toString();
        }
        // Eight digits are taken as alpha first, so "0x80ff0000" keeps "ff0000".
        if (hex.length() == 8) hex = hex.substring(2);
        return (int) Long.parseLong(hex, 16);
    }

    /** Docs for KubeJS string micro-syntax: ingredient wildcards ('*', '-'), namespace wildcards
     *  ('@mod', '%tab'), regex ingredients (/.../), and stack strings ('2x minecraft:stick'). */
    private static String[] coercionHover(String s) {
        // Checked in this order, so "*" and "-" are exact matches, while "@", "%" and "/.../" need
        // content beyond the marker.
        if (s.equals("*")) return new String[] {"'*'", "Ingredient wildcard: matches every item"};
        if (s.equals("-")) return new String[] {"'-'", "Empty ingredient / air"};
        if (s.length() > 1 && s.startsWith("@"))
            return new String[] {"'" + s + "'", "Every item from the mod namespace '" + s.substring(1) + "'"};
        if (s.length() > 1 && s.startsWith("%"))
            return new String[] {"'" + s + "'", "Every item in the creative tab '" + s.substring(1) + "'"};
        if (s.length() > 2 && s.startsWith("/") && s.endsWith("/"))
            return new String[] {"Regex ingredient", "Matches item ids against " + s};
        var m = COUNT_ID.matcher(s);
        if (m.matches()) {
            // The id's display name is used when GameState can describe it; otherwise the raw id
            // is shown.
            String[] d = GameState.describeId(m.group(2));
            return new String[] {
                m.group(1) + "x " + (d != null ? d[0] : m.group(2)), "Item stack string: '<count>x <item id>'"
            };
        }
        return null;
    }

    /** Draws the hover tooltip for the token under the pointer after a short delay; the text comes from
     *  {@link #hoverInfo}. */
    private void renderHover(GuiGraphics g, Font f) {
        // Only the text area right of the gutter shows hovers, and only after the pointer has
        // rested for HOVER_DELAY.
        if (hoverMx < textX() || hoverMx >= x + w || hoverMy < y || hoverMy >= y + h) return;
        if (millis() - hoverStart < HOVER_DELAY) return;
        // Same row mapping as placeCursorAt.
        int vi = scrollY + (hoverMy - (y + 3)) / lineH();
        if (vi < 0 || vi >= vrows.size()) return;
        int[] v = vrows.get(vi);
        String line = lines.get(v[0]);
        int col = colAtPx(vi, hoverMx);

        // Reset every frame; hoverInfo sets them again only for ids and colors.
        hoverStacks = List.of();
        hoverColor = 0;
        String[] text = hoverInfo(v[0], line, col);
        if (text == null) return;

        // One stack goes beside the text (18 px), a swatch takes 14 px; several stacks get a row
        // below instead.
        int iconPad = hoverStacks.size() == 1 ? 18 : hoverColor != 0 ? 14 : 0;
        int iconRow = hoverStacks.size() > 1 ? 18 : 0; // row of item icons below the text
        int natural = 0;
        for (String t : text) natural = Math.max(natural, f.width(t));
        // Natural width of the longest line plus padding, capped at 340 px and the editor width.
        int boxW = Math.min(natural + 12 + iconPad, Math.min(340, w - 8));

        List<String> shown = new ArrayList<>();
        int headLines = 0;
        // Each entry wraps to at most four lines, and the tooltip stops at ten lines in total.
        for (int i = 0; i < text.length && shown.size() < 10; i++) {
            List<String> wrapped = wrapText(f, text[i], boxW - 8 - iconPad, 4);
            // Lines from the first entry are the header, drawn in the brighter color.
            if (i == 0) headLines = wrapped.size();
            shown.addAll(wrapped);
        }
        if (shown.size() > 10) shown = new ArrayList<>(shown.subList(0, 10));

        int lh = lineH();
        int nIcons = Math.min(8, hoverStacks.size());
        int boxH = shown.size() * lh + 2 + iconRow;
        if (hoverStacks.size() == 1) boxH = Math.max(boxH, 21);
        if (iconRow > 0) boxW = Math.max(boxW, nIcons * 18 + 8);
        // Prefers right of and above the pointer, clamped inside the editor.
        int boxX = Mth.clamp(hoverMx + 8, x, x + w - boxW);
        int boxY = Mth.clamp(hoverMy - boxH - 4, y, y + h - boxH);

        g.pose().pushPose();
        // Lifted in z so the box draws over text and inline item icons.
        g.pose().translate(0, 0, 200);
        Theme.panel(g, boxX, boxY, boxW, boxH, Theme.ACCENT);
        for (int i = 0; i < shown.size(); i++) {
            g.drawString(
                    f,
                    f.plainSubstrByWidth(shown.get(i), boxW - 8 - iconPad),
                    boxX + 4 + iconPad,
                    boxY + 1 + i * lh + 2,
                    i < headLines ? Theme.TEXT : Theme.TEXT_DIM,
                    false);
        }
        if (hoverStacks.size() == 1) {
            // A single stack is centered vertically at the left.
            g.renderItem(hoverStacks.get(0), boxX + 3, boxY + (boxH - 16) / 2);
        } else if (iconRow > 0) {
            // Several stacks show at most eight in a row along the bottom.
            for (int i = 0; i < nIcons; i++) g.renderItem(hoverStacks.get(i), boxX + 4 + i * 18, boxY + boxH - 18);
        }
        if (hoverColor != 0) {
            int sy = boxY + (boxH - 10) / 2;
            g.fill(boxX + 4, sy, boxX + 14, sy + 10, hoverColor);
            g.renderOutline(boxX + 4, sy, 10, 10, Theme.EDGE);
        }
        g.pose().popPose();
    }

    /** Tooltip text for the token at a logical column, or null. Diagnostics win, then URLs, then string
     *  content (KubeJS micro-syntax, colors, ids with their stacks and tags), then for KubeJS the word:
     *  recipe chain, member docs, resolved type, curated globals, keywords. */
    private String[] hoverInfo(int li, String line, int col) {
        // Priority: a diagnostic under the column hides everything else.
        String[] diag = markerAt(li, col);
        if (diag != null) return diag;
        String url = urlAt(line, col);
        // URLs get a hint line before any string handling, so a URL inside quotes isn't read as an
        // id.
        if (url != null) return new String[] {"Ctrl+Click to open", url};
        String str = stringContentAt(line, col);
        if (str != null) {
            if (lang == Lang.KUBEJS) {
                String[] coerce = coercionHover(str);
                if (coerce != null) return coerce; // wildcards, regex, stack strings
            }
            // Color strings show a swatch; hoverColor is forced opaque.
            Integer rgb = parseColor(str);
            if (rgb != null) {
                hoverColor = 0xFF000000 | rgb;
                return new String[] {str, "Color"};
            }
            // Only namespaced ids (a ':' after the first character) are described.
            if (str.indexOf(':') > 0) {
                String[] d = GameState.describeId(str);
                if (d != null) {
                    if (!str.equals(hoverIdKey)) { // icon cycling re-reads this every hover frame
                        hoverIdKey = str;
                        hoverIdStacks = GameState.stacksForId(str);
                    }
                    hoverStacks = hoverIdStacks;
                    // Tags are appended as one line, separated by two spaces.
                    List<String> tags = GameState.tagsOfItem(str);
                    if (tags.isEmpty()) return d;
                    String[] out = new String[d.length + 1];
                    System.arraycopy(d, 0, out, 0, d.length);
                    out[d.length] = String.join("  ", tags);
                    return out;
                }
            }
        }
        // Word-level hovers exist only for KubeJS.
        if (lang != Lang.KUBEJS) return null;
        String word = wordAt(line, col);
        if (word.isEmpty()) return null;
        int ws = wordStart(line, col);
        // Each lookup returns null when it doesn't apply, so the first that applies wins.
        String[] chain = recipesChainHover(line, ws, word);
        if (chain != null) return chain;
        String[] sym = lookupHover(li, line, ws, word);
        if (sym != null) return sym;
        String[] self = identifierHover(li, ws, word);
        if (self != null) return self;
        String[] builtin = builtinHover(line, ws, word);
        if (builtin != null) return builtin;
        String kw = KEYWORD_DOC.get(word);
        return kw == null ? null : new String[] {word, kw};
    }

    /** BUILTIN_HOVER docs for a curated global or dotted global member (`Item.of`). */
    private String[] builtinHover(String line, int ws, String word) {
        // With a receiver directly before the dot the key is "receiver.word", e.g. "console.log";
        // otherwise the word alone.
        String key = word;
        if (ws > 0 && line.charAt(ws - 1) == '.') {
            int rs = ws - 1;
            while (rs > 0 && isIdentChar(line.charAt(rs - 1))) rs--;
            if (rs < ws - 1) key = line.substring(rs, ws - 1) + "." + word;
        }
        return BUILTIN_HOVER.get(key);
    }

    /** The quoted-string content a hover column sits inside, or null. */
    private static String stringContentAt(String line, int col) {
        // Pairs quotes from the line start, both kinds in every language; an unterminated string
        // runs to the line end.
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c != '"' && c != '\'') {
                i++;
                continue;
            }
            int start = i + 1, j = start;
            while (j < line.length() && line.charAt(j) != c) {
                // A backslash skips the next character, so escaped quotes don't close the string.
                if (line.charAt(j) == '\\') j++;
                j++;
            }
            // The column may sit on the content or the closing quote, not on the opening quote.
            if (col > i && col <= j) return line.substring(start, Math.min(j, line.length()));
            i = j + 1;
        }
        return null;
    }

    /** Message for a diagnostic whose squiggle covers the column, if any. */
    private String[] markerAt(int li, int col) {
        // First marker whose [col, col + len) covers the column on that line.
        for (Diagnostics.Marker mk : markers) {
            if (mk.row() == li && col >= mk.col() && col < mk.col() + mk.len()) {
                String sev = mk.severity() == Diagnostics.Severity.ERROR ? "Error" : "Warning";
                return new String[] {sev, mk.message()};
            }
        }
        return null;
    }

    /** The http(s) URL covering a column, if any. */
    private static String urlAt(String line, int col) {
        // Cheap check that skips the regex on lines without "http".
        if (line.indexOf("http") < 0) return null;
        var m = URL.matcher(line);
        while (m.find()) {
            if (col >= m.start() && col <= m.end()) return line.substring(m.start(), m.end());
        }
        return null;
    }

    /**
     * While typing inside a KubeJS call's argument list, shows that method's signature above the caret.
     * Resolution: caret -> innermost open paren (bracket-counting scan, up to 40 lines back) -> dotted
     * name before it -> receiver type via ScriptContext -> members() -> the method's signature.
     */
    private void renderSignature(GuiGraphics g, Font f) {
        // Signature help is KubeJS only.
        if (lang != Lang.KUBEJS) return;
        // depth counts ')' and braces counts '}' passed while scanning back, so closed calls and
        // blocks are skipped.
        int depth = 0, braces = 0, openRow = -1, open = -1;
        outer:
        for (int row = cr, scanned = 0; row >= 0 && scanned < 40; row--, scanned++) {
            String s = lines.get(row);
            for (int i = (row == cr ? cc : s.length()) - 1; i >= 0; i--) {
                char ch = s.charAt(i);
                if (ch == ')') depth++;
                else if (ch == '}') braces++;
                else if (ch == '{') {
                    // An unmatched '{' means the caret is inside a block body, so no enclosing
                    // call is shown.
                    if (braces-- == 0) return; // callback boundary: the enclosing call is unreachable
                } else if (ch == '(') {
                    if (depth-- == 0) {
                        openRow = row;
                        open = i;
                        break outer;
                    }
                }
            }
        }
        if (open <= 0) return; // unbalanced for too long, or a bare call with no receiver
        String line = lines.get(openRow);
        // The identifier directly before the paren is the method name.
        int nameEnd = open, nameStart = wordStart(line, nameEnd);
        if (nameStart == nameEnd || nameStart == 0 || line.charAt(nameStart - 1) != '.') {
            return; // cursor isn't inside a member call's parens
        }
        String name = line.substring(nameStart, nameEnd);
        int dot = offsetOf(openRow, nameStart - 1);
        // Receiver type from the position just after the dot, as in lookupHover.
        Query q = ScriptContext.analyze(getText(), dot + 1, IntelStore.get().index());
        if (q.kind() != Query.Kind.MEMBERS || q.typeName() == null) return;
        SymbolIndex.Member member = null;
        // First method with that name; properties of the same name are ignored.
        for (SymbolIndex.Member m : IntelStore.get().members(q.typeName())) {
            if (m.name().equals(name) && m.kind() == SymbolIndex.Kind.METHOD) {
                member = m;
                break;
            }
        }
        if (member == null) return;
        String sig = member.signature();

        int lh = lineH();
        // The box fits the signature but never the full editor width.
        int boxW = Math.min(f.width(sig) + 12, w - 8);
        int cvi = caretVRow();
        int rowOnScreen = cvi - scrollY;
        int boxX = Mth.clamp(colPx(cvi, cc) - 4, x, x + w - boxW);
        // Drawn one row above the caret row, or below it when that would leave the editor top.
        int boxY = y + 3 + rowOnScreen * lh - lh - 2;
        if (boxY < y) boxY = y + 3 + (rowOnScreen + 1) * lh;
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        Theme.panel(g, boxX, boxY, boxW, lh + 2, Theme.ACCENT);
        g.drawString(f, f.plainSubstrByWidth(sig, boxW - 8), boxX + 4, boxY + 2, Theme.TEXT, false);
        g.pose().popPose();
    }

    // ===================================================================== rendering

    void render(GuiGraphics g, int mx, int my) {
        // Diagnostics rerun here once edits have been quiet for DIAG_DEBOUNCE ms.
        if (diagDirty && millis() - diagAt >= DIAG_DEBOUNCE) recomputeDiagnostics(); // debounced live errors
        ensureLayout();
        Font f = font();
        int lh = lineH();
        int gw = gutterW();
        int vr = visibleRows();
        boolean hbar = needsH(), vbar = needsV();
        // Clamped each frame, since text or size changes can shrink the scroll range.
        scrollY = Mth.clamp(scrollY, 0, maxScrollY());

        Theme.inset(g, x, y, w, h);
        g.fill(x + 1, y + 1, x + gw, y + h - 1, Theme.GUTTER_BG);

        int[] s = sel();
        // Clip excludes shown scrollbars so text never draws over them.
        int clipR = x + w - 1 - (vbar ? BAR : 0);
        int clipB = y + h - 1 - (hbar ? BAR : 0);
        g.enableScissor(x + 1, y + 1, clipR, clipB);

        // Only the visible window of visual rows is drawn.
        for (int vi = 0; vi < vr; vi++) {
            int row = scrollY + vi;
            if (row >= vrows.size()) break;
            int[] v = vrows.get(row);
            String line = lines.get(v[0]);
            int ry = y + 3 + vi * lh;

            if (v[1] == 0) { // gutter number on the first visual row of a logical line
                String num = String.valueOf(v[0] + 1);
                g.drawString(
                        f, num, x + gw - 4 - f.width(num), ry, v[0] == cr ? Theme.TEXT_DIM : Theme.TEXT_MUTED, false);
            }

            // selection highlight
            if (hasSel() && v[0] >= s[0] && v[0] <= s[2]) {
                // The selection's part on this logical line, then cut to this visual row's chunk.
                int selStart = v[0] == s[0] ? s[1] : 0;
                int selEnd = v[0] == s[2] ? s[3] : line.length();
                int a = Math.max(v[1], selStart), b = Math.min(v[2], selEnd);
                // Draws when the row holds selected characters; an empty span draws only when the
                // selection continues past this chunk's end.
                if (b >= a && (b > a || selEnd > v[2])) {
                    int sx1 = textX() - scrollX + advanceW(line, v[1], a);
                    int sx2 = textX() - scrollX + advanceW(line, v[1], Math.min(b, line.length()));
                    // Clipped to the text area so a horizontally scrolled selection doesn't cover
                    // the gutter.
                    g.fill(Math.max(textX(), sx1), ry - 1, Math.min(clipR, sx2 + 1), ry + lh - 1, Theme.SELECTION);
                }
            }

            // Link segments are redrawn over the colored text in the link color.
            drawSegment(g, f, line, v[1], v[2], textX() - scrollX, ry);
            drawLinks(g, f, line, v[1], v[2], textX() - scrollX, ry);

            // inline item icons before string item ids
            Deco dc = deco(line);
            for (int di = 0; di < dc.cols.length; di++) {
                int a = dc.cols[di];
                // An icon at a wrap boundary is drawn on the earlier chunk, where its column
                // equals that chunk's end.
                if (a > v[2] || a < v[1] || (a == v[1] && v[1] > 0)) continue;
                g.pose().pushPose();
                // colPx counts the icon slot at column a, so moving back ICON_W places the icon in
                // its slot just before the quote.
                g.pose().translate(colPx(row, a) - ICON_W + 1, ry - 1, 0);
                // Scales the 16 px item render to about 10 px so it fits the 12 px slot.
                g.pose().scale(0.65f, 0.65f, 1f);
                g.renderItem(cycled(dc.stacks.get(di)), 0, 0);
                g.pose().popPose();
            }

            // validation squiggles
            for (Diagnostics.Marker mk : markers) {
                // Squiggles are clipped to the row's chunk and the line length; zero-width ones
                // are skipped.
                if (mk.row() != v[0]) continue;
                int a = Math.max(v[1], mk.col());
                int b = Math.min(v[2], Math.min(mk.col() + mk.len(), line.length()));
                if (b <= a) continue;
                int uy = ry + lh - 1;
                g.fill(
                        colPx(row, a),
                        uy,
                        colPx(row, b),
                        uy + 1,
                        mk.severity() == Diagnostics.Severity.ERROR ? Theme.ERROR : Theme.WARN);
            }

            // caret
            if (focused && row == caretVRow() && (millis() - blink) % 1000 < 500) {
                int cx = colPx(row, cc);
                g.fill(cx, ry - 1, cx + 1, ry + lh - 1, Theme.ACCENT);
            }
        }

        g.disableScissor();

        // scrollbars
        if (vbar) {
            int total = vrows.size();
            // Thumb height is proportional to the visible share, at least 16 px; e.g. an 100 px
            // track with 8 of 40 rows visible gives 20 px.
            int barH = Math.max(16, (h - (hbar ? BAR : 0)) * vr / total);
            int trackH = h - (hbar ? BAR : 0);
            // Thumb position is the scroll fraction over the scrollable rows.
            int barY = y + (int) ((trackH - barH) * ((double) scrollY / Math.max(1, total - vr)));
            g.fill(x + w - BAR, y, x + w, y + trackH, Theme.INSET_BG);
            boolean over = draggingV || (mx >= x + w - BAR && mx < x + w && my >= y && my < y + trackH);
            g.fill(x + w - BAR + 1, barY, x + w - 1, barY + barH, over ? Theme.ACCENT : Theme.ACCENT_DIM);
        }
        if (hbar) {
            int tw = textWidth();
            // Thumb width is the text width's share of the widest line, at least 20 px.
            int barW = Math.max(20, tw * tw / maxW);
            int trackW = w - (vbar ? BAR : 0);
            int barX = x + (int) ((trackW - barW) * ((double) scrollX / maxScrollX()));
            g.fill(x, y + h - BAR, x + trackW, y + h, Theme.INSET_BG);
            boolean over = draggingH || (my >= y + h - BAR && my < y + h && mx >= x && mx < x + trackW);
            g.fill(barX, y + h - BAR + 1, barX + barW, y + h - 1, over ? Theme.ACCENT : Theme.ACCENT_DIM);
        }

        // status strip with error/warning counts (clicking jumps to the first marker)
        if (stripVisible()) {
            // Anything that isn't an error counts as a warning.
            int errCount = 0, warnCount = 0;
            for (Diagnostics.Marker mk : markers) {
                if (mk.severity() == Diagnostics.Severity.ERROR) errCount++;
                else warnCount++;
            }
            int sy = stripY();
            g.fill(x + 1, sy, x + w - 1, sy + lh, Theme.PANEL_BG);
            g.drawString(
                    f,
                    "errors " + errCount + "  warnings " + warnCount,
                    textX(),
                    sy + 1,
                    errCount > 0 ? Theme.ERROR : Theme.WARN,
                    false);
        }

        if (suggOpen) {
            renderSuggest(g, f);
        } else {
            // no call signature under a popup that would cover it
            renderHover(g, f);
            renderSignature(g, f);
        }
    }

    /** Y of the status strip, above the horizontal scrollbar. */
    private int stripY() {
        // Sits one row high just above the horizontal bar when shown.
        return y + h - lineH() - 1 - (needsH() ? BAR : 0);
    }

    /** The strip shows only when markers exist and the visible content ends above it. */
    private boolean stripVisible() {
        // Hidden without markers, and whenever visible text would reach into the strip's row.
        if (markers.isEmpty()) return false;
        ensureLayout();
        // Bottom of the last visual row at the current scroll offset.
        int contentBottom = y + 3 + (vrows.size() - scrollY) * lineH();
        return contentBottom <= stripY();
    }

    // ===================================================================== colorization

    private static final java.util.regex.Pattern STR_ID =
            java.util.regex.Pattern.compile("['\"](#?[a-z0-9_.-]+:[a-z0-9_./-]+)['\"]");
    /**
     * Pixel slot an inline icon takes in front of a quoted id, both when drawing and when
     * hit-testing.
     */
    private static final int ICON_W = 12;

    /** Inline item icons for a line: the columns of its quoted ids and their stacks. */
    private record Deco(int[] cols, List<List<ItemStack>> stacks) {}

    /**
     * Shared empty decoration, returned for lines with no icons.
     */
    private static final Deco NO_DECO = new Deco(new int[0], List.of());
    /** id -> item stacks for string ids shown inline, resolved through GameState */
    private final Map<String, List<ItemStack>> lineIcons = new HashMap<>();

    /**
     * Keyed by the line's text, so identical lines share one entry; cleared wholesale past 1024
     * entries.
     */
    private final Map<String, Deco> decoCache = new HashMap<>();

    /** Every editor not yet collected, so that a data reload reaches them all. */
    private static final Set<CodeEditor> LIVE = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    {
        // Instance initializer: each editor registers itself at construction; the weak keys don't
        // keep it alive afterwards.
        LIVE.add(this);
    }

    /** Game data reloaded: every live editor drops its inline icons and decorations and rechecks its ids. */
    public static void dataReloaded() {
        // Caches are dropped so icons re-resolve against the new data; diagDirty with an old
        // diagAt makes the next render recheck at once.
        for (CodeEditor e : LIVE) {
            e.lineIcons.clear();
            e.decoCache.clear();
            e.diagDirty = true;
        }
    }

    private Deco deco(String line) {
        // Only KubeJS and JSON get icons; a line without ':' can't hold a namespaced id.
        if (lang != Lang.KUBEJS && lang != Lang.JSON) return NO_DECO;
        if (line.indexOf(':') < 0) return NO_DECO;
        if (decoCache.size() > 1024) decoCache.clear();
        // Each quoted id with resolvable stacks records the column of its opening quote; ids
        // without stacks add nothing.
        return decoCache.computeIfAbsent(line, l -> {
            List<Integer> cols = new ArrayList<>();
            List<List<ItemStack>> stacks = new ArrayList<>();
            var m = STR_ID.matcher(l);
            while (m.find()) {
                List<ItemStack> st = lineIcon(m.group(1));
                if (st.isEmpty()) continue;
                cols.add(m.start());
                stacks.add(st);
            }
            if (cols.isEmpty()) return NO_DECO;
            int[] cs = new int[cols.size()];
            for (int i = 0; i < cs.length; i++) cs[i] = cols.get(i);
            return new Deco(cs, stacks);
        });
    }

    private List<ItemStack> lineIcon(String id) {
        // Cleared wholesale past 2048 ids; each id is resolved through GameState once until then.
        if (lineIcons.size() > 2048) lineIcons.clear();
        return lineIcons.computeIfAbsent(id, GameState::stacksForId);
    }

    /** Static icon, or cycling through a tag's members on a ~900ms beat. */
    private static ItemStack cycled(List<ItemStack> stacks) {
        // A single stack never cycles; otherwise the index advances every 900 ms, e.g. with three
        // stacks the second shows from 900 to 1799 ms.
        if (stacks.size() == 1) return stacks.get(0);
        return stacks.get((int) (millis() / 900 % stacks.size()));
    }

    /** Pixel advance across [from, to) counting one icon slot per decoration marker the range covers. */
    private int advanceW(String line, int from, int to) {
        // Both ends are inclusive for markers, so the column of a quote lies after its icon.
        int w = font().width(line.substring(from, to));
        for (int a : deco(line).cols) if (a >= from && a <= to) w += ICON_W;
        return w;
    }

    /** Underlines http(s) URLs in the segment - a hint that ctrl+click opens them. */
    private void drawLinks(GuiGraphics g, Font f, String line, int from, int to, int px, int py) {
        // Cheap check that skips the regex on lines without "http".
        if (line.indexOf("http") < 0) return;
        int lh = lineH();
        var m = URL.matcher(line);
        while (m.find()) {
            // Only the part of each URL inside this visual row is drawn.
            int a = Math.max(from, m.start()), b = Math.min(to, m.end());
            if (b <= a) continue;
            int lx = px + advanceW(line, from, a);
            String seg = line.substring(a, b);
            g.drawString(f, seg, lx, py, Theme.SYN_LINK, false);
            // One-pixel underline at the row bottom under the redrawn text.
            g.fill(lx, py + lh - 2, lx + f.width(seg), py + lh - 1, Theme.SYN_LINK);
        }
    }

    private void drawSegment(GuiGraphics g, Font f, String line, int from, int to, int px, int py) {
        // Colors come per character from colorize; icon columns come from deco.
        int[] colors = colorize(line);
        int[] as = deco(line).cols;
        // Same marker skipping as colAtPixel, so drawn and hit-tested positions agree.
        int k = 0; // next icon marker: skip those before the segment, add icon advance at marker columns
        while (k < as.length && as[k] < from) k++;
        int i = from;
        while (i < to) {
            if (k < as.length && as[k] == i) {
                px += ICON_W;
                k++;
            }
            int color = colors[i];
            int j = i + 1;
            while (j < to && colors[j] == color && (k >= as.length || as[k] != j)) j++;
            String tok = line.substring(i, j);
            g.drawString(f, tok, px, py, color, false);
            px += f.width(tok);
            i = j;
        }
    }

    private int[] colorize(String line) {
        // One color per character; each branch colors a whole token and moves i past it.
        int n = line.length();
        int[] colors = new int[n];
        if (lang == Lang.PLAIN) {
            Arrays.fill(colors, Theme.SYN_TEXT);
            return colors;
        }
        int i = 0;
        while (i < n) {
            char ch = line.charAt(i);
            // Line comments: "//" in KubeJS, '#' or ';' in TOML; JSON has none.
            if ((lang == Lang.KUBEJS && ch == '/' && i + 1 < n && line.charAt(i + 1) == '/')
                    || (lang == Lang.TOML && (ch == '#' || ch == ';'))) { // to end of line
                while (i < n) colors[i++] = Theme.SYN_COMMENT;
            } else if (lang == Lang.TOML && ch == '[' && line.substring(0, i).isBlank()) { // [section] head
                int j = i;
                while (j < n && line.charAt(j) != ']') j++;
                if (j < n) j++;
                while (i < j) colors[i++] = Theme.SYN_GLOBAL;
            } else if (ch == '"' || (ch == '\'' && (lang == Lang.KUBEJS || lang == Lang.TOML))) {
                char quote = ch;
                int j = i + 1;
                while (j < n) {
                    char d = line.charAt(j);
                    if (d == '\\') {
                        // A backslash skips the escaped character so it can't close the string.
                        j += 2;
                        continue;
                    }
                    if (d == quote) {
                        j++;
                        break;
                    }
                    j++;
                }
                // An escape at the very end can step j past n.
                j = Math.min(j, n);
                int color = isKeyAfter(line, j) ? Theme.SYN_KEY : Theme.SYN_STR;
                while (i < j) colors[i++] = color;
            } else if (Character.isDigit(ch)
                    || (ch == '-' && i + 1 < n && Character.isDigit(line.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n
                        && (Character.isLetterOrDigit(line.charAt(j))
                                || line.charAt(j) == '.'
                                || line.charAt(j) == '+'
                                || line.charAt(j) == '-')) j++;
                while (i < j) colors[i++] = Theme.SYN_NUM;
            } else if (Character.isLetter(ch) || ch == '_' || ch == '$') {
                int j = i;
                while (j < n
                        && (Character.isLetterOrDigit(line.charAt(j))
                                || line.charAt(j) == '_'
                                || line.charAt(j) == '$')) j++;
                int color = wordColor(line.substring(i, j), line, j);
                while (i < j) colors[i++] = color;
            } else {
                // Spaces use the plain color; other characters are punctuation.
                colors[i] = ch == ' ' ? Theme.SYN_TEXT : Theme.SYN_PUNCT;
                i++;
            }
        }
        return colors;
    }

    /** True when the string ending at {@code end} is an object key (followed by ':'). */
    private static boolean isKeyAfter(String line, int end) {
        // Spaces only are skipped before the ':'.
        int k = end;
        while (k < line.length() && line.charAt(k) == ' ') k++;
        return k < line.length() && line.charAt(k) == ':';
    }

    private int wordColor(String word, String line, int after) {
        // Boolean and null literals share one color in every language.
        if (word.equals("true") || word.equals("false") || word.equals("null")) return Theme.SYN_LIT;
        if (lang == Lang.TOML) {
            int k = after;
            while (k < line.length() && line.charAt(k) == ' ') k++;
            // A TOML bare word before '=' or '.' is a key, so dotted keys are colored part by
            // part.
            if (k < line.length() && (line.charAt(k) == '=' || line.charAt(k) == '.')) return Theme.SYN_KEY;
        }
        if (lang == Lang.KUBEJS) {
            // Keywords share the key color in KubeJS.
            if (JS_KEYWORDS.contains(word)) return Theme.SYN_KEY;
            // Curated globals or any global known to the symbol index.
            if (JS_GLOBALS.contains(word) || IntelStore.get().index().globals.containsKey(word)) {
                return Theme.SYN_GLOBAL;
            }
            int k = after;
            while (k < line.length() && line.charAt(k) == ' ') k++;
            // Any word followed by '(' or '.' is colored like a global too, e.g. "foo(" or "obj.".
            if (k < line.length() && (line.charAt(k) == '(' || line.charAt(k) == '.')) return Theme.SYN_GLOBAL;
        }
        return Theme.SYN_TEXT;
    }

    private void renderSuggest(GuiGraphics g, Font f) {
        // Icon rows (when a registry is set) are 14 px tall, regular rows one line height.
        int lh = lineH();
        boolean icons = suggReg != null;
        int rh = icons ? 14 : lh; // item icons need taller rows
        int iconPad = icons ? 14 : 0;
        int maxShow = Math.min(8, sugg.size());
        // Up to eight rows, scrolled so the highlighted entry sits near the middle: with 20
        // entries, index 10 starts the window at 6 and index 18 clamps it to 12.
        int winStart = Mth.clamp(suggIdx - maxShow / 2, 0, Math.max(0, sugg.size() - maxShow));

        int boxW = 0;
        // Width is measured over every entry, not just the visible window, so the box doesn't
        // resize while scrolling.
        for (int i = 0; i < sugg.size(); i++) {
            int nw = f.width(sugg.get(i));
            String det = suggDetail.get(i);
            if (!det.isEmpty()) nw += 16 + f.width(det);
            boxW = Math.max(boxW, nw);
        }
        // Capped at 340 px and at the editor width.
        boxW = Math.min(boxW + 12 + iconPad, 340);
        boxW = Math.min(boxW, w - 8);

        int cvi = caretVRow();
        int curPx = colPx(cvi, cc);
        int boxX = Mth.clamp(curPx - 4, x, x + w - boxW);
        int rowOnScreen = cvi - scrollY;
        // Placed one row below the caret row.
        int boxY = y + 3 + (rowOnScreen + 1) * lh;
        int boxH = maxShow * rh + 2;
        // Flips above the caret row when it would run past the editor bottom.
        if (boxY + boxH > y + h) boxY = y + 3 + rowOnScreen * lh - boxH;

        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        Theme.panel(g, boxX, boxY, boxW, boxH, Theme.ACCENT);
        for (int i = 0; i < maxShow; i++) {
            int idx = winStart + i;
            int ry = boxY + 1 + i * rh;
            boolean hi = idx == suggIdx;
            if (hi) g.fill(boxX + 1, ry, boxX + boxW - 1, ry + rh, Theme.ACCENT_DIM);
            String name = sugg.get(idx);
            String det = suggDetail.get(idx);

            int tx = boxX + 4 + iconPad;
            int ty = icons ? ry + 3 : ry + 2;
            if (icons) {
                List<ItemStack> st = suggIcon(name);
                if (!st.isEmpty()) {
                    g.pose().pushPose();
                    g.pose().translate(boxX + 3, ry + 1, 0);
                    g.pose().scale(0.75f, 0.75f, 1f);
                    g.renderItem(cycled(st), 0, 0);
                    g.pose().popPose();
                }
            }
            int avail = boxW - 8 - iconPad;
            // A detail takes at most half the space, right-aligned; the name is truncated to what
            // remains.
            if (det.isEmpty()) {
                g.drawString(f, f.plainSubstrByWidth(name, avail), tx, ty, hi ? Theme.TEXT : Theme.TEXT_DIM, false);
            } else {
                String shownDet = f.plainSubstrByWidth(det, avail / 2);
                String shownName = f.plainSubstrByWidth(name, Math.max(avail - f.width(shownDet) - 6, 0));
                g.drawString(f, shownName, tx, ty, hi ? Theme.TEXT : Theme.TEXT_DIM, false);
                g.drawString(f, shownDet, boxX + boxW - 4 - f.width(shownDet), ty, Theme.TEXT_MUTED, false);
            }
        }
        g.pose().popPose();
        renderSuggestDoc(g, f, boxX, boxY, boxW, boxH);
    }

    /** Icon window for a popup entry: bare id rows show their item, '#tag' rows (and any row under a
     *  tag-typed string) cycle the tag's members - capped at 8. */
    private List<ItemStack> suggIcon(String entry) {
        // Computed once per entry until offer installs a new list.
        return suggIcons.computeIfAbsent(entry, e -> {
            String bare = e.startsWith("#") ? e.substring(1) : e;
            if (e.startsWith("#") || suggTagList) {
                List<ItemStack> l = GameState.tagStacks(suggReg, bare);
                // Tag lists are capped at eight members for cycling.
                return l.size() > 8 ? List.copyOf(l.subList(0, 8)) : l;
            }
            ItemStack s = GameState.iconFor(suggReg, bare);
            // An empty stack from iconFor means no icon for that row.
            return s.isEmpty() ? List.of() : List.of(s);
        });
    }

    /** Docs panel beside the completion popup; flips below/above, then clamps, when no room. */
    private void renderSuggestDoc(GuiGraphics g, Font f, int boxX, int boxY, int boxW, int boxH) {
        // Doc of the highlighted entry; its detail, when present, is the header line.
        String doc = suggDoc.get(suggIdx);
        if (doc.isEmpty()) return; // hidden when there's no doc to show
        String header = suggDetail.get(suggIdx);

        int lh = lineH();
        int docW = Math.min(200, w - 8);
        // At most five wrapped lines in a 200 px panel.
        List<String> wrapped = wrapText(f, doc, docW - 8, 5);
        int docH = (wrapped.size() + (header.isEmpty() ? 0 : 1)) * lh + 4;
        int docX = boxX + boxW + 4, docY = boxY;
        // Right of the popup when there is room, otherwise below, otherwise above; then clamped
        // into the editor.
        if (docX + docW > x + w) {
            docX = boxX;
            docY = boxY + boxH + 4;
            if (docY + docH > y + h) docY = boxY - docH - 4;
        }
        docX = Mth.clamp(docX, x, x + w - docW);
        docY = Mth.clamp(docY, y, y + h - docH);
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);
        Theme.panel(g, docX, docY, docW, docH, Theme.ACCENT);
        int ry = docY + 2;
        if (!header.isEmpty()) {
            g.drawString(f, f.plainSubstrByWidth(header, docW - 8), docX + 4, ry, Theme.ACCENT, false);
            ry += lh;
        }
        for (String ln : wrapped) {
            g.drawString(f, ln, docX + 4, ry, Theme.TEXT_DIM, false);
            ry += lh;
        }
        g.pose().popPose();
    }

    /** Word-wraps by measured width, preserving the source's paragraph breaks, capped to maxLines. */
    private static List<String> wrapText(Font f, String text, int width, int maxLines) {
        // Paragraphs split on '\n' with the -1 limit, so empty lines are kept.
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder cur = new StringBuilder();
            for (String word : para.split(" ")) {
                String candidate = cur.isEmpty() ? word : cur + " " + word;
                // A word wider than the width still goes on its own line rather than being split.
                if (f.width(candidate) > width && !cur.isEmpty()) {
                    out.add(cur.toString());
                    cur = new StringBuilder(word);
                } else {
                    cur = new StringBuilder(candidate);
                }
            }
            out.add(cur.toString());
            // The cap is checked only between paragraphs, so the final trim cuts a long paragraph
            // down to maxLines.
            if (out.size() >= maxLines) break;
        }
        return out.size() > maxLines ? new ArrayList<>(out.subList(0, maxLines)) : out;
    }

    private static long millis() {
        // Game clock in milliseconds, used for caret blink, hover delay, diagnostics debounce and
        // icon cycling.
        return net.minecraft.Util.getMillis();
    }
}
