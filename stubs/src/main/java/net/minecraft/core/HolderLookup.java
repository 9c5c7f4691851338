// Stand-in for Minecraft's HolderLookup: where codecs look registry elements up.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface HolderLookup {

    /** Lookups of several registries. */
    interface Provider {

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops);
        }
    }
}
