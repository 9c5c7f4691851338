package dev.pellatec.kubejsstudio.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Scrollable list with a draggable scrollbar. Owns only layout + scroll state +
 * rendering; subclasses say how many rows there are ({@link #rowCount()}) and how
 * to draw one ({@link #renderRow}).
 */
abstract class ScrollPanel {
	/**
	 * Scrollbar column width in pixels, kept at the panel's right edge.
	 */
	private static final int BAR = 5;

	protected int x, y, w, h;
	protected final int rowHeight;
	/**
	 * Pixel offset of content, held in [0, max(0, total - h)] by clamp.
	 */
	protected double scroll;
	private boolean dragging;

	protected ScrollPanel(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	void bounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	protected abstract int rowCount();

	/** Draw one row; (rowX, rowY) is the row's top-left, (rowX+rowW, rowY+rowHeight) its extent. */
	protected abstract void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY,
									  int rowW, boolean hovered, int mouseX, int mouseY);

	/** Click on a row with any button. Default: nothing - override for click behavior. */
	protected void onRowClick(int index, double mouseX, double mouseY, int button) {}

	void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
		Theme.inset(g, x, y, w, h);

		int total = rowCount() * rowHeight;
		// Re-clamped every frame because rowCount can shrink between frames.
		clamp(total);
		boolean bar = total > h;
		// Rows give up the bar column plus padding when the bar is shown.
		int rowW = w - (bar ? BAR + 4 : 6);

		g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
		for (int i = 0; i < rowCount(); i++) {
			int rowY = y - (int) scroll + i * rowHeight + 1;
			// Rows wholly outside the viewport are skipped; the scissor clips partial ones.
			if (rowY + rowHeight < y || rowY > y + h) continue;
			boolean hovered = inside(mouseX, mouseY) && mouseX < x + w - (bar ? BAR : 0)
					&& mouseY >= rowY && mouseY < rowY + rowHeight;
			if (hovered) g.fill(x + 1, rowY, x + w - 1, rowY + rowHeight, Theme.ROW_HOVER);
			renderRow(g, font, i, x + 4, rowY, rowW, hovered, mouseX, mouseY);
		}
		g.disableScissor();

		if (bar) {
			// The thumb is sized by visible share with a 16px minimum; h=100, total=400 gives 25.
			int barH = Math.max(16, (int) ((float) h * h / total));
			// Safe division: the bar only exists when total > h.
			int barY = y + (int) ((h - barH) * (scroll / (total - h)));
			g.fill(x + w - BAR, y, x + w, y + h, Theme.INSET_BG);
			boolean overBar = dragging || (inside(mouseX, mouseY) && mouseX >= x + w - BAR);
			g.fill(x + w - BAR + 1, barY, x + w - 1, barY + barH,
					overBar ? Theme.ACCENT : Theme.ACCENT_DIM);
		}
	}

	boolean mouseClicked(double mx, double my, int button) {
		if (!inside(mx, my)) return false;
		if (rowCount() * rowHeight > h && mx >= x + w - BAR) {
			dragging = true;
			dragTo(my);
			return true;
		}
		// Row from pixel offset, less the 1 px row offset used when drawing: my - y = 31,
		// scroll = 10, rowHeight 11 gives row 3.
		int idx = (int) ((my - y - 1 + scroll) / rowHeight);
		if (idx >= 0 && idx < rowCount()) onRowClick(idx, mx, my, button);
		return true;
	}

	boolean mouseDragged(double mx, double my, int button) {
		if (!dragging) return false;
		dragTo(my);
		return true;
	}

	void mouseReleased() { dragging = false; }

	private void dragTo(double my) {
		int total = rowCount() * rowHeight;
		double frac = (my - y) / h;
		// Puts the clicked content point mid-viewport. With h=100, total=400 and the pointer at
		// half height, scroll = 200 - 50 = 150.
		scroll = frac * total - h / 2.0;
		clamp(total);
	}

	/** Row index under the pointer, or -1. */
	int hoveredRow(double mx, double my) {
		if (!inside(mx, my)) return -1;
		int idx = (int) ((my - y - 1 + scroll) / rowHeight);
		return idx >= 0 && idx < rowCount() ? idx : -1;
	}

	boolean mouseScrolled(double mx, double my, double delta) {
		if (!inside(mx, my)) return false;
		// Each wheel step moves two rows; positive delta scrolls toward the top.
		scroll -= delta * rowHeight * 2;
		clamp(rowCount() * rowHeight);
		return true;
	}

	protected boolean inside(double mx, double my) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	private void clamp(int total) {
		// When the content is shorter than the panel, the upper bound is 0, pinning scroll to the
		// top.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, total - h)));
	}
}
