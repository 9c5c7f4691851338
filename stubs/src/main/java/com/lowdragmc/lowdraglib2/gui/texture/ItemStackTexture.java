// Stand-in for LDLib2's ItemStackTexture: draws item stacks in a box, cycling through them each second.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class ItemStackTexture {
    private final ItemStack[] stacks;

    public ItemStackTexture(ItemStack... stacks) { this.stacks = stacks; }

    public void draw(GuiGraphics g, float x, float y, float w, float h) {
        if (stacks.length == 0) return;
        ItemStack st = stacks[(int) (System.currentTimeMillis() / 1000 % stacks.length)];
        float s = Math.min(w, h) / 16f;
        g.pose().pushPose();
        g.pose().translate(x + (w - 16 * s) / 2, y + (h - 16 * s) / 2, 0f);
        g.pose().scale(s, s, 1f);
        g.renderItem(st, 0, 0);
        g.pose().popPose();
    }
}
