// Stand-in for FML's ModList: the loaded mods, filled by the host before the mods are constructed.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Host hook: the mods loaded, by id, with their versions. */
    public void setMods(Map<String, String> idToVersion) {
        mods.clear();
        idToVersion.forEach((id, version) -> mods.put(id, new ModContainer(new Info(id, new DefaultArtifactVersion(version)))));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /**
     * Mods come back in the order of the host's map, whereas FML lists them in its own sorted
     * loading order.
     */
    public List<IModInfo> getMods() {
        List<IModInfo> list = new ArrayList<>();
        for (ModContainer c : mods.values()) list.add(c.getModInfo());
        return list;
    }

    private record Info(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }
}
