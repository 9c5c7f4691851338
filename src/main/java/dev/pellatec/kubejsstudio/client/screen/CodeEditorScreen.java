/*
 * Shows a CodeEditor over the whole window under a title bar of buttons, and routes input between
 * a pop-up API palette and the editor. While the palette is visible it takes keys, typed
 * characters, clicks and scrolling; otherwise the editor gets them. The palette button and Ctrl+P
 * only exist when palette is set before init runs. Closing runs onDone and then shows the parent
 * again, and the game is not paused meanwhile.
 */
package dev.pellatec.kubejsstudio.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A code editor over the whole window. Done, Escape or closing runs {@link #onDone} and shows the
 * parent screen again.
 */
final class CodeEditorScreen extends Screen {
    /**
     * PAD insets the window from the screen edge; BAR is the title bar's height.
     */
    private static final int PAD = 6;
    private static final int BAR = 24;

    private final CodeEditor editor;
    private final Screen parent;
    private final ApiPalette api = new ApiPalette();
    private FlatButton wrapBtn;

    /** Offers the API palette (its button or Ctrl+P), which inserts at the caret. */
    boolean palette;
    /** Runs on closing, before the parent returns; it reads the edited text back. */
    Runnable onDone;

    CodeEditorScreen(CodeEditor editor, Screen parent) {
        super(Component.literal("KubeJS Studio"));
        this.editor = editor;
        this.parent = parent;
        // Palette insertions go straight to the editor's caret.
        api.onInsert = editor::insertAtCaret;
    }

    @Override
    protected void init() {
        button(0, "Done", b -> onClose());
        button(1, "Format", b -> editor.format());
        wrapBtn = button(2, "Wrap", b -> toggleWrap());
        wrapBtn.selected = editor.wrap();
        if (palette) button(3, "API", b -> api.toggle());
        // The editor sits 1 px inside the window frame and 2 px under the title bar; for a 400 x
        // 300 screen it gets x 7, y 32, width 386 and height 261.
        editor.bounds(PAD + 1, PAD + BAR + 2, width - PAD * 2 - 2, height - PAD * 2 - BAR - 3);
        editor.focused = true;
    }

    /** The i-th title-bar button, counted from the right. */
    private FlatButton button(int i, String label, Button.OnPress onPress) {
        // Buttons are 48 px wide on a 52 px stride, leaving 4 px gaps; on a 400 px wide screen
        // Done (i 0) starts at x 342 and Format (i 1) at x 290.
        return addRenderableWidget(new FlatButton(width - PAD - 52 * (i + 1), PAD + 3, 48, 18,
                Component.literal(label), onPress));
    }

    private void toggleWrap() {
        editor.setWrap(!editor.wrap());
        // Reread the editor's state so the button's latch matches what the editor actually holds.
        wrapBtn.selected = editor.wrap();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        Theme.window(g, PAD, PAD, width - PAD * 2, height - PAD * 2);
        g.fill(PAD + 1, PAD + 1, width - PAD - 1, PAD + BAR, Theme.TITLE_BG);
        g.drawString(font, title.getString(), PAD + 8, PAD + 8, Theme.TEXT, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        editor.render(g, mx, my);
        api.render(g, font, width, height, mx, my);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // An open palette swallows every key, so neither Ctrl+P nor the editor sees them until it
        // closes.
        if (api.visible()) return api.keyPressed(key);
        if (palette && (mods & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_P) {
            api.open();
            return true;
        }
        // The editor takes Escape only to close its suggestions; otherwise Escape closes this screen.
        return editor.keyPressed(key, scan, mods) || super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (api.visible()) return api.charTyped(c);
        return editor.charTyped(c);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (api.visible()) return api.mouseClicked(mx, my, button);
        // The title-bar buttons get the click before the editor.
        return super.mouseClicked(mx, my, button) || editor.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags go to the editor first even while the palette is open.
        return editor.mouseDragged(mx, my, button) || super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The editor hears every release, wherever the press went.
        editor.mouseReleased();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        editor.mouseMoved(mx, my);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (api.visible()) return api.mouseScrolled(mx, my, dy);
        return editor.mouseScrolled(mx, my, dy);
    }

    @Override
    public void onClose() {
        // onDone runs while this screen is still current, before the parent replaces it.
        if (onDone != null) onDone.run();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
