/*
 * A modal quick-find over either the symbol index or the live recipe list. open or openRecipes
 * fills the entry list, each keystroke refilters it, and Enter or a click hands the selected
 * entry's insert text to onInsert or onInsertRecipe and closes. Every input method returns false
 * while hidden so the event falls through, and true otherwise so it is consumed. render recomputes
 * the panel geometry each frame and stores it in fields that mouseClicked, move and mouseScrolled
 * read, so input uses the layout of the last drawn frame.
 */
package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.SymbolIndex;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.lwjgl.glfw.GLFW;

/** Centered quick-find over the index; Enter inserts the selected symbol. */
final class ApiPalette {
    /**
     * Row height in pixels, shared by drawing and click hit-testing.
     */
    private static final int ROW_H = 13;
    private static final int MAX_ROWS = 10;
    /**
     * Depth offset applied before drawing so the panel sits above what the screen drew earlier.
     */
    private static final int Z = 400;

    /**
     * detail is drawn right-aligned in the row and as the heading of the doc area; doc is the text
     * wrapped beneath the list.
     */
    private record Entry(String label, String insert, String detail, String doc) {}

    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> filtered = new ArrayList<>();
    private String query = "";
    /**
     * sel and scroll are both indexes into filtered; scroll is the first visible row.
     */
    private int sel;
    private int scroll;
    private boolean visible;
    /** True while the palette searches live recipes rather than the API index. */
    private boolean recipes;
    /** recipe id -> lazily-fetched JSON, so selecting a row doesn't refetch every frame. */
    private final Map<String, String> jsonCache = new HashMap<>();

    Consumer<String> onInsert = s -> {};
    /** Receives the recipe id for recipe rows. */
    Consumer<String> onInsertRecipe = s -> {};

    /**
     * Layout from the most recent render; listRows starts at MAX_ROWS until the first frame sets
     * it.
     */
    private int x, y, w, h, listX, listY, listW, listRows = MAX_ROWS;

    boolean visible() { return visible; }

    void toggle() {
        if (visible) close(); else open();
    }

    void open() {
        // Index mode rebuilds from IntelStore on every open, so the entries follow the current
        // state of the index.
        recipes = false;
        visible = true;
        query = "";
        sel = 0;
        scroll = 0;
        rebuild();
        refilter();
    }

    /** Opens a recipe-id finder over the live recipe manager. */
    void openRecipes() {
        recipes = true;
        visible = true;
        query = "";
        sel = 0;
        scroll = 0;
        // Cleared so each recipe opening fetches JSON afresh instead of reusing text from an
        // earlier one.
        jsonCache.clear();
        all.clear();
        List<RecipeHolder<?>> rs = GameState.recipes();
        if (rs.isEmpty()) {
            // This placeholder has an empty insert, so choosing it just closes the palette.
            all.add(new Entry("Load a world first", "", "", ""));
        } else {
            for (RecipeHolder<?> holder : rs) {
                ResourceLocation type =
                        BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
                all.add(new Entry(holder.id().toString(), holder.id().toString(),
                        type == null ? "" : type.toString(), ""));
            }
        }
        refilter();
    }

    void close() { visible = false; }

    private void rebuild() {
        all.clear();
        IntelStore store = IntelStore.get();
        if (!store.ready()) {
            all.add(new Entry("Launch once with KubeJS to build the index", "", "", ""));
            // No refilter here; open calls refilter right after rebuild.
            return;
        }
        SymbolIndex idx = store.index();
        for (var e : new TreeMap<>(idx.globals).entrySet()) {
            // Globals map a name to a type name, and typeDoc looks up that type's documentation
            // for the doc area.
            all.add(new Entry(e.getKey(), e.getKey(), e.getValue(), typeDoc(store, e.getValue())));
        }
        for (String key : new TreeMap<>(idx.events).keySet()) {
            all.add(new Entry(key, key, key, ""));
        }
        for (SymbolIndex.Type t : new TreeMap<>(idx.types).values()) {
            for (SymbolIndex.Member m : t.members()) {
                all.add(new Entry(t.name() + "." + m.name(), m.name(), m.signature(), m.doc()));
            }
        }
    }

    private static String typeDoc(IntelStore store, String typeName) {
        SymbolIndex.Type t = store.type(typeName);
        return t == null ? "" : t.doc();
    }

    /**
     * Two-tier ranking: prefix matches on the label come first in index order, then entries whose
     * label or detail merely contains the query. With query "get", "getItem" lands in the first
     * tier, while "Item.getCount" (lowercased "item.getcount") lands in the second.
     */
    private void refilter() {
        filtered.clear();
        String q = query.toLowerCase(Locale.ROOT);
        List<Entry> contains = new ArrayList<>();
        for (Entry e : all) {
            String label = e.label().toLowerCase(Locale.ROOT);
            if (q.isEmpty() || label.startsWith(q)) {
                filtered.add(e);
            } else if (label.contains(q) || e.detail().toLowerCase(Locale.ROOT).contains(q)) {
                contains.add(e);
            }
        }
        filtered.addAll(contains);
        // The selection returns to the top because the old index may no longer exist or point at
        // the same entry.
        sel = 0;
        scroll = 0;
    }

    boolean charTyped(char c) {
        if (!visible) return false;
        // Every typed character is appended as is, spaces included; nothing is trimmed.
        query += c;
        refilter();
        return true;
    }

    boolean keyPressed(int key) {
        if (!visible) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> close();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertSelected();
            // Backspace on an empty query still refilters, which moves the selection back to the
            // top.
            case GLFW.GLFW_KEY_BACKSPACE -> { if (!query.isEmpty()) query = query.substring(0, query.length() - 1); refilter(); }
            case GLFW.GLFW_KEY_DOWN -> move(1);
            case GLFW.GLFW_KEY_UP -> move(-1);
            default -> { }
        }
        // Any key is consumed while visible, so unhandled keys never reach what lies beneath the
        // palette.
        return true;
    }

    private void move(int dir) {
        if (filtered.isEmpty()) return;
        // Clamps to the filtered range, then slides the window so sel stays visible. With listRows
        // 10 and scroll 0, moving sel from 9 to 10 gives scroll = 10 - 10 + 1 = 1.
        sel = Math.max(0, Math.min(filtered.size() - 1, sel + dir));
        if (sel < scroll) scroll = sel;
        if (sel >= scroll + listRows) scroll = sel - listRows + 1;
    }

    private void insertSelected() {
        if (sel >= 0 && sel < filtered.size()) {
            Entry e = filtered.get(sel);
            // Placeholder entries have an empty insert, so they close without inserting anything.
            if (!e.insert().isEmpty()) (recipes ? onInsertRecipe : onInsert).accept(e.insert());
        }
        close();
    }

    boolean mouseClicked(double mx, double my, int button) {
        if (!visible) return false;
        // A click outside the panel closes it and is still consumed.
        if (mx < x || mx >= x + w || my < y || my >= y + h) {
            close();
            return true;
        }
        if (my >= listY && my < listY + listRows * ROW_H) {
            // Maps the click to a row: with listY 30 and my 57, (57 - 30) / 13 = 2, so the third
            // visible row, offset by scroll.
            int idx = scroll + (int) ((my - listY) / ROW_H);
            if (idx >= 0 && idx < filtered.size()) {
                sel = idx;
                insertSelected();
            }
        }
        return true;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        if (!visible) return false;
        int max = Math.max(0, filtered.size() - listRows);
        // Moves one row per event whatever the delta's size; a positive delta scrolls toward the
        // top, and max keeps the last page full.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
        return true;
    }

    /** Renders the palette on a high Z layer. */
    void render(GuiGraphics g, Font font, int screenW, int screenH, int mx, int my) {
        if (!visible) return;
        // Dim backdrop.
        g.fill(0, 0, screenW, screenH, Theme.OVERLAY);
        g.pose().pushPose();
        g.pose().translate(0, 0, Z);

        // Width is capped at 520 but leaves a 20 px margin each side on narrow screens.
        w = Math.min(520, screenW - 40);
        int searchH = 16;
        // The list shrinks to the match count but keeps at least one row so "No matches" has room.
        listRows = Math.min(MAX_ROWS, Math.max(1, filtered.size()));
        int listH = listRows * ROW_H;
        Entry selEntry = (sel >= 0 && sel < filtered.size()) ? filtered.get(sel) : null;
        List<String> doc = docLines(font, selEntry);
        // 12 px for the heading, 10 per doc line and 6 of padding; four doc lines give 12 + 40 + 6
        // = 58.
        int docH = doc.isEmpty() ? 0 : 12 + doc.size() * 10 + 6;
        h = 8 + searchH + 4 + listH + docH + 6;
        x = (screenW - w) / 2;
        y = (screenH - h) / 2;
        Theme.panel(g, x, y, w, h, Theme.ACCENT);

        int sx = x + 6, sy = y + 6;
        Theme.inset(g, sx, sy, w - 12, searchH);
        String prompt = "> " + query;
        g.drawString(font, prompt, sx + 4, sy + 4, Theme.TEXT, false);
        // The caret block sits just past the end of the prompt text.
        int caretX = sx + 6 + font.width(prompt);
        g.fill(caretX, sy + 3, caretX + 4, sy + searchH - 3, Theme.ACCENT);

        listX = x + 4;
        listY = sy + searchH + 4;
        listW = w - 8;
        for (int i = 0; i < listRows; i++) {
            int idx = scroll + i;
            if (idx >= filtered.size()) break;
            Entry e = filtered.get(idx);
            int ry = listY + i * ROW_H;
            boolean hovered = mx >= listX && mx < listX + listW && my >= ry && my < ry + ROW_H;
            if (idx == sel) {
                g.fill(listX, ry, listX + listW, ry + ROW_H, Theme.ROW_SELECTED);
            } else if (hovered) {
                g.fill(listX, ry, listX + listW, ry + ROW_H, Theme.ROW_HOVER);
            }
            // The detail takes at most two fifths of the list width and the label gets what is
            // left to its left; with listW 500 the detail is capped at 200 px.
            int detailMax = Math.min(font.width(e.detail()), listW * 2 / 5);
            String detailShown = font.plainSubstrByWidth(e.detail(), detailMax);
            int detailX = listX + listW - 4 - font.width(detailShown);
            int labelMax = Math.max(0, (detailX - (listX + 4)) - 4);
            String labelShown = font.plainSubstrByWidth(e.label(), labelMax);
            g.drawString(font, labelShown, listX + 4, ry + 2,
                    idx == sel || hovered ? Theme.TEXT : Theme.TEXT_DIM, false);
            if (!detailShown.isEmpty()) g.drawString(font, detailShown, detailX, ry + 2, Theme.TEXT_MUTED, false);
        }
        if (filtered.isEmpty()) {
            g.drawString(font, "No matches", listX + 4, listY + 2, Theme.TEXT_MUTED, false);
        }

        if (!doc.isEmpty()) {
            int dy = listY + listH + 6;
            // The heading of the doc area repeats the selected entry's detail.
            g.drawString(font, font.plainSubstrByWidth(selEntry.detail(), w - 16), x + 8, dy, Theme.ACCENT, false);
            for (int i = 0; i < doc.size(); i++) {
                g.drawString(font, doc.get(i), x + 8, dy + 12 + i * 10, Theme.TEXT_DIM, false);
            }
        }

        g.pose().popPose();
    }

    private List<String> docLines(Font font, Entry e) {
        // Placeholder entries have an empty insert and get no doc area.
        if (e == null || e.insert().isEmpty()) return List.of();
        if (recipes) {
            // The selected recipe's JSON, fetched once and clipped so the panel stays bounded.
            String json = jsonCache.computeIfAbsent(e.insert(), id -> {
                String j = GameState.recipeJsonById(id);
                return j == null ? "" : j;
            });
            if (json.isEmpty()) return List.of();
            List<String> out = new ArrayList<>();
            String[] lines = json.split("\n");
            for (String ln : lines) {
                out.add(font.plainSubstrByWidth(ln, w - 16));
                // Once 12 lines are collected and the JSON is longer, "..." is appended, so at
                // most 13 lines are shown.
                if (out.size() >= 12 && lines.length > 12) {
                    out.add("...");
                    break;
                }
            }
            return out;
        }
        // Index docs are wrapped to at most four lines.
        return e.doc().isEmpty() ? List.of() : wrap(font, e.doc(), w - 16, 4);
    }

    /**
     * Greedy word wrap: take the widest prefix that fits, break at its last space, and hard-break
     * at the width when there is no usable space; text beyond maxLines is dropped.
     */
    private static List<String> wrap(Font font, String text, int maxWidth, int maxLines) {
        List<String> out = new ArrayList<>();
        String rest = text;
        while (!rest.isEmpty() && out.size() < maxLines) {
            String line = font.plainSubstrByWidth(rest, maxWidth);
            // The whole remainder fits, so it becomes the final line.
            if (line.length() == rest.length()) {
                out.add(line);
                break;
            }
            int breakAt = line.lastIndexOf(' ');
            // A space at index 0 would give an empty line and no progress, so it is treated like
            // no space.
            if (breakAt <= 0) breakAt = line.length();
            out.add(rest.substring(0, breakAt));
            // stripLeading drops the space at the break so the next line does not start with it.
            rest = rest.substring(breakAt).stripLeading();
        }
        return out;
    }
}
