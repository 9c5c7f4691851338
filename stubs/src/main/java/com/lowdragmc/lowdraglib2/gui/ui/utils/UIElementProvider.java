// Stand-in for LDLib2's UIElementProvider: makes the element that shows one value.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface UIElementProvider<T> {
    UIElement createUI(T value);

    /** A one-line label with the value's text. */
    static <T> UIElementProvider<T> text(Function<T, Component> text) {
        return v -> new Label().setText(text.apply(v).getString(), false);
    }
}
