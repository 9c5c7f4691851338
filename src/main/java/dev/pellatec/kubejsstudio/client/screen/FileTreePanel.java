/*
 * Shows the directories and files under a root as an indented, scrollable list of rows, which
 * rebuild rereads from disk whenever the root, filter, expansion or edit state changes. rebuild
 * walks the tree depth-first through addChildren. addChildren descends only into expanded
 * directories, or, while a filter is set, into every nonempty directory whose subtree matches. An
 * inline edit is tracked as a row index, editorIndex, that renderRow leaves blank and editorRect
 * reports as an on-screen rectangle for an input field. Clicks select rows, toggle folders, or
 * pass paths to the open and menu callbacks.
 */
package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.client.files.FileOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Collapsible, filterable file tree under a root directory. */
final class FileTreePanel extends ScrollPanel {
    /**
     * One visible line of the tree; empty marks a directory with no listed children, which is
     * drawn muted and cannot be expanded.
     */
    private record Row(Path path, int depth, boolean dir, boolean empty) {}

    private Path root;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Directories whose children are shown; setRoot adds the root, so its children list at depth 0
     * and the root itself is never a row.
     */
    private final Set<Path> expanded = new HashSet<>();
    private String filter = "";
    Path selected;

    Consumer<Path> onOpen = p -> {};
    Consumer<Path> onOpenNew = p -> {};
    Consumer<Path> onMenu = p -> {};

    // inline name editor (rename a row / create a new file or folder in place)
    private Path renaming;
    private Path creatingParent;
    private boolean creatingDir;
    private int editorIndex = -1;

    FileTreePanel() {
        super(13);
    }

    void setRoot(Path root) {
        // Setting the same root keeps the expansion state and only rereads the disk.
        if (root != null && root.equals(this.root)) {
            rebuild();
            return;
        }
        this.root = root;
        expanded.clear();
        if (root != null) {
            expanded.add(root);
        }
        rebuild();
    }

    void refresh() {
        rebuild();
    }

    void setFilter(String q) {
        // The filter is lower-cased and trimmed once so it can be compared with lower-cased names;
        // scroll resets because the row count may change sharply.
        filter = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        scroll = 0;
        rebuild();
    }

    void select(Path p) {
        selected = p;
    }

    /** Directory that a new file/folder should be added into. */
    Path selectedDir() {
        if (selected == null) {
            return root;
        }
        // With a file selected, new entries go into that file's folder; with nothing selected,
        // they go into the root.
        return Files.isDirectory(selected) ? selected : selected.getParent();
    }

    int hovered(double mx, double my) {
        return hoveredRow(mx, my);
    }

    // --------------------------------------------------------- inline editor

    /** Inline rename a row in place of its name. */
    void beginRename(Path p) {
        renaming = p;
        creatingParent = null;
        rebuild();
        ensureEditorVisible();
    }

    /** Inline create a file (or folder) as a row inside {@code parent}. */
    void beginCreate(Path parent, boolean dir) {
        creatingParent = parent;
        creatingDir = dir;
        renaming = null;
        if (parent != null) {
            expanded.add(parent);
        }
        rebuild();
        ensureEditorVisible();
    }

    /** Scroll so the editor row is fully visible. */
    private void ensureEditorVisible() {
        if (editorIndex < 0) {
            return;
        }
        // Row positions are pixels from the top of the list; scroll moves only as far as needed to
        // show the row and is then clamped to the scrollable range.
        int rowTop = editorIndex * rowHeight;
        if (rowTop < scroll) {
            scroll = rowTop;
        } else if (rowTop + rowHeight + 1 > scroll + h) {
            scroll = (rowTop + rowHeight + 1) - h;
        }
        int total = rows.size() * rowHeight;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - h)));
    }

    /** Cancels any inline edit (rename or create). */
    void endEdit() {
        renaming = null;
        creatingParent = null;
        editorIndex = -1;
        rebuild();
    }

    int[] editorRect() {
        if (editorIndex < 0) {
            return null;
        }
        int indent = rows.get(editorIndex).depth() * 10;
        // The on-screen top includes a 1-pixel offset, and null is returned when any part of the
        // row lies outside the panel.
        int fy = y - (int) scroll + editorIndex * rowHeight + 1;
        if (fy < y || fy + rowHeight > y + h + 1) {
            return null; // scrolled out of view
        }
        return new int[] { x + 4 + indent, fy, w - 8 - indent, rowHeight };
    }

    private void rebuild() {
        rows.clear();
        // editorIndex is rederived on every rebuild because row indexes shift when the tree
        // changes; if the renamed path is no longer listed, it stays -1.
        editorIndex = -1;
        if (root != null) {
            addChildren(root, 0);
        }
        if (renaming != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).path().equals(renaming)) {
                    editorIndex = i;
                    return;
                }
            }
            return;
        }
        // A create inserts a new empty row instead of editing an existing one: at the root it goes
        // first at depth 0, otherwise right after the parent row and one level deeper; if the
        // parent row is filtered out, no editor appears.
        if (creatingParent != null) {
            int at;
            int depth;
            if (creatingParent.equals(root)) {
                at = 0; // root-level create → very top
                depth = 0;
            } else {
                int pi = -1;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).path().equals(creatingParent)) {
                        pi = i;
                        break;
                    }
                }
                if (pi < 0) {
                    return; // parent row not shown
                }
                at = pi + 1; // first child
                depth = rows.get(pi).depth() + 1;
            }
            // The new row's path is the parent resolved with .kjs-new and only identifies the row;
            // it is marked empty and takes the requested dir flag.
            rows.add(at, new Row(creatingParent.resolve(".kjs-new"), depth, creatingDir, true));
            editorIndex = at;
        }
    }

    private void addChildren(Path dir, int depth) {
        for (Path p : FileOps.list(dir)) {
            boolean isDir = Files.isDirectory(p);
            if (!filter.isEmpty()) {
                boolean match = isDir
                        ? subtreeMatches(p)
                        : p.getFileName().toString().toLowerCase(Locale.ROOT).contains(filter);
                if (!match) {
                    continue;
                }
            }
            // Each directory is listed a second time to learn whether it is empty, which decides
            // both its color and whether it can expand.
            boolean empty = isDir && FileOps.list(p).isEmpty();
            rows.add(new Row(p, depth, isDir, empty));
            // While filtering, every matching directory is descended regardless of expansion, so
            // deep hits become visible.
            if (isDir && !empty && (expanded.contains(p) || !filter.isEmpty())) {
                addChildren(p, depth + 1);
            }
        }
    }

    /**
     * Returns true on the first file anywhere below whose lower-cased name contains the filter;
     * directory names themselves are never matched.
     */
    private boolean subtreeMatches(Path dir) {
        for (Path p : FileOps.list(dir)) {
            if (Files.isDirectory(p)) {
                if (subtreeMatches(p)) {
                    return true;
                }
            } else if (p.getFileName().toString().toLowerCase(Locale.ROOT).contains(filter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected int rowCount() {
        return rows.size();
    }

    @Override
    protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW, boolean hovered,
            int mouseX, int mouseY) {
        if (index == editorIndex) {
            return; // the inline editor occupies this row
        }
        Row r = rows.get(index);
        boolean sel = r.path().equals(selected);
        if (sel) {
            // The highlight starts 4 pixels left of the row content and spans the full panel
            // width.
            g.fill(rowX - 4, rowY, rowX - 4 + w, rowY + rowHeight, Theme.ROW_SELECTED);
        }
        int ix = rowX + r.depth() * 10;
        if (r.dir()) {
            int chev = r.empty() ? Theme.TEXT_MUTED : (hovered ? Theme.ACCENT : Theme.TEXT_DIM);
            Theme.chevron(g, ix + 3, rowY + 6, expanded.contains(r.path()) ? 2 : 0, chev);
        }
        ix += 9;
        int color = sel ? Theme.ACCENT : r.empty() ? Theme.TEXT_MUTED
                : r.dir() ? Theme.TEXT : hovered ? Theme.TEXT : Theme.TEXT_DIM;
        String name = r.path().getFileName().toString();
        g.drawString(font, font.plainSubstrByWidth(name, rowW - (ix - rowX) - 2), ix, rowY + 3, color, false);
    }

    @Override
    protected void onRowClick(int index, double mouseX, double mouseY, int button) {
        if (index == editorIndex) {
            return;
        }
        Row r = rows.get(index);
        selected = r.path();
        // Right-click selects any row, folders included, and opens its menu; middle-click on a
        // folder toggles it like a left click.
        if (button == 1) {
            onMenu.accept(r.path());
        } else if (r.dir()) {
            if (r.empty()) {
                return;
            }
            // remove returns false when the folder was collapsed, so this single test either
            // collapses an expanded folder or expands a collapsed one.
            if (!expanded.remove(r.path())) {
                expanded.add(r.path());
            }
            rebuild();
        } else if (button == 2) {
            onOpenNew.accept(r.path());
        } else {
            onOpen.accept(r.path());
        }
    }
}
