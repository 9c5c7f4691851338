package dev.pellatec.kubejsstudio.client.screen;

import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Branded title row spanning the window - the "KubeJS Studio" brand plus the section
 * tabs and a theme swatch. Tabs are squared with a bottom underline. Theme-colored;
 * not-done sections are greyed and disabled.
 *
 * <p>Call {@link #layout} after the window is positioned, then {@link #render}/{@link #click}
 * from the screen's renderables and mouse events.
 */
final class StudioTabs {
	/** Height of the branded title row. */
	static final int TITLE_H = 24;
	/** Height of the tab strip. */
	static final int TAB_H = 19;

	/**
	 * Indices into LABELS and DONE, and the values passed to onPick, so their order must match
	 * LABELS.
	 */
	static final int RECIPES = 0;
	static final int TAGS = 1;
	static final int LOOT = 2;
	static final int PROPS = 3;
	static final int FILES = 4;
	private static final String[] LABELS = {"Recipes", "Tags", "Loot", "Properties", "Files"};
	/**
	 * DONE gates hover, clicks and the "isn't done" tooltip for each tab.
	 */
	private static final boolean[] DONE = {true, true, true, true, true};

	private final Font font;
	private final int selected;
	private final IntConsumer onPick;

	/**
	 * All zero until layout runs, so no tab can be hit before then.
	 */
	private final int[] tx = new int[LABELS.length];
	private final int[] tw = new int[LABELS.length];
	private int winX, winY, winW, stripY, baseY, themeX;

	/** Theme-picker hook, run when the swatch is clicked. */
	Runnable onTheme;
	private static final int THEME_W = 16;

	StudioTabs(Font font, int selected, IntConsumer onPick) {
		this.font = font;
		this.selected = selected;
		this.onPick = onPick;
	}

	void layout(int winX, int winY, int winW) {
		this.winX = winX;
		this.winY = winY;
		this.winW = winW;
		stripY = winY + TITLE_H;
		// The underline sits on the last pixel row of the tab strip.
		baseY = stripY + TAB_H - 1;
		int x = winX + 8;
		for (int i = 0; i < LABELS.length; i++) {
			// Width is label plus 18px, 9px each side; Files gets a width here too, though its x
			// is set below.
			tw[i] = font.width(LABELS[i]) + 18;
			// Files is left out of the left-to-right flow.
			if (i == FILES) continue;
			tx[i] = x;
			x += tw[i] + 2;
		}
		// Files is right-aligned 8px inside the window's right edge.
		tx[FILES] = winX + winW - 8 - tw[FILES]; // Files pinned right
		// The swatch sits 6px left of Files, so a narrow window can push it over the left-flowing
		// tabs.
		themeX = tx[FILES] - 6 - THEME_W;        // theme swatch before Files
	}

	/** Left edge of the theme swatch. */
	int themeX() { return themeX; }

	void render(GuiGraphics g, int mx, int my) {
		// Tab strip background, then the brand title above it.
		g.fill(winX + 1, stripY, winX + winW - 1, baseY, Theme.TITLE_BG);
		Theme.scaled(g, font, "KubeJS Studio", winX + 10, winY + 6, 1.55f, Theme.TEXT);
		// Uses the same 1.55 factor as the drawn title so the byline starts just past it.
		int titleW = (int) (font.width("KubeJS Studio") * 1.55f);
		g.drawString(font, "By ModAuthor", winX + 16 + titleW, winY + 9,
				Theme.TEXT_MUTED, false);
		// Accent underline running 1px inside each window edge.
		g.fill(winX + 1, baseY, winX + winW - 1, baseY + 1, Theme.ACCENT);
		for (int i = 0; i < LABELS.length; i++) {
			boolean sel = i == selected;
			// Tabs not marked done never show hover styling.
			boolean hov = DONE[i] && over(i, mx, my);
			int bg, border, txt;
			// The selected style wins over the disabled and hover styles.
			if (sel) { bg = Theme.ACCENT_DIM; border = Theme.ACCENT; txt = Theme.ACCENT; }
			else if (!DONE[i]) { bg = Theme.BTN_DISABLED; border = Theme.EDGE; txt = Theme.TEXT_MUTED; }
			else if (hov) { bg = Theme.BTN_HOVER; border = Theme.ACCENT; txt = Theme.TEXT; }
			else { bg = Theme.BTN; border = Theme.EDGE; txt = Theme.TEXT_DIM; }

			int x0 = tx[i];
			int x1 = tx[i] + tw[i];
			// The fill stops above baseY so the accent underline stays visible under unselected
			// tabs.
			g.fill(x0, stripY, x1, baseY, bg);
			// Top border.
			g.fill(x0, stripY, x1, stripY + 1, border);
			// Left/right side borders.
			g.fill(x0, stripY, x0 + 1, baseY, border);
			g.fill(x1 - 1, stripY, x1, baseY, border);
			// Selected: cover the underline so the active tab opens into the content.
			if (sel) g.fill(x0 + 1, baseY, x1 - 1, baseY + 1, Theme.ACCENT_DIM);
			g.drawString(font, LABELS[i],
					x0 + (tw[i] - font.width(LABELS[i])) / 2, stripY + 5, txt, false);
		}
		renderThemeSwatch(g, mx, my);
	}

	/** Tiny palette swatch - four color quadrants. */
	private void renderThemeSwatch(GuiGraphics g, int mx, int my) {
		boolean hov = overTheme(mx, my);
		int y0 = stripY + 2;
		// A 13px-tall swatch inset 2px from the strip top; overTheme uses the same range.
		int h = TAB_H - 6;
		g.fill(themeX, y0, themeX + THEME_W, y0 + h, hov ? Theme.BTN_HOVER : Theme.BTN);
		g.renderOutline(themeX, y0, THEME_W, h, hov ? Theme.ACCENT : Theme.EDGE);
		// Four 5x4 quadrants form a 10x8 block inset 3px, leaving 3px of 16 on the right and 2px
		// of 13 below.
		int cx = themeX + 3, cy = y0 + 3;
		g.fill(cx, cy, cx + 5, cy + 4, Theme.ACCENT);
		g.fill(cx + 5, cy, cx + 10, cy + 4, Theme.SUCCESS);
		g.fill(cx, cy + 4, cx + 5, cy + 8, Theme.WARN);
		g.fill(cx + 5, cy + 4, cx + 10, cy + 8, Theme.ERROR);
	}

	private boolean overTheme(double mx, double my) {
		return mx >= themeX && mx < themeX + THEME_W
				&& my >= stripY + 2 && my < stripY + 2 + TAB_H - 6;
	}

	/** @return true if the click hit a tab or the theme swatch. */
	boolean click(double mx, double my, int button) {
		// Only the left button in the tab strip counts; the title row above is ignored.
		if (button != 0 || my < stripY || my >= stripY + TAB_H) return false;
		// The swatch is tested before tabs, so it takes the click wherever the two overlap.
		if (overTheme(mx, my)) {
			if (onTheme != null) onTheme.run();
			return true;
		}
		for (int i = 0; i < LABELS.length; i++) {
			if (over(i, mx, my)) {
				// A click on the selected or an unfinished tab is consumed without calling onPick.
				if (DONE[i] && i != selected) onPick.accept(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the pointer is over neither the swatch nor an unfinished tab.
	 */
	Component tooltip(int mx, int my) {
		if (overTheme(mx, my)) {
			return Component.literal(
					"Theme: " + Themes.currentName())
					.append(Component.literal(
							"  (custom themes: config/kubejsstudio/themes)")
							.withStyle(ChatFormatting.GRAY));
		}
		for (int i = 0; i < LABELS.length; i++) {
			if (!DONE[i] && over(i, mx, my)) {
				return Component.literal(LABELS[i] + " isn't done yet")
						.withStyle(ChatFormatting.GRAY);
			}
		}
		return null;
	}

	private boolean over(int i, double mx, double my) {
		return mx >= tx[i] && mx < tx[i] + tw[i] && my >= stripY && my < stripY + TAB_H;
	}
}
