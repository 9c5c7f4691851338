// Stand-in for Minecraft's MutableComponent: a literal or translatable part, its style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, boolean translatable) {
        this.text = text == null ? "" : text;
        this.translatable = translatable;
    }

    /** This part's own text: the literal, or the translation of the key (the key when there is none). */
    private String ownText() {
        return translatable ? Language.getInstance().getOrDefault(text) : text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, translatable);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private void collect(Style parent, List<FormattedCharSequence> parts) {
        Style own = style.applyTo(parent);
        parts.add(FormattedCharSequence.forward(ownText(), own));
        for (Component c : siblings) {
            if (c instanceof MutableComponent m) m.collect(own, parts);
            else parts.add(FormattedCharSequence.forward(c.getString(), c.getStyle().applyTo(own)));
        }
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        style = op.apply(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Gives the plain text, unlike Minecraft, whose toString is a debug form listing the contents
     * and, when set, the style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
