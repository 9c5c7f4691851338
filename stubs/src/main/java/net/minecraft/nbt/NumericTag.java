// Stand-in for Minecraft's numeric NBT tags: a byte, short, int, long, float or double.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final Number value;

    public NumericTag(Number value) {
        this.value = value;
    }

    public Number getAsNumber() {
        return value;
    }
}
