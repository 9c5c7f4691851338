// Stand-in for Minecraft's (integrated) MinecraftServer: the world's data (the stand-in world's datapack plus
// <world>/datapacks/*), its recipes, tags and loot tables, its players and its commands (/reload, /gamemode).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

public class MinecraftServer {
    /** The offline-mode id of the one player, "Player" (the local player has the same). */
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes());

    private final Path worldDir;
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess.Frozen registryAccess;
    private ReloadableServerRegistries.Holder reloadableRegistries;

    /** Opens the world in {@code worldDir} (made if missing) and loads its data. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        this.registryAccess = RegistryAccess.of(registries);
        try {
            Files.createDirectories(worldDir.resolve(LevelResource.DATAPACK_DIR.id()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        commands.getDispatcher().register(Commands.literal("reload").executes(ctx -> {
            reloadResources();
            return 1;
        }));
        // /gamemode creative|survival sets the local player's mode.
        var gamemode = Commands.literal("gamemode");
        for (String mode : List.of("creative", "survival")) {
            gamemode.then(Commands.literal(mode).executes(ctx -> {
                Minecraft.getInstance().player.creative = mode.equals("creative");
                return 1;
            }));
        }
        commands.getDispatcher().register(gamemode);
        playerList.placeNewPlayer(new ServerPlayer(PLAYER_ID));
        reloadResources();
    }

    /**
     * Reads every pack again (tags, then recipes, then loot tables), then tells the client:
     * TagsUpdatedEvent and RecipesUpdatedEvent on the client thread.
     */
    public synchronized void reloadResources() {
        ResourceManager resources = new MultiPackResourceManager(packs());
        bindTags(BuiltInRegistries.ITEM, resources);
        bindTags(BuiltInRegistries.BLOCK, resources);
        bindTags(BuiltInRegistries.FLUID, resources);
        bindTags(BuiltInRegistries.ENTITY_TYPE, resources);
        recipeManager.reload(resources);
        reloadableRegistries = ReloadableServerRegistries.reload(resources, registryAccess);
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            mc.execute(() -> {
                NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
                NeoForge.EVENT_BUS.post(new RecipesUpdatedEvent());
            });
        }
    }

    private static <T> void bindTags(Registry<T> registry, ResourceManager resources) {
        TagLoader<T> loader = new TagLoader<>(registry);
        ((MappedRegistry<T>) registry).bindTags(loader.build(loader.load(resources)));
    }

    /** The stand-in world's own pack, then the world's datapack folders by name. */
    private Map<String, Path> packs() {
        Map<String, Path> packs = new LinkedHashMap<>();
        packs.put("vanilla", MultiPackResourceManager.classpathDirs("standin/world").get(0));
        try (Stream<Path> dirs = Files.list(getWorldPath(LevelResource.DATAPACK_DIR))) {
            dirs.filter(Files::isDirectory).sorted().forEach(d -> packs.put("file/" + d.getFileName(), d));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return packs;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs the task on the server thread: here, at once (the stand-in server shares the game's thread). */
    public void execute(Runnable task) {
        task.run();
    }
}
