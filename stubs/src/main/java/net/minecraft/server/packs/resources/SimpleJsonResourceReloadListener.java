// Stand-in for Minecraft's SimpleJsonResourceReloadListener: loads every JSON file of one data directory.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The game's listener prepares its data off-thread and applies it through the reload pipeline with
 * profilers; here reload scans and applies in one call on the caller's thread.
 */
public abstract class SimpleJsonResourceReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Scans the directory, then applies what was found. */
    public void reload(ResourceManager resources) {
        Map<ResourceLocation, JsonElement> map = new HashMap<>();
        scanDirectory(resources, directory, gson, map);
        apply(map, resources);
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> map, ResourceManager resources);

    /** Reads "data/<ns>/<directory>/<path>.json" of the topmost packs into {@code output} as ns:path. */
    public static void scanDirectory(ResourceManager resources, String directory, Gson gson,
                                     Map<ResourceLocation, JsonElement> output) {
        String prefix = directory + "/";
        resources.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(prefix.length(), path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (output.put(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (Exception e) {
                System.err.println("[Resources] Couldn't parse data file " + id + " from " + file + ": " + e);
            }
        });
    }

    /** NeoForge: whether a data file's "neoforge:conditions" (if any) all hold. */
    public static boolean conditionsMet(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("neoforge:conditions")) return true;
        for (JsonElement c : json.getAsJsonObject().getAsJsonArray("neoforge:conditions")) {
            if (!condition(c.getAsJsonObject())) return false;
        }
        return true;
    }

    private static boolean condition(JsonObject c) {
        return switch (c.get("type").getAsString()) {
            case "neoforge:true" -> true;
            case "neoforge:not" -> !condition(c.getAsJsonObject("value"));
            default -> false; // neoforge:false, and any condition this stand-in doesn't know
        };
    }
}
