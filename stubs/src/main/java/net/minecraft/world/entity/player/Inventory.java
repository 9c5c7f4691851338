// Stand-in for Minecraft's Inventory: a player's 36 main slots and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public int selected;

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Puts the whole stack into the first empty slot; false when there is none. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int i = items.indexOf(ItemStack.EMPTY);
        if (i < 0) return false;
        items.set(i, stack);
        return true;
    }
}
