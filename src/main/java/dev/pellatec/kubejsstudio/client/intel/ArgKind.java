package dev.pellatec.kubejsstudio.client.intel;

/**
 * The kind of value a recipe-schema argument takes. The id kinds name the registry an id is checked
 * against ({@code GameState.classifyId}); {@code _IN}/{@code _OUT} mirror a component's input or
 * output role. The rest map to no registry.
 */
public enum ArgKind {
    ITEM_IN,
    ITEM_OUT,
    BLOCK,
    FLUID_IN,
    FLUID_OUT,
    COMPONENT,
    STRING,
    NUMBER,
    BOOLEAN,
    LIST,
    OBJECT
}
