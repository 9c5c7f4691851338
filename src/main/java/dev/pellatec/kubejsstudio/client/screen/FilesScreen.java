/*
 * Shows a two-pane file workspace inside the game: an explorer tree with a favorites list on the
 * left and tabbed editors on the right for files under the game directory. A single screen
 * instance is cached by open(), so its open buffers and the active index survive when the user
 * leaves and returns, and autosave() reaches into that cached instance. Every rebuild runs init(),
 * which recomputes all geometry and recreates the widgets while keeping the filter text and any
 * half-typed name. Input is offered to visible popups first, in a fixed order, then to the
 * overlay, the explorer and the active buffer. Tree, favorites, tab and palette callbacks all act
 * on the shared open list through the active index.
 */
package dev.pellatec.kubejsstudio.client.screen;

import com.mojang.blaze3d.platform.Window;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.files.FileOps;
import dev.pellatec.kubejsstudio.client.intel.IntelStore;
import dev.pellatec.kubejsstudio.client.intel.SymbolIndex;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import org.lwjgl.glfw.GLFW;

/** Files hub: explorer + tabbed editor. */
public final class FilesScreen extends Screen {

    /**
     * Layout sizes in GUI-scaled pixels: outer padding, title bar height, collapsed explorer rail
     * width, status bar height and favorites header height.
     */
    private static final int PAD = 8, TITLE_H = 24, RAIL = 22, STATUS_H = 18, FAV_BAR_H = 14;
    /**
     * Z offset pushed before drawing popups so they paint above the regular widgets.
     */
    private static final int POPUP_Z = 400;
    /**
     * The one instance handed out by open(); it keeps its buffers across screen switches until
     * forget() clears it.
     */
    private static FilesScreen cached;

    private final WorkspaceScreen parent;
    private final FileTreePanel tree = new FileTreePanel();
    private final FavoritesPanel favorites = new FavoritesPanel();
    private final ApiBrowserPanel api = new ApiBrowserPanel();
    private final ApiPalette palette = new ApiPalette();
    private final ItemPickerPopup itemPicker = new ItemPickerPopup();
    private final EditorTabs editorTabs = new EditorTabs();
    private final DropdownPopup menu = new DropdownPopup();
    private final ConfirmPopup confirm = new ConfirmPopup();
    /**
     * Drag handle on the explorer's edge; init() passes it the 140 minimum, the current maximum,
     * the rail width and the collapsed state, and mouseDragged reads back the new width or
     * collapse.
     */
    private final PanelResizer explorerResize = new PanelResizer(false);
    /** True only while {@link #liveResize} recreates widgets; suppresses tree and API reloads. */
    private boolean resizing;

    /**
     * Buffers in tab order. active indexes into this list and is -1 only when it is empty;
     * openFile, restorePins and forceClose keep it in range.
     */
    private final List<Buffer> open = new ArrayList<>();
    /**
     * Filled in step with the option labels in openContextMenu, so menu row i runs action i.
     */
    private final List<Runnable> menuActions = new ArrayList<>();
    private int active = -1;
    private StudioTabs tabs;

    /**
     * Set once, on the first init, to the game directory; relativize and inRoot checks are all
     * made against it.
     */
    private Path root;

    /**
     * Both boxes are recreated on every init. nameBox is never added as a widget: render draws it
     * over the tree row and the input handlers feed it directly.
     */
    private EditBox filterBox, nameBox;
    private boolean pinsRestored;
    /**
     * Favorites header geometry from init(), shared by renderFavorites, inFavHeader and the tree
     * bounds.
     */
    private int favBarX, favBarY, favBarW, favListH;
    private int refreshX, refreshY;
    private static final int REFRESH_SZ = 14;
    /** Handle of the Format button so its active state can track the current buffer. */
    private FlatButton formatBtn;

    /**
     * Selects what commitName does with the typed text; NONE means no inline edit is in progress.
     */
    private enum NameMode { NONE, NEW_FILE, NEW_FOLDER, RENAME }
    private NameMode nameMode = NameMode.NONE;

    private String status = "Open a file from the Explorer";
    private int statusColor = Theme.TEXT_DIM;

    /**
     * Position of the last click; the tree's menu callback carries only a path, so the context
     * menu is anchored here.
     */
    private double lastMx, lastMy;

    private int winX, winY, winW, winH;
    private int contentTop;
    private int leftX, leftW, rightX, rightW;
    private int editorY, editorH;
    private int statusY;
    private int apiOvX, apiOvY, apiOvW, apiOvH;
    /**
     * While true the API browser is modal: clicks, keys, chars, drags and scrolls all stop at the
     * overlay.
     */
    private boolean apiOverlay;

    public FilesScreen(WorkspaceScreen parent) {
        super(Component.literal("KubeJS Studio"));
        this.parent = parent;
    }

    /**
     * After the first call the cached screen is returned as is, so the parent passed by later
     * calls is not used.
     */
    static FilesScreen open(WorkspaceScreen parent) {
        if (cached == null) cached = new FilesScreen(parent);
        return cached;
    }

    /** Drops the cached screen with its buffers (see {@link WorkspaceScreen#forget}). */
    static void forget() {
        cached = null;
    }

    /**
     * Autosave: writes each dirty open buffer as Save does, except one whose file changed on disk
     * since it was read, which is left for Save to ask about.
     */
    public static void autosave() {
        // Nothing to save if the screen was never opened or was forgotten.
        if (cached == null) return;
        for (Buffer b : cached.open) {
            try {
                // A buffer is written when dirty unless its file still exists with a different
                // modification time; e.g. read at 1000 ms, now 2000 ms on disk, it is skipped. A
                // file deleted since reading is written again.
                if (b.dirty() && !(Files.exists(b.path) && Files.getLastModifiedTime(b.path).toMillis() != b.mtime)) {
                    cached.writeBuffer(b);
                }
            } catch (IOException e) {
                // The failure is reported and the loop moves on, so one unwritable file does not
                // stop the others.
                cached.setStatus("Save failed: " + e.getMessage(), Theme.ERROR);
            }
        }
    }

    void setStatus(String s, int color) {
        status = s;
        statusColor = color;
    }

    @Override
    protected void init() {
        // Must run first: it changes the GUI scale and resets width and height, which all layout
        // below depends on.
        applyScale();
        // An inline edit in progress is captured here and reset to NONE; it is restored further
        // down only when the explorer is expanded and a fresh nameBox exists.
        NameMode keepMode = nameMode;
        String keepName = (keepMode != NameMode.NONE && nameBox != null) ? nameBox.getValue() : "";
        nameMode = NameMode.NONE;

        // Remembers this as the last tab; Prefs are saved only when the value actually changes.
        if (Prefs.tab != StudioTabs.FILES) {
            Prefs.tab = StudioTabs.FILES;
            Prefs.save();
        }
        if (root == null) root = minecraft.gameDirectory.toPath();
        restorePins(); // runs once; rebuildWidgets must not re-add buffers

        // Window inset 6 px on each side; e.g. a 400-wide scaled screen gives winW 388.
        winX = 6;
        winY = 6;
        winW = width - winX * 2;
        winH = height - winY * 2;
        contentTop = winY + TITLE_H + StudioTabs.TAB_H + 6;
        statusY = winY + winH - PAD - STATUS_H;

        boolean collapsed = Prefs.filesExplorerCollapsed;
        // Explorer width is clamped between 140 and the smaller of 420 and half the window; e.g.
        // winW 600 and a stored 500 give 300, a stored 100 gives 140. If half the window is under
        // 140, the max(140, …) wins.
        int explorerMax = Math.min(420, winW / 2);
        leftW = collapsed ? RAIL : Math.max(140, Math.min(explorerMax, Prefs.filesExplorerW));
        leftX = winX + PAD;
        rightX = leftX + leftW + PAD;
        // The editor pane takes everything to the right of the explorer, up to the right padding.
        rightW = winX + winW - PAD - rightX;
        // The editor body starts below the editor tab strip and ends 6 px above the status bar.
        editorY = contentTop + editorTabs.height();
        editorH = statusY - 6 - editorY;

        explorerResize.layout(leftX, leftW, contentTop, statusY - 6,
                140, explorerMax, RAIL, collapsed);

        tabs = new StudioTabs(font, StudioTabs.FILES,
                i -> WorkspaceScreen.go(i, parent));
        tabs.layout(winX, winY, winW);
        // The theme picker reuses the shared dropdown, so it follows the menu's click and key
        // handling.
        tabs.onTheme = () -> Themes.openPicker(menu, tabs.themeX(), contentTop - 4, width, height);

        if (collapsed) {
            // Clear any half-typed name so it can't commit against missing geometry.
            if (keepMode != NameMode.NONE) tree.endEdit();
            addRenderableWidget(new DockRail(leftX, contentTop, RAIL,
                    statusY - 6 - contentTop, () -> "Explorer", b -> toggleExplorer()));
        } else {
            addRenderableWidget(new DockHeader(leftX, contentTop, leftW, 16,
                    () -> "Explorer", b -> toggleExplorer()));
            int toolY = contentTop + 18;
            // The filter text survives a rebuild; it is set after the responder is attached so the
            // tree filter is reapplied to the new box.
            String keepFilter = filterBox == null ? "" : filterBox.getValue();
            filterBox = new EditBox(font, leftX + 3, toolY, leftW - 6 - REFRESH_SZ - 4, 14,
                    Component.literal("filter"));
            filterBox.setHint(Component.literal("filter files").withStyle(ChatFormatting.DARK_GRAY));
            filterBox.setResponder(tree::setFilter);
            if (!keepFilter.isEmpty()) filterBox.setValue(keepFilter);
            addRenderableWidget(filterBox);
            // Refresh button sits right-aligned in the tool row; the filter box width leaves
            // REFRESH_SZ plus 4 px for it.
            refreshX = leftX + 3 + (leftW - 6) - REFRESH_SZ;
            refreshY = toolY;
            int treeTop = toolY + 20;

            int explorerBottom = statusY - 6;
            favorites.setItems(Prefs.favorites);
            // Cap to half the explorer so the tree and favorites share the space.
            int favMax = (explorerBottom - treeTop) / 2;
            favListH = Prefs.filesFavoritesCollapsed ? 0
                    : Math.min(Math.max(favorites.size(), 1) * 13 + 4, favMax);
            favBarX = leftX + 3; favBarW = leftW - 6;
            // The favorites header sits at the bottom of the explorer with its list between header
            // and bottom edge; the tree fills the rest above.
            favBarY = explorerBottom - FAV_BAR_H - favListH;
            // A live resize only moves the tree; it is not re-rooted.
            tree.bounds(leftX + 3, treeTop, leftW - 6, favBarY - 4 - treeTop);
            if (!resizing) tree.setRoot(root);
            tree.onOpen = this::openPath;
            tree.onOpenNew = this::openPathNew;
            tree.onMenu = this::openContextMenu;

            favorites.bounds(favBarX, favBarY + FAV_BAR_H, favBarW, favListH);
            favorites.onOpen = this::openPath;
            favorites.onOpenNew = this::openPathNew;
            favorites.onRemove = this::toggleFavorite;

            // Placed at the tree top only as a start; render moves it onto the row given by
            // tree.editorRect each frame.
            nameBox = new EditBox(font, leftX + 3, treeTop, leftW - 6, 14,
                    Component.literal("name"));
            if (keepMode != NameMode.NONE) {
                nameMode = keepMode;
                nameBox.setValue(keepName);
                nameBox.setFocused(true);
                setFocused(nameBox);
            }
        }

        // The API list is reloaded on normal rebuilds only, not on every drag step of a resize.
        if (!resizing) api.reload();
        api.onInsert = name -> insertIntoActive(name);
        palette.onInsert = name -> insertIntoActive(name);
        palette.onInsertRecipe = this::insertRecipeJson;
        itemPicker.onPick = this::insertId;
        itemPicker.onPickTagMembers = this::insertTagMembers;
        // Overlay geometry depends on window size, so it is recomputed whenever it is showing.
        if (apiOverlay) layoutApiOverlay();

        editorTabs.bounds(rightX, contentTop, rightW);
        editorTabs.onSelect = i -> { active = i; layoutActive(); };
        editorTabs.onClose = this::closeBuffer;
        editorTabs.onTogglePin = this::togglePin;

        // Status-bar buttons are placed right to left from barRight, each offset leaving a 4 px
        // gap; e.g. Save spans barRight-52 to barRight and Reload ends at barRight-56.
        int barY = statusY;
        int barRight = winX + winW - PAD;
        addRenderableWidget(mkBtn(barRight - 52, barY, 52, "Save",
                "Write the active file to disk (Ctrl+S)", b -> save()));
        addRenderableWidget(mkBtn(barRight - 112, barY, 56, "Reload",
                "Run /reload; startup scripts still need a restart", b -> reload()));
        addRenderableWidget(mkBtn(barRight - 168, barY, 52, "{ } API",
                "Browse the KubeJS API  -  Ctrl+P for quick search",
                b -> toggleApiOverlay()));
        formatBtn = mkBtn(barRight - 228, barY, 56, "Format",
                "Reformat the file readably (Ctrl+Alt+F)", b -> formatActive());
        addRenderableWidget(formatBtn);
        addRenderableWidget(mkBtn(barRight - 288, barY, 56, "Recipe",
                "Insert a recipe's JSON at the caret (Ctrl+R)", b -> palette.openRecipes()));
        addRenderableWidget(mkBtn(barRight - 340, barY, 48, "Item",
                "Insert an item or #tag id at the caret (Ctrl+I)", b -> openItemPicker()));
        // Positions and focuses the active editor inside the geometry just computed.
        layoutActive();
    }

    private FlatButton mkBtn(int x, int y, int w, String label, String help,
                             Button.OnPress onPress) {
        // Default button height of 16 for the status bar.
        return mkBtn(x, y, w, 16, label, help, onPress);
    }

    private FlatButton mkBtn(int x, int y, int w, int h, String label, String help,
                             Button.OnPress onPress) {
        FlatButton b = new FlatButton(x, y, w, h, Component.literal(label), onPress);
        b.help = help;
        return b;
    }

    /** Collapse or expand the explorer. */
    private void toggleExplorer() {
        // Flips and persists the collapsed state; the rebuild then lays out either the rail or the
        // full explorer.
        Prefs.filesExplorerCollapsed = !Prefs.filesExplorerCollapsed;
        Prefs.save();
        rebuildWidgets();
    }

    private void liveResize() {
        // The flag lives only for the duration of the rebuild, telling init to skip re-rooting the
        // tree and reloading the API list.
        resizing = true;
        rebuildWidgets();
        resizing = false;
    }

    /** API browser as a centered overlay (Ctrl+P opens the full searchable palette). */
    private void toggleApiOverlay() {
        // Rebuilding lets init lay the overlay out for the current window.
        apiOverlay = !apiOverlay;
        rebuildWidgets();
    }

    /** Insert into the open editor, completing event handlers into a full block. */
    private void insertIntoActive(String name) {
        // No-op unless the active buffer has a text editor (images and placeholders have none).
        if (active < 0 || open.get(active).editor == null) return;
        // Any insertion turns a preview tab into a kept one.
        promote(active);
        CodeEditor ed = open.get(active).editor;
        SymbolIndex idx = IntelStore.get().index();
        // In a KUBEJS buffer a known event name expands to a handler block; e.g. name X whose meta
        // ends in "|required" becomes X('target', event => {…}), otherwise X(event => {…}).
        // Anything else is inserted as plain text.
        if (ed.lang() == CodeEditor.Lang.KUBEJS && idx.events.containsKey(name)) {
            String meta = idx.eventMeta.getOrDefault(name, "");
            String target = meta.endsWith("|required") ? "'target', " : "";
            ed.insertBlock(name + "(" + target + "event => {\n  \n})");
            return;
        }
        ed.insertAtCaret(name);
    }

    /** Inserts a recipe's JSON at the caret. */
    private void insertRecipeJson(String id) {
        if (active < 0 || open.get(active).editor == null) {
            setStatus("Open a file first", Theme.ERROR); return;
        }
        // A null result means the recipe could not be turned into JSON; the editor is left
        // untouched.
        String json = GameState.recipeJsonById(id);
        if (json == null) { setStatus("Cannot encode " + id + " to JSON", Theme.ERROR); return; }
        promote(active);
        open.get(active).editor.insertBlock(json);
        setStatus("Inserted " + id, Theme.SUCCESS);
    }

    /** Inserts an item/tag id at the caret. */
    private void insertId(String id) {
        if (active < 0 || open.get(active).editor == null) return;
        promote(active);
        open.get(active).editor.insertId(id);
    }

    /** Inserts every member id of an item tag as a bracketed list of quoted ids. */
    private void insertTagMembers(String tag) {
        if (active < 0 || open.get(active).editor == null) return;
        // Builds a quoted list; e.g. members a and b give ['a', 'b']. An empty tag only sets an
        // error status.
        List<String> ids = GameState.tagMemberIds("item", tag);
        if (ids.isEmpty()) { setStatus("Tag " + tag + " has no members", Theme.ERROR); return; }
        promote(active);
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) b.append(", ");
            b.append('\'').append(ids.get(i)).append('\'');
        }
        open.get(active).editor.insertBlock(b.append(']').toString());
        setStatus("Inserted " + ids.size() + " ids from " + tag, Theme.SUCCESS);
    }

    /** Opens the item/tag picker anchored near the editor's center. */
    private void openItemPicker() {
        // Anchored 95 px left of the editor pane's center and 24 px below the editor top.
        itemPicker.open(width, height, rightX + rightW / 2 - 95, editorY + 24, true);
    }

    /** Reopens the pinned set exactly once, in persisted pin order. */
    private void restorePins() {
        // Guards against re-adding buffers, since init runs on every rebuild.
        if (pinsRestored) return;
        pinsRestored = true;
        for (String s : Prefs.pinnedFiles) {
            Path p = Path.of(s);
            // Pinned paths that no longer name a regular file are skipped; they remain in
            // Prefs.pinnedFiles.
            if (!Files.isRegularFile(p)) continue;
            Buffer b = load(p);
            if (b == null) continue;
            b.pinned = true;
            open.add(b);
        }
        // The first restored buffer becomes active when nothing was active yet.
        if (active < 0 && !open.isEmpty()) active = 0;
    }

    /** Pin/unpin a buffer by index; persists the pinned set. */
    private void togglePin(int i) {
        if (i < 0 || i >= open.size()) return;
        Buffer b = open.get(i);
        b.pinned = !b.pinned;
        if (b.pinned) {
            // A pinned buffer can no longer be replaced as the preview tab.
            b.preview = false;
            Prefs.pinnedFiles.add(b.path.toString());
        } else {
            Prefs.pinnedFiles.remove(b.path.toString());
        }
        Prefs.save();
    }

    private void toggleFavorite(Path p) {
        String key = p.toString();
        // remove returns false when the path was absent, so the same call adds or removes it.
        if (!Prefs.favorites.remove(key)) Prefs.favorites.add(key);
        Prefs.save();
        favorites.setItems(Prefs.favorites);
        // The favorites list height depends on its size, so the explorer is laid out again.
        rebuildWidgets();
    }

    /** Open in the OS default application. */
    private void openExternally(Path p) {
        try {
            // Any exception from the platform opener ends in the same generic error status.
            Util.getPlatform().openFile(p.toFile());
            setStatus("Opened " + p.getFileName() + " externally", Theme.TEXT_DIM);
        } catch (Exception e) {
            setStatus("Cannot open externally", Theme.ERROR);
        }
    }

    private void toggleFavorites() {
        Prefs.filesFavoritesCollapsed = !Prefs.filesFavoritesCollapsed;
        Prefs.save();
        rebuildWidgets();
    }

    private boolean inFavHeader(double mx, double my) {
        // False while the explorer is collapsed, because the header is not drawn then.
        return !Prefs.filesExplorerCollapsed && mx >= favBarX && mx < favBarX + favBarW
                && my >= favBarY && my < favBarY + FAV_BAR_H;
    }

    private void layoutApiOverlay() {
        // Overlay is at most 360 wide with a 40 px margin otherwise, and 40 px short of the window
        // top and bottom; e.g. winW 388 gives 308, centered.
        apiOvW = Math.min(360, winW - 80);
        apiOvH = winH - 80;
        apiOvX = winX + (winW - apiOvW) / 2;
        apiOvY = winY + (winH - apiOvH) / 2;
        // The list starts 26 px below the overlay top, leaving room for the title and the close
        // cross.
        int listTop = apiOvY + 26;
        api.bounds(apiOvX + 8, listTop, apiOvW - 16, apiOvY + apiOvH - 8 - listTop);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // Window frame and title bar are drawn in the background pass so widgets paint over them.
        super.renderBackground(g, mx, my, partial);
        Theme.window(g, winX, winY, winW, winH);
        g.fill(winX + 1, winY + 1, winX + winW - 1, winY + TITLE_H, Theme.TITLE_BG);
    }

    private void applyScale() {
        Window w = minecraft.getWindow();
        // The user's own GUI scale, as the game would compute it.
        int userScale = w.calculateScale(minecraft.options.guiScale().get(),
                minecraft.options.forceUnicodeFont().get());
        // Limits the scale so the scaled width stays at least 760 where possible; e.g. a 1920 px
        // window gives maxFit 2, so a user scale of 4 drops to 2 and the screen is 960 wide.
        int maxFit = Math.max(1, w.getWidth() / 760);
        w.setGuiScale(Math.min(userScale, maxFit));
        // The screen's width and height were set at the old scale, so they are refreshed here.
        width = w.getGuiScaledWidth();
        height = w.getGuiScaledHeight();
    }

    @Override
    public void removed() {
        // Puts back the user's GUI scale that applyScale overrode while this screen was open.
        super.removed();
        Window w = minecraft.getWindow();
        w.setGuiScale(w.calculateScale(minecraft.options.guiScale().get(),
                minecraft.options.forceUnicodeFont().get()));
    }

    // ---- file classification ------------------------------------------------

    private static String scriptTypeFor(Path p) {
        // Backslashes are normalised so Windows paths match the folder tests.
        String s = p.toString().replace('\\', '/');
        // Startup is tested first, so a path containing several of these folders takes the
        // earliest match in this order.
        if (s.contains("/startup_scripts/")) return "startup";
        if (s.contains("/server_scripts/")) return "server";
        if (s.contains("/client_scripts/")) return "client";
        return null;
    }

    private static CodeEditor.Lang langFor(Path p) {
        // Lowercased so extensions match regardless of case, e.g. CONFIG.JSON is JSON.
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".json") || n.endsWith(".mcmeta") || n.endsWith(".json5")) return CodeEditor.Lang.JSON;
        if (n.endsWith(".js") || n.endsWith(".ts") || n.endsWith(".zs")) return CodeEditor.Lang.KUBEJS;
        if (n.endsWith(".toml") || n.endsWith(".ini") || n.endsWith(".cfg") || n.endsWith(".properties")) return CodeEditor.Lang.TOML;
        return CodeEditor.Lang.PLAIN;
    }

    // ---- buffers ------------------------------------------------------------

    /** Explorer single click: open (or focus) in the shared preview slot. */
    void openPath(Path p) { openFile(p, false); }

    /** Double click/Enter and the context menu: open as a distinct, kept buffer. */
    void openPathNew(Path p) { openFile(p, true); }

    private void openFile(Path p, boolean newTab) {
        // A file already open is only focused; a newTab request also turns its preview tab into a
        // kept one.
        for (int i = 0; i < open.size(); i++) {
            if (open.get(i).path.equals(p)) {
                active = i;
                if (newTab) open.get(i).preview = false;
                layoutActive();
                return;
            }
        }
        Buffer b = load(p);
        // load has already set the error status.
        if (b == null) return;
        // A clean preview tab is reused; dirty buffers stay open.
        int slot = -1;
        // A new-tab open never reuses a slot; a preview open takes the first clean preview tab.
        if (!newTab) for (int i = 0; i < open.size(); i++) {
            if (open.get(i).preview && !open.get(i).dirty()) { slot = i; break; }
        }
        b.preview = !newTab;
        if (slot >= 0) {
            // The replaced preview buffer is closed before its slot is reused.
            open.get(slot).close();
            open.set(slot, b);
            active = slot;
        } else {
            open.add(b);
            active = open.size() - 1;
        }
        layoutActive();
        setStatus(FileOps.relativize(root, p), Theme.TEXT_DIM);
    }

    /** Builds one open buffer for a file: editor for text, view for image, or placeholder. */
    private Buffer load(Path p) {
        // Kinds other than TEXT and IMAGE get neither an editor nor an image, so render shows a
        // placeholder message.
        FileOps.Kind kind = FileOps.classify(p);
        Buffer b = new Buffer(p, kind);
        if (kind == FileOps.Kind.TEXT) {
            CodeEditor ed = new CodeEditor();
            ed.setLang(langFor(p));
            ed.setScriptType(scriptTypeFor(p));
            try {
                ed.setText(FileOps.readText(p));
                // The read time is kept for the on-disk change checks in save and autosave.
                b.mtime = Files.getLastModifiedTime(p).toMillis();
            } catch (IOException e) {
                setStatus("Cannot read " + p.getFileName(), Theme.ERROR);
                // A failed read yields no buffer, so callers add nothing.
                return null;
            }
            b.editor = ed;
        } else if (kind == FileOps.Kind.IMAGE) {
            ImageView iv = new ImageView();
            iv.open(p);
            b.image = iv;
        }
        return b;
    }

    /** Any real edit materializes the preview tab. */
    private void promote(int i) {
        // Out-of-range indexes are ignored.
        if (i >= 0 && i < open.size()) open.get(i).preview = false;
    }

    /** Places the active buffer's body in the editor rectangle and focuses it. */
    private void layoutActive() {
        // Only the active editor may end up focused; every other one is cleared first.
        for (Buffer b : open) if (b.editor != null) b.editor.focused = false;
        if (active < 0) return;
        Buffer b = open.get(active);
        if (b.editor != null) {
            b.editor.bounds(rightX, editorY, rightW, editorH);
            b.editor.focused = true;
        }
    }

    private void save() {
        if (active < 0) return;
        Buffer b = open.get(active);
        // Images and placeholders have nothing to write.
        if (b.editor == null) return; // image viewer is read-only
        try {
            // A changed modification time means something else wrote the file; the user confirms
            // before it is overwritten. A missing file is written without asking.
            if (Files.exists(b.path) && Files.getLastModifiedTime(b.path).toMillis() != b.mtime) {
                confirm.open(b.name() + " changed on disk since you opened it. Overwrite?",
                        "Overwrite", () -> writeBuffer(b));
                return;
            }
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), Theme.ERROR);
            return;
        }
        writeBuffer(b);
    }

    private void writeBuffer(Buffer b) {
        try {
            FileOps.saveAtomic(b.path, b.editor.getText());
            // Refreshed after the write so the next save does not see its own write as an outside
            // change.
            b.mtime = Files.getLastModifiedTime(b.path).toMillis();
            // Called only once the write has succeeded; on failure the buffer stays as it was.
            b.editor.markSaved();
            setStatus("Saved " + FileOps.relativize(root, b.path), Theme.SUCCESS);
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), Theme.ERROR);
        }
    }

    private void closeBuffer(int i) {
        if (i < 0 || i >= open.size()) return;
        Buffer b = open.get(i);
        // Dirty buffers ask first; the close then runs from the confirm popup.
        if (b.dirty()) {
            confirm.open("Discard unsaved changes to " + b.name() + "?",
                    "Discard changes", () -> forceClose(i));
            return;
        }
        forceClose(i);
    }

    void forceClose(int i) {
        if (i < 0 || i >= open.size()) return;
        open.get(i).close();
        open.remove(i);
        // Keeps active on the same buffer when an earlier tab goes; e.g. active 3, closing 1 gives
        // 2. Closing the active last tab clamps to the new last index, and closing active 0 leaves
        // the next buffer active.
        if (i < active) active--;
        active = open.isEmpty() ? -1 : Math.min(active, open.size() - 1);
        layoutActive();
    }

    private void reload() {
        // Null when no world is loaded, so there is no server to run the command on.
        MinecraftServer s = GameState.server();
        if (s == null) { setStatus("Load a world first", Theme.ERROR); return; }
        // Runs /reload with the server's own command source.
        s.getCommands().performPrefixedCommand(s.createCommandSourceStack(), "reload");
        // Symbol data and the API list are rebuilt after the reload so completions match the new
        // state.
        IntelStore.get().rebuild();
        api.reload();
        setStatus("Ran /reload (startup-script changes still need a restart)", Theme.ACCENT);
    }

    private void formatActive() {
        if (active < 0 || open.get(active).editor == null) return;
        // formatReadable returns false for languages it cannot format.
        if (open.get(active).editor.formatReadable()) setStatus("Formatted", Theme.SUCCESS);
        else setStatus("Cannot format this file type", Theme.ERROR);
    }

    // ---- rendering ----------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Background and widgets are drawn first; the custom panels below paint over them.
        super.render(g, mx, my, pt);

        // With any popup or the overlay showing, hover coordinates become Integer.MIN_VALUE so
        // nothing underneath highlights.
        boolean modal = menu.visible() || confirm.visible() || apiOverlay
                || palette.visible() || itemPicker.visible();
        int hmx = modal ? Integer.MIN_VALUE : mx;
        int hmy = modal ? Integer.MIN_VALUE : my;

        tabs.render(g, mx, my);
        // The Format button's enabled state is recomputed every frame from the active buffer.
        if (formatBtn != null) formatBtn.active = active >= 0
                && open.get(active).editor != null && open.get(active).editor.canFormat();

        if (!Prefs.filesExplorerCollapsed) {
            tree.render(g, font, hmx, hmy);
            renderFavorites(g, hmx, hmy);
            renderRefresh(g, hmx, hmy);
        }
        explorerResize.render(g, hmx, hmy);
        editorTabs.render(g, font, open, active, hmx, hmy);

        if (active >= 0) {
            Buffer b = open.get(active);
            // Typing does not call promote, so a preview tab that became dirty is made permanent
            // here.
            if (b.preview && b.dirty()) b.preview = false; // edits materialize the tab
            if (b.editor != null) {
                // The editor only takes keys when no widget, such as the filter or name box, holds
                // focus.
                b.editor.focused = getFocused() == null; // rename box must not type into code
                b.editor.bounds(rightX, editorY, rightW, editorH);
                b.editor.render(g, hmx, hmy);
            } else if (b.image != null) {
                b.image.render(g, rightX, editorY, rightW, editorH);
            } else {
                // Oversize is its own message: "binary" would be wrong for a huge text file
                String msg = b.kind == FileOps.Kind.OVERSIZE
                        ? "File too large to open here" : "Binary file, preview only";
                Theme.inset(g, rightX, editorY, rightW, editorH);
                g.drawString(font, msg, rightX + (rightW - font.width(msg)) / 2,
                        editorY + editorH / 2 - 4, Theme.TEXT_MUTED, false);
            }
        } else {
            Theme.inset(g, rightX, editorY, rightW, editorH);
            String hint = "Select a file in the Explorer";
            g.drawString(font, hint, rightX + (rightW - font.width(hint)) / 2, editorY + editorH / 2 - 4,
                    Theme.TEXT_MUTED, false);
        }

        Theme.divider(g, winX + PAD, statusY, winW - PAD * 2);
        // Status text is cut to the window width minus padding and 240 px.
        g.drawString(font, font.plainSubstrByWidth(status, winW - PAD * 2 - 240),
                winX + PAD + 6, statusY + 5, statusColor, false);

        // Name box drawn after the tree so it sits above it while editing.
        if (nameMode != NameMode.NONE && nameBox != null && !Prefs.filesExplorerCollapsed) {
            int[] rect = tree.editorRect();
            // A null rect means the tree has no edit row to show, so the box is not drawn.
            if (rect != null) {
                nameBox.setX(rect[0]);
                nameBox.setY(rect[1]);
                nameBox.setWidth(rect[2]);
                nameBox.render(g, mx, my, pt);
            }
        }

        // The dropdown is lifted to POPUP_Z so it covers the tree and editor.
        g.pose().pushPose();
        g.pose().translate(0, 0, POPUP_Z);
        menu.renderPopup(g, font, mx, my);
        g.pose().popPose();
        confirm.render(g, font, width, height, mx, my);

        // Button and tab tooltips are hidden while anything modal is open.
        if (!modal) {
            renderButtonHelp(g, mx, my);
            Component tab = tabs.tooltip(mx, my);
            if (tab != null) g.renderTooltip(font, tab, mx, my);
        }

        if (apiOverlay) {
            g.pose().pushPose();
            g.pose().translate(0, 0, POPUP_Z);
            // The overlay dims the whole screen before drawing its panel.
            g.fill(0, 0, width, height, Theme.OVERLAY);
            Theme.panel(g, apiOvX, apiOvY, apiOvW, apiOvH, Theme.ACCENT);
            g.drawString(font, "KubeJS API", apiOvX + 8, apiOvY + 8, Theme.ACCENT, false);
            Theme.cross(g, apiOvX + apiOvW - 14, apiOvY + 7, Theme.TEXT_MUTED);
            api.render(g, font, mx, my);
            int hi = api.hovered(mx, my);
            // hovered returns a negative index when no row is under the pointer.
            if (hi >= 0) g.renderComponentTooltip(font, api.tooltipFor(hi), mx, my);
            g.pose().popPose();
        }

        // Palette and item picker are drawn last so they appear above everything else.
        palette.render(g, font, width, height, mx, my);
        if (itemPicker.visible()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, POPUP_Z);
            itemPicker.renderPopup(g, font, mx, my);
            g.pose().popPose();
        }
    }

    private void renderRefresh(GuiGraphics g, int mx, int my) {
        // Hit box is the REFRESH_SZ square at the refresh position, same test as in mouseClicked.
        boolean hov = mx >= refreshX && mx < refreshX + REFRESH_SZ
                && my >= refreshY && my < refreshY + REFRESH_SZ;
        g.fill(refreshX, refreshY, refreshX + REFRESH_SZ, refreshY + REFRESH_SZ,
                hov ? Theme.BTN_HOVER : Theme.BTN);
        g.renderOutline(refreshX, refreshY, REFRESH_SZ, REFRESH_SZ, hov ? Theme.ACCENT : Theme.EDGE);
        Theme.refresh(g, refreshX + 2, refreshY + 2, hov ? Theme.ACCENT : Theme.TEXT_DIM);
    }

    private void renderFavorites(GuiGraphics g, int mx, int my) {
        boolean hov = inFavHeader(mx, my);
        g.fill(favBarX, favBarY, favBarX + favBarW, favBarY + FAV_BAR_H,
                hov ? Theme.BTN_HOVER : Theme.CARD_BG);
        g.fill(favBarX, favBarY, favBarX + favBarW, favBarY + 1, Theme.BORDER);
        Theme.star(g, favBarX + 3, favBarY + 4, Theme.ACCENT);
        String label = "FAVORITES (" + favorites.size() + ")";
        g.drawString(font, font.plainSubstrByWidth(label, favBarW - 26),
                favBarX + 12, favBarY + 3, hov ? Theme.TEXT : Theme.TEXT_DIM, false);
        Theme.chevron(g, favBarX + favBarW - 8, favBarY + 7,
                Prefs.filesFavoritesCollapsed ? 3 : 2, hov ? Theme.ACCENT : Theme.TEXT_DIM);

        // The list is drawn only when expanded; the header is always drawn.
        if (!Prefs.filesFavoritesCollapsed) favorites.render(g, font, mx, my);
    }

    private void renderButtonHelp(GuiGraphics g, int mx, int my) {
        // Only the first FlatButton under the pointer with help text shows a tooltip.
        for (GuiEventListener w : children()) {
            if (w instanceof FlatButton b && b.isMouseOver(mx, my) && b.help != null) {
                g.renderTooltip(font, Component.literal(b.help), mx, my);
                return;
            }
        }
    }

    // ---- input --------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Stored before anything else so the context menu opened by the tree appears at this
        // click.
        lastMx = mx;
        lastMy = my;
        // Visible popups take the click in a fixed order (confirm, item picker, palette, menu) and
        // nothing behind them sees it.
        if (confirm.visible()) return confirm.click(mx, my, button);
        if (itemPicker.visible()) return itemPicker.click(mx, my, button);
        if (palette.visible()) return palette.mouseClicked(mx, my, button);
        if (menu.visible()) return menu.click(mx, my, button);

        if (apiOverlay) {
            // Close cross hit box around the cross drawn near the overlay's top right; a click
            // there or anywhere outside the overlay closes it, and every click is consumed.
            boolean onX = mx >= apiOvX + apiOvW - 16 && mx < apiOvX + apiOvW - 2
                    && my >= apiOvY + 4 && my < apiOvY + 18;
            if (onX) { apiOverlay = false; rebuildWidgets(); return true; }
            if (api.mouseClicked(mx, my, button)) return true;
            boolean inside = mx >= apiOvX && mx < apiOvX + apiOvW
                    && my >= apiOvY && my < apiOvY + apiOvH;
            if (!inside) { apiOverlay = false; rebuildWidgets(); }
            return true;
        }

        if (tabs.click(mx, my, button)) return true;
        if (explorerResize.mouseClicked(mx, my, button)) return true;

        // An in-progress inline name edit owns the pointer until committed or cancelled.
        if (nameMode != NameMode.NONE && nameBox != null) {
            if (nameBox.mouseClicked(mx, my, button)) return true;
            commitName();
            return true;
        }

        if (editorTabs.click(mx, my, button, open)) return true;

        if (!Prefs.filesExplorerCollapsed) {
            if (mx >= refreshX && mx < refreshX + REFRESH_SZ
                    && my >= refreshY && my < refreshY + REFRESH_SZ) {
                tree.refresh();
                setStatus("Refreshed", Theme.TEXT_DIM);
                return true;
            }

            // Focus is cleared after explorer clicks so the editor takes keys again.
            if (inFavHeader(mx, my)) { toggleFavorites(); setFocused(null); return true; }
            if (!Prefs.filesFavoritesCollapsed && favorites.mouseClicked(mx, my, button)) {
                setFocused(null);
                return true;
            }
        }

        if (!Prefs.filesExplorerCollapsed && tree.mouseClicked(mx, my, button)) {
            setFocused(null);
            return true;
        }

        if (active >= 0) {
            Buffer b = open.get(active);
            if (b.editor != null && b.editor.mouseClicked(mx, my, button)) {
                setFocused(null);
                return true;
            }
            // A double-click on an image resets its view.
            if (b.image != null
                    && mx >= rightX && mx < rightX + rightW && my >= editorY && my < editorY + editorH) {
                // Two clicks within 250 ms reset the image view; the timestamp is shared by all
                // image buffers.
                long now = System.currentTimeMillis();
                if (now - lastImgClick < 250) b.image.resetView(rightW, editorH);
                lastImgClick = now;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Time of the last click inside an image buffer, in milliseconds.
     */
    private long lastImgClick;

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Width and collapsed state go to Prefs on every drag step, but Prefs are saved only on
        // release.
        if (explorerResize.mouseDragged(mx)) {
            Prefs.filesExplorerCollapsed = explorerResize.collapsed();
            if (!explorerResize.collapsed()) Prefs.filesExplorerW = explorerResize.value();
            liveResize();
            return true;
        }
        // Drags stop at the overlay while it is open.
        if (apiOverlay) return api.mouseDragged(mx, my, button);
        if (!Prefs.filesExplorerCollapsed && !Prefs.filesFavoritesCollapsed
                && favorites.mouseDragged(mx, my, button)) return true;
        if (!Prefs.filesExplorerCollapsed && tree.mouseDragged(mx, my, button)) return true;
        if (active >= 0) {
            Buffer b = open.get(active);
            if (b.editor != null && b.editor.mouseDragged(mx, my, button)) return true;
            // Dragging over an image pans it.
            if (b.image != null
                    && mx >= rightX && mx < rightX + rightW && my >= editorY && my < editorY + editorH) {
                // Panning uses the drag delta, not the pointer position.
                b.image.pan(dx, dy);
                return true;
            }
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // released is true when a resize drag ends, so Prefs are written once per drag.
        if (explorerResize.released()) Prefs.save();
        // Release goes to every panel regardless of pointer position, so a drag ends even off its
        // panel.
        tree.mouseReleased();
        favorites.mouseReleased();
        api.mouseReleased();
        if (active >= 0 && open.get(active).editor != null) open.get(active).editor.mouseReleased();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scroll goes to the first visible popup or the overlay before any panel.
        if (itemPicker.visible()) return itemPicker.scrolled(mx, my, dy);
        if (palette.visible()) return palette.mouseScrolled(mx, my, dy);
        if (apiOverlay) { api.mouseScrolled(mx, my, dy); return true; }
        if (menu.scrolled(mx, my, dy)) return true;
        // Wheel over the tab strip scrolls the tabs.
        if (my >= contentTop && my < editorY && mx >= rightX && mx < rightX + rightW) {
            editorTabs.scrollBy(dy);
            return true;
        }
        if (!Prefs.filesExplorerCollapsed && !Prefs.filesFavoritesCollapsed
                && favorites.mouseScrolled(mx, my, dy)) return true;
        if (!Prefs.filesExplorerCollapsed && tree.mouseScrolled(mx, my, dy)) return true;
        if (active >= 0) {
            Buffer b = open.get(active);
            if (b.image != null
                    && mx >= rightX && mx < rightX + rightW && my >= editorY && my < editorY + editorH) {
                // Zoom is anchored at the pointer, relative to the editor pane's top left.
                b.image.zoom(dy, mx, my, rightX, editorY);
                return true;
            }
            if (b.editor != null && b.editor.mouseScrolled(mx, my, dy)) return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        // Only the active text editor gets hover moves.
        if (active >= 0 && open.get(active).editor != null) open.get(active).editor.mouseMoved(mx, my);
        super.mouseMoved(mx, my);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (itemPicker.visible()) return itemPicker.charTyped(c);
        if (palette.visible()) return palette.charTyped(c);
        // The overlay swallows typed characters.
        if (apiOverlay) return true; // modal
        if (nameMode != NameMode.NONE && nameBox != null) {
            return nameBox.charTyped(c, modifiers);
        }
        // A focused edit box, such as the filter, gets characters ahead of the editor.
        if (getFocused() instanceof EditBox) return super.charTyped(c, modifiers);
        if (active >= 0 && open.get(active).editor != null
                && open.get(active).editor.charTyped(c)) return true;
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (confirm.visible()) return confirm.keyPressed(key);
        if (itemPicker.visible()) return itemPicker.keyPressed(key);
        if (palette.visible()) return palette.keyPressed(key);
        if (apiOverlay) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { apiOverlay = false; rebuildWidgets(); }
            return true;
        }

        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_P) {
            palette.open();
            return true;
        }
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_R) {
            palette.openRecipes();
            return true;
        }
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_I) {
            openItemPicker();
            return true;
        }
        // An open menu swallows every other key; only Escape acts, closing it.
        if (menu.visible()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) menu.close();
            return true;
        }

        // During an inline edit Enter commits, Escape cancels and other keys go to the name box;
        // all are consumed.
        if (nameMode != NameMode.NONE) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitName();
            else if (key == GLFW.GLFW_KEY_ESCAPE) cancelName();
            else if (nameBox != null) nameBox.keyPressed(key, scan, modifiers);
            return true;
        }
        // Ctrl+Alt+F is matched before the plain Ctrl shortcuts.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && (modifiers & GLFW.GLFW_MOD_ALT) != 0
                && key == GLFW.GLFW_KEY_F) { formatActive(); return true; }
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_S) { save(); return true; }
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_W) {
            // Pinned tabs ignore Ctrl+W; they close only through the tab strip.
            if (active >= 0 && !open.get(active).pinned) closeBuffer(active);
            return true;
        }
        if (getFocused() instanceof EditBox) return super.keyPressed(key, scan, modifiers);

        // Delete, arrows, and the rest are editor ops while a buffer is mounted.
        if (active >= 0 && open.get(active).editor != null
                && open.get(active).editor.keyPressed(key, scan, modifiers)) return true;

        // Escape closes the screen only when the editor did not use it.
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void onClose() {
        // Closes straight back to the game, not to the parent screen.
        minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    // ---- inline name entry --------------------------------------------------

    private void beginNew(boolean folder) {
        // Needs the explorer showing, since the name box lives in it.
        if (Prefs.filesExplorerCollapsed || nameBox == null) return;
        nameMode = folder ? NameMode.NEW_FOLDER : NameMode.NEW_FILE;
        // The new entry goes into the directory that the tree reports for the current selection.
        tree.beginCreate(tree.selectedDir(),folder);
        nameBox.setValue("");
        nameBox.setFocused(true);
        setFocused(nameBox);
        setStatus("Type a name, Enter to create", Theme.ACCENT);
    }

    private void beginRename() {
        // The root itself and an empty selection cannot be renamed.
        if (Prefs.filesExplorerCollapsed || nameBox == null
                || tree.selected == null || tree.selected.equals(root)) return;
        nameMode = NameMode.RENAME;
        tree.beginRename(tree.selected);
        nameBox.setValue(tree.selected.getFileName().toString());
        nameBox.setFocused(true);
        setFocused(nameBox);
        setStatus("Type the new name, Enter to rename", Theme.ACCENT);
    }

    private void cancelName() {
        nameMode = NameMode.NONE;
        tree.endEdit();
        setFocused(null);
    }

    private void commitName() {
        // State is reset before any check, so every return below leaves no edit pending; an empty
        // name simply cancels.
        NameMode mode = nameMode;
        nameMode = NameMode.NONE;
        tree.endEdit();
        setFocused(null);
        String name = nameBox.getValue().trim();
        if (name.isEmpty()) return;
        // Names that would leave the chosen folder are refused, e.g. "a/b" or "..".
        if (name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            setStatus("Invalid name", Theme.ERROR);
            return;
        }

        if (mode == NameMode.RENAME) {
            Path src = tree.selected;
            if (src == null) return;
            // A rename stays in the same parent folder.
            Path dest = src.resolveSibling(name);
            if (!FileOps.inRoot(root, dest)) {
                setStatus("Outside instance root", Theme.ERROR);
                return;
            }
            // The move closes buffers under the source without asking, so unsaved work there gets
            // a confirm first.
            if (dirtyUnder(src)) {
                confirm.open("Rename discards unsaved changes under " + src.getFileName() + "?",
                        "Rename", () -> doRename(src, dest));
            } else {
                doRename(src, dest);
            }
            return;
        }

        try {
            Path dir = tree.selectedDir();
            Path dest = dir.resolve(name);
            if (!FileOps.inRoot(root, dest)) {
                setStatus("Outside instance root", Theme.ERROR);
                return;
            }
            if (mode == NameMode.NEW_FOLDER) {
                Files.createDirectories(dest);
            } else {
                // The parent is created if needed; an existing file of that name is kept and just
                // opened.
                Files.createDirectories(dir);
                if (!Files.exists(dest)) Files.createFile(dest);
            }
            // The new entry is selected before the refresh so the tree shows it.
            tree.select(dest);
            tree.refresh();
            setStatus("Created " + dest.getFileName(), Theme.SUCCESS);
            if (mode == NameMode.NEW_FILE) openPathNew(dest);
        } catch (IOException e) {
            setStatus("Failed: " + e.getMessage(), Theme.ERROR);
        }
    }

    private void doRename(Path src, Path dest) {
        try {
            // Buffers under the old path close first, without prompts, because their paths would
            // be stale after the move.
            closeBuffersUnder(src);
            Files.move(src, dest);
            tree.select(dest);
            tree.refresh();
            setStatus("Renamed to " + dest.getFileName(), Theme.SUCCESS);
        } catch (IOException e) {
            setStatus("Rename failed: " + e.getMessage(), Theme.ERROR);
        }
    }

    private boolean dirtyUnder(Path target) {
        // Path.startsWith compares whole name elements, so a folder a/b does not match a/bc.
        for (Buffer b : open) if (b.path.startsWith(target) && b.dirty()) return true;
        return false;
    }

    private void deleteSelected() {
        Path target = tree.selected;
        // The root itself and anything outside it are refused.
        if (target == null || target.equals(root) || !FileOps.inRoot(root, target)) {
            setStatus("Nothing to delete", Theme.ERROR);
            return;
        }
        long n = 0;
        // If counting fails the prompt shows 0 items.
        try { n = FileOps.countDescendants(target); } catch (IOException ignored) {}
        String msg = Files.isDirectory(target)
                ? "Delete folder " + target.getFileName() + " and " + n + " item(s)?"
                : "Delete " + target.getFileName() + "?";
        // Deletion runs only after confirm; buffers under the target are closed once the delete
        // call returns without error.
        confirm.open(msg, "Delete", () -> {
            try {
                FileOps.deleteRecursive(target);
                closeBuffersUnder(target);
                tree.select(null);
                tree.refresh();
                setStatus("Deleted " + target.getFileName(), Theme.TEXT_DIM);
            } catch (IOException e) {
                setStatus("Delete failed: " + e.getMessage(), Theme.ERROR);
            }
        });
    }

    private void closeBuffersUnder(Path target) {
        // Walks backwards so removing an entry does not shift entries still to visit; forceClose
        // keeps active in range.
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).path.startsWith(target)) forceClose(i);
        }
    }

    private void openContextMenu(Path target) {
        tree.select(target);
        List<String> opts = new ArrayList<>();
        menuActions.clear();
        boolean dir = Files.isDirectory(target);
        // Folders get neither Open nor Favorite; the rest of the list is shared by files and
        // folders.
        if (!dir) { opts.add("Open"); menuActions.add(() -> openPath(target)); }
        opts.add("Open externally"); menuActions.add(() -> openExternally(target));
        if (!dir) {
            boolean fav = Prefs.favorites.contains(target.toString());
            opts.add(fav ? "Unfavorite" : "Favorite"); menuActions.add(() -> toggleFavorite(target));
        }
        opts.add("Rename"); menuActions.add(this::beginRename);
        opts.add("Delete"); menuActions.add(this::deleteSelected);
        opts.add("New File"); menuActions.add(() -> beginNew(false));
        opts.add("New Folder"); menuActions.add(() -> beginNew(true));
        opts.add("Copy path"); menuActions.add(this::copyPath);
        // The selected index runs the action added at the same position; out-of-range indexes do
        // nothing.
        menu.onSelect = i -> { if (i >= 0 && i < menuActions.size()) menuActions.get(i).run(); };
        // Anchored at the last click; height is passed along with the position.
        menu.open(opts, (int) lastMx, (int) lastMy, height);
    }

    private void copyPath() {
        if (tree.selected == null) return;
        // The path is copied relative to the root.
        minecraft.keyboardHandler.setClipboard(FileOps.relativize(root, tree.selected));
        setStatus("Copied path", Theme.TEXT_DIM);
    }
}
