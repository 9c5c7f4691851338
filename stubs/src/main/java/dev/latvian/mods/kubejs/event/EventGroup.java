// Stand-in for KubeJS's event group: a global ("ServerEvents") whose members are its event handlers.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class EventGroup {
    public final String name;
    public final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    public EventGroup(String name) {
        this.name = name;
    }

    /** Adds a handler; {@code extra} is the target's type (null: no target). */
    public EventHandler add(String handler, Predicate<ScriptType> types, Class<?> eventType, Class<?> extra,
            boolean extraRequired) {
        EventHandler h = new EventHandler(this, handler, types, eventType, extra, extraRequired);
        handlers.put(handler, h);
        return h;
    }
}
