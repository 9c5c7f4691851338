/*
 * Shows favorite files as a scrollable list of starred names and maps each click, by mouse button,
 * to the open, open-new or remove callback with that row's path.
 */
package dev.pellatec.kubejsstudio.client.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Favorites list of file paths. */
final class FavoritesPanel extends ScrollPanel {
    private final List<Path> items = new ArrayList<>();

    Consumer<Path> onOpen = p -> {};
    Consumer<Path> onOpenNew = p -> {};
    Consumer<Path> onRemove = p -> {};

    FavoritesPanel() {
        super(13);
    }

    void setItems(Collection<String> paths) {
        items.clear();
        for (String s : paths) {
            Path p = Path.of(s);
            // Paths that are not existing regular files when this runs are dropped, so missing
            // files and folders never appear; the check is repeated only on the next setItems.
            if (Files.isRegularFile(p)) {
                items.add(p);
            }
        }
    }

    int size() {
        return items.size();
    }

    @Override
    protected int rowCount() {
        return items.size();
    }

    @Override
    protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW, boolean hovered,
            int mouseX, int mouseY) {
        Path p = items.get(index);
        Theme.star(g, rowX, rowY + 3, hovered ? Theme.ACCENT : Theme.TEXT_MUTED);
        // Only the file name is shown, shortened to the row width minus the 9-pixel star column.
        g.drawString(font, font.plainSubstrByWidth(p.getFileName().toString(), rowW - 9),
                rowX + 9, rowY + 3, hovered ? Theme.TEXT : Theme.TEXT_DIM, false);
    }

    @Override
    protected void onRowClick(int index, double mouseX, double mouseY, int button) {
        Path p = items.get(index);
        // Right button (1) removes, middle button (2) opens in new, and any other button opens.
        if (button == 1) {
            onRemove.accept(p);
        } else if (button == 2) {
            onOpenNew.accept(p);
        } else {
            onOpen.accept(p);
        }
    }
}
