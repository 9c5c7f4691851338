/*
 * Turns key presses and a client `/kubejsstudio` command into requests that open studio screens,
 * and keeps cached studio data in step with server reloads. The command handlers and the optional
 * editor keys only set static boolean latches. The Post client-tick handler reads key clicks and
 * clears each latch by opening its screen once no screen is showing. The main key is handled
 * directly. Recipe syncs, and tag syncs that arrive by packet, go through one routine that
 * invalidates several caches on the client thread and rebuilds an open studio screen. Logging out
 * clears the session. `init` must receive the mod bus so key registration is reached.
 */
package dev.pellatec.kubejsstudio.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.pellatec.kubejsstudio.client.intel.Problems;
import dev.pellatec.kubejsstudio.client.ui.KitGallery;
import dev.pellatec.kubejsstudio.client.ui.kit.SlotGrid;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioEditor;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.client.ui.screen.CreateUi;
import dev.pellatec.kubejsstudio.client.ui.screen.FilesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.LootUi;
import dev.pellatec.kubejsstudio.client.ui.screen.PropertiesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.RecipesUi;
import dev.pellatec.kubejsstudio.client.ui.screen.TagsUi;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.lwjgl.glfw.GLFW;

/** Client-only wiring: key mappings, the client {@code /kubejsstudio} command, and open-request dispatch. */
public final class KubeJSStudioClient {

    /** The main hub. */
    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.kubejsstudio.open", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.kubejsstudio");

    /** Optional direct editor bindings. Unbound by default. */
    public static final KeyMapping RECIPES_KEY = tab("key.kubejsstudio.recipes");
    public static final KeyMapping TAGS_KEY = tab("key.kubejsstudio.tags");
    public static final KeyMapping LOOT_KEY = tab("key.kubejsstudio.loot");
    public static final KeyMapping PROPERTIES_KEY = tab("key.kubejsstudio.properties");
    public static final KeyMapping CREATE_KEY = tab("key.kubejsstudio.create");
    public static final KeyMapping FILES_KEY = tab("key.kubejsstudio.files");

    /**
     * Uses the unknown key code, so the binding has no default key and fires only after the player
     * assigns one in the controls menu. It shares the category string of `OPEN_KEY`.
     */
    private static KeyMapping tab(String id) {
        return new KeyMapping(id, InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
                "key.categories.kubejsstudio");
    }

    /**
     * Pending open requests. They are cleared only in `onClientTick`, and only while no screen is
     * showing. A latch set while a screen is open stays set and is honoured on the first tick
     * after that screen closes.
     */
    private static boolean openMain, openRecipes, openProperties, openCreate, openTags, openLoot, openFiles;

    public static void init(IEventBus modBus) {
        // Key mappings are registered through the mod bus. Every other listener goes on the game
        // event bus.
        modBus.addListener(KubeJSStudioClient::registerKeys);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onClientTick);
        // A reload must invalidate cached game state and rebuild any open screen.
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onRecipesUpdated);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onTagsUpdated);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::registerCommands);
        NeoForge.EVENT_BUS.addListener(KubeJSStudioClient::onLoggedOut);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_KEY);
        event.register(RECIPES_KEY);
        event.register(TAGS_KEY);
        event.register(LOOT_KEY);
        event.register(PROPERTIES_KEY);
        event.register(CREATE_KEY);
        event.register(FILES_KEY);
    }

    /**
     * Command-triggered opens are latched, not applied immediately. The latch is drained on
     * the next client tick ({@link #onClientTick}), once no screen is open, which is also
     * where key input is read.
     */
    private static void registerCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("kubejsstudio")
                .executes(ctx -> { openMain = true; return 1; })
                .then(Commands.literal("recipes").executes(ctx -> { openRecipes = true; return 1; }))
                .then(Commands.literal("properties").executes(ctx -> { openProperties = true; return 1; }))
                .then(Commands.literal("create").executes(ctx -> { openCreate = true; return 1; }))
                .then(Commands.literal("tags").executes(ctx -> { openTags = true; return 1; }))
                .then(Commands.literal("loot").executes(ctx -> { openLoot = true; return 1; }))
                .then(Commands.literal("files").executes(ctx -> { openFiles = true; return 1; })));
    }

    /**
     * Problems and file autosave tick here every client tick, whether or not a screen is open,
     * before any input is read.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        Problems.tick();
        FilesUi.autosaveTick();

        // Each loop drains every queued click, so three presses in one tick collapse into a single
        // latch. Routing keys through the latches gives them the same no-screen gating as the
        // commands.
        while (RECIPES_KEY.consumeClick()) { openRecipes = true; }
        while (TAGS_KEY.consumeClick()) { openTags = true; }
        while (LOOT_KEY.consumeClick()) { openLoot = true; }
        while (PROPERTIES_KEY.consumeClick()) { openProperties = true; }
        while (CREATE_KEY.consumeClick()) { openCreate = true; }
        while (FILES_KEY.consumeClick()) { openFiles = true; }

        // These checks run in a fixed order. If an open call sets a screen, later latches in the
        // same tick see `mc.screen` non-null and wait. For example, if the recipes command and the
        // tags key both land in one tick, recipes opens and tags opens only after recipes is
        // closed.
        if (openMain && mc.screen == null) { openMain = false; StudioFrame.openLast(); }
        if (openRecipes && mc.screen == null) { openRecipes = false; RecipesUi.open(); }
        if (openProperties && mc.screen == null) { openProperties = false; PropertiesUi.open(); }
        if (openCreate && mc.screen == null) { openCreate = false; CreateUi.open(); }
        if (openTags && mc.screen == null) { openTags = false; TagsUi.open(); }
        if (openLoot && mc.screen == null) { openLoot = false; LootUi.open(); }
        if (openFiles && mc.screen == null) { openFiles = false; FilesUi.open(); }

        // The main key is read after the latches and is not latched. Clicks made while any screen
        // is open, including one opened just above, are consumed and dropped.
        while (OPEN_KEY.consumeClick()) {
            if (mc.screen == null) {
                // Shift+K jumps to the in-app examples gallery; plain K returns to
                // wherever you left the project shell.
                if (Screen.hasShiftDown()) {
                    mc.setScreen(KitGallery.screen());
                } else {
                    StudioFrame.openLast();
                }
            }
        }
    }

    private static void onRecipesUpdated(RecipesUpdatedEvent event) {
        dataReloaded();
    }

    /** The world's data is gone; drop all project memory tied to it. */
    private static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        StudioSession.clear();
    }

    private static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only tag updates received from a server packet trigger a reload. Updates with any other
        // cause are ignored here.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) {
            dataReloaded();
        }
    }

    /**
     * Runs on the client thread: invalidates cached data and rebuilds any open studio screen.
     */
    private static void dataReloaded() {
        Minecraft mc = Minecraft.getInstance();
        // `mc.execute` hands the work to the client thread, so caches are reset and screens
        // rebuilt there even when the event is posted from another thread.
        mc.execute(() -> {
            GameState.invalidate();
            Problems.refresh();
            StudioEditor.dataReloaded();
            StudioSession.dataReloaded();
            SlotGrid.dataReloaded();
            // Rebuild the open studio screen so cached indexes/lists repopulate. Gated on the
            // package prefix of the screen's class.
            Screen s = mc.screen;
            // The package-prefix check limits rebuilding to screens whose classes sit under this
            // mod's client package. Vanilla and other mods' screens are left untouched. Resizing
            // to the current GUI-scaled width and height keeps the screen's size but makes it run
            // its layout again, refilling lists from the invalidated data.
            if (s != null && s.getClass().getPackageName().startsWith("dev.pellatec.kubejsstudio.client.")) {
                s.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
        });
    }

    /**
     * No instances. All state and behaviour are static.
     */
    private KubeJSStudioClient() {}
}
