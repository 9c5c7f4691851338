/*
 * Builds a one-field item SetProperty on minecraft:stick and checks what validate returns: an
 * empty list for a valid value, otherwise one message naming the field's rule.
 */
package dev.pellatec.kubejsstudio.core.op;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SetPropertyTest {

    private static List<String> check(PropertyField f, String v) {
        return new SetProperty(SetProperty.Kind.ITEM, "minecraft:stick", Map.of(f, v)).validate();
    }

    @Test
    void valuesAreCheckedByTypeAndRange() {
        // Food takes two comma-separated numbers, nutrition then saturation; a single number fails
        // below.
        assertEquals(List.of(), check(PropertyField.FOOD, "4,2.4"));
        // 99 is the top of the allowed range, so 100 is the first value rejected.
        assertEquals(List.of("Max stack size must be from 1 to 99"), check(PropertyField.MAX_STACK_SIZE, "100"));
        assertEquals(List.of("Durability must be a whole number"), check(PropertyField.MAX_DAMAGE, "1.5"));
        assertEquals(List.of("Food must be nutrition,saturation"), check(PropertyField.FOOD, "4"));
        assertEquals(List.of("Hardness must be at least -1"), check(PropertyField.DESTROY_SPEED, "-2"));
    }
}
