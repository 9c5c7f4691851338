// Stand-in game's Mixin service: hands class bytes to sponge-mixin and its transformer to GameClassLoader.
package stubs.game;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * The Mixin service of the stand-in game (registered in META-INF/services with its bootstrap and property
 * service). Mixin starts lazily, before GameClassLoader defines its first class: the mixin configs named
 * by every META-INF/neoforge.mods.toml on the class path are added, and the environment goes to DEFAULT.
 */
public final class GameMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

    private static IMixinTransformer transformer;
    /** 0 = not started, 1 = starting (classes pass through untransformed), 2 = running. */
    private static int state;

    /** Passes a class through the Mixin transformer, starting Mixin first if need be. */
    static synchronized byte[] transform(String name, byte[] bytes) {
        if (state == 0) {
            state = 1;
            start();
            state = 2;
        }
        return state == 2 ? transformer.transformClassBytes(name, name, bytes) : bytes;
    }

    private static void start() {
        try {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (URL url : Collections.list(loader().getResources("META-INF/neoforge.mods.toml"))) {
                for (Map<String, String> mixins : tomlTables(url, "mixins")) Mixins.addConfiguration(mixins.get("config"));
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not start", e);
        }
        if (transformer == null) throw new IllegalStateException("Mixin offered no transformer");
    }

    /**
     * Minimal TOML reading: the {@code key = value} pairs of every {@code [[table]]} entry of a file
     * (quotes stripped, comments and other tables skipped).
     */
    public static List<Map<String, String>> tomlTables(URL url, String table) throws IOException {
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> current = null;
        for (String line : text.split("\\R")) {
            line = line.strip();
            if (line.startsWith("[")) {
                current = line.equals("[[" + table + "]]") ? new LinkedHashMap<>() : null;
                if (current != null) out.add(current);
            } else if (current != null && !line.startsWith("#") && line.contains("=")) {
                String value = line.substring(line.indexOf('=') + 1).strip();
                // Only double quotes are stripped. Single-quoted, multi-line or escaped strings,
                // arrays and a comment after an unquoted value stay raw, unlike a TOML parser.
                if (value.startsWith("\"")) value = value.substring(1, value.indexOf('"', 1));
                current.put(line.substring(0, line.indexOf('=')).strip(), value);
            }
        }
        return out;
    }

    private static GameClassLoader loader() {
        return (GameClassLoader) ClassLoader.getSystemClassLoader();
    }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
    }

    @Override
    public String getName() {
        return "StandinGame";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_25;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, GameMixinService.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // The runTransformers flag is ignored, so Mixin always receives the class file as read
        // from the parent's resources, whatever the flag asks for.
        byte[] bytes = loader().classBytes(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    /** Names this service to Mixin's service loader. */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override
        public String getName() {
            return "StandinGame";
        }

        @Override
        public String getServiceClassName() {
            return GameMixinService.class.getName();
        }

        @Override
        public void bootstrap() {
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {
        }

        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }
}
