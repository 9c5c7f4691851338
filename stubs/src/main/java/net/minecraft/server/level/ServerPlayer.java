// Stand-in for Minecraft's ServerPlayer: a player on the server, with an inventory.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer {
    private final UUID uuid;
    private final Inventory inventory = new Inventory();
    /** What the player dropped (stand-in: there is no world to drop into). */
    public final List<ItemStack> dropped = new ArrayList<>();

    public ServerPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void drop(ItemStack stack, boolean throwRandomly) {
        dropped.add(stack);
    }
}
