// Stand-in for Minecraft's ListTag and the typed arrays ([B; ...], [I; ...], [L; ...]): NBT values of one type in order.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
}
