// Stand-in for Minecraft's RegistryOps: a data format that also carries the registries codecs may look ids up in.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public HolderLookup.Provider lookup() {
        return lookup;
    }

    @Override
    public JsonElement toJson(T value) {
        return delegate.toJson(value);
    }

    @Override
    public T fromJson(JsonElement json) {
        return delegate.fromJson(json);
    }
}
