// Stand-in for Minecraft's numeric NBT tags: a number with its SNBT type suffix (b, s, L, f, d; none for int).
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final Number value;
    private final String suffix;

    public NumericTag(Number value, String suffix) {
        this.value = value;
        this.suffix = suffix;
    }

    public Number getAsNumber() {
        return value;
    }

    @Override
    public String toString() {
        return value + suffix;
    }
}
