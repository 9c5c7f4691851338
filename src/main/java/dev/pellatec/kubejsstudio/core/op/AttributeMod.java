package dev.pellatec.kubejsstudio.core.op;

/**
 * One attribute-modifier table row: the attribute's registry id, the modifier id, the amount as
 * text, and operation and slot names from {@code GameState.ATTRIBUTE_OPERATIONS} and
 * {@code ATTRIBUTE_SLOTS}.
 */
public record AttributeMod(String attribute, String id, String amount, String operation, String slot) {
}
