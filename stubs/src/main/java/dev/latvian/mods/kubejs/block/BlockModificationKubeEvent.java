// Stand-in for KubeJS's block modification event (BlockEvents.modification): the modify member that the mod's
// block properties script calls. The stand-in runs no script, so the call does nothing.
package dev.latvian.mods.kubejs.block;

import dev.latvian.mods.kubejs.typings.Info;

import java.util.function.Consumer;

@Info("Change the properties of existing blocks")
public class BlockModificationKubeEvent {
    @Info("Change a block: its id and a function that sets its properties")
    public void modify(String id, Consumer<Object> block) {
    }
}
