// Stand-in for Minecraft's LevelResource: a folder of the world's save.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
}
