package dev.pellatec.kubejsstudio.core.op;

import java.util.List;

/** One editable item or block property: its value type, row name and tooltip. */
public enum PropertyField {
    // Items
    MAX_STACK_SIZE(Type.INT, "Max stack size", "How many fit in one slot (1-99)"),
    MAX_DAMAGE(Type.INT, "Durability", "Uses before the item breaks; 0 means it takes no damage"),
    FIRE_RESISTANT(Type.BOOL, "Fire resistant", "The dropped item survives fire and lava"),
    BURN_TIME(Type.INT, "Burn time", "Ticks it burns as furnace fuel; 0 means it is no fuel"),
    FOOD(Type.FOOD, "Food", "nutrition,saturation, e.g. 4,2.4"),
    DISPLAY_NAME(Type.TEXT, "Display name", "The name shown in game"),
    // Blocks
    DESTROY_SPEED(Type.FLOAT, "Hardness", "How long it takes to mine; -1 is unbreakable"),
    EXPLOSION_RESISTANCE(Type.FLOAT, "Blast resistance", "How well it withstands explosions"),
    LIGHT_EMISSION(Type.INT, "Light level", "Light it gives off (0-15)"),
    FRICTION(Type.FLOAT, "Slipperiness", "0.6 for most blocks, 0.98 for ice"),
    REQUIRES_TOOL(Type.BOOL, "Requires tool", "Drops only when mined with the right tool"),
    MINING_TIER(Type.CHOICE, "Mining tier", "The lowest tool tier that can harvest it (a needs_*_tool tag)"),
    MINEABLE_WITH(Type.CHOICE, "Mineable with", "The tool that mines it fast (a mineable/* tag)"),
    BLOCK_DISPLAY_NAME(Type.TEXT, "Display name", "The name shown in game");

    /** CHOICE fields are tag picks, queued as block tag edits; TEXT fields are read-only here. */
    public enum Type { INT, FLOAT, BOOL, FOOD, CHOICE, TEXT }

    public final Type type;
    public final String label;
    public final String desc;

    PropertyField(Type type, String label, String desc) {
        this.type = type;
        this.label = label;
        this.desc = desc;
    }

    /**
     * The rows shown for items or blocks, in display order. The display names are left out: the
     * value editor only takes numbers.
     */
    public static List<PropertyField> forKind(SetProperty.Kind kind) {
        return kind == SetProperty.Kind.BLOCK
            ? List.of(DESTROY_SPEED, EXPLOSION_RESISTANCE, LIGHT_EMISSION, FRICTION, REQUIRES_TOOL,
                MINING_TIER, MINEABLE_WITH)
            : List.of(MAX_STACK_SIZE, MAX_DAMAGE, FIRE_RESISTANT, BURN_TIME, FOOD);
    }
}
