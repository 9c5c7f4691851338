// Stand-in for LDLib2's Dialog: a modal overlay over the whole UI with a titled panel; ESC closes it.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.Style;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import org.lwjgl.glfw.GLFW;

public class Dialog extends UIElement {
    private static final class Panel extends UIElement {
        @Override
        protected void defaultStyle(Style s) { s.background(0xF0202020).border(0xFF707070); }
    }

    /** The panel that holds the dialog's title and contents. */
    public final UIElement content = new Panel();

    public Dialog(String title) {
        focusable = true;
        layout(l -> l.positionType(TaffyPosition.ABSOLUTE).widthPercent(100).heightPercent(100)
                .flexDirection(FlexDirection.COLUMN).alignItems(AlignItems.CENTER).paddingAll(16f));
        content.layout(l -> l.flexDirection(FlexDirection.COLUMN).gapAll(4f).paddingAll(6f));
        content.addChild(new Label().setText(title, false));
        addChild(content);
        addEventListener("keyDown", e -> {
            if (e.keyCode == GLFW.GLFW_KEY_ESCAPE) { close(); e.stopPropagation(); }
        });
    }

    @Override
    protected void defaultStyle(Style s) { s.background(0x80000000); }

    /** Opens the dialog over {@code root} and focuses it. */
    public Dialog show(UIElement root) {
        root.addChild(this);
        focus();
        return this;
    }

    public void close() {
        blur();
        if (getParent() != null) getParent().removeChild(this);
    }
}
