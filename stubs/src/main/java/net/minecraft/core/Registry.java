// Stand-in for Minecraft's Registry: elements by id, with their holders and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    /** The id of an element; null when it isn't registered (a defaulted registry gives its default id). */
    ResourceLocation getKey(T value);

    /** The element of an id; null when unknown (a defaulted registry gives its default element). */
    T get(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Stream<TagKey<T>> getTagNames();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> key);
}
