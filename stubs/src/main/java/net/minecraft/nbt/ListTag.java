// Stand-in for Minecraft's ListTag and the typed arrays ([B; ...], [I; ...], [L; ...]): NBT values of one type in order.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.StringJoiner;

public class ListTag extends ArrayList<Tag> implements Tag {
    /** "B", "I" or "L" for a typed array, "" for a list. */
    private final String arrayType;

    ListTag(String arrayType) {
        this.arrayType = arrayType;
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", arrayType.isEmpty() ? "[" : "[" + arrayType + ";", "]");
        for (Tag t : this) j.add(t.toString());
        return j.toString();
    }
}
