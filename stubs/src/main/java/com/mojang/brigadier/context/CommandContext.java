// Stand-in for brigadier's CommandContext: what a command's run is handed (the mod's commands read nothing from it).
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
