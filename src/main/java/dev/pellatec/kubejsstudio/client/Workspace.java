package dev.pellatec.kubejsstudio.client;

import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.Operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/** The queue of pending changes, shared by every tab, and the Apply that writes them. */
public final class Workspace {

    public static final Workspace INSTANCE = new Workspace();

    private final List<Operation> pending = new ArrayList<>();

    private Workspace() {}

    public void add(Operation op) {
        pending.add(op);
    }

    /** The live queue, oldest first. */
    public List<Operation> pending() {
        return pending;
    }

    public void remove(int index) {
        pending.remove(index);
    }

    /** Datapacks always load; KubeJS output needs the KubeJS mod. */
    public boolean backendAvailable(Backend b) {
        return b != Backend.KUBEJS || ModList.get().isLoaded("kubejs");
    }

    /** Write every pending change to disk and run /reload; the queue is emptied once written. */
    public Result apply() {
        MinecraftServer server = GameState.server();
        if (server == null) return new Result(false, "Load a world first");
        if (pending.isEmpty()) return new Result(false, "Nothing to apply");
        String message;
        try {
            message = ApplyPipeline.apply(server, pending);
        } catch (IOException e) {
            return new Result(false, "Apply failed: " + e.getMessage());
        }
        pending.clear();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "reload");
        return new Result(true, message + "; ran /reload");
    }

    public record Result(boolean ok, String message) {}
}
