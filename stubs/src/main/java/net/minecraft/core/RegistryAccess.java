// Stand-in for Minecraft's RegistryAccess: a set of registries.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {

    Stream<RegistryEntry<?>> registries();

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return registries().filter(e -> e.key().equals(key)).map(e -> (Registry<E>) e.value()).findFirst();
    }

    /** A registry access that no longer changes. */
    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> registry) {
            return new RegistryEntry<>(registry.key(), registry);
        }
    }

    /** A frozen access over these registries (stand-in). */
    static Frozen of(List<? extends Registry<?>> registries) {
        List<RegistryEntry<?>> entries = registries.stream().<RegistryEntry<?>>map(RegistryEntry::of).toList();
        return entries::stream;
    }
}
