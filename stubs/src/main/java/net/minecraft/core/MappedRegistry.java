// Stand-in for Minecraft's MappedRegistry (and its defaulted form): a registry kept in maps, with bound tags.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags = Map.of();

    /** {@code defaultKey}: the element that unknown ids resolve to, or null for none. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        // This stub never freezes, so any new id registers, while Minecraft's registry throws once
        // frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        Holder.Reference<T> h = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, h);
        byValue.put(value, h);
        return h;
    }

    /** Replaces every tag: each holder learns the tags it is in. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<TagKey<T>, HolderSet.Named<T>> sets = new LinkedHashMap<>();
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
        newTags.forEach((k, members) -> {
            sets.put(k, new HolderSet.Named<>(members));
            for (Holder<T> h : members) {
                if (h instanceof Holder.Reference<T> r) perHolder.computeIfAbsent(r, x -> new java.util.ArrayList<>()).add(k);
            }
        });
        for (Holder.Reference<T> h : byId.values()) h.bindTags(perHolder.getOrDefault(h, List.of()));
        tags = sets;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().location() : defaultKey;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        if (h == null && defaultKey != null) h = byId.get(defaultKey);
        return h == null ? null : h.value();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Stream<TagKey<T>> getTagNames() {
        return tags.keySet().stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> key) {
        return Optional.ofNullable(tags.get(key));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
