package dev.pellatec.kubejsstudio.compat;

import dev.pellatec.kubejsstudio.client.ui.screen.RecipesUi;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Shared plumbing for the EMI and JEI edit-button compat. Knows whether an edit button
 * should show: the recipe must resolve in the server's live recipe manager, and the local
 * player must be in Creative Mode.
 */
public final class StudioRecipeEdit {

    /** Edit icon drawn by both viewers' buttons. */
    public static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "kubejsstudio", "textures/gui/edit_button.png");

    /** Tooltip shown on both viewers' buttons. */
    public static final Component TOOLTIP = Component.translatable("kubejsstudio.compat.edit_recipe");

    /**
     * {@code true} iff {@code id} is non-null, a server is available, and its recipe manager
     * holds a recipe with that id.
     */
    public static boolean editable(ResourceLocation id) {
        // GameState.server() can return null; then no recipe counts as editable. Only ids the live
        // recipe manager holds get a button, so a recipe it lacks never gets one.
        MinecraftServer server = GameState.server();
        return id != null && server != null && server.getRecipeManager().byKey(id).isPresent();
    }

    /** {@code true} iff the local player exists and is in Creative Mode. */
    public static boolean creative() {
        // Creative is read fresh on every call, so a game mode change shows or hides buttons
        // without rebuilding them.
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.isCreative();
    }

    /**
     * Opens Studio's recipes screen for {@code id}. Closes any open container menu other than the
     * player's own inventory first.
     */
    public static void open(ResourceLocation id) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The inventory menu is the player's standing menu and is left as is. Any other open
        // container is closed before Studio's screen opens.
        if (player != null && player.containerMenu != player.inventoryMenu) player.closeContainer();
        // id must be non-null; a null id throws here. Callers only get an id after editable() has
        // accepted it.
        RecipesUi.open(id.toString());
    }

    /**
     * Static helpers only; not instantiable.
     */
    private StudioRecipeEdit() {}
}
