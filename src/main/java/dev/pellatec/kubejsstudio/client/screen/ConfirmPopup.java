/*
 * Shows a centered modal with a message and two buttons over a dimmed screen, and runs a stored
 * callback when the user confirms. open stores the message, label and callback and makes the popup
 * visible. render lays out the panel each frame and caches the button rectangles in fields, which
 * click then hit-tests against. Enter confirms and Escape cancels through keyPressed. While the
 * popup is visible, click and keyPressed consume every event, including ones outside the buttons.
 */
package dev.pellatec.kubejsstudio.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/** Themed modal confirmation popup with a confirm and a cancel button. */
final class ConfirmPopup {

    private boolean visible;
    private String message = "";
    private String confirmLabel = "OK";
    private Runnable onConfirm = () -> {};

    /**
     * Layout cached by render for use by click; it is recomputed every frame from the current font
     * and screen size.
     */
    private int x, y, w, h, yesX, noX, btnY, yesW, noW;

    private static final int BW = 64, BH = 20;

    boolean visible() {
        return visible;
    }

    void open(String message, String confirmLabel, Runnable onConfirm) {
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        this.visible = true;
    }

    void close() {
        visible = false;
    }

    void render(GuiGraphics g, Font font, int screenW, int screenH, int mx, int my) {
        if (!visible) {
            return;
        }
        g.fill(0, 0, screenW, screenH, Theme.OVERLAY);
        yesW = Math.max(BW, font.width(confirmLabel) + 20);
        noW = BW;
        // Width is the largest of 220, the message plus padding, and both buttons plus gaps; e.g.
        // a 40-pixel label gives yesW 64, the buttons then need 64+64+28=156, and 220 wins.
        w = Math.max(220, Math.max(font.width(message) + 32, yesW + noW + 28));
        h = 74;
        x = (screenW - w) / 2;
        y = (screenH - h) / 2;
        Theme.panel(g, x, y, w, h, Theme.ACCENT);
        // The message is cut to the panel width minus 16, so a long message is truncated rather
        // than wrapped.
        g.drawString(font, font.plainSubstrByWidth(message, w - 16), x + 10, y + 12, Theme.TEXT, false);

        btnY = y + h - BH - 10;
        noX = x + w - noW - 10;
        yesX = noX - yesW - 8;
        drawBtn(g, font, yesX, yesW, confirmLabel, Theme.ERROR, mx, my);
        drawBtn(g, font, noX, noW, "Cancel", Theme.TEXT_DIM, mx, my);
    }

    private void drawBtn(GuiGraphics g, Font font, int bx, int bw, String label, int fg, int mx, int my) {
        boolean hov = mx >= bx && mx < bx + bw && my >= btnY && my < btnY + BH;
        g.fill(bx, btnY, bx + bw, btnY + BH, hov ? Theme.BTN_HOVER : Theme.BTN);
        g.renderOutline(bx, btnY, bw, BH, hov ? Theme.ACCENT : Theme.EDGE);
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, btnY + 6, fg, false);
    }

    boolean click(double mx, double my, int button) {
        if (!visible) {
            return false;
        }
        if (mx >= yesX && mx < yesX + yesW && my >= btnY && my < btnY + BH) {
            // The callback is captured and the popup closed before it runs, so the callback can
            // open a new confirmation without that one being closed right afterwards.
            Runnable r = onConfirm;
            close();
            r.run();
        } else if (mx >= noX && mx < noX + noW && my >= btnY && my < btnY + BH) {
            close();
        }
        return true;
    }

    boolean keyPressed(int key) {
        if (!visible) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            Runnable r = onConfirm;
            close();
            r.run();
        } else if (key == GLFW.GLFW_KEY_ESCAPE) {
            close();
        }
        return true;
    }
}
