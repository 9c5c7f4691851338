// Stand-in for KubeJS's event handler: one event of a group ("ServerEvents.recipes"), the script types that
// may listen to it, the event object's type, and its target argument (extra; null when it takes none).
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.function.Predicate;

public final class EventHandler {
    public final EventGroup group;
    public final String name;
    public final Predicate<ScriptType> scriptTypePredicate;
    public final Class<?> eventType;
    public final Class<?> extra;
    public final boolean extraRequired;

    public EventHandler(EventGroup group, String name, Predicate<ScriptType> scriptTypePredicate, Class<?> eventType,
            Class<?> extra, boolean extraRequired) {
        this.group = group;
        this.name = name;
        this.scriptTypePredicate = scriptTypePredicate;
        this.eventType = eventType;
        this.extra = extra;
        this.extraRequired = extraRequired;
    }
}
