package dev.pellatec.kubejsstudio.compat;

import net.neoforged.fml.ModList;

/** Which optional mods are loaded. */
public final class Compat {

    /** The Create mod: its recipe forms are offered only when it is loaded. */
    public static final boolean CREATE = ModList.get().isLoaded("create");

    private Compat() {}
}
