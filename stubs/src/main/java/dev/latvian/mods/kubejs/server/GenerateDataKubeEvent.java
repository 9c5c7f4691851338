// Stand-in for KubeJS's data generation event (ServerEvents.generateData): the json member that the mod's
// loot table script calls. The stand-in runs no script, so the call does nothing.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.typings.Info;

@Info("Generate data files, such as loot tables, as if from a datapack")
public class GenerateDataKubeEvent {
    @Info("Add a data file: its id ('ns:folder/path') and its JSON")
    public void json(String id, Object json) {
    }
}
