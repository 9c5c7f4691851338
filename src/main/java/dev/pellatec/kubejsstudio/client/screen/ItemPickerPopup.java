package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Item/tag picker popup, backed by the cached registry rows.
 * It searches registry ids and, when allowed, the registered tags (`#namespace:path`).
 */
final class ItemPickerPopup extends ScrollPanel {

    /** A pickable row: icon, id to commit, display name for search. */
    private record Row(ItemStack stack, String id, String name, boolean tag) {}

    static final int TAG_COLOR = 0xFFFFD24D;

    private final List<Row> items = new ArrayList<>();
    private final List<Row> tags = new ArrayList<>();
    private final List<Row> filtered = new ArrayList<>();
    /** tag id -> member stacks, for the rotating preview icon. */
    private final Map<String, List<ItemStack>> tagCache = new HashMap<>();
    private boolean visible;
    private boolean allowTags;
    private String registry = "item";
    private String query = "";
    /** Commit a chosen item or tag id. */
    Consumer<String> onPick = id -> {};
    /** Commit every member of a tag at once (right-click a tag row), or null to disable. */
    Consumer<String> onPickTagMembers;

    ItemPickerPopup() {
        super(18);
        useRegistry("item");
    }

    /** Rebuild the rows for a registry's cached contents. */
    void useRegistry(String registry) {
        this.registry = registry;
        items.clear();
        tags.clear();
        // Cached member lists belong to the previous registry.
        tagCache.clear();
        for (GameState.Entry e : GameState.entries(registry)) {
            // Rows without an icon search by their id instead.
            String name = e.icon().isEmpty() ? e.id() : e.icon().getHoverName().getString();
            items.add(new Row(e.icon(), e.id(), name, false));
        }
        for (GameState.ItemTagOption t : GameState.tagOptions(registry)) {
            // Drops the leading '#', so tag rows search by namespace:path.
            tags.add(new Row(t.icon(), t.id(), t.id().substring(1), true));
        }
        refilter();
    }

    boolean visible() {
        return visible;
    }

    /** Open below-anchored at `(nearX, nearY)`, clamped on-screen. Tags included when allowed. */
    void open(int screenW, int screenH, int nearX, int nearY, boolean allowTags) {
        this.allowTags = allowTags;
        // The popup is 190 wide and at most 200 tall, always 30 less than the screen height.
        int pw = 190, ph = Math.min(200, screenH - 30);
        // Keeps a 4px margin. For example, screenW 320 and nearX 300 give min(300, 126) = 126.
        int px = Math.max(4, Math.min(nearX, screenW - pw - 4));
        // The floor of 24 leaves room for the search field drawn 21px above the rows.
        int py = Math.max(24, Math.min(nearY, screenH - ph - 4));
        bounds(px, py, pw, ph);
        // Each open starts with an empty query.
        query = "";
        refilter();
        visible = true;
    }

    void close() {
        visible = false;
    }

    private void refilter() {
        String q = query.toLowerCase(Locale.ROOT).trim();
        filtered.clear();
        match(items, q);
        // Tags are listed after items, and only when tags are allowed.
        if (allowTags) {
            match(tags, q);
        }
        // The row count changed, so the old scroll offset may be past the end.
        scroll = 0;
    }

    private void match(List<Row> src, String q) {
        for (Row r : src) {
            // The query is already lowercased. Ids are compared as stored, and names are
            // lowercased.
            if (q.isEmpty() || r.id().contains(q) || r.name().toLowerCase(Locale.ROOT).contains(q)) {
                filtered.add(r);
            }
        }
    }

    /** Draws the popup: search field above the scrolling rows. */
    void renderPopup(GuiGraphics g, Font font, int mx, int my) {
        if (!visible) {
            return;
        }
        // The frame extends 21px above the rows to enclose the search field.
        Theme.panel(g, x - 3, y - 21, w + 6, h + 24, Theme.ACCENT);
        g.fill(x, y - 17, x + w, y - 3, Theme.INSET_BG);
        g.renderOutline(x, y - 17, w, 14, Theme.ACCENT);
        boolean empty = query.isEmpty();
        String hint = allowTags
                ? (onPickTagMembers != null ? "search  (right-click #tag: all members)" : "type to search  (#tags ok)")
                : "type to search";
        String shown = font.plainSubstrByWidth(empty ? hint : query, w - 12);
        g.drawString(font, shown, x + 4, y - 13, empty ? Theme.TEXT_MUTED : Theme.TEXT, false);
        if (blink()) {
            // The caret sits after the visible text, or at the start while the hint shows.
            int cx = x + 4 + (empty ? 0 : font.width(shown));
            g.fill(cx, y - 14, cx + 1, y - 5, Theme.TEXT);
        }
        render(g, font, mx, my);
    }

    private static boolean blink() {
        // Toggles every 530ms.
        return (System.currentTimeMillis() / 530) % 2 == 0;
    }

    @Override
    protected int rowCount() {
        return filtered.size();
    }

    @Override
    protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW,
            boolean hovered, int mouseX, int mouseY) {
        Row row = filtered.get(index);
        ItemStack icon = row.stack();
        if (row.tag()) {
            // Tag rows preview their members, cycling so the icon hints at what the tag contains.
            List<ItemStack> members = tagCache.computeIfAbsent(row.id(), id -> GameState.tagStacks(registry, id));
            if (!members.isEmpty()) {
                // Advances every 900ms. The modulo keeps the index inside the member list.
                icon = members.get((int) ((System.currentTimeMillis() / 900) % members.size()));
            }
        }
        if (!icon.isEmpty()) {
            g.renderItem(icon, rowX, rowY + 1);
        }
        int color = row.tag() ? TAG_COLOR : (hovered ? Theme.TEXT : Theme.TEXT_DIM);
        String label = row.tag() ? row.id() : row.name();
        g.drawString(font, font.plainSubstrByWidth(label, rowW - 22), rowX + 20, rowY + 5, color, false);
    }

    @Override
    protected void onRowClick(int index, double mouseX, double mouseY, int button) {
        Row row = filtered.get(index);
        // Right-click a tag row to commit all of its members.
        if (button == 1 && row.tag() && onPickTagMembers != null) {
            onPickTagMembers.accept(row.id());
            close();
            return;
        }
        // Any other click, including right-click on a tag when members can't be picked, commits
        // the id.
        onPick.accept(row.id());
        close();
    }

    /** Stack under the cursor, or EMPTY. */
    ItemStack hoveredStack(double mx, double my) {
        int i = hoveredRow(mx, my);
        // Tag rows return their fixed stack, not the rotating preview icon.
        return i < 0 ? ItemStack.EMPTY : filtered.get(i).stack();
    }

    /** The hovered row's tag id, or null when not over a tag row. */
    String hoveredTag(double mx, double my) {
        int i = hoveredRow(mx, my);
        return i >= 0 && filtered.get(i).tag() ? filtered.get(i).id() : null;
    }

    /** Mouse routing while open; returns whether the click was swallowed. */
    boolean click(double mx, double my, int button) {
        if (!visible) {
            return false;
        }
        // Clicks on the search header are swallowed but do nothing.
        if (mx >= x - 3 && mx < x + w + 3 && my >= y - 21 && my < y) {
            return true;
        }
        if (inside(mx, my)) {
            mouseClicked(mx, my, button);
            return true;
        }
        // A click outside closes the popup and is still swallowed, so it doesn't reach widgets
        // underneath.
        close();
        return true;
    }

    boolean scrolled(double mx, double my, double delta) {
        return visible && mouseScrolled(mx, my, delta);
    }

    boolean charTyped(char c) {
        // Control characters are ignored. Backspace is handled in keyPressed.
        if (!visible || c < ' ') {
            return false;
        }
        query += c;
        refilter();
        return true;
    }

    boolean keyPressed(int code) {
        if (!visible) {
            return false;
        }
        if (code == GLFW.GLFW_KEY_ESCAPE) {
            close();
        } else if (code == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) {
            // Removes one UTF-16 char.
            query = query.substring(0, query.length() - 1);
            refilter();
        }
        // Consume all keys while open.
        return true;
    }
}
