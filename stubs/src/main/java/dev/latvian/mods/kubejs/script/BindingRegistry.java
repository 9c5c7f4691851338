// Stand-in for KubeJS's script bindings: the globals scripts see, by name. A value is a class (static helpers),
// an object, or an event group.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.bindings.ItemWrapper;
import dev.latvian.mods.kubejs.block.BlockModificationKubeEvent;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.item.ItemModificationKubeEvent;
import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.registry.RegistryKubeEvent;
import dev.latvian.mods.kubejs.server.GenerateDataKubeEvent;
import dev.latvian.mods.kubejs.server.TagKubeEvent;
import dev.latvian.mods.kubejs.util.ConsoleJS;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BindingRegistry {
    /**
     * Only these globals exist in this stub, whereas KubeJS binds many more, such as more event
     * groups and helper classes.
     */
    public static final Map<String, Object> GLOBALS = new LinkedHashMap<>();

    private BindingRegistry() {}

    static {
        EventGroup server = new EventGroup("ServerEvents");
        server.add("recipes", t -> t == ScriptType.SERVER, RecipesKubeEvent.class, null, false);
        server.add("tags", t -> t == ScriptType.SERVER, TagKubeEvent.class, String.class, true);
        server.add("generateData", t -> t == ScriptType.SERVER, GenerateDataKubeEvent.class, String.class, true);
        EventGroup startup = new EventGroup("StartupEvents");
        startup.add("registry", t -> t == ScriptType.STARTUP, RegistryKubeEvent.class, String.class, true);
        EventGroup items = new EventGroup("ItemEvents");
        items.add("modification", t -> t == ScriptType.STARTUP, ItemModificationKubeEvent.class, null, false);
        EventGroup blocks = new EventGroup("BlockEvents");
        blocks.add("modification", t -> t == ScriptType.STARTUP, BlockModificationKubeEvent.class, null, false);
        GLOBALS.put(server.name, server);
        GLOBALS.put(startup.name, startup);
        GLOBALS.put(items.name, items);
        GLOBALS.put(blocks.name, blocks);
        GLOBALS.put("Item", ItemWrapper.class);
        GLOBALS.put("console", new ConsoleJS());
    }
}
