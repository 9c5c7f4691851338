// Stand-in for KubeJS's tag event (ServerEvents.tags): records the entries a script adds to and removes from tags.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.typings.Info;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@Info("Add and remove tag entries")
public class TagKubeEvent {
    private final Map<String, Set<String>> added = new LinkedHashMap<>();
    private final Map<String, Set<String>> removed = new LinkedHashMap<>();

    @Info("Add ids (or #tags) to a tag")
    public void add(String tag, String... ids) {
        added.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(Arrays.asList(ids));
    }

    @Info("Remove ids from a tag")
    public void remove(String tag, String... ids) {
        removed.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(Arrays.asList(ids));
    }
}
