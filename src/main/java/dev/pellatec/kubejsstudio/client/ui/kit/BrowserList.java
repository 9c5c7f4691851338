package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The shared virtualized Browser list: search box + sort dropdown over a
 * VirtualScrollerView of icon + label rows. Search tokens: free text filters the
 * id/label; {@code @foo} matches the mod namespace. Left-click selects; a right
 * click on a managed row requests a reset (onResetRequest).
 */
public final class BrowserList extends UIElement {
    /** {@code icons} empty ⇒ a reserved EMPTY slot keeps labels aligned. */
    public record Entry(String id, String label, String namespace, List<ItemStack> icons, boolean managed) {
        /** Single-stack convenience - no icon when the stack is empty. */
        public Entry(String id, String label, String namespace, ItemStack icon, boolean managed) {
            this(id, label, namespace, icon.isEmpty() ? List.of() : List.of(icon), managed);
        }
    }

    /**
     * The label is lowercased once per entry, so filtering does not lowercase it on every
     * keystroke.
     */
    private record Keyed(Entry entry, String labelLower) {}

    enum Sort {
        ID_ASC("A-Z"), ID_DESC("Z-A"), MOD("Mod"), MODIFIED("Modified");
        final String label;
        Sort(String label) { this.label = label; }
    }

    /**
     * Used both as the fixed virtual item height and as the row layout height, so the two must
     * agree. The overscan is 3 rows, 42 px.
     */
    static final int ROW_H = 14;

    private final VirtualScrollerView<Entry> list = new VirtualScrollerView<>();
    private final Consumer<String> onSelect;
    private final Consumer<String> onResetRequest;
    private final List<Keyed> all = new ArrayList<>();
    private final List<Entry> filtered = new ArrayList<>();

    private final TextField searchField = new TextField();

    private String query = "";
    private Sort sort = Sort.ID_ASC;
    private String selectedId = "";
    private float lastViewportH = -1f;
    private String prevQuery = "";
    private List<Keyed> prevFiltered = List.of();
    private boolean searchDirty;
    private long searchAt;

    /** Up to this many entries the filter is instant; above it debounced to avoid per-keystroke stutter. */
    private static final int DEBOUNCE_ENTRIES = 2000;
    private static final long DEBOUNCE_MS = 80L;

    public BrowserList(Consumer<String> onSelect, Consumer<String> onResetRequest) {
        this.onSelect = onSelect;
        this.onResetRequest = onResetRequest;
        layout(l -> { l.flex(1f); l.flexDirection(FlexDirection.COLUMN); l.gapAll(4f); });

        searchField.textFieldStyle(s -> s.placeholder(Component.literal("search  @mod, name")));
        searchField.setTextResponder(this::onSearch);
        searchField.style(s -> s.tooltips("Search the list (Ctrl+F)"));
        searchField.layout(l -> l.flexGrow(1f));

        var sortSel = new Selector<Sort>();
        sortSel.setCandidateUIProvider(UIElementProvider.text(s -> Component.literal(s == null ? "" : s.label)));
        sortSel.setCandidates(List.of(Sort.values()));
        sortSel.setValue(sort, false);
        // prevQuery is cleared so the refilter starts from all; prevFiltered still holds the old
        // order.
        sortSel.setOnValueChanged(s -> { sort = s; resort(); prevQuery = ""; refilter(); });
        sortSel.layout(l -> l.width(90f));

        var controls = new UIElement().layout(l -> { l.flexDirection(FlexDirection.ROW); l.gapAll(4f); });
        controls.addChildren(searchField);
        controls.addChildren(sortSel);

        list.virtualScrollerViewStyle(s -> s.itemHeightMode(VirtualItemHeightMode.FIXED).estimatedItemHeight(ROW_H).overscanPixels(3 * ROW_H));
        list.setItemUIProvider(item -> row(item));
        list.layout(l -> l.flex(1f).widthPercent(100));
        list.addClass("list-inset");
        // Refresh the visible rows when the viewport's height changes.
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        list.addEventListener("tick", e -> tickSearch());

        addChildren(controls, list);
    }

    public String selected() { return selectedId; }

    /** Focus the search field. */
    public void focusSearch() { searchField.focus(); }

    /** Current search text. */
    public String search() { return searchField.getValue(); }

    /** Replace the search text. */
    public void setSearch(String q) { searchField.setText(q); }

    /** Programmatically select the entry {@code id} (no-op if it isn't in the list). */
    public void selectEntry(String id) {
        for (var k : all) {
            if (k.entry.id().equals(id)) {
                selectedId = id;
                onSelect.accept(id);
                list.refreshVisibleItems();
                return;
            }
        }
    }

    public void setEntries(List<Entry> entries) {
        all.clear();
        // Locale.ROOT matches the lowercasing of the query in onSearch.
        for (var e : entries) all.add(new Keyed(e, e.label().toLowerCase(Locale.ROOT)));
        resort();
        // Cleared so stale matches from the old entries are not used for narrowing.
        prevQuery = "";
        refilter();
    }

    /** Re-sort the backing list by the selected order. */
    private void resort() { all.sort(Comparator.comparing(Keyed::entry, comparator())); }

    public void reset() {
        selectedId = "";
        query = "";
        prevQuery = "";
        searchDirty = false;
        searchField.setText("");
    }

    private void onSearch(String q) {
        query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        // Each keystroke restarts the wait, so a large list refilters only once typing pauses for
        // 80 ms.
        if (all.size() > DEBOUNCE_ENTRIES) { searchDirty = true; searchAt = Util.getMillis(); }
        else refilter();
    }

    /** Fires the debounced refilter once typing pauses (looping {@code tick}). */
    private void tickSearch() {
        if (searchDirty && Util.getMillis() - searchAt >= DEBOUNCE_MS) {
            searchDirty = false;
            refilter();
        }
    }

    /** The search box filters as you type: free text matches the id or label, "@mod" the namespace. */
    private void refilter() {
        // Incremental narrowing: extending the query only NARROWS the matched
        // set, so re-test the last result instead of the whole list.
        boolean narrow = !prevQuery.isEmpty() && query.startsWith(prevQuery);
        List<Keyed> source = narrow ? prevFiltered : all;
        filtered.clear();
        var next = new ArrayList<Keyed>();
        for (var k : source) {
            if (matches(k)) { filtered.add(k.entry); next.add(k); }
        }
        prevQuery = query;
        prevFiltered = next;
        // Copied because filtered is cleared and refilled on the next refilter.
        list.setItems(List.copyOf(filtered));
        // Jumps to the top after every filter change.
        list.scrollToTop();
    }

    private boolean matches(Keyed k) {
        if (query.isEmpty()) return true;
        var e = k.entry;
        // Tokens are split on whitespace and all of them must match. "@" alone matches every
        // namespace.
        for (var tok : query.split("\\s+")) {
            if (tok.isEmpty()) continue;
            boolean ok;
            if (tok.startsWith("@")) ok = e.namespace().contains(tok.substring(1));
            else ok = e.id().contains(tok) || k.labelLower.contains(tok);
            if (!ok) return false;
        }
        return true;
    }

    private Comparator<Entry> comparator() {
        return switch (sort) {
            case ID_ASC -> Comparator.comparing(Entry::id);
            case ID_DESC -> Comparator.comparing(Entry::id).reversed();
            case MOD -> Comparator.comparing(Entry::namespace).thenComparing(Entry::id);
            // Managed entries come first, then entries are ordered by id.
            case MODIFIED -> Comparator.<Entry>comparingInt(e -> e.managed() ? 0 : 1).thenComparing(Entry::id);
        };
    }

    private UIElement row(Entry e) {
        // Selection is baked in when the row is built, so selection changes need
        // refreshVisibleItems to restyle rows.
        boolean sel = e.id().equals(selectedId);
        var r = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW); l.alignItems(AlignItems.CENTER);
            l.widthPercent(100); l.height(ROW_H); l.gapAll(4f); l.paddingLeft(2f);
        }).addClass("id-row");
        if (sel) r.addClass("id-row-sel");
        // Icon slot - an empty one still reserves its 12px so labels stay aligned.
        var icon = new UIElement().layout(l -> { l.width(12f); l.height(12f); l.flexShrink(0f); });
        if (!e.icons().isEmpty()) {
            icon.style(s -> s.backgroundTexture(new ItemStackTexture(e.icons().toArray(ItemStack[]::new))));
        }
        else icon.addClass("member-icon-empty");
        r.addChild(icon);
        // Labels are cropped rather than wrapped so rows keep their fixed height.
        var label = new Label().setText(e.label(), false);
        label.addClass(sel ? "id-selected" : e.managed() ? "id-override" : "muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1f).flexShrink(1f));
        r.addChild(label);
        r.addEventListener("mouseDown", ev -> {
            // A right click only acts on managed rows, a left click selects, and other buttons are
            // ignored.
            if (ev.button == 1) {
                if (e.managed()) onResetRequest.accept(e.id());
            } else if (ev.button == 0) { selectedId = e.id(); onSelect.accept(e.id()); list.refreshVisibleItems(); }
        });
        return r;
    }

    /** Refresh rows whenever the viewport gets a new, non-zero height. */
    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // Zero height, before layout, is skipped. The initial -1 guarantees the first real height
        // triggers a refresh.
        if (h > 0 && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
