package dev.pellatec.kubejsstudio.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.blaze3d.platform.Window;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.kit.FilterDropdown;
import dev.pellatec.kubejsstudio.client.ui.kit.FindBar;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioCursor;
import dev.pellatec.kubejsstudio.client.ui.theme.StudioTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Screen + global-scale glue shared by every Studio screen.
 *
 * <p>{@link #screen} wraps a root {@link UIElement} in a {@link ModularUIScreen}
 * that applies the Studio UI scale: rendering is done under a scaled
 * {@code PoseStack}, and mouse coordinates are divided by the scale on the way in.
 *
 * <p><b>Layout is re-run</b> in scaled space after init and whenever the scale
 * changes, so the layout matches the scaled viewport.
 */
public final class StudioUi {

    private StudioUi() {}

    /** Wrap {@code root} in a studio screen titled {@code title}. */
    public static Screen screen(UIElement root, String title) {
        return screen(root, title, null);
    }

    /**
     * As {@link #screen(UIElement, String)}, running {@code onClosed} once the
     * screen is removed.
     */
    public static Screen screen(UIElement root, String title, Runnable onClosed) {
        root.addClass("studio-root");
        // Wheel events arrive in unscaled coordinates; rescale them once at the
        // root (capture phase) so the whole tree sees scaled positions.
        root.addEventListener("mouseWheel", e -> {
            // Runs in the capture phase, so every descendant sees the divided position; at scale 1
            // the event is left untouched.
            float s = scale();
            if (s != 1f) { e.x = e.x / s; e.y = e.y / s; }
        }, true);
        var mui = ModularUI.of(UI.of(root, StudioTheme.sheet()));
        mui.setAllowDebugMode(false);
        mui.setDrawDrag(false);
        return new StudioScreen(mui, Component.literal(title), onClosed);
    }

    /** True when the current screen is one built by this class. */
    public static boolean isStudioScreen() {
        // The "studio-root" class added in screen() is the marker, so other ModularUI screens
        // never count as Studio screens.
        return Minecraft.getInstance().screen instanceof ModularUIScreen mui
                && mui.getModularUI().ui.rootElement.hasClass("studio-root");
    }

    /** Resolved UI scale for the current settings and window geometry. */
    public static float scale() {
        return UiScale.factor(Settings.guiScaleMode, Settings.guiScaleFixed,
                Settings.guiScaleCustom,
                Minecraft.getInstance().getWindow().getGuiScale(), maxFixed());
    }

    /** Largest fixed scale selectable for the current window. */
    public static int maxFixed() {
        Window window = Minecraft.getInstance().getWindow();
        double mcScale = window.getGuiScale();
        // Multiplying the scaled size back by the GUI scale gives the window size in pixels, e.g.
        // 960 × 2.0 = 1920.
        return UiScale.maxFixed(Mth.floor(window.getGuiScaledWidth() * mcScale),
                Mth.floor(window.getGuiScaledHeight() * mcScale));
    }

    /** Largest custom scale selectable for the current window. */
    public static float maxCustom() {
        return UiScale.maxCustom(
                Minecraft.getInstance().getWindow().getGuiScale(), maxFixed());
    }

    /** Screen width in scaled UI units. */
    public static int viewWidth() {
        // Rounded up so a partial unit still covers the last pixel column, e.g. 427 / 1.5 = 284.67
        // gives 285.
        return Mth.ceil(Minecraft.getInstance().getWindow().getGuiScaledWidth() / scale());
    }

    /** Screen height in scaled UI units. */
    public static int viewHeight() {
        return Mth.ceil(Minecraft.getInstance().getWindow().getGuiScaledHeight() / scale());
    }

    /** True only while a Studio screen is rendering under its scaled {@code PoseStack}. */
    public static boolean inScaledPass() { return scaledPass; }
    /**
     * Set and cleared only around super.render in StudioScreen.render.
     */
    private static boolean scaledPass;

    /** Re-run the current screen's layout on the main thread, closing floating overlays first. */
    public static void relayout() {
        Minecraft mc = Minecraft.getInstance();
        // Deferred to the main thread, so this may be called from anywhere; the screen is re-read
        // when the task runs.
        mc.execute(() -> {
            if (mc.screen != null) {
                // Floating overlays would be stranded by the resize, so close them first.
                if (mc.screen instanceof ModularUIScreen mui) closeFloating(mui.getModularUI().ui.rootElement);
                // resize re-runs init, which lays the tree out again at the current scale.
                mc.screen.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
        });
    }

    /** Close menus, dropdowns and selector dialogs anywhere below {@code el}. */
    @SuppressWarnings("rawtypes")
    private static void closeFloating(UIElement el) {
        // Iterates a copy because dialogs are removed from el during the loop. Closed overlays are
        // not searched further.
        for (UIElement child : List.copyOf(el.getChildren())) {
            if (child instanceof Menu m) m.close();
            else if (child instanceof FilterDropdown fd) fd.close();
            else if (child.hasClass("__selector_dialog__")) {
                child.blur(); el.removeChild(child);
            } else closeFloating(child);
        }
    }

    private static final class StudioScreen extends ModularUIScreen {
        private final Runnable onClosed;
        StudioScreen(ModularUI mui, Component title, Runnable onClosed) {
            super(mui, title);
            this.onClosed = onClosed;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // ESC closes the topmost overlay first; only without one does it reach the screen.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Finds the last-painted overlay, so nested overlays close one ESC at a time,
                // innermost on top first.
                var top = StudioUi.topOverlay(getModularUI().ui.rootElement);
                if (top instanceof FindBar fb) {
                    fb.close(); return true;
                }
                if (top instanceof FilterDropdown fd) {
                    fd.onEscape(); return true;
                }
                if (top instanceof Menu<?, ?> m) {
                    m.close(); return true;
                }
                // Selector's dialog: blur it and detach it from its parent.
                if (top != null && top.hasClass("__selector_dialog__")) {
                    top.blur();
                    if (top.getParent() != null) top.getParent().removeChild(top);
                    return true;
                }
                if (top != null) {
                    // Let the overlay handle ESC itself, without the key reaching the screen.
                    getModularUI().getWidget().keyPressed(keyCode, scanCode, modifiers);
                    return true;
                }
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public void init() {
            super.init();
            // super.init laid the tree out at scale 1, so the marker is reset before a scaled
            // layout replaces it.
            laidOutAt = 1f;
            float f = scale();
            if (f != 1f) layoutScaled(f);
        }

        private float laidOutAt = 1f;

        /** Re-derive the ModularUI layout for scale {@code f}. */
        private void layoutScaled(float f) {
            laidOutAt = f;
            // Layout size in scaled units, e.g. width 480 at scale 1.5 gives 320.
            getModularUI().init(Mth.ceil(this.width / f), Mth.ceil(this.height / f));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The hovered element is last frame's; the cursor request has to be
            // made before this frame's render pass.
            StudioUi.requestTextCursor(getModularUI().getLastHoveredElement());
            float f = scale();
            // The scale can change between frames, for example from settings, so the layout is
            // re-derived lazily here.
            if (f != laidOutAt) layoutScaled(f);
            graphics.pose().pushPose();
            graphics.pose().scale(f, f, 1f);
            scaledPass = true;
            super.render(graphics, mouseX, mouseY, partialTick);
            scaledPass = false;
            graphics.pose().popPose();
            // Apply whatever cursor was requested during the render pass.
            StudioCursor.frame();
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            float f = scale();
            // Positions are divided by the scale to match the scaled layout, e.g. a click at (100,
            // 60) at scale 2 lands at (50, 30).
            return super.mouseClicked(mouseX / f, mouseY / f, button);
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            float f = scale();
            return super.mouseReleased(mouseX / f, mouseY / f, button);
        }

        @Override
        public void mouseMoved(double mouseX, double mouseY) {
            float f = scale(); super.mouseMoved(mouseX / f, mouseY / f);
        }

        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            // Drag deltas are divided as well, so dragged content follows the pointer at any
            // scale.
            float f = scale(); return super.mouseDragged(mouseX / f, mouseY / f, button, dragX / f, dragY / f);
        }

        @Override
        public void removed() {
            super.removed();
            // Clears any cursor shape this screen set, so it does not persist once the screen is
            // gone.
            StudioCursor.reset();
            if (onClosed != null) onClosed.run();
        }
    }

    /**
     * Requests the text cursor when the hovered element sits inside a text
     * field or text area, unless a scroller or button is found first on the
     * way up.
     */
    private static void requestTextCursor(UIElement hovered) {
        // The first Scroller, Button or text input on the way up decides. A null hover requests
        // nothing.
        for (UIElement el = hovered; el != null; el = el.getParent()) {
            // A scroller owns the pointer outright.
            if (el instanceof Scroller) return;
            // A button under the pointer keeps the arrow cursor.
            if (el instanceof Button) return;
            if (el instanceof TextField
                    || el instanceof TextArea) {
                StudioCursor.want(StudioCursor.Shape.TEXT); return;
            }
        }
    }

    /**
     * The topmost open overlay - dialog, menu, dropdown, find bar, completion
     * popup or selector dialog - searched from the last child in paint order,
     * or null when there is none.
     */
    private static UIElement topOverlay(UIElement el) {
        var list = el.getChildren();
        // Later children paint on top, so siblings are scanned last to first. Each subtree is
        // searched depth-first before earlier siblings, and a matched overlay is not searched
        // further.
        for (int i = list.size() - 1; i >= 0; i--) {
            var c = list.get(i);
            if (c instanceof Dialog || c instanceof Menu
                    || c instanceof FilterDropdown
                    || c instanceof FindBar
                    || c.hasClass("completion-popup") || c.hasClass("__selector_dialog__")) return c;
            var deep = topOverlay(c);
            if (deep != null) return deep;
        }
        return null;
    }
}
