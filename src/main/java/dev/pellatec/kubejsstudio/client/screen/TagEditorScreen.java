/*
 * Lets the user pick a tag registry, browse its tags, edit one tag's member list and queue the
 * result as an EditTag (or a RemoveOverride for reset) in Workspace's pending list. Choosing a tag
 * runs loadManaged, which fills live, adds, removes and replace from the game state, the studio's
 * datapack JSON file and its KubeJS tag script. rebuildRows then turns those fields into the
 * sorted rows that MemberList draws, and row clicks and the picker change adds and removes. A
 * static cached instance keeps this state across openings, while init rebuilds every widget and
 * all geometry each time it runs. applyScale caps the GUI scale on init, and removed restores it.
 */
package dev.pellatec.kubejsstudio.client.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** Tag editor: browse a registry's tags, edit a tag's members and queue the edit as a pending change. */
public final class TagEditorScreen extends Screen {
    /**
     * PAD is the panel margin. The outer window is inset by PAD - 2. SIDE_RAIL is the width the
     * side list shrinks to when collapsed.
     */
    private static final int PAD = 8, TITLE_H = 24, SIDE_RAIL = 18;
    /**
     * Depth pushed before popups are drawn so they layer above item icons and panels rendered
     * earlier in the frame.
     */
    private static final float POPUP_Z = 300f;

    /**
     * Group 1 is everything after the tag literal up to the first ')'. For example,
     * "event.add('minecraft:logs', ['a:x', 'b:y'])" gives "['a:x', 'b:y']".
     */
    private static final Pattern KUBE_ADD = Pattern.compile("event\\.add\\(\\s*'[^']+'\\s*,\\s*(.+?)\\)");
    private static final Pattern KUBE_REMOVE = Pattern.compile("event\\.remove\\(\\s*'[^']+'\\s*,\\s*(.+?)\\)");
    /**
     * Pulls each single-quoted id out of a KUBE_ADD or KUBE_REMOVE group, one per find().
     */
    private static final Pattern QUOTED = Pattern.compile("'([^']+)'");

    /**
     * Index order matches the first five labels in openTypeDropdown, so a dropdown index maps
     * straight to a registry id.
     */
    private static final List<String> REGISTRIES = List.of(
            "item", "block", "fluid", "entity_type", "worldgen/biome");
    /** Cached so the membership overrides and selection survive open/close. */
    private static TagEditorScreen cached;

    /** Returns the cached screen, creating it on first use. */
    static TagEditorScreen open(WorkspaceScreen parent) {
        // The parent passed on the first call is kept. Later calls with a different parent still
        // get the screen bound to the original one.
        if (cached == null) cached = new TagEditorScreen(parent);
        return cached;
    }

    /** Drops the cached screen (see {@link WorkspaceScreen#forget}). */
    static void forget() { cached = null; }

    private final WorkspaceScreen parent;
    /**
     * Snapshot of the current registry's tags. Ids carry a leading '#', which rebuildBrowser
     * strips.
     */
    private List<GameState.ItemTagOption> allTags;
    private final ItemPickerPopup itemPopup = new ItemPickerPopup();
    private final DropdownPopup typeDropdown = new DropdownPopup();
    private StudioTabs tabs;
    /**
     * The misc list reuses typeDropdown, so it is opened from render rather than inside that
     * dropdown's own onSelect callback.
     */
    private boolean pendingMisc;
    // editor state: current tag's merged declared values + flagged removals
    private final List<String> adds = new ArrayList<>();
    /**
     * Ids struck from the tag. They stay visible in rows, drawn red with a strike line.
     */
    private final List<String> removes = new ArrayList<>();
    /**
     * Members the game currently reports for the tag. The field is replaced with a new list, never
     * mutated here.
     */
    private List<String> live = List.of();
    /**
     * Sorted union shown by MemberList, rebuilt by rebuildRows after every change to live, adds or
     * replace.
     */
    private List<String> rows = new ArrayList<>();
    /**
     * When true, live members are hidden from rows and queue drops the removes list, because the
     * tag is rewritten from adds alone.
     */
    private boolean replace;
    /** The lists hold the tag's declaration as read from its files, so a queue writes it whole. */
    private boolean whole;
    private String registry = "item";
    private String tagId = "";
    /**
     * Datapack unless the constructor finds the KubeJS preference set and that backend available.
     */
    private Backend backend = Backend.DATAPACK;
    private String status = "";
    private int statusColor = Theme.TEXT_DIM;
    private EditBox searchBox, tagBox;
    private FlatButton regBtn, sortBtn, resetBtn, newTagBtn;
    private boolean creatingTag;
    private OutputButton backendBtn;
    /** Tag ids with an applied KubeJS Studio override. */
    private Set<String> managedTags = Set.of();

    private final IdBrowserPanel tagBrowser = new IdBrowserPanel(SIDE_RAIL);
    private final MemberList memberList = new MemberList();
    private final PendingChangesPanel pending = new PendingChangesPanel();
    private final PendingBar pendingBar = new PendingBar();
    private boolean resizing;
    private final PanelResizer listResize = new PanelResizer(false);

    // panel geometry, computed in init
    private int winX, winY, winW, winH;
    /**
     * All set by init and read by the render and input methods, so a resize must run init again
     * before drawing.
     */
    private int contentTop, leftX, leftW, rightX, rightW, bottomTop, statusY, memTop;

    public TagEditorScreen(WorkspaceScreen parent) {
        super(Component.literal("KubeJS Studio"));
        this.parent = parent;
        // Use the saved output preference only if the KubeJS backend is available.
        if (Prefs.kubejs && Workspace.INSTANCE.backendAvailable(Backend.KUBEJS)) {
            backend = Backend.KUBEJS;
        }
        // The first snapshot is for "item", the initial registry.
        allTags = GameState.tagOptions(registry);
    }

    @Override
    protected void init() {
        // Runs first because it overwrites width and height, which every position below is derived
        // from.
        applyScale();
        if (Prefs.tab != StudioTabs.TAGS) { Prefs.tab = StudioTabs.TAGS; Prefs.save(); }
        // Window inset from the screen edges.
        winX = PAD - 2; winY = PAD - 2; winW = width - (PAD - 2) * 2; winH = height - (PAD - 2) * 2;
        int winRight = winX + winW, winBottomEdge = winY + winH;
        contentTop = winY + TITLE_H + StudioTabs.TAB_H + 6;
        int bottomBarH = 22;
        // Leaves at least 100 px of content area plus a 10 px gap above the pending panel. For
        // example, with winBottomEdge 500, PAD 8 and contentTop 64, the panel can grow to 318.
        int pendingMax = winBottomEdge - PAD - contentTop - 10 - 100;
        int bottomH = Prefs.pendingCollapsed ? bottomBarH
                : PendingBar.clampHeight(Prefs.pendingHeight, pendingMax);
        // Top of the pending panel area. areaBottom is 10 px above it, and both panels in
        // renderBackground end there.
        bottomTop = winBottomEdge - PAD - bottomH;
        int areaBottom = bottomTop - 10;
        leftX = winX + PAD;
        // Side list width, clamped between 150 and the smaller of 340 and a third of the window.
        int listMax = Math.min(340, winW / 3);
        // For example, winW 900 gives listMax min(340, 300) = 300. A saved width of 400 becomes
        // 300, and 100 becomes 150. If listMax falls below 150, the result is still 150.
        int listFullW = Math.max(150, Math.min(listMax, Prefs.sideListW));
        leftW = Prefs.sideListCollapsed ? SIDE_RAIL : listFullW;
        rightX = leftX + leftW + 10;
        rightW = winRight - PAD - rightX;
        // The resizer gets the same 150..listMax range and rail width, so dragged widths obey the
        // clamp used above.
        listResize.layout(leftX, leftW, contentTop - 4, areaBottom, 150, listMax,
                SIDE_RAIL, Prefs.sideListCollapsed);

        tabs = new StudioTabs(font, StudioTabs.TAGS, i -> WorkspaceScreen.go(i, parent));
        tabs.layout(winX, winY, winW);
        tabs.onTheme = () -> Themes.openPicker(typeDropdown, tabs.themeX(), contentTop - 4, width, height);
        // Default output backend, shown and flippable right in the title bar.
        int outW = Math.max(font.width("Output: Datapack"), font.width("Output: KubeJS")) + 16;
        // Width fits the wider of the two labels, so the button doesn't change size or position
        // when toggled.
        backendBtn = new OutputButton(winRight - PAD - outW, winY + 3, outW, () -> backend, b -> toggleBackend());
        backendBtn.help = "Switch output between datapack JSON and a KubeJS script";
        addRenderableWidget(backendBtn);

        if (Prefs.sideListCollapsed) {
            // Nulled so render and tooltip code can check searchBox for null while the list is
            // collapsed.
            regBtn = null; sortBtn = null; searchBox = null;
            // The whole panel, title included, becomes the click-to-expand dock.
            addRenderableWidget(new DockRail(leftX, contentTop - 4, leftW,
                    areaBottom - (contentTop - 4), () -> "Tags",
                    b -> toggleSideList()));
        } else {
            regBtn = new FlatButton(leftX + 3, contentTop, leftW - 6, 18,
                    Component.literal("Tag Type: " + regLabel(registry)), b -> openTypeDropdown());
            regBtn.help = "Choose which registry's tags to edit";
            addRenderableWidget(regBtn);
            // Sort right under the type picker, then search beneath it.
            sortBtn = new FlatButton(leftX + 3, contentTop + 22, leftW - 6, 16,
                    Component.literal("Sort: " + tagBrowser.sortLabel()), b -> openSort());
            sortBtn.help = "Change the tag sort order";
            addRenderableWidget(sortBtn);
            // searchBox still refers to the box from the previous init, so the typed search
            // survives widget rebuilds.
            String keepSearch = searchBox == null ? "" : searchBox.getValue();
            searchBox = new EditBox(font, leftX + 3, contentTop + 42, leftW - 6, 16, Component.literal("search"));
            searchBox.setHint(Component.literal("search  @mod, name").withStyle(ChatFormatting.DARK_GRAY));
            searchBox.setResponder(tagBrowser::setFilter);
            // Set after setResponder, so the kept text is also pushed into the browser's filter.
            if (!keepSearch.isEmpty()) searchBox.setValue(keepSearch);
            addRenderableWidget(searchBox);
            int listTop = contentTop + 62;
            tagBrowser.bounds(leftX + 3, listTop, leftW - 6, areaBottom - listTop);
            tagBrowser.onSelect = e -> selectTag(e.id());
            tagBrowser.onRemove = e -> resetOverride(e.id());
        }

        // "+ new tag" above the editor row, with the id box docking to its left while
        // creating - matching the drawn rule so text never runs into it.
        String keepTagId = creatingTag && tagBox != null ? tagBox.getValue() : "";
        newTagBtn = new FlatButton(rightX + rightW - 64, contentTop, 64, 18,
                Component.literal(creatingTag ? "Cancel" : "+ New tag"), b -> toggleCreate());
        newTagBtn.help = "Create a new tag by typing its id";
        addRenderableWidget(newTagBtn);
        // rightW - 70 ends 6 px before the 64 px new-tag button. The heading truncation and rule
        // in render use the same width.
        tagBox = new EditBox(font, rightX, contentTop, rightW - 70, 18, Component.literal("tag"));
        tagBox.setHint(Component.literal("namespace:path  (Enter to create)").withStyle(ChatFormatting.DARK_GRAY));
        tagBox.visible = creatingTag;
        tagBox.active = creatingTag;
        if (creatingTag) tagBox.setValue(keepTagId);
        addRenderableWidget(tagBox);
        if (creatingTag) setFocused(tagBox);
        statusY = contentTop + 22;
        memTop = contentTop + 34;

        int actionY = areaBottom - 22;
        // The list ends 6 px above the action button row.
        memberList.bounds(rightX, memTop, rightW, actionY - 6 - memTop);
        // Queue / Revert anchor right; Add / Empty / Reset run left-to-right.
        FlatButton queue = new FlatButton(rightX + rightW - 80, actionY, 80, 20,
                Component.literal("Queue"), b -> queue());
        queue.primary = true;
        queue.help = "Add this tag edit to pending changes";
        addRenderableWidget(queue);
        // Placed 6 px left of the Queue button, which is anchored to the right edge.
        FlatButton revert = new FlatButton(queue.getX() - 6 - 64, actionY, 64, 20,
                Component.literal("Revert"), b -> clearEdits());
        revert.help = "Discard unsaved edits and reload this tag";
        addRenderableWidget(revert);
        int bx = rightX;
        FlatButton addBtn = new FlatButton(bx, actionY, 90, 20,
                Component.literal("+ Add entry"), b -> openPicker());
        addBtn.help = "Add an item or #tag entry (click an entry's x to remove it)";
        addRenderableWidget(addBtn);
        bx += 96;
        FlatButton emptyBtn = new FlatButton(bx, actionY, 64, 20, Component.literal("Empty"), b -> emptyTag());
        emptyBtn.help = "Clear the tag, then add your own entries";
        addRenderableWidget(emptyBtn);
        bx += 70;
        // The lambda reads tagId when clicked, not when built, so Reset always targets the
        // currently shown tag.
        resetBtn = new FlatButton(bx, actionY, 64, 20, Component.literal("Reset"), b -> resetOverride(tagId));
        resetBtn.help = "Restore vanilla (queues removing KubeJS Studio's override)";
        addRenderableWidget(resetBtn);

        // Apply sits in the thin bar above the queue panel, right-aligned to it, and
        // stays there in the collapsed bar too.
        int fullW = winW - PAD * 2;
        int applyW = 88;
        // Centred in the 22 px bar: (22 - 20) / 2 = 1 px from bottomTop.
        FlatButton apply = new FlatButton(leftX + fullW - applyW - 3, bottomTop + (bottomBarH - 20) / 2,
                applyW, 20, Component.literal("Apply"), b -> applyAll());
        apply.primary = true;
        apply.help = "Write every pending change to disk and run /reload";
        addRenderableWidget(apply);
        pendingBar.layout(leftX, bottomTop, fullW, bottomH, pendingMax);
        if (!Prefs.pendingCollapsed) {
            pending.bounds(leftX + 3, bottomTop + bottomBarH, fullW - 6, bottomH - bottomBarH - 2);
        }
        itemPopup.onPick = this::addEntry;
        // Skip the tag snapshot while live-resizing, which rebuilds the widgets every drag frame.
        if (!resizing) rebuildBrowser();
        rebuildRows();
    }

    private void openSort() {
        List<String> opts = new ArrayList<>();
        for (IdBrowserPanel.Sort s : IdBrowserPanel.Sort.values()) opts.add(s.label);
        // typeDropdown is shared with the registry picker, so its callback is replaced on each
        // open. Index i follows Sort.values() order, like opts.
        typeDropdown.onSelect = i -> {
            tagBrowser.setSort(IdBrowserPanel.Sort.values()[i]);
            sortBtn.setMessage(Component.literal("Sort: " + tagBrowser.sortLabel()));
        };
        typeDropdown.open(opts, sortBtn.getX(), sortBtn.getY() + 17, height);
    }

    /** Resnapshot the current registry's tags and overrides into the browser. */
    private void rebuildBrowser() {
        // Reloads tags for the current registry. applyAll calls this after writing so newly
        // applied tags and overrides appear.
        allTags = GameState.tagOptions(registry);
        // The selected tag's members are re-read too, so a reload shows what it wrote.
        if (!tagId.isBlank())
            live = GameState.tagExists(registry, tagId) ? GameState.tagMemberIds(registry, tagId) : List.of();
        MinecraftServer s = GameState.server();
        // With no server, nothing is treated as managed, which also disables Reset.
        managedTags = s == null ? Set.of() : ApplyPipeline.managedTagIds(s, registry);
        List<IdBrowserPanel.Entry> entries = new ArrayList<>();
        for (GameState.ItemTagOption t : allTags) {
            // Drops the leading '#'. "#minecraft:logs" becomes id "minecraft:logs" with namespace
            // "minecraft". An id without ':' is filed under "minecraft".
            String id = t.id().substring(1);
            int c = id.indexOf(':');
            String ns = c < 0 ? "minecraft" : id.substring(0, c);
            entries.add(new IdBrowserPanel.Entry(id, t.id(), ns, t.icon(), managedTags.contains(id)));
        }
        tagBrowser.setEntries(entries);
        tagBrowser.selectedId = tagId;
        // During the constructor path resetBtn is still null, so the call is skipped until init
        // creates it.
        if (resetBtn != null) updateResetBtn();
    }

    private void updateResetBtn() {
        if (resetBtn == null) return; // not laid out yet
        // Reset is only usable for tags whose id is in the last managedTags snapshot.
        resetBtn.active = managedTags.contains(tagId);
    }

    /** Queue removal of KubeJS Studio's override for the tag (the "reset"/restore). */
    private void resetOverride(String tag) {
        // Queues independently of the edit lists, which are left untouched. Browser rows also call
        // this with their own id.
        if (tag == null || tag.isBlank()) { setStatus("Pick a tag first", Theme.ERROR); return; }
        // Carries the current registry and backend, so toggling output before Reset changes which
        // override is targeted.
        RemoveOverride op = new RemoveOverride(RemoveOverride.Kind.TAG, tag, registry, backend);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) { setStatus(errs.get(0), Theme.ERROR); return; }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
    }

    // ---- member list rows ----

    private void emptyTag() {
        // Keeps tagId and whole but drops live from view and discards all declared values, so a
        // queue writes only what is added afterwards.
        replace = true;
        adds.clear();
        removes.clear();
        rebuildRows();
        setStatus("Emptied, add entries then Queue", Theme.ACCENT);
    }

    /** Toggle a member in/out of the list, mirrored by the entry's x button. */
    private void toggleMember(String id) {
        // Added id: dropped from adds, and it disappears from rows unless it is also live. Struck
        // id: unstruck. Anything else: struck. A live member therefore flips between struck and
        // normal on each click.
        if (adds.remove(id)) removes.remove(id);
        else if (!removes.remove(id)) addUnique(removes, id);
        rebuildRows();
    }

    /** Member rows with remove buttons. */
    private final class MemberList extends ScrollPanel {
        MemberList() { super(18); }
        @Override protected int rowCount() { return rows.size(); }
        @Override protected void renderRow(GuiGraphics g, Font font, int i,
                int rowX, int rowY, int rowW, boolean hovered, int mouseX, int mouseY) {
            String id = rows.get(i);
            boolean isStruck = removes.contains(id);
            boolean isAdd = adds.contains(id);
            // Registries without an item form yield an empty stack, and the row is drawn with text
            // only.
            ItemStack icon = GameState.iconFor(registry, id);
            if (!icon.isEmpty()) g.renderItem(icon, rowX, rowY + 1);
            int color = isStruck ? Theme.ERROR : isAdd ? Theme.SUCCESS
                    : hovered ? Theme.TEXT : Theme.TEXT_DIM;
            // Truncated against the panel width w rather than rowW, leaving room for the 20 px
            // icon column and the cross.
            String name = font.plainSubstrByWidth(id, w - 46);
            g.drawString(font, name, rowX + 20, rowY + 5, color, false);
            if (isStruck) g.fill(rowX + 20, rowY + 9,
                    rowX + 20 + font.width(name), rowY + 10, Theme.ERROR);
            // Remove toggle, drawn red while struck; clicking again undoes it.
            int tgl = x + w - 18;
            boolean overT = mouseX >= tgl - 3 && mouseX < tgl + 9
                    && mouseY >= rowY && mouseY < rowY + rowHeight;
            Theme.cross(g, tgl, rowY + 6,
                    isStruck ? Theme.ERROR : (overT ? Theme.TEXT : Theme.TEXT_MUTED));
        }
        @Override protected void onRowClick(int i, double mouseX, double mouseY, int button) {
            // x + w - 21 equals tgl - 3, so the click zone matches the hover zone drawn in
            // renderRow. Clicks elsewhere on the row do nothing.
            if (mouseX >= x + w - 21) toggleMember(rows.get(i));
        }
    }

    /** Cap the GUI scale so the screen is at least 760 scaled pixels wide; restored in {@link #removed()}. */
    private void applyScale() {
        // For example, a 1920 px window gives maxFit 2, so a user scale of 3 drops to 2. A 700 px
        // window gives 0, raised to 1.
        Window w = minecraft.getWindow();
        int userScale = w.calculateScale(minecraft.options.guiScale().get(),
                minecraft.options.forceUnicodeFont().get());
        int maxFit = Math.max(1, w.getWidth() / 760);
        w.setGuiScale(Math.min(userScale, maxFit));
        // Screen fields are overwritten because the sizes passed to init were computed at the
        // user's scale.
        width = w.getGuiScaledWidth();
        height = w.getGuiScaledHeight();
    }

    @Override
    public void removed() {
        super.removed();
        // Recomputes the user's configured scale rather than storing the old one, so option
        // changes made meanwhile are honoured.
        Window w = minecraft.getWindow();
        w.setGuiScale(w.calculateScale(minecraft.options.guiScale().get(),
                minecraft.options.forceUnicodeFont().get()));
    }

    private static String regLabel(String reg) {
        return switch (reg) {
            case "item" -> "Item";
            case "block" -> "Block";
            case "fluid" -> "Fluid";
            case "entity_type" -> "Entity";
            case "worldgen/biome" -> "Biome";
            // Registries from the misc list have no short label, so their raw id is shown.
            default -> reg;
        };
    }

    /** Registry picker under the type button; its last entry opens the misc list. */
    private void openTypeDropdown() {
        // Indices 0 to 4 map to REGISTRIES. Index 5, "Misc...", only sets pendingMisc.
        List<String> opts = List.of("Item", "Block", "Fluid", "Entity", "Biome", "Misc...");
        typeDropdown.onSelect = i -> {
            if (i < REGISTRIES.size()) setRegistry(REGISTRIES.get(i));
            else pendingMisc = true; // opened on the next render
        };
        typeDropdown.open(opts, regBtn.getX(), regBtn.getY() + 19, height);
    }

    /** Secondary dropdown for custom tag registries. */
    private void openMiscDropdown() {
        // Excludes the five built-in registries. The callback index then maps directly into this
        // filtered list.
        List<String> misc = GameState.tagRegistries().stream()
                .filter(r -> !REGISTRIES.contains(r)).toList();
        if (misc.isEmpty()) {
            setStatus("No other tag types found", Theme.TEXT_DIM);
            return;
        }
        typeDropdown.onSelect = i -> setRegistry(misc.get(i));
        typeDropdown.open(misc, regBtn.getX(), regBtn.getY() + 19, height);
    }

    /**
     * Switching registry discards the selected tag and every unqueued edit. Queued operations in
     * Workspace are not touched.
     */
    private void setRegistry(String reg) {
        registry = reg;
        regBtn.setMessage(Component.literal("Tag Type: " + regLabel(reg)));
        itemPopup.useRegistry(reg);
        // Clearing the box also resets the browser filter through its responder.
        searchBox.setValue("");
        tagId = "";
        exitCreate();
        adds.clear();
        removes.clear();
        replace = false;
        live = List.of();
        // tagId is already blank here, so rebuildBrowser skips re-reading members.
        rebuildBrowser();
        rebuildRows();
        setStatus("Editing " + regLabel(reg).toLowerCase(Locale.ROOT) + " tags", Theme.TEXT_DIM);
    }

    private void selectTag(String tag) {
        // Runs before the status line so rows.size() counts live members merged with override
        // values. If replace was loaded, it counts only declared values.
        loadManaged(tag);
        tagBrowser.selectedId = tag;
        exitCreate();
        updateResetBtn();
        boolean exists = GameState.tagExists(registry, tag);
        setStatus(exists ? rows.size() + " entries" : "New tag",
                exists ? Theme.TEXT_DIM : Theme.ACCENT);
    }

    /** Swap the heading for the new-tag id box; Enter creates, Esc or the button cancels. */
    private void toggleCreate() {
        // A second press cancels. The selected tag and lists were already cleared when create mode
        // started, so cancelling leaves an empty editor.
        if (creatingTag) { exitCreate(); setFocused(null); return; }
        creatingTag = true;
        tagBox.visible = true;
        tagBox.active = true;
        tagBox.setValue("");
        newTagBtn.setMessage(Component.literal("Cancel"));
        tagId = "";
        adds.clear();
        removes.clear();
        replace = false;
        live = List.of();
        // Clearing selectedId unhighlights the browser row while typing a fresh id.
        tagBrowser.selectedId = ""; // a fresh tag isn't the selected row
        rebuildRows();
        updateResetBtn();
        setStatus("Type an id for the new tag", Theme.TEXT_DIM);
        setFocused(tagBox);
    }

    private void exitCreate() {
        creatingTag = false;
        tagBox.visible = false;
        tagBox.active = false;
        newTagBtn.setMessage(Component.literal("+ New tag"));
    }

    /**
     * Empty input cancels create mode. Otherwise the id is accepted as typed, and its format is
     * first checked by EditTag.validate on Queue.
     */
    private void commitCreate() {
        String v = tagBox.getValue().trim();
        if (v.isEmpty()) { toggleCreate(); return; }
        // Any entries added while the id box was open are kept, since adds is not cleared here.
        tagId = v;
        live = List.of();
        tagBrowser.selectedId = v;
        exitCreate();
        updateResetBtn();
        rebuildRows();
        setStatus("New tag " + v + " - add entries, then Queue", Theme.ACCENT);
    }

    private void toggleBackend() {
        // Persisted, so later screens start from it. The constructor still falls back to datapack
        // when KubeJS is unavailable.
        backend = backend == Backend.DATAPACK ? Backend.KUBEJS : Backend.DATAPACK;
        Prefs.kubejs = (backend == Backend.KUBEJS);
        Prefs.save();
    }

    private void openPicker() {
        // Open the picker over the top-left of the member list.
        itemPopup.open(width, height, rightX + 8, memTop + 4, true);
    }

    /** Add an item or #tag entry to the tag's member list (from the picker callback). */
    private void addEntry(String id) {
        // Re-adding a struck id both adds it and unstrikes it.
        if (id == null || id.isBlank()) return;
        if (!adds.contains(id)) adds.add(id);
        removes.remove(id);
        rebuildRows();
        setStatus("Added " + id, Theme.SUCCESS);
    }

    /** Rebuild the displayed member list: live members (unless replaced) plus adds, sorted. */
    private void rebuildRows() {
        // TreeSet sorts and de-duplicates. For example, live [b, a] and adds [c, a] give rows [a,
        // b, c]. Struck ids are not subtracted, so they stay listed.
        TreeSet<String> set = new TreeSet<>();
        if (!replace) set.addAll(live);
        set.addAll(adds);
        rows = new ArrayList<>(set);
    }

    /** Load the tag's live members plus KubeJS Studio's datapack and KubeJS overrides for it. */
    private void loadManaged(String tag) {
        // Resets all edit state before reading sources. whole = true marks the lists as the tag's
        // full declaration from its files.
        tagId = tag;
        adds.clear();
        removes.clear();
        replace = false;
        whole = true;
        live = GameState.tagExists(registry, tag) ? GameState.tagMemberIds(registry, tag) : List.of();

        MinecraftServer s = GameState.server();
        int i = tag.indexOf(':');
        // i <= 0 rejects both ids without ':' and ids starting with ':'. Without a server, only
        // live members are shown.
        if (s == null || i <= 0) { rebuildRows(); return; }
        String ns = tag.substring(0, i), path = tag.substring(i + 1);

        // 1) datapack JSON override.
        Path dp = ApplyPipeline.dataRoot().resolve(ns + "/tags/" + registry + "/" + path + ".json");
        // For example, tag "minecraft:logs" in registry "item" resolves to
        // dataRoot/minecraft/tags/item/logs.json.
        if (Files.isRegularFile(dp)) {
            try {
                JsonObject o = JsonParser.parseString(Files.readString(dp)).getAsJsonObject();
                // A read or parse error, or a non-string entry, is swallowed. Values read before
                // the failure are kept, and the KubeJS pass still runs.
                if (o.has("replace") && o.get("replace").getAsBoolean()) replace = true;
                if (o.has("values")) for (var v : o.getAsJsonArray("values")) addUnique(adds, v.getAsString());
                if (o.has("remove")) for (var v : o.getAsJsonArray("remove")) addUnique(removes, v.getAsString());
            } catch (IOException | RuntimeException ignored) { }
        }

        // 2) KubeJS override - parse this tag's lines in the studio's tag script for the registry.
        Path kp = ApplyPipeline.kubejsRoot().resolve(
                "server_scripts/kubejsstudio/tags/" + registry + ".js");
        // The quoted tag plus the trailing quote match this exact tag only, so "a:b" won't match
        // lines for "a:bc". lookingAt requires the call at the start of the statement.
        Pattern mine = Pattern.compile("event\\.(removeAll|remove|add)\\(\\s*'" + Pattern.quote(tag) + "'");
        // Reads statements from the ServerEvents.tags handler in the registry's studio script.
        // Matches from both sources merge through addUnique.
        for (String line : KubeJsAssembler.statements(kp, "ServerEvents.tags")) {
            Matcher m = mine.matcher(line);
            if (!m.lookingAt()) continue;
            switch (m.group(1)) {
                case "removeAll" -> replace = true;
                // For example, "event.add('minecraft:logs', ['a:x', 'b:y'])" adds "a:x" and "b:y".
                case "add" -> collect(KUBE_ADD.matcher(line), adds);
                case "remove" -> collect(KUBE_REMOVE.matcher(line), removes);
            }
        }
        rebuildRows();
    }

    // ---- queue / apply ----

    private void queue() {
        // A tag must be selected or committed through create mode first.
        if (tagId.isBlank()) { setStatus("Pick or type a tag first", Theme.ERROR); return; }
        // Start from this panel's declarations, then fold in any unapplied edits to the
        // same tag so one Apply writes them all. The panel is the newer intent: it wins
        // conflicts and decides whether the merged op can still overwrite.
        List<String> finalAdds = new ArrayList<>();
        // An id both added and struck is left out of the additions.
        for (String a : adds) if (!removes.contains(a)) finalAdds.add(a);
        List<String> finalRemoves = new ArrayList<>();
        // With replace set, removes are dropped because the rewritten tag already excludes
        // anything not added.
        if (!replace) finalRemoves.addAll(removes);
        boolean finalReplace = replace;
        boolean finalWhole = whole;
        List<Operation> merged = new ArrayList<>();
        for (Operation o : Workspace.INSTANCE.pending()) {
            if (!(o instanceof EditTag t) || !t.registry().equals(registry) || !t.tagId().equals(tagId)) continue;
            // Pending values are filtered against the panel's own lists. For example, panel adds
            // [a] and removes [b]; pending adds [b, c] and removes [a, d]. The result is adds [a,
            // c] and removes [b, d].
            for (String a : t.adds()) if (!finalAdds.contains(a) && !removes.contains(a)) finalAdds.add(a);
            for (String r : t.removes()) if (!finalRemoves.contains(r) && !adds.contains(r)) finalRemoves.add(r);
            // OR'ed, so once any fragment replaces or is whole, the merged op keeps that flag.
            finalReplace |= t.replace();
            finalWhole |= t.whole();
            merged.add(o);
        }
        EditTag op = new EditTag(registry, tagId, finalAdds, finalRemoves, finalReplace, backend, finalWhole);
        List<String> errs = op.validate();
        if (!errs.isEmpty()) { setStatus(errs.get(0), Theme.ERROR); return; }
        // Swap the fragments out for the merged op.
        Workspace.INSTANCE.pending().removeAll(merged);
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
        // Clearing makes rows show live members only. live is not refreshed until rebuildBrowser
        // or loadManaged, and whole is reset so a later partial queue isn't written whole.
        adds.clear();
        removes.clear();
        replace = false;
        whole = false;
        rebuildRows();
    }

    /** Drop this tab's unqueued edits, back to the tag's last applied state. */
    private void clearEdits() {
        // loadManaged re-reads game state and override files. With no tag, only the local edit
        // lists are cleared.
        if (!tagId.isBlank()) loadManaged(tagId);
        else {
            adds.clear();
            removes.clear();
            replace = false;
        }
        rebuildRows();
        setStatus("Reverted to last applied", Theme.TEXT_DIM);
    }

    /** Apply every pending change, then resnapshot the tag browser. */
    private void applyAll() {
        // Status shows Workspace's result message, coloured by success.
        Workspace.Result r = Workspace.INSTANCE.apply();
        setStatus(r.message(), r.ok() ? Theme.SUCCESS : Theme.ERROR);
        // Re-snapshots the browser so the managed markers, Reset state and selected tag's live
        // members reflect what was written.
        rebuildBrowser();
    }

    // ---- rendering / events ----

    /** Rebuild so the two draggable panels' neighbours track live. */
    private void liveResize() {
        // The flag stops init from re-snapshotting tags on every drag frame.
        resizing = true;
        rebuildWidgets();
        resizing = false;
    }

    private void toggleSideList() {
        Prefs.sideListCollapsed = !Prefs.sideListCollapsed;
        Prefs.save();
        // The saved flag decides in init whether the full list or the dock rail is built.
        rebuildWidgets();
    }

    /** Draw the hovered flat button's help text as a tooltip. */
    private void renderButtonHelp(GuiGraphics g, int mx, int my) {
        // Stops at the first hovered FlatButton in children order, so only one help tooltip shows.
        for (GuiEventListener child : children()) {
            if (child instanceof FlatButton fb && fb.help != null && fb.visible && fb.isMouseOver(mx, my)) {
                g.renderTooltip(font, Component.literal(fb.help), mx, my);
                return;
            }
        }
    }

    private void setStatus(String s, int color) { status = s; statusColor = color; }

    // ---- search guide tooltip ----

    /** The tag browser's search cheat-sheet. */
    private List<Component> searchGuide() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Tag search").withStyle(ChatFormatting.YELLOW));
        lines.add(guide("text", "match the tag id"));
        lines.add(guide("@mod", "by namespace, e.g. @minecraft"));
        lines.add(Component.literal("Terms combine with spaces").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static Component guide(String key, String desc) {
        return Component.literal(key).withStyle(ChatFormatting.AQUA)
                .append(Component.literal("  " + desc).withStyle(ChatFormatting.GRAY));
    }

    // ---- render ----

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // Panels are drawn here, beneath widgets. Their bounds repeat init's areaBottom (bottomTop
        // - 10) and the bottom panel's extent.
        super.renderBackground(g, mx, my, partial);
        Theme.window(g, winX, winY, winW, winH);
        g.fill(winX + 1, winY + 1, winX + winW - 1, winY + TITLE_H, Theme.TITLE_BG);
        Theme.panel(g, leftX, contentTop - 4, leftW, bottomTop - 10 - (contentTop - 4));
        Theme.panel(g, leftX, bottomTop, winW - PAD * 2, (winY + winH - PAD) - bottomTop);
        pendingBar.renderBar(g);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Deferred open requested by the type dropdown's "Misc..." entry, run before anything is
        // drawn this frame.
        if (pendingMisc) { pendingMisc = false; openMiscDropdown(); }
        super.render(g, mx, my, partial);
        tabs.render(g, mx, my);

        // Dropdowns feed phantom coordinates as they cover the lists behind them.
        int hmx = (itemPopup.visible() || typeDropdown.visible()) ? Integer.MIN_VALUE : mx;
        int hmy = (itemPopup.visible() || typeDropdown.visible()) ? Integer.MIN_VALUE : my;
        // Integer.MIN_VALUE lies outside every panel, so no row shows hover under an open popup.
        if (!Prefs.sideListCollapsed) tagBrowser.render(g, font, hmx, hmy);
        listResize.render(g, hmx, hmy);

        if (!creatingTag) {
            String head = tagId.isBlank() ? "Select or create a tag" : tagId;
            // Heading at 1.5x, truncated to the space left of the new-tag button.
            Theme.scaled(g, font, font.plainSubstrByWidth(head, (int) ((rightW - 70) / 1.5f)),
                    rightX, contentTop, 1.5f,
                    tagId.isBlank() ? Theme.TEXT_MUTED : Theme.TEXT, true);
            // The underline stops at the same rightW - 70 as the id box and the heading
            // truncation.
            g.fill(rightX, contentTop + 15, rightX + rightW - 70, contentTop + 16, Theme.EDGE);
        }
        if (!status.isEmpty()) g.drawString(font, font.plainSubstrByWidth(status, rightW),
                rightX, statusY, statusColor, false);
        memberList.render(g, font, hmx, hmy);
        if (!Prefs.pendingCollapsed) pending.render(g, font, hmx, hmy);
        // The pending bar gets the real mouse position, unlike the panels above.
        pendingBar.render(g, font, Workspace.INSTANCE.pending().size(), mx, my);

        // Overlays draw on top, isolated in their own z pass, with hover faked away
        // while a popup is open so the panes behind can't flash through it.
        g.pose().pushPose();
        // Popups get the real mouse position because they sit on top.
        g.pose().translate(0, 0, POPUP_Z);
        itemPopup.renderPopup(g, font, mx, my);
        typeDropdown.renderPopup(g, font, mx, my);
        g.pose().popPose();

        if (!itemPopup.visible() && !typeDropdown.visible()) {
            // Tooltip priority: hovered browser row, then the search box guide, then button help.
            // The tab tooltip is checked separately and can draw as well.
            int hi = Prefs.sideListCollapsed ? -1 : tagBrowser.hovered(mx, my);
            if (hi >= 0) g.renderComponentTooltip(font, tagBrowser.tooltipFor(hi), mx, my);
            else if (searchBox != null && searchBox.isMouseOver(mx, my))
                g.renderComponentTooltip(font, searchGuide(), mx, my);
            else renderButtonHelp(g, mx, my);
            var tab = tabs.tooltip(mx, my);
            if (tab != null) g.renderTooltip(font, tab, mx, my);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open popup consumes every click, including clicks outside it, before tabs, resizers
        // or panels see them.
        if (typeDropdown.visible()) { typeDropdown.click(mx, my, button); return true; }
        if (itemPopup.visible()) { itemPopup.click(mx, my, button); return true; }
        if (tabs.click(mx, my, button)) return true;
        if (listResize.mouseClicked(mx, my, button)) return true;
        if (pendingBar.click(mx, my, button)) return true;
        if (!Prefs.sideListCollapsed && tagBrowser.mouseClicked(mx, my, button)) return true;
        if (memberList.mouseClicked(mx, my, button)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseClicked(mx, my, button)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The resizer value goes to Prefs on every drag frame but is only saved to disk on
        // release.
        if (listResize.mouseDragged(mx)) {
            Prefs.sideListCollapsed = listResize.collapsed();
            // When dragged into the collapsed state, the last full width is kept for re-expanding.
            if (!listResize.collapsed()) Prefs.sideListW = listResize.value();
            liveResize();
            return true;
        }
        // pendingBar keeps its own height. Each change rebuilds the layout from it.
        if (pendingBar.drag(my)) {
            liveResize();
            return true;
        }
        if (!Prefs.sideListCollapsed && tagBrowser.mouseDragged(mx, my, button)) return true;
        if (memberList.mouseDragged(mx, my, button)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseDragged(mx, my, button)) return true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (listResize.released()) Prefs.save();
        if (pendingBar.release()) Prefs.save();
        // Every panel gets the release so a drag that started in one ends even if the cursor left
        // it.
        tagBrowser.mouseReleased();
        memberList.mouseReleased();
        pending.mouseReleased();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Dropdown first, then item picker, then panels in drawing order. The first that handles
        // the scroll wins.
        if (typeDropdown.scrolled(mx, my, dy)) return true;
        if (itemPopup.scrolled(mx, my, dy)) return true;
        if (!Prefs.sideListCollapsed && tagBrowser.mouseScrolled(mx, my, dy)) return true;
        if (memberList.mouseScrolled(mx, my, dy)) return true;
        if (!Prefs.pendingCollapsed && pending.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typed characters go to the item picker's search first. Otherwise Screen routes them to
        // the focused box, such as tagBox or searchBox.
        if (itemPopup.charTyped(c)) return true;
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Priority order: type dropdown, item picker, create-mode Enter or Escape, then Escape
        // closing the screen.
        if (typeDropdown.visible()) {
            // While the dropdown is open, every other key is swallowed.
            if (key == GLFW.GLFW_KEY_ESCAPE) typeDropdown.close();
            return true;
        }
        if (itemPopup.visible()) { itemPopup.keyPressed(key); return true; }
        if (creatingTag && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            commitCreate();
            return true;
        }
        if (creatingTag && key == GLFW.GLFW_KEY_ESCAPE) {
            toggleCreate();
            return true;
        }
        // Reached only outside create mode and with no popup open, so Escape there closes the
        // whole screen.
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Returning false keeps the game running behind the screen.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ---- kubejs statement parsing ----

    private static void addUnique(List<String> list, String s) {
        // Linear contains keeps first-seen order. The lists are short per-tag member lists.
        if (!list.contains(s)) list.add(s);
    }

    private static void collect(Matcher m, List<String> out) {
        // Handles every matching call on the line, and every quoted id inside each call, so array
        // and single-id forms both work.
        while (m.find()) {
            Matcher q = QUOTED.matcher(m.group(1));
            while (q.find()) addUnique(out, q.group(1));
        }
    }
}
