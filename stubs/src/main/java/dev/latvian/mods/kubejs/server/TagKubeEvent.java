// Stand-in for KubeJS's tag event (ServerEvents.tags): the members scripts call. The stand-in runs no script,
// so the calls do nothing.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.typings.Info;

@Info("Add and remove tag entries")
public class TagKubeEvent {
    @Info("Add ids (or #tags) to a tag")
    public void add(String tag, String... ids) {
    }

    @Info("Remove ids from a tag")
    public void remove(String tag, String... ids) {
    }
}
