// Stand-in for LDLib2's Stylesheet: style rules keyed by element class, applied in the order added.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class Stylesheet {
    private record Rule(String cls, Consumer<Style> style) {}
    private final List<Rule> rules = new ArrayList<>();

    /** Adds a rule for elements carrying {@code cls}. */
    public Stylesheet add(String cls, Consumer<Style> style) {
        rules.add(new Rule(cls, style));
        return this;
    }

    /** Applies the rules matching any of {@code classes} onto {@code into}. */
    public void apply(Set<String> classes, Style into) {
        for (var r : rules) if (classes.contains(r.cls)) r.style.accept(into);
    }
}
