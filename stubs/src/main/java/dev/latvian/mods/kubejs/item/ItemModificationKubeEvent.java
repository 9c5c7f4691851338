// Stand-in for KubeJS's item modification event (ItemEvents.modification): the modify member that the mod's
// item properties script calls. The stand-in runs no script, so the call does nothing.
package dev.latvian.mods.kubejs.item;

import dev.latvian.mods.kubejs.typings.Info;

import java.util.function.Consumer;

@Info("Change the properties of existing items")
public class ItemModificationKubeEvent {
    @Info("Change an item: its id and a function that sets its properties")
    public void modify(String id, Consumer<Object> item) {
    }
}
