// Stand-in for KubeJS's script types: the folders scripts load from (startup_scripts, server_scripts, client_scripts).
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    STARTUP,
    SERVER,
    CLIENT
}
