package dev.pellatec.kubejsstudio;

import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/** Loader-specific lookups, kept in one place. */
public final class Platform {

    /** The ids of every loaded mod, sorted. */
    public static List<String> modIds() {
        return ModList.get().getMods().stream().map(IModInfo::getModId).sorted().toList();
    }

    private Platform() {}
}
