// Stand-in for LDLib2's element style: colours, tooltip text and background texture.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;

public final class Style {
    /** ARGB colours; null = not set. */
    public Integer backgroundColor, borderColor, textColor;
    public String tooltipText;
    public ItemStackTexture texture;

    public Style background(int argb) { backgroundColor = argb; return this; }
    public Style border(int argb) { borderColor = argb; return this; }
    public Style color(int argb) { textColor = argb; return this; }
    public Style tooltips(String text) { tooltipText = text; return this; }
    public Style backgroundTexture(ItemStackTexture t) { texture = t; return this; }

    /** The text colour, or {@code fallback} when unset. */
    public int textColor(int fallback) { return textColor != null ? textColor : fallback; }
}
