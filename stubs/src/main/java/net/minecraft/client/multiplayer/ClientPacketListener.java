// Stand-in for Minecraft's ClientPacketListener: the client's connection to the (integrated) server.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class ClientPacketListener {
    private final MinecraftServer server;

    public ClientPacketListener(MinecraftServer server) {
        this.server = server;
    }

    /** The registries the server sent. */
    public RegistryAccess.Frozen registryAccess() {
        return server.registryAccess();
    }
}
