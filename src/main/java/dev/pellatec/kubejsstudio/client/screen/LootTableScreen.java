package dev.pellatec.kubejsstudio.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.mojang.blaze3d.platform.Window;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.files.CodeFormat;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** View, inspect and edit a loot table's item drops. Every read goes through
 *  {@link GameState}; every write is an {@link EditLoot} queued to the {@link Workspace}. */
public final class LootTableScreen extends Screen {
    private static final int PAD = 8;
    private static final int TITLE_H = 24;

    private final WorkspaceScreen parent;
    private final List<String> allTables = new ArrayList<>();
    private final ItemPickerPopup itemPopup = new ItemPickerPopup();
    private final IdBrowserPanel tableBrowser = new IdBrowserPanel(14);
    private final DropdownPopup dropdown = new DropdownPopup();
    private final PanelResizer listResize = new PanelResizer(false);
    private StudioTabs tabs;

    private JsonObject doc;
    /**
     * The entry is the very JsonObject held inside doc, and pool is that pool's "entries" array,
     * not the pool object. Cell edits, strikes and removals therefore act on doc directly, and
     * rebuildRows hands back the same instances.
     */
    private record DropRow(String item, JsonArray pool, JsonObject entry) {}
    private final List<DropRow> rows = new ArrayList<>();

    // Pending-marked entries. Strikethrough only, they are left out of the JSON on queue.
    private final Set<JsonObject> struck = Collections.newSetFromMap(new IdentityHashMap<>());
    // Entries added this session. Deleting one drops it outright, deleting a vanilla
    // row just strikes it.
    private final Set<JsonObject> added = Collections.newSetFromMap(new IdentityHashMap<>());

    private JsonObject editEntry;
    private int editField;
    private String editBuf = "";
    private DropRow menuTarget;

    private String tableId = "";
    private Backend backend = Backend.DATAPACK;
    private String status = "Pick a table from the list, then click a Count or Weight cell to edit it";
    private int statusColor = Theme.TEXT_DIM;

    private EditBox searchBox;
    private OutputButton backendBtn;
    private FlatButton sortBtn, resetBtn;
    private Set<String> managedTables = Set.of();

    // Center drop-list scrollpanel and the pending panel/bar.
    private final DropList dropList = new DropList();
    private final PendingChangesPanel pending = new PendingChangesPanel();
    private final PendingBar pendingBar = new PendingBar();

    private static final int CELLW = 36, SIDE_RAIL = 18;
    private static final float POPUP_Z = 300f;

    /** Geometry, recomputed in init/liveResize. */
    private boolean resizing;
    private int winX, winY, winW, winH, contentTop, leftX, leftW, rightX, rightW, bottomTop;
    private int headerY, statusY, colHeaderY;

    // One instance, reused each time the tab is opened.
    private static LootTableScreen cached;

    /** Reuses the cached instance, creating it on first use. */
    static LootTableScreen open(WorkspaceScreen parent) {
        // Only the first parent is kept. A parent passed on any later call is ignored.
        if (cached == null) cached = new LootTableScreen(parent);
        return cached;
    }

    /** Drops the cached screen (see {@link WorkspaceScreen#forget}). */
    static void forget() { cached = null; }

    public LootTableScreen(WorkspaceScreen parent) {
        super(Component.literal("KubeJS Studio"));
        this.parent = parent;
        // KubeJS output is chosen only when the user preferred it and the backend is available.
        // Otherwise datapack output stays.
        if (Prefs.kubejs && Workspace.INSTANCE.backendAvailable(Backend.KUBEJS)) backend = Backend.KUBEJS;
    }

    @Override
    protected void init() {
        applyScale();
        // Remembers this tab as the last one open, saving only when the value changes.
        if (Prefs.tab != StudioTabs.LOOT) { Prefs.tab = StudioTabs.LOOT; Prefs.save(); }

        winX = 6; winY = 6; winW = width - 12; winH = height - 12;
        int winRight = winX + winW;
        // 6 + 24 + 19 + 6 = 55, which puts the content below the title bar and the tab strip.
        contentTop = winY + TITLE_H + StudioTabs.TAB_H + 6;
        int bottomBarH = 22;
        // The pending panel may grow only until 100px remain for the content area. With height
        // 480: contentTop is 55, winH is 468, and the limit is 6 + 468 - 8 - 55 - 10 - 100 = 301.
        int pendingMax = winY + winH - PAD - contentTop - 10 - 100;
        // bottomTop is fixed by the collapse state, see PendingBar.clampHeight.
        int bottomH = Prefs.pendingCollapsed ? bottomBarH : PendingBar.clampHeight(Prefs.pendingHeight, pendingMax);
        bottomTop = winY + winH - PAD - bottomH;
        int areaBottom = bottomTop - 10;

        // Table list, left (collapsible, at most a third of the window, 150px floor). The
        // center drop-list gets the rest.
        leftX = winX + PAD;
        // With winW 900 the list may be 150..300 wide. With winW 400, listMax is 133 but the 150
        // floor still wins.
        int listMax = Math.min(340, winW / 3);
        int listFullW = Math.max(150, Math.min(listMax, Prefs.sideListW));
        leftW = Prefs.sideListCollapsed ? SIDE_RAIL : listFullW;
        rightX = leftX + leftW + 10;
        rightW = winRight - PAD - rightX;
        listResize.layout(leftX, leftW, contentTop - 4, areaBottom, 150, listMax, SIDE_RAIL, Prefs.sideListCollapsed);

        // During a live resize the table ids are not re-read and the browser is not rebuilt. Only
        // the geometry changes.
        if (!resizing) {
            allTables.clear();
            allTables.addAll(GameState.lootTableIds());
        }

        tabs = new StudioTabs(font, StudioTabs.LOOT, i -> WorkspaceScreen.go(i, parent));
        tabs.layout(winX, winY, winW);
        tabs.onTheme = () -> Themes.openPicker(dropdown, tabs.themeX(), contentTop - 4, width, height);

        // Backend toggle anchors to the window's right edge. Layout math uses the
        // widest label so it doesnt drift out of place.
        int outW = Math.max(font.width("Output: Datapack"), font.width("Output: KubeJS")) + 16;
        backendBtn = new OutputButton(winRight - PAD - outW, winY + 3, outW, () -> backend, b -> toggleBackend());
        backendBtn.help = "Switch output between datapack JSON and a KubeJS script";
        addRenderableWidget(backendBtn);

        // Left column.
        if (Prefs.sideListCollapsed) {
            // null marks the collapsed state for the tooltip check in render, which tests
            // searchBox for null.
            sortBtn = null; searchBox = null;
            addRenderableWidget(new DockRail(leftX, contentTop - 4, leftW, areaBottom - (contentTop - 4),
                    () -> "Tables", b -> toggleSideList()));
        } else {
            sortBtn = new FlatButton(leftX + 3, contentTop, leftW - 6, 16,
                    Component.literal("Sort: " + tableBrowser.sortLabel()), b -> openSort());
            sortBtn.help = "Change the table sort order";
            addRenderableWidget(sortBtn);
            // rebuildWidgets creates a new box each time, so the typed filter is carried over. It
            // is set after the responder, so the browser filter follows it.
            String keepSearch = searchBox == null ? "" : searchBox.getValue();
            // Filter the loot-table id list live as the modder types.
            searchBox = new EditBox(font, leftX + 3, contentTop + 20, leftW - 6, 16, Component.literal("search"));
            searchBox.setHint(Component.literal("search  @mod, name").withStyle(ChatFormatting.DARK_GRAY));
            searchBox.setResponder(tableBrowser::setFilter);
            if (!keepSearch.isEmpty()) searchBox.setValue(keepSearch);
            addRenderableWidget(searchBox);
            int listTopL = contentTop + 40;
            tableBrowser.bounds(leftX + 3, listTopL, leftW - 6, areaBottom - listTopL);
            // Selecting a row loads the table, the row's remove action queues a reset.
            tableBrowser.onSelect = e -> loadTable(e.id());
            tableBrowser.onRemove = e -> resetOverride(e.id());
        }

        // Center drop column, under the tab strip.
        headerY = contentTop;          // table title
        statusY = contentTop + 22;     // status line
        colHeaderY = contentTop + 34;  // Count / Weight labels
        int listTop = contentTop + 46;
        int actionY = areaBottom - 22; // one row of action buttons, top edge
        dropList.bounds(rightX, listTop, rightW, actionY - 6 - listTop);

        FlatButton queue = new FlatButton(rightX + rightW - 80, actionY, 80, 20,
                Component.literal("Queue"), b -> queue());
        queue.primary = true;
        queue.help = "Add this table edit to pending changes";
        addRenderableWidget(queue);
        FlatButton revert = new FlatButton(queue.getX() - 6 - 64, actionY, 64, 20,
                Component.literal("Revert"), b -> loadTable(tableId));
        revert.help = "Discard unsaved edits and reload this table";
        addRenderableWidget(revert);

        int bx = rightX;
        FlatButton addBtn = new FlatButton(bx, actionY, 90, 20, Component.literal("+ Add drop"), b -> openPicker());
        addBtn.help = "Add an item drop, then set its count and weight inline";
        addRenderableWidget(addBtn); bx += 96;
        FlatButton emptyBtn = new FlatButton(bx, actionY, 64, 20, Component.literal("Empty"), b -> emptyTable());
        emptyBtn.help = "Clear all drops, then add your own";
        addRenderableWidget(emptyBtn); bx += 70;
        // Reset restores the vanilla table, the same override-removal queue as the list.
        resetBtn = new FlatButton(bx, actionY, 64, 20, Component.literal("Reset"), b -> resetOverride(tableId));
        resetBtn.help = "Restore vanilla (queues removing KubeJS Studio's override)";
        addRenderableWidget(resetBtn);
        updateResetBtn();

        // Bottom bar: pending changes with the Apply button at its right end.
        int fullW = winW - PAD * 2;
        int applyW = 88;
        FlatButton apply = new FlatButton(leftX + fullW - applyW - 3, bottomTop + (bottomBarH - 20) / 2, applyW, 20,
                Component.literal("Apply"), b -> applyAll());
        apply.primary = true;
        apply.help = "Write every pending change to disk and run /reload";
        addRenderableWidget(apply);
        pendingBar.layout(leftX, bottomTop, fullW, bottomH, pendingMax);
        if (!Prefs.pendingCollapsed)
            pending.bounds(leftX + 3, bottomTop + bottomBarH, fullW - 6, bottomH - bottomBarH - 2);

        itemPopup.onPick = this::addDrop;
        if (!resizing) rebuildBrowser();
    }

    /** Sort dropdown popup, opened under the Sort button. */
    private void openSort() {
        List<String> opts = new ArrayList<>();
        for (IdBrowserPanel.Sort s : IdBrowserPanel.Sort.values()) opts.add(s.label);
        dropdown.onSelect = i -> {
            tableBrowser.setSort(IdBrowserPanel.Sort.values()[i]);
            sortBtn.setMessage(Component.literal("Sort: " + tableBrowser.sortLabel()));
        };
        dropdown.open(opts, sortBtn.getX(), sortBtn.getY() + 17, height);
    }

    /** Table list, with "modified" marks on the ids Studio overrides. */
    private void rebuildBrowser() {
        var s = GameState.server();
        managedTables = s == null ? Set.of() : ApplyPipeline.managedLootTableIds(s);
        List<IdBrowserPanel.Entry> entries = new ArrayList<>();
        for (String id : allTables) {
            int c = id.indexOf(':');
            String ns = c < 0 ? "minecraft" : id.substring(0, c);
            entries.add(new IdBrowserPanel.Entry(id, id, ns, ItemStack.EMPTY, managedTables.contains(id)));
        }
        tableBrowser.setEntries(entries);
        // Keeps the current table highlighted after the entries are replaced.
        tableBrowser.selectedId = tableId;
        updateResetBtn();
    }

    /** Reset to vanilla: queues removing KubeJS Studio's override of the table, so the
     *  game falls back to the original on the next apply. */
    private void resetOverride(String id) {
        if (id == null || id.isBlank()) { setStatus("Pick a table first", Theme.ERROR); return; }
        var op = new RemoveOverride(RemoveOverride.Kind.LOOT, id, "", backend);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) { setStatus(errs.get(0), Theme.ERROR); return; }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
    }

    /** Drop every pool, leaving an empty table. An empty loot table drops nothing, so
     *  the editor starts clean and the modder adds back just what they want; new drops
     *  land in a fresh pool, see {@link #firstPoolEntries}. */
    private void emptyTable() {
        if (doc == null) doc = freshTable();
        doc.add("pools", new JsonArray());
        struck.clear();
        added.clear();
        editEntry = null;
        rebuildRows();
        setStatus("Emptied, add drops then Queue (empty = drops nothing)", Theme.ACCENT);
    }

    // Cap the GUI scale so the window gets at least 760 pixels per scale step. A smaller
    // user scale is left alone; the user's scale is restored on removed().
    private void applyScale() {
        Window w = minecraft.getWindow();
        int userScale = w.calculateScale(minecraft.options.guiScale().get(), minecraft.options.forceUnicodeFont().get());
        // A window 1920 pixels wide allows a scale of at most 2. Anything under 1520 allows at
        // most 1.
        int maxFit = Math.max(1, w.getWidth() / 760);
        w.setGuiScale(Math.min(userScale, maxFit));
        width = w.getGuiScaledWidth();
        height = w.getGuiScaledHeight();
    }

    @Override
    public void removed() {
        super.removed();
        Window w = minecraft.getWindow();
        // Puts the user's own scale back, since applyScale may have lowered it while this screen
        // was open.
        w.setGuiScale(w.calculateScale(minecraft.options.guiScale().get(), minecraft.options.forceUnicodeFont().get()));
    }

    private void loadTable(String id) {
        tableId = id;
        tableBrowser.selectedId = id;
        struck.clear();
        added.clear();
        editEntry = null;
        // Priority: an edit queued this session, then an override already applied (the
        // datapack file or the generated script), and only when neither exists, the live
        // table as a fresh start.
        String pending = pendingLootJson(id);
        // Each source is read only when the earlier ones found nothing. The pending queue is
        // checked first, then the files on disk, then the live game. A blank id never reaches the
        // live lookup, so it falls through to freshTable.
        String managed = pending != null ? null : managedLootJson(id);
        String live = (pending != null || managed != null || id.isBlank()) ? null : GameState.lootTableJson(id);
        String j = pending != null ? pending : managed != null ? managed : live;
        // With no queued, applied or live JSON, the editor starts from a blank table with one
        // empty pool.
        doc = j != null ? JsonParser.parseString(j).getAsJsonObject() : freshTable();
        rebuildRows();
        updateResetBtn();
        if (pending != null) setStatus("Loaded queued edit, " + rows.size() + " drops", Theme.ACCENT);
        else if (managed != null) setStatus("Loaded your override, " + rows.size() + " drops", Theme.SUCCESS);
        else setStatus(live != null ? rows.size() + " drops loaded" : "New table",
                live != null ? Theme.TEXT_DIM : Theme.ACCENT);
    }

    /** A queued, un-applied {@link EditLoot} for this table, newest wins. */
    private String pendingLootJson(String id) {
        List<Operation> ops = Workspace.INSTANCE.pending();
        // Walks the queue from the end, so the most recently queued EditLoot for this table wins
        // over older ones.
        for (int i = ops.size() - 1; i >= 0; i--)
            if (ops.get(i) instanceof EditLoot el && el.tableId().equals(id)) return el.json();
        return null;
    }

    /** A previously-applied override of this table: the datapack file or the generated
     *  KubeJS script, the current backend's output first. Reads the disk, not a snapshot. */
    private String managedLootJson(String id) {
        var s = GameState.server();
        int c = id.indexOf(':');
        // An id with no namespace colon cannot be split into a file path, so no override is looked
        // up and loadTable moves on to the live table.
        if (s == null || c < 0) return null;
        String ns = id.substring(0, c), path = id.substring(c + 1);
        Path dp = ApplyPipeline.dataRoot().resolve(ns + "/loot_table/" + path + ".json");
        Path kp = ApplyPipeline.kubejsRoot().resolve("server_scripts/kubejsstudio/loot_tables.js");
        // For "minecraft:blocks/oak_log" the datapack file is
        // minecraft/loot_table/blocks/oak_log.json under dataRoot, and the script marker is
        // "minecraft:loot_table/blocks/oak_log".
        String marker = ns + ":loot_table/" + path;
        if (backend == Backend.KUBEJS) {
            String j = lootFromScript(kp, marker);
            return j != null ? j : readJsonFile(dp);
        }
        String j = readJsonFile(dp);
        return j != null ? j : lootFromScript(kp, marker);
    }

    private static String readJsonFile(Path p) {
        if (!Files.isRegularFile(p)) return null;
        // A file that is not a JSON object counts as absent, so the caller falls back to the live table.
        try { return JsonParser.parseString(Files.readString(p)).getAsJsonObject().toString(); }
        catch (IOException | RuntimeException e) { return null; }
    }

    /** Pull one {@code event.json('marker', {…})} table out of the generated script: the
     *  marker is found by regex, then the object is parsed from the next brace. */
    private static String lootFromScript(Path p, String marker) {
        if (!Files.isRegularFile(p)) return null;
        try {
            String body = Files.readString(p);
            var m = Pattern.compile("event\\.json\\(\\s*'" + Pattern.quote(marker) + "'").matcher(body);
            // The object is taken from the first '{' after the marker. If the marker is missing
            // the result is -1 and the method returns null.
            int brace = m.find() ? body.indexOf('{', m.end()) : -1;
            if (brace < 0) return null;
            // Lenient mode reads the object and ignores the script text after it.
            var reader = new JsonReader(new StringReader(body.substring(brace)));
            reader.setLenient(true);
            // Any read or parse failure returns null, so the caller falls back to the datapack
            // file or the live table.
            return JsonParser.parseReader(reader).toString();
        } catch (IOException | RuntimeException e) { return null; }
    }

    /** The Reset (vanilla) button only makes sense on a table Studio overrides. */
    private void updateResetBtn() {
        if (resetBtn == null) return;
        // Reset is enabled only for tables with a Studio override on disk, as found by the last
        // rebuildBrowser.
        resetBtn.active = managedTables.contains(tableId);
    }

    /** A blank valid table with one empty pool. */
    private static JsonObject freshTable() {
        JsonObject t = new JsonObject();
        t.addProperty("type", "minecraft:generic");
        JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1);
        pool.add("entries", new JsonArray());
        JsonArray pools = new JsonArray();
        pools.add(pool);
        t.add("pools", pools);
        return t;
    }

    private void rebuildRows() {
        rows.clear();
        if (doc == null || !doc.has("pools") || !doc.get("pools").isJsonArray()) return;
        for (JsonElement pe : doc.getAsJsonArray("pools")) {
            if (!pe.isJsonObject()) continue;
            JsonObject pool = pe.getAsJsonObject();
            if (!pool.has("entries") || !pool.get("entries").isJsonArray()) continue;
            JsonArray entries = pool.getAsJsonArray("entries");
            for (JsonElement ee : entries) {
                if (!ee.isJsonObject()) continue;
                JsonObject entry = ee.getAsJsonObject();
                // Only minecraft:item entries that have a name become rows. Other entries stay in
                // doc untouched and are still written out by effectiveDoc, but they are not shown.
                if (!entry.has("type") || !entry.get("type").getAsString().equals("minecraft:item")) continue;
                if (!entry.has("name")) continue;
                rows.add(new DropRow(entry.get("name").getAsString(), entries, entry));
            }
        }
    }

    private void openPicker() {
        if (doc == null) { setStatus("Pick a table first", Theme.ERROR); return; }
        itemPopup.open(width, height, rightX + 8, contentTop + 44, false);
    }

    private void addDrop(String item) {
        // Tag ids starting with '#' are refused, because every drop here is written as a
        // minecraft:item entry.
        if (item == null || item.isBlank() || item.startsWith("#") || doc == null) return;
        JsonArray entries = firstPoolEntries();
        JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        entry.addProperty("name", item);
        entries.add(entry);
        added.add(entry);
        rebuildRows();
        // Straight into the count cell so the amount is set before moving on.
        startEdit(entry, 0);
        setStatus("Added " + item, Theme.SUCCESS);
    }

    /** The "entries" array new drops land in: always the first pool's, creating the
     *  pools array, the pool or its entries when missing. */
    private JsonArray firstPoolEntries() {
        JsonArray pools = doc.has("pools") && doc.get("pools").isJsonArray()
                ? doc.getAsJsonArray("pools") : null;
        if (pools == null) { pools = new JsonArray(); doc.add("pools", pools); }
        if (pools.isEmpty()) {
            JsonObject pool = new JsonObject();
            pool.addProperty("rolls", 1);
            pool.add("entries", new JsonArray());
            pools.add(pool);
        }
        JsonObject pool = pools.get(0).getAsJsonObject();
        if (!pool.has("entries") || !pool.get("entries").isJsonArray())
            pool.add("entries", new JsonArray());
        return pool.getAsJsonArray("entries");
    }

    /** Right-click context menu: edit the drop's JSON, duplicate, remove. Opens at the
     *  click point with the shared dropdown popup so it reads like the rest of the UI. */
    private void openMenu(int index, double mx, double my) {
        menuTarget = rows.get(index);
        // Only a struck entry from the loaded table can be restored. Added entries are never
        // struck, because removing them deletes them.
        boolean restorable = struck.contains(menuTarget.entry()) && !added.contains(menuTarget.entry());
        dropdown.onSelect = i -> {
            switch (i) {
                case 0 -> editEntryJson(menuTarget.entry());
                case 1 -> duplicateDrop(menuTarget);
                default -> removeOrStrike(menuTarget);
            }
        };
        dropdown.open(List.of("Edit JSON", "Duplicate", restorable ? "Restore" : "Remove"),
                (int) mx, (int) my, height);
    }

    /** Copy a drop to the end of its pool. The copy counts as added, so removing it
     *  drops it outright. */
    private void duplicateDrop(DropRow r) {
        JsonObject copy = r.entry().deepCopy();
        r.pool().add(copy);
        added.add(copy);
        rebuildRows();
        setStatus("Duplicated " + r.item(), Theme.SUCCESS);
    }

    /** Added entries vanish, vanilla ones toggle their strike. */
    private void removeOrStrike(DropRow r) {
        // Only entries added this session are deleted outright. For any other entry the else
        // branch toggles the strike: remove returns false when the entry wasn't struck, and then
        // it is added.
        if (added.remove(r.entry())) {
            // Found by identity, as a duplicate equals its original and JsonArray.remove takes the first.
            for (int i = 0; i < r.pool().size(); i++) if (r.pool().get(i) == r.entry()) { r.pool().remove(i); break; }
            struck.remove(r.entry());
            if (editEntry == r.entry()) editEntry = null;
            rebuildRows();
        } else if (!struck.remove(r.entry())) struck.add(r.entry());
    }

    /** Full JSON on the CodeEditor, on Done the entry is rebuilt from the parse. */
    private void editEntryJson(JsonObject entry) {
        var ed = new CodeEditor();
        ed.setLang(CodeEditor.Lang.JSON);
        try {
            ed.setText(CodeFormat.prettyJson(entry.toString()));
        } catch (RuntimeException e) { ed.setText(entry.toString()); }
        var scr = new CodeEditorScreen(ed, this);
        scr.palette = true;
        scr.onDone = () -> {
            try {
                JsonObject parsed = JsonParser.parseString(ed.getText()).getAsJsonObject();
                // The entry is emptied and refilled in place instead of being replaced, so the
                // same JsonObject stays in its pool array and in the identity-keyed struck and
                // added sets. A new object would drop its strike or added mark.
                for (String k : new ArrayList<>(entry.keySet())) entry.remove(k);
                for (var e : parsed.entrySet()) entry.add(e.getKey(), e.getValue());
                rebuildRows();
                setStatus("Updated drop", Theme.SUCCESS);
            } catch (RuntimeException ex) { setStatus("Drop JSON is not valid", Theme.ERROR); }
        };
        minecraft.setScreen(scr);
    }

    // ——— Inline cell editing, one cell at a time ———

    private void startEdit(JsonObject entry, int field) {
        commitEdit();
        editEntry = entry;
        editField = field;
        // The buffer starts from the current value, for example "3" or "2-5" for a count, or "1"
        // for a weight with none set.
        editBuf = field == 0 ? countStr(entry) : Integer.toString(weightOf(entry));
    }

    /** Applies the edit buffer and rebuilds. Bad input is discarded silently. */
    private void commitEdit() {
        if (editEntry == null) return;
        if (editField == 0) applyCount(editEntry, editBuf);
        else applyWeight(editEntry, editBuf);
        editEntry = null;
        editBuf = "";
        rebuildRows();
    }

    // Count cell commits as a plain integer or a "min-max" range.
    private void applyCount(JsonObject e, String s) {
        s = s.trim();
        // An empty buffer keeps the current count unchanged.
        if (s.isEmpty()) return;
        int dash = s.indexOf('-'), min, max;
        if (dash >= 0) {
            // Examples: "2-5" gives 2..5. "5-2" raises max to give 5..5. "-3" gives an empty min,
            // which parses to -1 and is rejected. "3-" is rejected the same way.
            min = parseInt(s.substring(0, dash));
            max = parseInt(s.substring(dash + 1));
            if (min < 0 || max < 0) return;
            if (max < min) max = min;
        } else {
            min = max = parseInt(s);
            if (min < 0) return;
        }
        setCount(e, min, max);
    }

    // Weight is one integer, at least 1.
    private void applyWeight(JsonObject e, String s) {
        int w = parseInt(s);
        // Zero, negatives, an empty buffer and unparsable text all give a value below 1 and are
        // ignored.
        if (w < 1) return;
        setWeight(e, w);
    }

    private static int parseInt(String s) {
        // -1 stands for unparsable input. Callers reject any negative value, so bad text leaves
        // the JSON unchanged.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ex) { return -1; }
    }

    private static String countStr(JsonObject e) {
        int[] c = countOf(e);
        return c[0] == c[1] ? Integer.toString(c[0]) : c[0] + "-" + c[1];
    }

    private static int weightOf(JsonObject e) {
        return e.has("weight") ? e.get("weight").getAsInt() : 1;
    }

    /** [min, max] read out of the first non-additive set_count function, [1, 1] when
     *  there is none. */
    private static int[] countOf(JsonObject e) {
        if (e.has("functions") && e.get("functions").isJsonArray()) {
            for (JsonElement fe : e.getAsJsonArray("functions")) {
                if (!fe.isJsonObject()) continue;
                JsonObject f = fe.getAsJsonObject();
                if (!f.has("function") || !f.get("function").getAsString().equals("minecraft:set_count")) continue;
                // An additive set_count adds to the count instead of setting it, so it does not
                // define the shown min and max.
                if (!f.has("count") || isAdditive(f)) continue;
                JsonElement c = f.get("count");
                if (c.isJsonPrimitive()) {
                    int v = c.getAsInt();
                    return new int[]{v, v};
                }
                if (c.isJsonObject()) {
                    JsonObject co = c.getAsJsonObject();
                    if (isNumber(co.get("min")) && isNumber(co.get("max")))
                        return new int[]{(int) co.get("min").getAsFloat(), (int) co.get("max").getAsFloat()};
                    if (isNumber(co.get("value"))) {
                        int v = (int) co.get("value").getAsFloat();
                        return new int[]{v, v};
                    }
                }
            }
        }
        // No set_count means the entry drops exactly one item.
        return new int[]{1, 1};
    }

    private static boolean isAdditive(JsonObject f) {
        return f.has("add") && f.get("add").isJsonPrimitive() && f.get("add").getAsBoolean();
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    /** Writes the weight, default 1 is left implicit (gone from the JSON). */
    private static void setWeight(JsonObject e, int w) {
        // applyWeight only passes values of at least 1, so only a weight of exactly 1 reaches the
        // removal branch.
        if (w <= 1) e.remove("weight");
        else e.addProperty("weight", w);
    }

    /** Replaces the non-additive set_count functions with one holding the new count;
     *  additive ones stay. A count of exactly 1 needs no function. */
    private static void setCount(JsonObject e, int min, int max) {
        JsonArray fns = e.has("functions") && e.get("functions").isJsonArray()
                ? e.getAsJsonArray("functions") : null;
        if (fns != null)
            for (int i = fns.size() - 1; i >= 0; i--) {
                JsonElement fe = fns.get(i);
                if (fe.isJsonObject() && fe.getAsJsonObject().has("function")
                        && fe.getAsJsonObject().get("function").getAsString().equals("minecraft:set_count")
                        && !isAdditive(fe.getAsJsonObject()))
                    fns.remove(i);
            }
        if (min == 1 && max == 1) {
            // The functions array is dropped only when nothing else is left in it. Other
            // functions, including additive set_count ones, are kept.
            if (fns != null && fns.isEmpty()) e.remove("functions");
            return;
        }
        JsonObject sc = new JsonObject();
        sc.addProperty("function", "minecraft:set_count");
        // A single count is written as a plain number. A range such as "2-5" becomes
        // {"type":"minecraft:uniform","min":2,"max":5}.
        if (min == max) {
            sc.addProperty("count", min);
        } else {
            JsonObject prov = new JsonObject();
            prov.addProperty("type", "minecraft:uniform");
            prov.addProperty("min", min);
            prov.addProperty("max", max);
            sc.add("count", prov);
        }
        if (fns == null) {
            fns = new JsonArray();
            e.add("functions", fns);
        }
        fns.add(sc);
    }

    private void toggleBackend() {
        backend = backend == Backend.DATAPACK ? Backend.KUBEJS : Backend.DATAPACK;
        Prefs.kubejs = backend == Backend.KUBEJS;
        Prefs.save();
    }

    /** The doc minus struck entries, for queuing. Pools that end up empty are kept. */
    private JsonObject effectiveDoc() {
        JsonObject eff = new JsonObject();
        // Everything is deep-copied, so building the queued JSON never changes doc or the entries
        // that struck refers to.
        for (var e : doc.entrySet()) if (!e.getKey().equals("pools")) eff.add(e.getKey(), e.getValue().deepCopy());
        JsonArray poolsOut = new JsonArray();
        if (doc.has("pools") && doc.get("pools").isJsonArray()) {
            for (JsonElement pe : doc.getAsJsonArray("pools")) {
                if (!pe.isJsonObject()) {
                    // A pool that is not an object is passed through unchanged.
                    poolsOut.add(pe.deepCopy());
                    continue;
                }
                JsonObject pool = pe.getAsJsonObject();
                JsonObject poolOut = new JsonObject();
                for (var pk : pool.entrySet()) if (!pk.getKey().equals("entries")) poolOut.add(pk.getKey(), pk.getValue().deepCopy());
                JsonArray entriesOut = new JsonArray();
                if (pool.has("entries") && pool.get("entries").isJsonArray()) {
                    for (JsonElement ee : pool.getAsJsonArray("entries")) {
                        // Struck entries are matched by identity against the live doc before
                        // anything is copied. A copy would never match an entry in the set.
                        if (ee.isJsonObject() && struck.contains(ee.getAsJsonObject())) continue;
                        entriesOut.add(ee.deepCopy());
                    }
                }
                poolOut.add("entries", entriesOut);
                poolsOut.add(poolOut);
            }
        }
        eff.add("pools", poolsOut);
        return eff;
    }

    private static int countItems(JsonObject d) {
        int n = 0;
        if (!d.has("pools") || !d.get("pools").isJsonArray()) return 0;
        for (JsonElement pe : d.getAsJsonArray("pools")) {
            if (!pe.isJsonObject()) continue;
            JsonObject pool = pe.getAsJsonObject();
            if (pool.has("entries") && pool.get("entries").isJsonArray())
                for (JsonElement ee : pool.getAsJsonArray("entries"))
                    if (ee.isJsonObject() && ee.getAsJsonObject().has("type")
                            && ee.getAsJsonObject().get("type").getAsString().equals("minecraft:item")) n++;
        }
        return n;
    }

    private void queue() {
        // Commits first, so a value still being typed in a cell is part of what gets queued.
        commitEdit();
        if (tableId.isBlank() || doc == null) { setStatus("Pick a loot table first", Theme.ERROR); return; }
        JsonObject eff = effectiveDoc();
        // The item count is taken after strikes are removed, so it matches what is queued.
        EditLoot op = new EditLoot(tableId, eff.toString(), countItems(eff), backend);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) { setStatus(errs.get(0), Theme.ERROR); return; }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
    }

    private void applyAll() {
        Workspace.Result r = Workspace.INSTANCE.apply();
        setStatus(r.message(), r.ok() ? Theme.SUCCESS : Theme.ERROR);
        // Re-reads the overrides so the modified marks and the Reset button follow the apply.
        rebuildBrowser();
    }

    private void liveResize() { resizing = true; rebuildWidgets(); resizing = false; }

    private void toggleSideList() {
        Prefs.sideListCollapsed = !Prefs.sideListCollapsed;
        Prefs.save();
        rebuildWidgets();
    }

    // Tooltip for whichever FlatButton is hovered, from its help text.
    private void renderButtonHelp(GuiGraphics g, int mx, int my) {
        for (var child : children())
            if (child instanceof FlatButton fb && fb.help != null && fb.visible && fb.isMouseOver(mx, my)) {
                g.renderTooltip(font, Component.literal(fb.help), mx, my);
                return;
            }
    }

    private void setStatus(String s, int color) { status = s; statusColor = color; }

    /** Hover guide for the search field. */
    private List<Component> searchGuide() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Loot table search").withStyle(ChatFormatting.YELLOW));
        lines.add(guide("text", "match the id, e.g. blocks, oak_log"));
        lines.add(guide("@mod", "by namespace, e.g. @minecraft"));
        lines.add(Component.literal("Terms combine with spaces").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static Component guide(String key, String desc) {
        return Component.literal(key).withStyle(ChatFormatting.AQUA)
                .append(Component.literal("  " + desc).withStyle(ChatFormatting.GRAY));
    }

    // ———————————————————————————— Rendering ————————————————————————————

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        super.renderBackground(g, mx, my, partial);
        // Window frame with a title bar strip, the left list panel and the bottom pending panel.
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

        // Popups own the mouse, when one is open the scrollpanel hover is fed a sentinel
        // so tooltips and hover highlights never show through it.
        int hmx = itemPopup.visible() || dropdown.visible() ? Integer.MIN_VALUE : mx;
        int hmy = itemPopup.visible() || dropdown.visible() ? Integer.MIN_VALUE : my;
        if (!Prefs.sideListCollapsed) tableBrowser.render(g, font, hmx, hmy);
        listResize.render(g, hmx, hmy);

        // Center header, table title plus a status line.
        String head = tableId.isBlank() ? "Select a loot table" : tableId;
        Theme.scaled(g, font, font.plainSubstrByWidth(head, (int) (rightW / 1.5f)),
                rightX, headerY, 1.5f, tableId.isBlank() ? Theme.TEXT_MUTED : Theme.TEXT, true);
        g.fill(rightX, headerY + 15, rightX + rightW, headerY + 16, Theme.EDGE);
        if (!status.isEmpty()) g.drawString(font, font.plainSubstrByWidth(status, rightW), rightX, statusY, statusColor, false);

        // Column headers above the drop list.
        if (doc != null && !rows.isEmpty()) {
            int tgl = rightX + rightW - 18, wc = tgl - 8 - CELLW, cc = wc - 8 - CELLW;
            g.drawString(font, "Count", cc + (CELLW - font.width("Count")) / 2, colHeaderY, Theme.TEXT_DIM, false);
            g.drawString(font, "Weight", wc + (CELLW - font.width("Weight")) / 2, colHeaderY, Theme.TEXT_DIM, false);
        }

        dropList.render(g, font, hmx, hmy);
        if (!Prefs.pendingCollapsed) pending.render(g, font, hmx, hmy);
        pendingBar.render(g, font, Workspace.INSTANCE.pending().size(), mx, my);
        g.pose().pushPose();
        // Popups are pushed forward in depth so they draw over the item icons and panels rendered
        // earlier.
        g.pose().translate(0, 0, POPUP_Z);
        itemPopup.renderPopup(g, font, mx, my);
        dropdown.renderPopup(g, font, mx, my);
        g.pose().popPose();
        // An open popup owns the cursor, no tooltips from the screen behind it shine through.
        if (itemPopup.visible()) {
            ItemStack hov = itemPopup.hoveredStack(mx, my);
            if (!hov.isEmpty()) g.renderTooltip(font, hov, mx, my);
        } else if (!dropdown.visible()) {
            int hi = Prefs.sideListCollapsed ? -1 : tableBrowser.hovered(mx, my);
            if (hi >= 0) g.renderComponentTooltip(font, tableBrowser.tooltipFor(hi), mx, my);
            else if (searchBox != null && searchBox.isMouseOver(mx, my)) g.renderComponentTooltip(font, searchGuide(), mx, my);
            else renderButtonHelp(g, mx, my);
            Component tab = tabs.tooltip(mx, my);
            if (tab != null) g.renderTooltip(font, tab, mx, my);
        }
    }

    /** Scrolling list of the table's item drops, with inline Count and Weight cells and
     *  a remove toggle on each row. */
    private final class DropList extends ScrollPanel {
        DropList() { super(18); }
        @Override protected int rowCount() { return rows.size(); }

        @Override
        protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW, boolean hovered, int mouseX, int mouseY) {
            DropRow row = rows.get(index);
            boolean isStruck = struck.contains(row.entry());
            boolean isAdded = added.contains(row.entry());
            // Icon, then the name cut to the width left before the Count cell.
            ItemStack icon = GameState.iconFor("item", row.item());
            if (!icon.isEmpty()) g.renderItem(icon, rowX, rowY + 1);

            // Column x positions, right-aligned so Count, Weight and Remove line up.
            int tgl = x + w - 18, wc = tgl - 8 - CELLW, cc = wc - 8 - CELLW;
            int color = isStruck ? Theme.ERROR : isAdded ? Theme.SUCCESS : hovered ? Theme.TEXT : Theme.TEXT_DIM;
            int nameW = cc - 4 - (rowX + 20);
            String name = font.plainSubstrByWidth(row.item(), Math.max(0, nameW));
            g.drawString(font, name, rowX + 20, rowY + 5, color, false);
            if (isStruck) g.fill(rowX + 20, rowY + 9, rowX + 20 + font.width(name), rowY + 10, Theme.ERROR);

            // Editable count and weight cells, struck entries show them dimmed.
            cell(g, font, cc, rowY, row.entry(), 0, isStruck);
            cell(g, font, wc, rowY, row.entry(), 1, isStruck);
            // Remove toggle. One click, added drops vanish and vanilla ones strike or restore.
            boolean overT = mouseX >= tgl - 3 && mouseX < tgl + 9 && mouseY >= rowY && mouseY < rowY + rowHeight;
            Theme.cross(g, tgl, rowY + 6, isStruck ? Theme.ERROR : overT ? Theme.TEXT : Theme.TEXT_MUTED);
        }

        private void cell(GuiGraphics g, Font font, int cx, int rowY, JsonObject entry, int field, boolean struckRow) {
            boolean editing = entry == editEntry && editField == field;
            String val = editing ? editBuf :
                    field == 0 ? countStr(entry) : Integer.toString(weightOf(entry));
            Theme.inset(g, cx, rowY + 2, CELLW, 14);
            String shown = font.plainSubstrByWidth(val, CELLW - 6);
            int tcol = editing ? Theme.ACCENT : struckRow ? Theme.TEXT_MUTED : Theme.TEXT;
            g.drawString(font, shown, cx + 3, rowY + 5, tcol, false);
            if (editing) {
                int caret = cx + 3 + font.width(shown);
                g.fill(caret, rowY + 3, caret + 1, rowY + 13, Theme.ACCENT);
                g.renderOutline(cx, rowY + 2, CELLW, 14, Theme.ACCENT);
            }
        }

        @Override
        protected void onRowClick(int index, double mouseX, double mouseY, int button) {
            // Same column math as renderRow. Right-click always opens the menu. A left click at or
            // right of tgl - 3 toggles removal, the two cells start an edit, and a click anywhere
            // else opens the menu.
            int tgl = x + w - 18, wc = tgl - 8 - CELLW, cc = wc - 8 - CELLW;
            if (button == 1) openMenu(index, mouseX, mouseY);
            else if (mouseX >= tgl - 3) removeOrStrike(rows.get(index));
            else if (mouseX >= wc && mouseX < wc + CELLW) startEdit(rows.get(index).entry(), 1);
            else if (mouseX >= cc && mouseX < cc + CELLW) startEdit(rows.get(index).entry(), 0);
            else openMenu(index, mouseX, mouseY);
        }
    }

    // ———————————————————————————— Input routing ————————————————————————————

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open popup takes every click, even one outside it, so nothing behind it reacts.
        if (dropdown.visible()) { dropdown.click(mx, my, button); return true; }
        if (itemPopup.visible()) { itemPopup.click(mx, my, button); return true; }
        if (tabs.click(mx, my, button)) return true;
        if (listResize.mouseClicked(mx, my, button)) return true;
        if (pendingBar.click(mx, my, button)) return true;
        // Clicks taken by popups, tabs, the resizer or the pending bar return earlier, so they
        // leave an open cell edit untouched.
        commitEdit(); // any click outside the cell commits it
        if (!Prefs.sideListCollapsed && tableBrowser.mouseClicked(mx, my, button)) return true;
        if (dropList.mouseClicked(mx, my, button)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseClicked(mx, my, button)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The width is stored in Prefs on every drag step for the live relayout, and it is saved
        // to disk only on release.
        if (listResize.mouseDragged(mx)) {
            Prefs.sideListCollapsed = listResize.collapsed();
            if (!listResize.collapsed()) Prefs.sideListW = listResize.value();
            liveResize();
            return true;
        }
        if (pendingBar.drag(my)) { liveResize(); return true; }
        if ((!Prefs.sideListCollapsed && tableBrowser.mouseDragged(mx, my, button))
                || dropList.mouseDragged(mx, my, button)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseDragged(mx, my, button)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (listResize.released()) Prefs.save();
        if (pendingBar.release()) Prefs.save();
        tableBrowser.mouseReleased();
        dropList.mouseReleased();
        // Every panel gets the release, even while collapsed, so a drag that began before a
        // collapse still ends.
        pending.mouseReleased();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (dropdown.scrolled(mx, my, dy)) return true;
        if (itemPopup.scrolled(mx, my, dy)) return true;
        if ((!Prefs.sideListCollapsed && tableBrowser.mouseScrolled(mx, my, dy))
                || dropList.mouseScrolled(mx, my, dy)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (itemPopup.charTyped(c)) return true;
        // While a cell is being edited, every typed character is consumed, so none of it reaches
        // the search box or other widgets.
        if (editEntry != null) {
            // Counts also accept '-' for a min-max range, weights stay digits-only.
            if ((Character.isDigit(c) || (editField == 0 && c == '-')) && editBuf.length() < 7) editBuf += c;
            return true;
        }
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // An open dropdown consumes every key press.
        if (dropdown.visible()) { if (key == GLFW.GLFW_KEY_ESCAPE) dropdown.close(); return true; }
        if (itemPopup.visible()) { itemPopup.keyPressed(key); return true; }
        if (editEntry != null) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_TAB) commitEdit();
            else if (key == GLFW.GLFW_KEY_ESCAPE) { editEntry = null; editBuf = ""; }
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !editBuf.isEmpty()) editBuf = editBuf.substring(0, editBuf.length() - 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
