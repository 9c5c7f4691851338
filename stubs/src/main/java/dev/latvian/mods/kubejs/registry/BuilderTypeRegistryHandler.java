// Stand-in for KubeJS's builder types: for each registry with builders, its types and their builder classes.
package dev.latvian.mods.kubejs.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuilderTypeRegistryHandler {
    /** Registry key -> its builder types, collected on first use. */
    public static final Lazy<Map<ResourceKey<?>, RegistryInfo>> INFO = new Lazy<>(BuilderTypeRegistryHandler::collect);

    public record BuilderType(ResourceLocation type, Class<? extends BuilderBase> builderClass) {}

    public record RegistryInfo(List<BuilderType> types, BuilderType defaultType) {}

    /** A value computed on the first get(). */
    public static final class Lazy<T> {
        private Supplier<T> source;
        private T value;

        public Lazy(Supplier<T> source) {
            this.source = source;
        }

        public T get() {
            if (source != null) {
                value = source.get();
                source = null;
            }
            return value;
        }
    }

    private BuilderTypeRegistryHandler() {}

    /**
     * This stub returns a fixed table of item, block and fluid types, while KubeJS gathers builder
     * types from its plugins.
     */
    private static Map<ResourceKey<?>, RegistryInfo> collect() {
        Map<ResourceKey<?>, RegistryInfo> out = new LinkedHashMap<>();
        BuilderType item = type("basic", BuilderBase.ItemBuilder.class);
        out.put(Registries.ITEM, new RegistryInfo(List.of(item, type("sword", BuilderBase.ItemBuilder.class)), item));
        BuilderType block = type("basic", BuilderBase.BlockBuilder.class);
        out.put(Registries.BLOCK, new RegistryInfo(List.of(block), block));
        BuilderType fluid = type("basic", BuilderBase.FluidBuilder.class);
        out.put(Registries.FLUID, new RegistryInfo(List.of(fluid, type("thick", BuilderBase.FluidBuilder.class)), fluid));
        return out;
    }

    private static BuilderType type(String path, Class<? extends BuilderBase> builder) {
        return new BuilderType(ResourceLocation.fromNamespaceAndPath("kubejs", path), builder);
    }
}
