// Stand-in for Minecraft's ReloadableServerRegistries: the data-driven registries that /reload reloads (loot tables).
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Unlike the game, which reloads loot tables, predicates and item modifiers asynchronously, this
 * stub loads only loot tables, in the calling thread, and getKeys gives nothing for any other
 * registry.
 */
public class ReloadableServerRegistries {

    /** Loads every loot table of the packs (tables failing their conditions or codec are left out). */
    public static Holder reload(ResourceManager resources, HolderLookup.Provider registries) {
        Map<ResourceLocation, JsonElement> map = new HashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(resources, Registries.elementsDirPath(Registries.LOOT_TABLE), new Gson(), map);
        Map<ResourceLocation, LootTable> tables = new TreeMap<>();
        map.forEach((id, json) -> {
            if (!SimpleJsonResourceReloadListener.conditionsMet(json)) return;
            LootTable.DIRECT_CODEC.parseJson(json).result().ifPresentOrElse(t -> tables.put(id, t),
                    () -> System.err.println("[Loot] Couldn't parse loot table " + id));
        });
        return new Holder(registries, tables);
    }

    public static class Holder {
        private final HolderLookup.Provider registries;
        private final Map<ResourceLocation, LootTable> lootTables;

        Holder(HolderLookup.Provider registries, Map<ResourceLocation, LootTable> lootTables) {
            this.registries = registries;
            this.lootTables = lootTables;
        }

        public HolderLookup.Provider get() {
            return registries;
        }

        /** The table, or {@link LootTable#EMPTY} when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }

        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registry) {
            return registry.equals(Registries.LOOT_TABLE) ? lootTables.keySet() : List.of();
        }
    }
}
