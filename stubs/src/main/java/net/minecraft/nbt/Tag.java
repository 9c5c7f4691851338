// Stand-in for Minecraft's Tag: an NBT value; toString gives its SNBT text.
package net.minecraft.nbt;

public interface Tag {
}
