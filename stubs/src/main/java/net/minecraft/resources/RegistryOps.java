// Stand-in for Minecraft's RegistryOps: a data format for codecs that read registry ids (the stand-in's codecs
// find them in the built-in registries).
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate) {
        return new RegistryOps<>(delegate);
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
