// Stand-in for Minecraft's Holder: a registry element (or a loose value) with its key and tags.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {

    T value();

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    /** A registered element. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private List<TagKey<T>> tags = List.of();

        /**
         * Key and value are fixed at construction, while Minecraft's reference can start unbound
         * and throws from key() or value() until bound.
         */
        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        void bindTags(List<TagKey<T>> tags) {
            this.tags = List.copyOf(tags);
        }

        @Override
        public String toString() {
            return "Reference{" + key.location() + "}";
        }
    }
}
