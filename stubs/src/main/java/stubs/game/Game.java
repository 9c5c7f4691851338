// Stand-in game: loads the mods as NeoForge does, joins a world and runs input lines (one tick and frame each).
package stubs.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.emi.emi.screen.RecipeScreen;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.common.Jei;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The stand-in game. {@code main(gameDir, [--mods id,id])} boots it and reads input lines from standard
 * input: {@code /command}, {@code key NAME [shift] [ctrl] [alt]}, {@code type TEXT}, {@code click X Y [BUTTON]},
 * {@code drag X1 Y1 X2 Y2}, {@code scroll X Y AMOUNT}, {@code tick N}, {@code screenshot FILE.png},
 * {@code jei RECIPE_ID}, {@code emi RECIPE_ID}, {@code leave}, {@code join}, {@code quit}. Each line is
 * followed by one tick and one frame, and answered with one line on standard output. Needs
 * {@code -Djava.system.class.loader=stubs.game.GameClassLoader}, so that the mixins apply.
 */
public final class Game {

    private static Game game;

    private final Path dir;
    private final Minecraft mc;
    /**
     * Every mod gets this one shared bus, whereas FML gives each mod container its own bus.
     */
    private final IEventBus modBus = BusBuilder.builder().build();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private MinecraftServer server;
    private BufferedImage frame;

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: Game <game dir> [--mods id,id...]");
            return;
        }
        List<String> extra = new ArrayList<>();
        for (int i = 1; i + 1 < args.length; i++) if (args[i].equals("--mods")) extra.addAll(List.of(args[++i].split(",")));
        start(Path.of(args[0]), extra.toArray(String[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            try {
                input(line);
            } catch (RuntimeException e) {
                System.out.println(line + " -> error: " + e);
                e.printStackTrace(System.out);
            }
        }
        System.exit(0);
    }

    /** Boots the game once per JVM; later calls return the running game. */
    public static synchronized Game start(Path gameDir, String... extraModIds) {
        if (game == null) {
            if (!(ClassLoader.getSystemClassLoader() instanceof GameClassLoader)) {
                throw new IllegalStateException("run with -Djava.system.class.loader=" + GameClassLoader.class.getName());
            }
            try {
                game = new Game(gameDir.toAbsolutePath().normalize(), extraModIds);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return game;
    }

    public static Path gameDir() {
        return game.dir;
    }

    /** Runs one input line, then one tick and one frame; returns (and prints) what happened. */
    public static synchronized String input(String line) {
        String result = game.run(line.strip());
        // Exactly one client tick runs per input line, not the real client's twenty per second of
        // wall time.
        game.mc.tick();
        game.frame = game.mc.renderFrame();
        String out = line.strip() + " -> " + result + " [screen: "
                + (game.mc.screen == null ? "none" : game.mc.screen.getClass().getSimpleName()) + "]";
        System.out.println(out);
        return out;
    }

    static void log(String message) {
        System.out.println("[Game] " + message);
    }

    private Game(Path dir, String[] extraModIds) throws IOException {
        this.dir = dir;
        for (String sub : List.of("config", "kubejs", "saves/world/datapacks")) Files.createDirectories(dir.resolve(sub));
        FMLPaths.setGameDir(dir);
        // The mods whose stand-ins are on the class path, with versions that their callers accept.
        Map<String, String> mods = new LinkedHashMap<>();
        // These versions are fixed here, unlike FML, which reads each version from the mod's own
        // files. A mods.toml on the class path that names the same id replaces the value set here.
        mods.put("kubejs", "2101.7.1");
        mods.put("jei", "19.27.0.335");
        mods.put("emi", "1.1.22");
        Map<String, Path> modRoots = new LinkedHashMap<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Path root = root(url);
            for (Map<String, String> mod : GameMixinService.tomlTables(url, "mods")) {
                mods.put(mod.get("modId"), mod.getOrDefault("version", "1.0.0"));
                modRoots.put(mod.get("modId"), root);
            }
        }
        // Ids from --mods get a ModList entry and version 1.0.0 but no mod file, so no @Mod class
        // is ever built for them.
        for (String id : extraModIds) mods.putIfAbsent(id, "1.0.0");
        ModList.get().setMods(mods);
        log("Mods: " + mods.keySet());
        mc = new Minecraft(dir.toFile());
        mc.getWindow().setHandle(startGlfw());
        List<String> jeiPlugins = new ArrayList<>();
        // Mods are built in the order their mods.toml files were found, with none of FML's
        // dependency sorting.
        modRoots.forEach((id, root) -> construct(id, scan(root, jeiPlugins)));
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        for (String name : jeiPlugins) {
            try {
                Jei.load((IModPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("JEI plugin " + name + " failed to load", e);
            }
        }
        // The world is joined during boot, where the real client starts at the title screen.
        join();
    }

    /** The class path entry (directory or jar) holding a META-INF/neoforge.mods.toml. */
    private static Path root(URL toml) throws IOException {
        try {
            if (toml.openConnection() instanceof JarURLConnection jar) {
                return FileSystems.newFileSystem(Path.of(jar.getJarFileURL().toURI())).getPath("/");
            }
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The classes under a root annotated with @Mod; the @JeiPlugin classes are added to {@code jeiPlugins}. */
    private static List<String> scan(Path root, List<String> jeiPlugins) {
        List<String> modClasses = new ArrayList<>();
        String modDesc = "L" + Mod.class.getName().replace('.', '/') + ";";
        String jeiDesc = "L" + JeiPlugin.class.getName().replace('.', '/') + ";";
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int v, int access, String name, String sig, String sup, String[] ifs) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                            if (desc.equals(modDesc)) modClasses.add(name);
                            if (desc.equals(jeiDesc)) jeiPlugins.add(name);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return modClasses;
    }

    /** Constructs the client-side @Mod class of a mod, handing its constructor the mod bus, container and side. */
    private void construct(String modId, List<String> modClasses) {
        ModContainer container = ModList.get().getModContainerById(modId).orElseThrow();
        for (String name : modClasses) {
            try {
                Class<?> c = Class.forName(name);
                Mod mod = c.getAnnotation(Mod.class);
                if (!mod.value().equals(modId) || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) continue;
                for (Constructor<?> k : c.getConstructors()) {
                    Object[] args = new Object[k.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> p = k.getParameterTypes()[i];
                        args[i] = p == IEventBus.class ? modBus : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null;
                    }
                    if (!Arrays.asList(args).contains(null)) {
                        k.newInstance(args);
                        log("Loaded mod " + modId + " (" + name + ")");
                        return;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + modId + " failed to load", e);
            }
        }
        log("No @Mod class for " + modId);
    }

    /** GLFW on its null platform with a hidden window; 0 when GLFW can't start. */
    private long startGlfw() {
        try {
            // The real client opens a visible window with an OpenGL context. Here GLFW's null
            // platform gets a hidden window with no client API.
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (GLFW.glfwInit()) {
                GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
                GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
                return GLFW.glfwCreateWindow(mc.getWindow().getWidth(), mc.getWindow().getHeight(), "Minecraft", 0, 0);
            }
            log("GLFW did not start; going on without a window");
        } catch (LinkageError | RuntimeException e) {
            log("GLFW did not start (" + e + "); going on without a window");
        }
        return 0;
    }

    private void join() {
        server = new MinecraftServer(dir.resolve("saves/world"));
        mc.setSingleplayerServer(server, new ClientPacketListener(server), new LocalPlayer());
        log("Joined the world");
    }

    private String run(String line) {
        String[] w = line.split(" +");
        if (line.startsWith("/")) return command(line.substring(1));
        return switch (w[0]) {
            case "key" -> {
                List<String> mods = List.of(w).subList(2, w.length);
                mc.pressKey(glfw("GLFW_KEY_" + w[1].toUpperCase()), (mods.contains("shift") ? GLFW.GLFW_MOD_SHIFT : 0)
                        | (mods.contains("ctrl") ? GLFW.GLFW_MOD_CONTROL : 0) | (mods.contains("alt") ? GLFW.GLFW_MOD_ALT : 0));
                yield "pressed";
            }
            case "type" -> {
                mc.typeText(line.substring(5));
                yield "typed";
            }
            case "click" -> {
                mc.click(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
                yield "clicked";
            }
            case "drag" -> {
                mc.drag(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                yield "dragged";
            }
            case "scroll" -> {
                mc.scroll(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                yield "scrolled";
            }
            case "tick" -> {
                // The count starts at 1 because input runs one more tick after this line. For
                // "tick 5", four ticks run here and one there, five in all.
                for (int i = 1; i < Integer.parseInt(w[1]); i++) mc.tick();
                yield "ticked";
            }
            case "screenshot" -> screenshot(dir.resolve(w[1]));
            case "jei", "emi" -> {
                if (server == null) yield "not in a world";
                RecipeHolder<?> recipe = server.getRecipeManager().byKey(ResourceLocation.parse(w[1])).orElse(null);
                if (recipe == null) yield "no recipe " + w[1];
                mc.setScreen(w[0].equals("jei") ? Jei.recipeScreen(recipe) : new RecipeScreen(recipe));
                yield "showing " + recipe.id();
            }
            case "leave" -> {
                if (server == null) yield "not in a world";
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                mc.setSingleplayerServer(null, null, null);
                // The screen is cleared to none, where the real client shows a menu after a
                // disconnect.
                mc.setScreen(null);
                server = null;
                yield "left the world";
            }
            case "join" -> {
                if (server != null) yield "already in a world";
                join();
                yield "joined the world";
            }
            case "quit" -> "bye";
            default -> "unknown input";
        };
    }

    /** A client command if the client dispatcher has its first word, else a server command. */
    private String command(String command) {
        if (clientCommands.getRoot().getChild(command.split(" ")[0]) != null) {
            try {
                clientCommands.execute(command);
                return "ran client command";
            } catch (CommandSyntaxException e) {
                return e.getMessage();
            }
        }
        if (server == null) return "not in a world";
        // The command runs on the in-process server under the server's own command source, not the
        // player's as a typed chat command would.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        return "sent to the server";
    }

    private String screenshot(Path file) {
        if (frame == null) return "no frame yet";
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            ImageIO.write(frame, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "wrote " + file;
    }

    private static int glfw(String constant) {
        try {
            return GLFW.class.getField(constant).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no such key: " + constant);
        }
    }
}
