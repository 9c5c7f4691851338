package dev.pellatec.kubejsstudio.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Searchable, sortable list of registry ids with icon rows. Click selects a row;
 * right-click on a managed row requests its removal.
 */
final class IdBrowserPanel extends ScrollPanel {

    /** Sort orders; the label doubles as the compact toolbar button text. */
    enum Sort {
        ID_ASC("A-Z"),
        ID_DESC("Z-A"),
        MOD("Mod"),
        MODIFIED("Modified");

        final String label;

        Sort(String label) {
            this.label = label;
        }
    }

    /**
     * One row. `managed` marks Studio-overridden entries, which are drawn in the
     * success color.
     */
    record Entry(String id, String label, String namespace, ItemStack icon, boolean managed) {}

    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> filtered = new ArrayList<>();
    private String query = "";
    private Sort sort = Sort.ID_ASC;

    String selectedId = "";
    Consumer<Entry> onSelect = e -> {};
    Consumer<Entry> onRemove = e -> {};

    IdBrowserPanel(int rowHeight) {
        super(rowHeight);
    }

    void setEntries(List<Entry> entries) {
        all.clear();
        all.addAll(entries);
        refilter();
    }

    void setFilter(String q) {
        // Null counts as no filter. The query is lowercased once here, so matches() only has to
        // lowercase the label, while ids are compared exactly as stored.
        this.query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        // The filtered list can shrink below the old scroll offset, so scrolling restarts at the
        // top.
        this.scroll = 0;
        refilter();
    }

    void setSort(Sort s) {
        this.sort = s;
        this.scroll = 0;
        refilter();
    }

    Sort sort() {
        return sort;
    }

    /** Compact label of the active sort, for the toolbar's cycle button. */
    String sortLabel() {
        return sort.label;
    }

    int total() {
        return all.size();
    }

    int shown() {
        return filtered.size();
    }

    private void refilter() {
        filtered.clear();
        for (Entry e : all) {
            if (matches(e)) {
                filtered.add(e);
            }
        }
        // Sorting runs after filtering, so only the rows shown are ordered.
        filtered.sort(comparator());
    }

    /** The active order; ties always fall back to id so listings stay stable. */
    private Comparator<Entry> comparator() {
        return switch (sort) {
            case ID_ASC -> Comparator.comparing(Entry::id);
            case ID_DESC -> Comparator.comparing(Entry::id).reversed();
            case MOD -> Comparator.comparing(Entry::namespace).thenComparing(Entry::id);
            // Managed rows come first because false sorts before true under Boolean ordering.
            case MODIFIED -> Comparator.<Entry, Boolean>comparing(e -> !e.managed()).thenComparing(Entry::id);
        };
    }

    /**
     * Filter: free text substring-matches the id or its label; tokens starting with '@'
     * hit the namespace only - `@create powered` narrows the create namespace to "powered".
     */
    private boolean matches(Entry e) {
        if (query.isEmpty()) {
            return true;
        }
        // Every token must match; one miss rejects the row. A bare "@" leaves an empty suffix,
        // which every namespace contains.
        for (String tok : query.split("\\s+")) {
            if (tok.isEmpty()) {
                continue;
            }
            boolean ok = tok.startsWith("@")
                    ? e.namespace().contains(tok.substring(1))
                    : (e.id().contains(tok) || e.label().toLowerCase(Locale.ROOT).contains(tok));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Hover tooltip content for the row under `index`. */
    List<Component> tooltipFor(int index) {
        // The index is into the filtered rows, not into all entries.
        Entry e = filtered.get(index);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(e.label()));
        if (e.managed()) {
            lines.add(Component.literal("Overridden by KubeJS Studio").withStyle(ChatFormatting.GREEN));
            lines.add(Component.literal("Right-click to queue a reset to normal")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** Row index under the mouse, or -1; lets callers special-case hovered rows. */
    int hovered(double mx, double my) {
        return hoveredRow(mx, my);
    }

    @Override
    protected int rowCount() {
        return filtered.size();
    }

    @Override
    protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW,
            boolean hovered, int mouseX, int mouseY) {
        Entry e = filtered.get(index);
        boolean selected = e.id().equals(selectedId);
        if (selected) {
            // The highlight starts 4px left of the row so it also covers the row's left padding.
            g.fill(rowX - 4, rowY, rowX - 4 + w, rowY + rowHeight, Theme.ROW_SELECTED);
        }
        int textX = rowX;
        if (!e.icon().isEmpty()) {
            g.renderItem(e.icon(), rowX, rowY + 1);
            // Item icons are 16px wide, so the text starts 20px in to leave a 4px gap.
            textX = rowX + 20;
        }
        // Color carries identity: accent = selected, green = managed, else hover cue.
        int color = selected ? Theme.ACCENT
                : e.managed() ? Theme.SUCCESS : (hovered ? Theme.TEXT : Theme.TEXT_DIM);
        // Centers the 8px font line. For example, rowHeight 18 gives an offset of 5.
        int textY = rowY + (rowHeight - 8) / 2;
        // The label is cut to the width left after the icon, minus a 2px margin.
        g.drawString(font, font.plainSubstrByWidth(e.label(), rowW - (textX - rowX) - 2),
                textX, textY, color, false);
    }

    @Override
    protected void onRowClick(int index, double mouseX, double mouseY, int button) {
        Entry e = filtered.get(index);
        // Button 1 is right-click. Right-clicking an unmanaged row does nothing and does not
        // select it.
        if (button == 1) {
            if (e.managed()) {
                onRemove.accept(e);
            }
        } else {
            onSelect.accept(e);
        }
    }
}
