// Stand-in for Minecraft's LocalPlayer: the client's player, in Creative until /gamemode survival, with its
// inventory and open menu.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer {
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Inventory inventory = new Inventory();
    /** Set by the server's /gamemode. */
    public boolean creative = true;

    public boolean isCreative() {
        return creative;
    }

    /** Closes an open container, back to the player's own inventory menu. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public UUID getUUID() {
        return MinecraftServer.PLAYER_ID;
    }
}
