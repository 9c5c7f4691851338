/*
 * Builds a flat list of rows from the symbol index held by IntelStore and shows it in a scrolling
 * panel. reload fills the full list, with a header row before the globals, events and type
 * members, and each filter change rebuilds the visible subset from that full list. Rendering,
 * tooltips and clicks all index into the filtered list, so row indexes from the base scroll panel
 * refer to visible rows, not to the full list. Clicking a non-header row passes its insert text to
 * onInsert.
 */
package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.SymbolIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Flat, filterable list of globals / events / type members. */
final class ApiBrowserPanel extends ScrollPanel {

    /**
     * Header rows carry empty insert and detail text, so clicks and tooltips do nothing for them.
     */
    private record Row(String label, String insert, String detail, boolean header) {}

    private final List<Row> all = new ArrayList<>();
    private final List<Row> filtered = new ArrayList<>();
    private String query = "";

    Consumer<String> onInsert = s -> {};

    ApiBrowserPanel() {
        super(11);
        // reload ends by filtering, so the visible list is filled before the first render.
        reload();
    }

    void reload() {
        all.clear();
        IntelStore store = IntelStore.get();
        if (!store.ready()) {
            all.add(new Row("Launch once with KubeJS to build the index", "", "", true));
            refilter();
            return;
        }
        SymbolIndex idx = store.index();
        all.add(new Row("Globals", "", "", true));
        // Copying into a TreeMap sorts the names alphabetically; the mapped value becomes the
        // detail shown as a tooltip.
        for (var g : new TreeMap<>(idx.globals).entrySet()) {
            all.add(new Row("  " + g.getKey(), g.getKey(), g.getValue(), false));
        }
        all.add(new Row("Events", "", "", true));
        for (String e : new TreeMap<>(idx.events).keySet()) {
            // Events have no separate detail, so the event name serves as insert text and tooltip
            // alike.
            all.add(new Row("  " + e, e, e, false));
        }
        all.add(new Row("Types", "", "", true));
        for (SymbolIndex.Type t : new TreeMap<>(idx.types).values()) {
            for (SymbolIndex.Member m : t.members()) {
                // The label shows Type.member, but only the bare member name is inserted; types
                // are ordered by their map key.
                all.add(new Row("  " + t.name() + "." + m.name(), m.name(), m.signature(), false));
            }
        }
        refilter();
    }

    void setFilter(String q) {
        // A null query becomes empty, which matches every row; scroll resets so the view cannot
        // sit past the end of a shorter list.
        this.query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        this.scroll = 0;
        refilter();
    }

    private void refilter() {
        filtered.clear();
        for (Row r : all) {
            // Headers always pass, so a query with no matches still leaves the section headers
            // visible.
            if (r.header() || query.isEmpty() || r.label().toLowerCase(Locale.ROOT).contains(query)) {
                filtered.add(r);
            }
        }
    }

    /**
     * Counts header rows as well as symbols.
     */
    int total() { return all.size(); }

    int shown() { return filtered.size(); }

    /** Tooltip lines for a visible row index (the row's detail text). */
    List<Component> tooltipFor(int index) {
        if (index < 0 || index >= filtered.size()) return List.of();
        Row r = filtered.get(index);
        return r.detail().isEmpty() ? List.of() : List.of(Component.literal(r.detail()));
    }

    @Override
    protected int rowCount() { return filtered.size(); }

    @Override
    protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW,
                             boolean hovered, int mouseX, int mouseY) {
        Row r = filtered.get(index);
        int color = r.header() ? Theme.ACCENT : (hovered ? Theme.TEXT : Theme.TEXT_DIM);
        // Labels are clipped to the row width rather than wrapped.
        g.drawString(font, font.plainSubstrByWidth(r.label(), rowW), rowX, rowY + 2, color, false);
    }

    @Override
    protected void onRowClick(int index, double mouseX, double mouseY, int button) {
        Row r = filtered.get(index);
        if (!r.header() && !r.insert().isEmpty()) onInsert.accept(r.insert());
    }

    int hovered(double mx, double my) { return hoveredRow(mx, my); }
}
