// Stand-in for Minecraft's EquipmentSlotGroup: where an attribute modifier applies.
package net.minecraft.world.entity;

import java.util.Locale;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static EquipmentSlotGroup byName(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
