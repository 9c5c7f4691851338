package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.op.Operation;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Scrollable pending-change rows in the tray; click x to remove one. */
final class PendingChangesPanel extends ScrollPanel {

    PendingChangesPanel() {
        super(14);
    }

    private List<Operation> ops() {
        // Reads the live list on every call, so rows track pending changes as they happen.
        return Workspace.INSTANCE.pending();
    }

    @Override
    protected int rowCount() {
        return ops().size();
    }

    @Override
    protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW, boolean hovered, int mouseX, int mouseY) {
        Operation op = ops().get(index);
        String chip = op.backend().label;
        int chipW = font.width(chip) + 6;
        g.fill(rowX, rowY + 2, rowX + chipW, rowY + 12, Theme.ACCENT_DIM);
        g.drawString(font, chip, rowX + 3, rowY + 3, Theme.ACCENT, false);
        // Leaves room for the chip and the x mark.
        String text = font.plainSubstrByWidth(op.summary(), rowW - chipW - 18);
        g.drawString(font, text, rowX + chipW + 6, rowY + 3, hovered ? Theme.TEXT : Theme.TEXT_DIM, false);
        // The x mark sits at a fixed offset from x + w, not from the row.
        int markX = x + w - 11;
        boolean overX = mouseX >= markX - 3 && mouseX < markX + 9 && mouseY >= rowY && mouseY < rowY + rowHeight;
        g.drawString(font, "x", markX, rowY + 3, overX ? Theme.ERROR : Theme.TEXT_MUTED, false);
    }

    @Override
    protected void onRowClick(int index, double mouseX, double mouseY, int button) {
        // The click zone starts at markX - 3, matching the hover test. Clicks elsewhere on the row,
        // and any mouse button, do nothing else.
        if (mouseX >= x + w - 14) {
            // The index is into the live pending list.
            Workspace.INSTANCE.remove(index);
        }
    }
}
