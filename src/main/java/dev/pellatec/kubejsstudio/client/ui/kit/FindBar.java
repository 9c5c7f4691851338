package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The find bar (Ctrl+F): a floating search field in the top-left corner of its host. Every
 * change of the query goes to {@code onFind}; closing it reports an empty query.
 */
public final class FindBar extends UIElement {

    private final TextField field = new TextField();
    private final Consumer<String> onFind;

    public FindBar(Consumer<String> onFind) {
        this.onFind = onFind;
        layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(2f).top(2f).width(140f));
        field.textFieldStyle(s -> s.placeholder(Component.literal("find")));
        field.setTextResponder(onFind);
        field.layout(l -> l.flexGrow(1f));
        addChild(field);
    }

    /** Focusing the bar focuses its field. */
    @Override
    public void focus() { field.focus(); }

    public void close() {
        field.blur();
        if (getParent() != null) getParent().removeChild(this);
        onFind.accept("");
    }
}
