// Stand-in for KubeJS's registry event (StartupEvents.registry): creates builders of the registry's builder types.
package dev.latvian.mods.kubejs.registry;

import dev.latvian.mods.kubejs.typings.Info;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

@Info("Register new items, blocks and fluids")
public class RegistryKubeEvent {
    private final ResourceKey<?> registry;

    public RegistryKubeEvent(ResourceKey<?> registry) {
        this.registry = registry;
    }

    @Info("Create an entry of the default builder type")
    public BuilderBase create(String id) {
        return create(id, null);
    }

    @Info("Create an entry of a builder type, e.g. 'basic'")
    public BuilderBase create(String id, String type) {
        BuilderTypeRegistryHandler.RegistryInfo info = BuilderTypeRegistryHandler.INFO.get().get(registry);
        if (info == null) throw new IllegalArgumentException("No builders for " + registry.location());
        BuilderTypeRegistryHandler.BuilderType bt = info.defaultType();
        if (type != null) {
            // An id with no namespace parses as minecraft here, whereas KubeJS puts such ids in
            // its own kubejs namespace.
            ResourceLocation want = ResourceLocation.parse(type.contains(":") ? type : "kubejs:" + type);
            bt = info.types().stream().filter(t -> t.type().equals(want)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown builder type " + type));
        }
        try {
            return bt.builderClass().getConstructor(ResourceLocation.class).newInstance(ResourceLocation.parse(id));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
