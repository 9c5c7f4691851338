// Stand-in for Minecraft's Minecraft: the client instance, its screen, window, input, tasks and the world it is in.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final int[] MODIFIER_KEYS = {340, 341, 342}; // left shift, control, alt = GLFW mod bits 1, 2, 4
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen screen;
    public LocalPlayer player;
    private final Window window = new Window(1920, 1080);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private MinecraftServer server;
    private ClientPacketListener connection;
    private double mouseX;
    private double mouseY;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        window.setGuiScale(window.calculateScale(options.guiScale().get(), options.forceUnicodeFont().get()));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Host hook: enters a world (or leaves it, with nulls). */
    public void setSingleplayerServer(MinecraftServer server, ClientPacketListener connection, LocalPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    /** Queues a task for the client thread; it runs in the next {@link #tick()}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Closes the shown screen ({@code removed()}) and shows {@code next}, sized to the window. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Host hook: runs queued tasks, then one client tick; modifiers held by the last key press are released after it. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        for (int key : MODIFIER_KEYS) InputConstants.setKeyDown(key, false);
    }

    /** Host hook: the current screen drawn into a new image of the GUI-scaled window size. */
    public BufferedImage renderFrame() {
        BufferedImage image = new BufferedImage(window.getGuiScaledWidth(), window.getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(this, image);
        graphics.fill(0, 0, image.getWidth(), image.getHeight(), 0xFF203040);
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, 0f);
        graphics.flush();
        return image;
    }

    /**
     * Host hook: a key press with GLFW modifier bits, to the screen (pressed, then released) or, with no screen,
     * to the key mappings bound to that key. The modifiers count as held until the end of the next tick.
     */
    public void pressKey(int key, int mods) {
        for (int i = 0; i < MODIFIER_KEYS.length; i++) if ((mods & 1 << i) != 0) InputConstants.setKeyDown(MODIFIER_KEYS[i], true);
        if (screen != null) {
            screen.keyPressed(key, 0, mods);
            if (screen != null) screen.keyReleased(key, 0, mods);
            return;
        }
        for (KeyMapping k : options.keyMappings) if (k.getKey().getValue() == key) k.click();
    }

    public void typeText(String text) {
        for (char c : text.toCharArray()) if (screen != null) screen.charTyped(c, 0);
    }

    public void click(double x, double y, int button) {
        moveMouse(x, y);
        if (screen != null) screen.mouseClicked(x, y, button);
        if (screen != null) screen.mouseReleased(x, y, button);
    }

    /** Presses at (x1, y1), drags to (x2, y2) in four steps and releases there. */
    public void drag(double x1, double y1, double x2, double y2) {
        moveMouse(x1, y1);
        if (screen != null) screen.mouseClicked(x1, y1, 0);
        for (int i = 1; i <= 4; i++) {
            double px = mouseX, py = mouseY;
            moveMouse(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            if (screen != null) screen.mouseDragged(mouseX, mouseY, 0, mouseX - px, mouseY - py);
        }
        if (screen != null) screen.mouseReleased(x2, y2, 0);
    }

    public void scroll(double x, double y, double amount) {
        moveMouse(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0, amount);
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen != null) screen.mouseMoved(x, y);
    }
}
