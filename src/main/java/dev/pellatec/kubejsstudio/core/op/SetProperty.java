/*
 * Holds one queued set of stat changes for an item or block, mapping each field to its text value.
 * validate first rejects a bad target id, then walks the changes in the map's order and returns
 * only the first problem it finds, using number for the range checks. The backend is fixed, so the
 * caller never chooses one.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Item or block stat changes, written to a KubeJS startup script (they apply on restart). Values
 * are in {@code GameState.readProperty}'s form; FOOD is "nutrition,saturation".
 */
public record SetProperty(Kind kind, String targetId, Map<PropertyField, String> changes) implements Operation {

    public enum Kind { ITEM, BLOCK }

    /** Properties are KubeJS only. */
    @Override
    public Backend backend() {
        return Backend.KUBEJS;
    }

    @Override
    public String summary() {
        return "Set " + kind.name().toLowerCase(Locale.ROOT) + " " + targetId + ": "
            + changes.keySet().stream().map(f -> f.label).collect(Collectors.joining(", "));
    }

    @Override
    public List<String> validate() {
        if (!Operation.validId(targetId)) return List.of("Invalid id: " + targetId);
        for (Map.Entry<PropertyField, String> e : changes.entrySet()) {
            PropertyField f = e.getKey();
            // Values are trimmed first, so " 4 " passes as 4.
            String v = e.getValue().trim();
            String err = switch (f) {
                // Both bounds are inclusive: "99" passes, and "100" gives "Max stack size must be
                // from 1 to 99".
                case MAX_STACK_SIZE -> number(f.label, v, true, 1, 99);
                case MAX_DAMAGE, BURN_TIME -> number(f.label, v, true, 0, Integer.MAX_VALUE);
                case LIGHT_EMISSION -> number(f.label, v, true, 0, 15);
                // -1 is unbreakable.
                case DESTROY_SPEED -> number(f.label, v, false, -1, Float.MAX_VALUE);
                case EXPLOSION_RESISTANCE -> number(f.label, v, false, 0, Float.MAX_VALUE);
                case FRICTION -> number(f.label, v, false, 0, 1);
                // Only the exact lowercase words pass, so "True" is rejected.
                case FIRE_RESISTANT, REQUIRES_TOOL ->
                    v.equals("true") || v.equals("false") ? null : f.label + " must be true or false";
                case FOOD -> {
                    // The -1 limit keeps a trailing empty part, so "4," splits into ["4", ""] and
                    // fails with "Saturation must be a number" rather than the format message.
                    String[] p = v.split(",", -1);
                    if (p.length != 2) yield "Food must be nutrition,saturation";
                    String n = number("Nutrition", p[0].trim(), true, 0, Integer.MAX_VALUE);
                    yield n != null ? n : number("Saturation", p[1].trim(), false, 0, Float.MAX_VALUE);
                }
                // MINING_TIER, MINEABLE_WITH and both display-name fields end up here.
                default -> f.label + " can't be set here";
            };
            if (err != null) return List.of(err);
        }
        return List.of();
    }

    /** Null when v is a number (a whole one if asked) from min to max, else the message. */
    private static String number(String label, String v, boolean whole, double min, double max) {
        double d;
        try {
            // Whole values go through Integer.parseInt, so "4.0" fails with "must be a whole
            // number" even though it is numerically whole.
            d = whole ? Integer.parseInt(v) : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return label + " must be a " + (whole ? "whole " : "") + "number";
        }
        // Float.MAX_VALUE is above Integer.MAX_VALUE, so float upper bounds also produce the "at
        // least" form; DESTROY_SPEED gives "Hardness must be at least -1".
        if (d >= min && d <= max) return null;
        // Open-ended ranges only name their lower bound.
        return label + " must be " + (max >= Integer.MAX_VALUE ? "at least " + (int) min
            : "from " + (int) min + " to " + (int) max);
    }
}
