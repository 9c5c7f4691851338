/*
 * Lets the user pick an item or block from the left browser, shows each of its properties beside
 * the value it started from, and turns edits into operations queued in the shared Workspace.
 * loadTarget fills the vanilla and values maps from GameState, then overlays queued SetProperty
 * and block EditTag operations. The PropList rows render and edit values, and queue() diffs values
 * against vanilla: changed mining CHOICE fields become block tag edits and all other changed
 * fields go into one SetProperty. Layout is computed in init(), which reruns on every
 * rebuildWidgets (mode switch, side-list toggle, drag resize); the resizing flag keeps drags from
 * rescanning the registry. One instance is cached statically, and the GUI scale is capped while it
 * is open and restored in removed().
 */
package dev.pellatec.kubejsstudio.client.screen;

import com.mojang.blaze3d.platform.Window;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.op.SetProperty.Kind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Properties tab: browse items/blocks, edit Tool stats and KubeJS mining keys.
 * Edits queue a {@link SetProperty}; Apply writes the KubeJS file and runs
 * {@code /reload}.
 */
public final class PropertiesScreen extends Screen {

    private static final int PAD = 8;
    private static final int TITLE_H = 24;
    /**
     * Width of the left list when collapsed; also passed to the resizer as its collapsed width.
     */
    private static final int SIDE_RAIL = 18;

    /**
     * Kept across opens so the chosen target, unqueued edits and browser state survive switching
     * tabs.
     */
    private static PropertiesScreen cached;

    /**
     * Returns the single cached instance, creating it on first call; the parent passed on later
     * calls is ignored because the cached screen keeps the one it was built with.
     */
    static PropertiesScreen open(WorkspaceScreen parent) {
        if (cached == null) cached = new PropertiesScreen(parent);
        return cached;
    }

    /** Drops the cached screen (see {@link WorkspaceScreen#forget}). */
    static void forget() { cached = null; }

    /**
     * Passed to WorkspaceScreen.go when a tab is clicked.
     */
    private final WorkspaceScreen parent;

    private StudioTabs tabs;

    // left: items/blocks picker
    private final IdBrowserPanel browser = new IdBrowserPanel(14);
    /**
     * Shared by the sort menu, the CHOICE value picker and the theme picker; each opener replaces
     * onSelect before opening it.
     */
    private final DropdownPopup dropdown = new DropdownPopup();
    // shared bottom docks
    private final PendingChangesPanel pending = new PendingChangesPanel();
    private final PendingBar pendingBar = new PendingBar();
    /**
     * True only inside liveResize, so init() can tell a drag rebuild from a real layout change.
     */
    private boolean resizing;
    private final PropList propList = new PropList();
    private final PanelResizer listResize = new PanelResizer(false);

    /**
     * Restored from Prefs.propsBlocks at the start of every init().
     */
    private Kind mode = Kind.ITEM;
    private String targetId = "";
    private List<PropertyField> fields = List.of();
    /**
     * Baseline per field, read from the game and possibly moved by queued block tag edits; a field
     * counts as changed when values differs from it.
     */
    private final Map<PropertyField, String> vanilla = new EnumMap<>(PropertyField.class);
    /**
     * What the rows show and edit; queue() compares it field by field against vanilla.
     */
    private final Map<PropertyField, String> values = new EnumMap<>(PropertyField.class);

    /**
     * Field currently being typed into, or null; while set, typed text lives in editBuf and
     * reaches values only through commitEdit.
     */
    private PropertyField editKey;
    private String editBuf = "";

    /**
     * Both lists are filled only in block mode and are empty in item mode; they supply the CHOICE
     * dropdown options and decide which field a queued tag edit moves.
     */
    private List<String> toolTags = List.of();   // mineable/* — harvest + speed scope
    private List<String> tierTags = List.of();   // needs_*_tool — required mining tier

    private String status = "Pick an item or block, then click a value to edit it";
    private int statusColor = Theme.TEXT_DIM;

    private EditBox searchBox;
    private FlatButton sortBtn;
    private FlatButton resetBtn;
    private FlatButton itemsBtn;
    private FlatButton blocksBtn;

    /**
     * Ids that already have an override; drives the browser marks, whether Reset is enabled and
     * the status shown on load.
     */
    private Set<String> managed = Set.of();

    // layout (set in init)
    private int winX, winY, winW, winH, contentTop;
    private int leftX, leftW, rightX, rightW, bottomTop;
    private int headerY, bannerY, statusY, listTop;

    public PropertiesScreen(WorkspaceScreen parent) {
        super(Component.literal("KubeJS Studio"));
        this.parent = parent;
    }

    /**
     * Runs on first open and again on every rebuildWidgets, so all widgets and positions are
     * recomputed from the current size and Prefs each time.
     */
    @Override
    protected void init() {
        // Must come first: it changes the GUI scale and resets width and height, which every
        // layout value below uses.
        applyScale();
        if (Prefs.tab != StudioTabs.PROPS) { Prefs.tab = StudioTabs.PROPS; Prefs.save(); }
        mode = Prefs.propsBlocks ? Kind.BLOCK : Kind.ITEM;

        winX = 6; winY = 6; winW = width - 12; winH = height - 12;
        int winRight = winX + winW;

        contentTop = winY + TITLE_H + StudioTabs.TAB_H + 6;
        // Pending changes is a shared, drag-resizable/collapsible bottom bar
        // (PendingBar) that always reserves the workspace floor and the shared
        // PendingChangesPanel when open.
        int bottomBarH = 22;
        // The pending bar may grow only until about 100 pixels of content area remain above it,
        // after the padding and the 10 pixel gap.
        int pendingMax = winY + winH - PAD - contentTop - 10 - 100;
        // Collapsed keeps just the 22 pixel header row; expanded uses the saved height clamped to
        // pendingMax.
        int bottomH = Prefs.pendingCollapsed ? bottomBarH
            : PendingBar.clampHeight(Prefs.pendingHeight, pendingMax);
        bottomTop = winY + winH - PAD - bottomH;
        int areaBottom = bottomTop - 10;

        leftX = winX + PAD;
        // Left rail: resizable/collapsible via the shared PanelResizer.
        int listMax = Math.min(340, winW / 3);
        // Saved width clamped to 150..listMax; for example winW 900 gives listMax 300, so a saved
        // 400 becomes 300 and a saved 100 becomes 150.
        int listFullW = Math.max(150, Math.min(listMax, Prefs.sideListW));
        leftW = Prefs.sideListCollapsed ? SIDE_RAIL : listFullW;
        rightX = leftX + leftW + 10;
        rightW = winRight - PAD - rightX;
        listResize.layout(leftX, leftW, contentTop - 4, areaBottom,
            150, listMax, SIDE_RAIL, Prefs.sideListCollapsed);

        tabs = new StudioTabs(font, StudioTabs.PROPS, t -> WorkspaceScreen.go(t, parent));
        tabs.layout(winX, winY, winW);
        tabs.onTheme = () -> Themes.openPicker(dropdown, tabs.themeX(),
            contentTop - 4, width, height);

        // Collapsed mode nulls the left widgets so render, tooltips and openSort know they are
        // absent, and shows a DockRail whose click expands the list again.
        if (Prefs.sideListCollapsed) {
            itemsBtn = null; blocksBtn = null; sortBtn = null; searchBox = null;
            addRenderableWidget(new DockRail(leftX, contentTop - 4, leftW,
                areaBottom - (contentTop - 4),
                () -> mode == Kind.BLOCK ? "Blocks" : "Items", b -> toggleSideList()));
        } else {
            // Two buttons side by side inside 3 pixel insets with a 4 pixel gap; leftW 200 gives
            // each button 95 pixels.
            int half = (leftW - 6 - 4) / 2;
            itemsBtn = new FlatButton(leftX + 3, contentTop, half, 16,
                Component.literal("Items"), b -> setMode(Kind.ITEM));
            itemsBtn.selected = mode == Kind.ITEM;
            itemsBtn.help = "Edit item properties";
            addRenderableWidget(itemsBtn);
            blocksBtn = new FlatButton(leftX + 3 + half + 4, contentTop, half, 16,
                Component.literal("Blocks"), b -> setMode(Kind.BLOCK));
            blocksBtn.selected = mode == Kind.BLOCK;
            blocksBtn.help = "Edit block properties";
            addRenderableWidget(blocksBtn);
            sortBtn = new FlatButton(leftX + 3, contentTop + 20, leftW - 6, 16,
                Component.literal("Sort: " + browser.sortLabel()), b -> openSort());
            sortBtn.help = "Change the sort order";
            addRenderableWidget(sortBtn);
            // Read from the old box before it is replaced so the query survives a rebuild; after a
            // collapse searchBox is null and the query starts empty.
            String keepSearch = searchBox == null ? "" : searchBox.getValue();
            searchBox = new EditBox(font, leftX + 3, contentTop + 40, leftW - 6, 16,
                Component.literal("search"));
            searchBox.setHint(Component.literal("search  @mod, name")
                .withStyle(ChatFormatting.DARK_GRAY));
            // Set before setValue so restoring the old text reapplies the browser filter.
            searchBox.setResponder(browser::setFilter);
            if (!keepSearch.isEmpty()) searchBox.setValue(keepSearch);
            addRenderableWidget(searchBox);
            int listTopL = contentTop + 60;
            browser.bounds(leftX + 3, listTopL, leftW - 6, areaBottom - listTopL);
            // Selecting an entry loads its properties; the entry's remove action queues a reset
            // for that id.
            browser.onSelect = e -> loadTarget(e.id());
            browser.onRemove = e -> resetOverride(e.id());
        }

        // Right column rows: 1.5x header, underline and banner, status line, then the property
        // list from 42 pixels below the content top.
        headerY = contentTop;
        bannerY = contentTop + 18;
        statusY = contentTop + 30;
        listTop = contentTop + 42;
        int actionY = areaBottom - 22;
        // The list ends 6 pixels above the action buttons row.
        propList.bounds(rightX, listTop, rightW, (actionY - 6) - listTop);

        // Queue is right-aligned, Revert sits 6 pixels to its left, and Reset is pinned to the
        // left edge of the right column.
        FlatButton queue = new FlatButton(rightX + rightW - 80, actionY, 80, 20,
            Component.literal("Queue"), b -> queue());
        queue.primary = true;
        queue.help = "Add this property edit to pending changes (applies on restart)";
        addRenderableWidget(queue);
        FlatButton revert = new FlatButton(queue.getX() - 6 - 64, actionY, 64, 20,
            Component.literal("Revert"), b -> loadTarget(targetId));
        revert.help = "Discard unsaved edits and reload current values";
        addRenderableWidget(revert);
        resetBtn = new FlatButton(rightX, actionY, 64, 20,
            Component.literal("Reset"), b -> resetOverride(targetId));
        resetBtn.help = "Restore vanilla (queues removing KubeJS Studio's override)";
        addRenderableWidget(resetBtn);

        // Apply sits at the right of the pending bar, which spans the full
        // workspace width.
        int fullW = winW - PAD * 2;
        int applyW = 88;
        // Centered vertically in the 22 pixel bar header: (22 - 20) / 2 puts it 1 pixel below
        // bottomTop.
        FlatButton apply = new FlatButton(leftX + fullW - applyW - 3,
            bottomTop + (bottomBarH - 20) / 2, applyW, 20,
            Component.literal("Apply"), b -> applyAll());
        apply.primary = true;
        apply.help = "Write every pending change to disk and run /reload";
        addRenderableWidget(apply);
        pendingBar.layout(leftX, bottomTop, fullW, bottomH, pendingMax);
        // The change list is laid out only when expanded, in the space under the bar header.
        if (!Prefs.pendingCollapsed) {
            pending.bounds(leftX + 3, bottomTop + bottomBarH, fullW - 6,
                bottomH - bottomBarH - 2);
        }

        // Re-reading the whole registry is expensive, so only do it on a real
        // layout change (open/mode), never on an interactive drag resize.
        if (!resizing) {
            // Also refreshes the managed set used for Reset and status.
            populateBrowser();
            // The tag lists are only needed by the block mining fields.
            if (mode == Kind.BLOCK) {
                toolTags = GameState.mineableTags();
                tierTags = GameState.miningTierTags();
            } else {
                toolTags = List.of();
                tierTags = List.of();
            }
        }
        // Reload the current target after a rebuild, keeping any edits that
        // differ from vanilla.
        if (!targetId.isBlank()) {
            // Folds any open text edit into values before the diff, so typed text is kept too.
            commitEdit();
            Map<PropertyField, String> edited = new EnumMap<>(PropertyField.class);
            for (Map.Entry<PropertyField, String> e : values.entrySet()) {
                // Only fields that differ from vanilla are carried over; for example a stat
                // changed from 4 to 6 but not yet queued still shows 6 after a resize.
                if (!e.getValue().equals(vanilla.get(e.getKey()))) edited.put(e.getKey(), e.getValue());
            }
            // Rebuilds vanilla and values from the game and the queue; the saved edits then go on
            // top.
            loadTarget(targetId);
            values.putAll(edited);
        }
        // Reset is enabled only when the current target already has an override.
        updateResetBtn();
    }

    /**
     * Switching between items and blocks drops the target and all edits because ids from one
     * registry do not belong to the other; rebuildWidgets then reruns init with resizing false,
     * which repopulates the browser and tag lists for the new registry.
     */
    private void setMode(Kind k) {
        // Clicking the active mode button changes nothing and keeps the current edits.
        if (mode == k) return;
        mode = k;
        Prefs.propsBlocks = (k == Kind.BLOCK);
        Prefs.save();
        targetId = "";
        fields = List.of();
        vanilla.clear();
        values.clear();
        editKey = null;
        editBuf = "";
        browser.setFilter("");
        browser.selectedId = "";
        status = "Pick an item or block, then click a value to edit it";
        statusColor = Theme.TEXT_DIM;
        rebuildWidgets();
    }

    /**
     * Options are listed in enum order so the chosen index maps straight back through
     * Sort.values(); the button label is refreshed after a pick.
     */
    private void openSort() {
        List<String> opts = new ArrayList<>();
        for (IdBrowserPanel.Sort s : IdBrowserPanel.Sort.values()) opts.add(s.label);
        dropdown.onSelect = i -> {
            browser.setSort(IdBrowserPanel.Sort.values()[i]);
            sortBtn.setMessage(Component.literal("Sort: " + browser.sortLabel()));
        };
        dropdown.open(opts, sortBtn.getX(), sortBtn.getY() + 17, height);
    }

    /**
     * Rebuilds the browser list for the current registry and recomputes managed.
     */
    private void populateBrowser() {
        String reg = mode == Kind.BLOCK ? "block" : "item";
        var svr = GameState.server();
        // With no server available, managed is empty, so no entry is marked and Reset stays
        // disabled.
        managed = svr == null ? Set.of()
            : ApplyPipeline.managedPropertyIds(svr, mode);
        List<IdBrowserPanel.Entry> entries = new ArrayList<>();
        for (GameState.Entry e : GameState.entries(reg)) {
            int c = e.id().indexOf(':');
            // An id without a colon is treated as the minecraft namespace.
            String ns = c < 0 ? "minecraft" : e.id().substring(0, c);
            // Entries with an empty icon stack are labeled by their id instead of a display name.
            String label = e.icon().isEmpty() ? e.id() : e.icon().getHoverName().getString();
            entries.add(new IdBrowserPanel.Entry(e.id(), label, ns, e.icon(), managed.contains(e.id())));
        }
        browser.setEntries(entries);
        // Reselects the current target so its highlight survives repopulation.
        browser.selectedId = targetId;
    }

    /**
     * Loads one target: reads every field of the current kind from the game into both maps,
     * overlays queued operations, closes any text edit and sets the status.
     */
    private void loadTarget(String id) {
        // Closes an open text edit; its text lands in values, which are cleared just below, so it
        // does not carry over to the new target.
        commitEdit();
        targetId = id;
        browser.selectedId = id;
        fields = PropertyField.forKind(mode);
        vanilla.clear();
        values.clear();
        for (PropertyField f : fields) {
            String v = GameState.readProperty(mode, id, f);
            vanilla.put(f, v);
            values.put(f, v);
        }
        // overlay queued edits for this target
        boolean queued = false;
        // Every queued SetProperty for this kind and id is overlaid in queue order, so a later op
        // overwrites an earlier one field by field. A queued mining tag edit of the block moves its
        // vanilla value too, so the next tool or tier change moves the block on from that tag.
        for (Operation op : Workspace.INSTANCE.pending()) {
            if (op instanceof SetProperty sp && sp.kind() == mode && sp.targetId().equals(id)) {
                values.putAll(sp.changes());
                queued = true;
            } else if (op instanceof EditTag t && t.registry().equals("block")) {
                for (PropertyField f : fields) {
                    if (f.type != PropertyField.Type.CHOICE
                        || !(f == PropertyField.MINING_TIER ? tierTags : toolTags).contains(t.tagId())) continue;
                    String v = t.adds().contains(id) ? t.tagId()
                        : t.removes().contains(id) && t.tagId().equals(vanilla.get(f)) ? "" : null;
                    if (v == null) continue;
                    vanilla.put(f, v);
                    values.put(f, v);
                    queued = true;
                }
            }
        }
        editKey = null;
        editBuf = "";
        updateResetBtn();
        // A queued edit takes priority in the status over an existing override, which takes
        // priority over plain vanilla.
        if (queued) {
            setStatus("Loaded queued edit", Theme.ACCENT);
        } else if (managed.contains(id)) {
            setStatus("Has an override, restart to see it live", Theme.SUCCESS);
        } else {
            setStatus("Vanilla values", Theme.TEXT_DIM);
        }
    }

    /**
     * Turns the differences between values and vanilla into queued operations. Example: tool
     * changed from pickaxe to axe plus one numeric stat changed gives one SetProperty and two
     * EditTags, reported as "Queued 3 change(s) (restart for stats)".
     */
    private void queue() {
        commitEdit();
        if (targetId.isBlank()) { setStatus("Pick an item or block first", Theme.ERROR); return; }
        // Changed CHOICE (mining) fields queue as block tag edits; every other
        // changed field goes into one SetProperty.
        Map<PropertyField, String> changes = new EnumMap<>(PropertyField.class);
        List<EditTag> tagOps = new ArrayList<>();
        for (PropertyField f : fields) {
            // Missing entries count as empty strings on both sides, so a field absent from both
            // maps is unchanged.
            String v = values.getOrDefault(f, "");
            String van = vanilla.getOrDefault(f, "");
            if (v.equals(van)) continue;
            if (f.type == PropertyField.Type.CHOICE) {
                addMiningOps(van, v, tagOps);
                continue;
            }
            // FIRE_RESISTANT only queues when it is being enabled (true).
            if (f == PropertyField.FIRE_RESISTANT && !v.equals("true")) continue;
            changes.put(f, v);
        }
        if (changes.isEmpty() && tagOps.isEmpty()) {
            setStatus("No changes to queue", Theme.ERROR);
            return;
        }
        // The SetProperty is validated and added before any tag operation is checked; the first
        // validation message found is shown and nothing after it is queued.
        int n = 0;
        if (!changes.isEmpty()) {
            SetProperty op = new SetProperty(mode, targetId, changes);
            List<String> errs = op.validate();
            if (!errs.isEmpty()) { setStatus(errs.get(0), Theme.ERROR); return; }
            Workspace.INSTANCE.add(op);
            n++;
        }
        for (EditTag op : tagOps) {
            List<String> errs = op.validate();
            if (!errs.isEmpty()) { setStatus(errs.get(0), Theme.ERROR); return; }
            Workspace.INSTANCE.add(op);
            n++;
        }
        // Only tag edits take effect on /reload; once a SetProperty is queued the message points
        // to a restart.
        setStatus("Queued " + n + " change(s)" + (changes.isEmpty()
            ? " (applies on /reload)" : " (restart for stats)"), Theme.SUCCESS);
    }

    /** Queue block tag edits for a CHOICE change: remove the block from the
     *  prior tag and add it to the new one. */
    private void addMiningOps(String oldTag, String newTag,
            List<EditTag> out) {
        // An empty tag means "hand" or "any", i.e. no tag, so that side produces no operation;
        // going from "" to an axe tag yields only the add.
        if (!oldTag.isEmpty())
            out.add(new EditTag(
                "block", oldTag, List.of(), List.of(targetId), false,
                Backend.KUBEJS));
        if (!newTag.isEmpty())
            out.add(new EditTag(
                "block", newTag, List.of(targetId), List.of(), false,
                Backend.KUBEJS));
    }

    /**
     * Option 0 is the untagged choice stored as ""; option i maps to tags[i - 1]. The tag list is
     * captured when the popup opens.
     */
    private void openChoice(PropertyField f, int px, int py) {
        List<String> tags = f == PropertyField.MINING_TIER ? tierTags : toolTags;
        List<String> opts = new ArrayList<>();
        opts.add(f == PropertyField.MINING_TIER ? "any" : "hand");
        for (String t : tags) opts.add(shortTag(t));
        // The pick goes straight into values without touching editBuf, so it shows as changed on
        // the next frame.
        dropdown.onSelect = i -> values.put(f, i == 0 ? "" : tags.get(i - 1));
        dropdown.open(opts, px, py, height);
    }

    /** Compact display for a tag id: drop {@code minecraft:}, the {@code mineable/}
     *  and {@code needs_/_tool} wrappers so the list reads {@code pickaxe}. */
    private static String shortTag(String id) {
        // Expects a namespaced id. Examples: minecraft:mineable/pickaxe becomes pickaxe,
        // minecraft:needs_iron_tool becomes iron, and a tag outside minecraft keeps its namespace,
        // so foo:mineable/hammer becomes foo:hammer.
        int c = id.indexOf(':');
        String ns = id.substring(0, c);
        String path = id.substring(c + 1);
        // 9 is the length of "mineable/"; below, 6 and 5 are the lengths of "needs_" and "_tool".
        if (path.startsWith("mineable/")) path = path.substring(9);
        else if (path.startsWith("needs_") && path.endsWith("_tool"))
            path = path.substring(6, path.length() - 5);
        return ns.equals("minecraft") ? path : ns + ":" + path;
    }

    /**
     * Queues removal of the property override for an id in the current mode's registry; used by
     * the Reset button and the browser's remove action.
     */
    private void resetOverride(String id) {
        if (id == null || id.isBlank()) { setStatus("Pick a target first", Theme.ERROR); return; }
        RemoveOverride op = new RemoveOverride(RemoveOverride.Kind.PROPERTY, id,
            mode == Kind.BLOCK ? "block" : "item", Backend.KUBEJS);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) { setStatus(errs.get(0), Theme.ERROR); return; }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
    }

    private void updateResetBtn() {
        // Null before the first init.
        if (resetBtn != null) resetBtn.active = managed.contains(targetId);
    }

    /** Apply everything queued, then refresh the browser. */
    private void applyAll() {
        Workspace.Result r = Workspace.INSTANCE.apply();
        setStatus(r.message(), r.ok() ? Theme.SUCCESS : Theme.ERROR);
        populateBrowser();
        updateResetBtn();
    }

    /** Rebuild after a resizer drag, flagged so rebuild doesn't hit the
     *  expensive registry scans. init() checks the flag. */
    private void liveResize() {
        resizing = true;
        rebuildWidgets();
        resizing = false;
    }

    /**
     * The state is saved at once, and the full rebuild repopulates the browser because resizing is
     * false.
     */
    private void toggleSideList() {
        Prefs.sideListCollapsed = !Prefs.sideListCollapsed;
        Prefs.save();
        rebuildWidgets();
    }

    // ===================================================================
    // property list
    // ===================================================================

    /** Scrollable stat list on the shared {@link ScrollPanel}; only the value
     *  column reacts to clicks. */
    private final class PropList extends ScrollPanel {
        /**
         * Each row is 18 pixels tall.
         */
        PropList() { super(18); }

        @Override protected int rowCount() { return fields.size(); }

        @Override
        protected void renderRow(GuiGraphics g, Font font, int i, int rowX, int rowY,
                                 int rowW, boolean hovered, int mouseX, int mouseY) {
            PropertyField f = fields.get(i);
            String cur = values.getOrDefault(f, "");
            String van = vanilla.getOrDefault(f, "");
            boolean changed = !cur.equals(van);

            // Value box is 52 pixels wide, 6 from the panel's right edge; the 56 pixel "was"
            // column sits 6 pixels to its left, and the label is cut to whatever width remains.
            int valX = x + w - 6 - 52;
            int vanX = valX - 6 - 56;
            int color = changed ? Theme.SUCCESS : hovered ? Theme.TEXT : Theme.TEXT_DIM;
            g.drawString(font, font.plainSubstrByWidth(f.label, Math.max(0, vanX - 4 - rowX)),
                rowX, rowY + 5, color, false);
            // Fields with an empty vanilla value show no "was" text.
            if (!van.isEmpty()) {
                g.drawString(font, font.plainSubstrByWidth("was " + van, 56),
                    vanX, rowY + 5, Theme.TEXT_MUTED, false);
            }

            if (f.type == PropertyField.Type.CHOICE) {
                Theme.inset(g, valX, rowY + 2, 52, 14);
                // An empty CHOICE shows the same "any" or "hand" wording as option 0 of its
                // dropdown.
                String disp = cur.isEmpty()
                    ? (f == PropertyField.MINING_TIER ? "any" : "hand") : shortTag(cur);
                String shown = font.plainSubstrByWidth(disp, 46);
                g.drawString(font, shown, valX + (52 - font.width(shown)) / 2, rowY + 5,
                    changed ? Theme.ACCENT : Theme.TEXT, false);
            } else if (f.type == PropertyField.Type.BOOL) {
                // Any value other than exactly "true" renders as off.
                boolean on = "true".equals(cur);
                Theme.inset(g, valX, rowY + 2, 52, 14);
                String t = on ? "on" : "off";
                g.drawString(font, t, valX + (52 - font.width(t)) / 2, rowY + 5,
                    on ? Theme.SUCCESS : Theme.TEXT_MUTED, false);
            } else {
                // The field being typed shows editBuf with a caret after the visible text, which
                // is cut to 46 pixels.
                boolean editing = f == editKey;
                String val = editing ? editBuf : cur;
                Theme.inset(g, valX, rowY + 2, 52, 14);
                String shown = font.plainSubstrByWidth(val, 46);
                g.drawString(font, shown, valX + 3, rowY + 5,
                    editing ? Theme.ACCENT : Theme.TEXT, false);
                if (editing) {
                    int caret = valX + 3 + font.width(shown);
                    g.fill(caret, rowY + 3, caret + 1, rowY + 13, Theme.ACCENT);
                    g.renderOutline(valX, rowY + 2, 52, 14, Theme.ACCENT);
                }
            }
        }

        @Override
        protected void onRowClick(int i, double mouseX, double mouseY, int button) {
            PropertyField f = fields.get(i);
            int valX = x + w - 6 - 52;
            // A 2 pixel slack left of the value box still counts as a hit.
            if (mouseX < valX - 2) return;   // only the value column is the edit affordance
            if (f.type == PropertyField.Type.CHOICE) {
                openChoice(f, (int) mouseX, (int) mouseY);
            } else if (f.type == PropertyField.Type.BOOL) {
                // A missing value falls back to vanilla, then to "false"; BOOL fields toggle
                // directly without a text edit.
                String cur = values.getOrDefault(f, vanilla.getOrDefault(f, "false"));
                values.put(f, "true".equals(cur) ? "false" : "true");
            } else {
                startEdit(f);
            }
        }
    }

    /**
     * Commits the previous field first so switching rows keeps its text; the buffer starts from
     * the current value, then vanilla, then empty.
     */
    private void startEdit(PropertyField f) {
        commitEdit();
        editKey = f;
        editBuf = values.getOrDefault(f, vanilla.getOrDefault(f, ""));
    }

    /**
     * No checking happens here; the text is checked only when queue() validates the SetProperty
     * built from it.
     */
    private void commitEdit() {
        if (editKey == null) return;
        values.put(editKey, editBuf);
        editKey = null;
        editBuf = "";
    }

    /**
     * Keeps the game running behind the screen instead of pausing it in singleplayer.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ===================================================================
    // GUI scale, capped at one step per 760 window pixels so the workspace
    // doesn't spread apart on large monitors.
    // ===================================================================

    private void applyScale() {
        // Uses the smaller of the user's GUI scale and one step per 760 window pixels, at least 1.
        // A 1920 pixel window allows 2, so a user scale of 4 drops to 2; a 700 pixel window gets
        // 1.
        Window w = minecraft.getWindow();
        int userScale = w.calculateScale(
            minecraft.options.guiScale().get(),
            minecraft.options.forceUnicodeFont().get());
        int maxFit = Math.max(1, w.getWidth() / 760);
        w.setGuiScale(Math.min(userScale, maxFit));
        // Screen width and height were computed with the old scale, so they are refreshed for the
        // layout in init.
        this.width = w.getGuiScaledWidth();
        this.height = w.getGuiScaledHeight();
    }

    @Override
    public void removed() {
        // Restores the user's normal scale when leaving, undoing applyScale.
        super.removed();
        Window w = minecraft.getWindow();
        w.setGuiScale(w.calculateScale(
            minecraft.options.guiScale().get(),
            minecraft.options.forceUnicodeFont().get()));
    }

    private void setStatus(String s, int color) { status = s; statusColor = color; }

    /**
     * Shows the help of the first visible FlatButton under the mouse that has help text.
     */
    private void renderButtonHelp(GuiGraphics g, int mx, int my) {
        for (var child : this.children()) {
            if (child instanceof FlatButton fb
                && fb.help != null
                && fb.visible
                && fb.isMouseOver(mx, my)) {
                g.renderTooltip(font, Component.literal(fb.help), mx, my);
                return;
            }
        }
    }

    /** Search guidance: full text search plus the optional {@code @mod}
     *  namespace filter for the item/block browser. */
    private List<Component> searchGuide() {
        // The heading names the current mode so the guide matches what the browser lists.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(
            (mode == Kind.BLOCK ? "Block" : "Item") + " search").withStyle(ChatFormatting.YELLOW));
        lines.add(guide("text", "match the id or name"));
        lines.add(guide("@mod", "by namespace, e.g. @minecraft"));
        return lines;
    }

    private static Component guide(String key, String desc) {
        return Component.literal(key).withStyle(ChatFormatting.AQUA)
            .append(Component.literal("  " + desc).withStyle(ChatFormatting.GRAY));
    }

    // ===================================================================
    // rendering
    // ===================================================================

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // The left panel ends 10 pixels above the pending bar, matching areaBottom in init.
        super.renderBackground(g, mx, my, partial);
        Theme.window(g, winX, winY, winW, winH);
        g.fill(winX + 1, winY + 1, winX + winW - 1, winY + TITLE_H, Theme.TITLE_BG);
        Theme.panel(g, leftX, contentTop - 4, leftW, bottomTop - 10 - (contentTop - 4));
        Theme.panel(g, leftX, bottomTop, winW - PAD * 2, winY + winH - PAD - bottomTop);
        pendingBar.renderBar(g);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);

        tabs.render(g, mx, my);

        // While the dropdown is open the panels get an impossible mouse position so nothing
        // beneath it highlights; the popup itself gets the real position.
        int hmx = dropdown.visible() ? Integer.MIN_VALUE : mx;
        int hmy = dropdown.visible() ? Integer.MIN_VALUE : my;
        if (!Prefs.sideListCollapsed) browser.render(g, font, hmx, hmy);
        listResize.render(g, hmx, hmy);

        String head = targetId.isBlank()
            ? (mode == Kind.BLOCK ? "Select a block" : "Select an item") : targetId;
        // Drawn at 1.5x, so the text is cut to rightW / 1.5 unscaled pixels.
        Theme.scaled(g, font, font.plainSubstrByWidth(head, (int) (rightW / 1.5f)), rightX, headerY,
            1.5f, targetId.isBlank() ? Theme.TEXT_MUTED : Theme.TEXT, true);
        g.fill(rightX, headerY + 15, rightX + rightW, headerY + 16, Theme.EDGE);
        String banner = mode == Kind.BLOCK
            ? "Stats apply on restart; mining applies live on /reload  -  KubeJS only"
            : "Applies on game restart, not /reload  -  KubeJS only";
        g.drawString(font, font.plainSubstrByWidth(banner, rightW), rightX, bannerY,
            Theme.ACCENT, false);

        if (!status.isEmpty()) {
            g.drawString(font, font.plainSubstrByWidth(status, rightW), rightX, statusY,
                statusColor, false);
        }
        propList.render(g, font, hmx, hmy);

        // pending bar + change list (only while expanded)
        if (!Prefs.pendingCollapsed) pending.render(g, font, hmx, hmy);
        pendingBar.render(g, font, Workspace.INSTANCE.pending().size(), mx, my);

        // Dropdown popup is rendered after the panels so it floats above them.
        g.pose().pushPose();
        // Moves the popup forward in depth so it draws over everything rendered before it.
        g.pose().translate(0.0F, 0.0F, 300.0F);
        dropdown.renderPopup(g, font, mx, my);
        g.pose().popPose();

        // One hover tooltip at a time, in order: property row, browser entry, search box, button
        // help; the tab tooltip may draw on top.
        if (!dropdown.visible()) {
            int phi = propList.hoveredRow(mx, my);
            int hi = Prefs.sideListCollapsed ? -1 : browser.hovered(mx, my);
            if (phi >= 0 && phi < fields.size()) {
                PropertyField f = fields.get(phi);
                g.renderComponentTooltip(font, List.of(
                    Component.literal(f.label).withStyle(ChatFormatting.YELLOW),
                    Component.literal(f.desc).withStyle(ChatFormatting.GRAY)), mx, my);
            } else if (hi >= 0) {
                g.renderComponentTooltip(font, browser.tooltipFor(hi), mx, my);
            } else if (searchBox != null && searchBox.isMouseOver(mx, my)) {
                g.renderComponentTooltip(font, searchGuide(), mx, my);
            } else {
                renderButtonHelp(g, mx, my);
            }
            Component tab = tabs.tooltip(mx, my);
            if (tab != null) g.renderTooltip(font, tab, mx, my);
        }
    }

    // ===================================================================
    // input
    // ===================================================================

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open dropdown is modal and takes every click. Tabs, the resizer and the pending bar
        // are checked before commitEdit, so clicking them leaves a text edit open; any other click
        // commits it before the panels see the click.
        if (dropdown.visible()) { dropdown.click(mx, my, button); return true; }
        if (tabs.click(mx, my, button)) return true;
        if (listResize.mouseClicked(mx, my, button)) return true;
        // docked views own their area - handle before children so the browser
        // can't swallow pending-change rows
        if (pendingBar.click(mx, my, button)) return true;
        commitEdit();
        if (!Prefs.sideListCollapsed && browser.mouseClicked(mx, my, button)) return true;
        if (propList.mouseClicked(mx, my, button)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseClicked(mx, my, button)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A drag may collapse the list; the width is stored only while expanded, so reopening
        // restores the last width. Prefs are saved on release.
        if (listResize.mouseDragged(mx)) {
            Prefs.sideListCollapsed = listResize.collapsed();
            if (!listResize.collapsed()) Prefs.sideListW = listResize.value();
            liveResize();
            return true;
        }
        if (pendingBar.drag(my)) { liveResize(); return true; }
        // && binds tighter than ||, so the property list gets the drag whenever the browser does
        // not take it.
        if (!Prefs.sideListCollapsed && browser.mouseDragged(mx, my, button)
            || propList.mouseDragged(mx, my, button)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseDragged(mx, my, button)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Saves once the drag ends rather than on every drag step.
        if (listResize.released()) Prefs.save();
        if (pendingBar.release()) Prefs.save();
        browser.mouseReleased();
        propList.mouseReleased();
        pending.mouseReleased();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The open dropdown scrolls first; the panels follow the same grouping as mouseDragged.
        if (dropdown.scrolled(mx, my, dy)) return true;
        if (!Prefs.sideListCollapsed && browser.mouseScrolled(mx, my, dy)
            || propList.mouseScrolled(mx, my, dy)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // While a text edit is open every character is consumed. Digits always pass; '.' only for
        // FLOAT and FOOD, ',' only for FOOD, '-' for any type except FOOD. Input stops at 12
        // characters, so a FOOD value like 6,0.6 fits.
        if (editKey != null) {
            boolean ok = Character.isDigit(c)
                || (c == '.' && (editKey.type == PropertyField.Type.FLOAT
                    || editKey.type == PropertyField.Type.FOOD))
                // FOOD values are comma-separated
                || (c == ',' && editKey.type == PropertyField.Type.FOOD)
                || (c == '-' && editKey.type != PropertyField.Type.FOOD);
            if (ok && editBuf.length() < 12) editBuf = editBuf + c;
            return true;
        }
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // While the dropdown is open, Escape only closes it and every other key is swallowed.
        if (dropdown.visible()) { if (key == GLFW.GLFW_KEY_ESCAPE) dropdown.close(); return true; }
        // With an edit open, Enter, keypad Enter and Tab commit, Backspace drops the last
        // character, and every other key is swallowed so screen shortcuts do not fire.
        if (editKey != null) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_TAB) { commitEdit(); return true; }
            if (key == GLFW.GLFW_KEY_ESCAPE) { editKey = null; editBuf = ""; return true; } // Esc cancels edit
            if (key == GLFW.GLFW_KEY_BACKSPACE && !editBuf.isEmpty()) { editBuf = editBuf.substring(0, editBuf.length() - 1); return true; }
            return true;
        }
        // Escape closes the screen only when no edit or dropdown took it first.
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }
}
