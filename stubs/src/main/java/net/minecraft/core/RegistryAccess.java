// Stand-in for Minecraft's RegistryAccess: a set of registries.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {

    Stream<RegistryEntry<?>> registries();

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
