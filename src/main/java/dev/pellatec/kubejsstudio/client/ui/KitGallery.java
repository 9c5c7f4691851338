/*
 * Builds a standalone screen with one live sample of each kit element, all reporting into a shared
 * status label. A left column holds a slot grid of three input slots and one output slot, an arrow
 * sample and the status line. Beside it sits a browser list of every item entry from GameState.
 * Any slot change rewrites the status with all slot values, and picking a list row shows that
 * row's id.
 */
package dev.pellatec.kubejsstudio.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.kit.Arrow;
import dev.pellatec.kubejsstudio.client.ui.kit.BrowserList;
import dev.pellatec.kubejsstudio.client.ui.kit.SlotGrid;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/**
 * The in-app examples gallery: one working example of each kit element (a {@link SlotGrid}
 * with its arrow, a {@link BrowserList} of the game's items, an {@link Arrow}), with a line
 * that reports what they do.
 */
public final class KitGallery {

    private KitGallery() {}

    public static Screen screen() {
        // The gallery may be the first studio screen of a start: apply the saved theme.
        Prefs.load();
        var status = new Label().setText("Click a slot or a row", false);

        // The inputs take columns 0 to 2 and the output column 4, leaving column 3 empty between
        // them.
        var grid = new SlotGrid().showArrow(true);
        for (int c = 0; c < 3; c++) {
            grid.addSlot(c, 0, SlotGrid.Role.INPUT, "item", true)
                    .onChange(() -> status.setText("Slots: " + values(grid), false));
        }
        grid.addSlot(4, 0, SlotGrid.Role.OUTPUT, "item", false)
                .onChange(() -> status.setText("Slots: " + values(grid), false));

        var arrowRow = new UIElement().layout(l -> l.flexDirection(FlexDirection.ROW).height(12f).gapAll(4f));
        arrowRow.addChildren(new Label().setText("Arrow", false), new Arrow(Arrow.Dir.RIGHT));

        var left = new UIElement().layout(l -> l.flexDirection(FlexDirection.COLUMN).width(120f).gapAll(8f));
        left.addChildren(new Label().setText("SlotGrid", false), grid, arrowRow, status);

        List<BrowserList.Entry> entries = new ArrayList<>();
        for (GameState.Entry e : GameState.entries("item")) {
            // Entries with an empty icon are labelled by their id, the rest by the item's hover
            // name.
            String label = e.icon().isEmpty() ? e.id() : e.icon().getHoverName().getString();
            // The group is the text before the first colon, so minecraft:stone is filed under
            // minecraft.
            entries.add(new BrowserList.Entry(e.id(), label, e.id().substring(0, e.id().indexOf(':')), e.icon(), false));
        }
        // The second callback is left as a no-op.
        var list = new BrowserList(id -> status.setText("Selected " + id, false), id -> {});
        list.setEntries(entries);

        // flexGrow lets the body fill the height left under the heading.
        var body = new UIElement().layout(l -> l.flexDirection(FlexDirection.ROW).flexGrow(1f).gapAll(8f));
        body.addChildren(left, list);

        var root = new UIElement().layout(l -> l.flexDirection(FlexDirection.COLUMN).paddingAll(8f).gapAll(6f));
        root.addChildren(new Label().setText("Kit gallery", false), body);
        return StudioUi.screen(root, "Kit gallery");
    }

    /**
     * Joins the slot values in grid order, with "-" for an empty slot, so one filled input reads
     * "minecraft:stone, -, -, -".
     */
    private static String values(SlotGrid grid) {
        List<String> out = new ArrayList<>();
        for (var s : grid.slots()) out.add(s.getValue().isEmpty() ? "-" : s.getValue());
        return String.join(", ", out);
    }
}
