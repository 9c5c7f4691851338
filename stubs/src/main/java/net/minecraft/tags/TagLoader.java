// Stand-in for Minecraft's TagLoader: reads a registry's tag files from every pack and resolves them to members.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TagLoader<T> {
    private final Registry<T> registry;
    private final String directory;

    /**
     * The game's loader is built from an id lookup function and a directory, not from a registry.
     */
    public TagLoader(Registry<T> registry) {
        this.registry = registry;
        this.directory = Registries.tagsDirPath(registry.key());
    }

    /** One line of a tag file: an element or "#nested" tag, optional or not, added or (NeoForge) removed. */
    public record Entry(String id, boolean tag, boolean required, boolean remove) {}

    /** Every tag's entries, merged over the packs in order: "replace" drops what earlier packs gave. */
    public Map<ResourceLocation, List<Entry>> load(ResourceManager resources) {
        Map<ResourceLocation, List<Entry>> out = new LinkedHashMap<>();
        String prefix = directory + "/";
        resources.listResourceStacks(directory, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(prefix.length(), path.length() - ".json".length()));
            for (Resource r : stack) {
                try (Reader reader = r.openAsReader()) {
                    JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
                    List<Entry> entries = out.computeIfAbsent(id, k -> new ArrayList<>());
                    if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
                    if (o.has("values")) for (JsonElement e : o.getAsJsonArray("values")) entries.add(entry(e, false));
                    if (o.has("remove")) for (JsonElement e : o.getAsJsonArray("remove")) entries.add(entry(e, true));
                } catch (Exception e) {
                    System.err.println("[TagLoader] Couldn't read tag " + id + " from " + r.sourcePackId() + ": " + e);
                }
            }
        });
        return out;
    }

    private static Entry entry(JsonElement e, boolean remove) {
        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
        boolean required = !e.isJsonObject() || !e.getAsJsonObject().has("required")
                || e.getAsJsonObject().get("required").getAsBoolean();
        return new Entry(id.startsWith("#") ? id.substring(1) : id, id.startsWith("#"), required, remove);
    }

    /** Resolves nested tags; a tag naming a missing required element or tag (or a cycle) is dropped. */
    public Map<TagKey<T>, List<Holder<T>>> build(Map<ResourceLocation, List<Entry>> tags) {
        Map<ResourceLocation, Set<Holder<T>>> done = new LinkedHashMap<>();
        for (ResourceLocation id : tags.keySet()) resolve(id, tags, done, new HashSet<>());
        Map<TagKey<T>, List<Holder<T>>> out = new LinkedHashMap<>();
        done.forEach((id, members) -> {
            if (members != null) out.put(TagKey.create(registry.key(), id), List.copyOf(members));
        });
        return out;
    }

    private Set<Holder<T>> resolve(ResourceLocation id, Map<ResourceLocation, List<Entry>> tags,
                                   Map<ResourceLocation, Set<Holder<T>>> done, Set<ResourceLocation> visiting) {
        if (done.containsKey(id)) return done.get(id);
        if (!tags.containsKey(id) || !visiting.add(id)) return null;
        Set<Holder<T>> members = new LinkedHashSet<>();
        Set<Holder<T>> removed = new HashSet<>();
        for (Entry e : tags.get(id)) {
            Set<Holder<T>> part = new LinkedHashSet<>();
            ResourceLocation rl = ResourceLocation.tryParse(e.id);
            if (rl != null && e.tag) {
                Set<Holder<T>> nested = resolve(rl, tags, done, visiting);
                if (nested != null) part.addAll(nested);
                else if (e.required && !e.remove) return fail(id, done, "#" + e.id);
            } else if (rl != null && registry.containsKey(rl)) {
                part.add(registry.getHolder(rl).orElseThrow());
            } else if (e.required && !e.remove) {
                return fail(id, done, e.id);
            }
            (e.remove ? removed : members).addAll(part);
        }
        members.removeAll(removed);
        done.put(id, members);
        return members;
    }

    private Set<Holder<T>> fail(ResourceLocation id, Map<ResourceLocation, Set<Holder<T>>> done, String missing) {
        System.err.println("[TagLoader] Tag " + id + " in " + directory + " dropped: missing " + missing);
        done.put(id, null);
        return null;
    }
}
