// Stand-in game's class loader: loads the game, stand-in and mod classes itself, through the Mixin transformer.
package stubs.game;

import java.io.IOException;
import java.io.InputStream;

/**
 * The system class loader of the stand-in game ({@code -Djava.system.class.loader=stubs.game.GameClassLoader}).
 * Classes of the game, the stand-ins and the mods are read from the parent's resources, passed through
 * {@link GameMixinService#transform} and defined here (child-first); everything else (the JDK, Mixin, ASM,
 * gson, the bus, JUnit...) and this loader's own classes come from the parent.
 */
public final class GameClassLoader extends ClassLoader {

    private static final String[] CHILD_FIRST = {
            "net.minecraft.", "com.mojang.", "net.neoforged.neoforge.", "net.neoforged.neoforgespi.", "net.neoforged.fml.",
            "net.neoforged.api.", "dev.pellatec.", "com.lowdragmc.", "mezz.jei.", "dev.emi.", "dev.latvian.", "dev.vfyjxf.",
            "stubs.game."};

    static {
        registerAsParallelCapable();
    }

    public GameClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** True for the classes that this loader defines (after the Mixin transformer has seen them). */
    static boolean transformable(String name) {
        if (name.startsWith("stubs.game.GameClassLoader") || name.startsWith("stubs.game.GameMixinService")) return false;
        for (String prefix : CHILD_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** The untransformed bytes of a class, or null when there is no such class file. */
    byte[] classBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformable(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                // Test classes are no part of the game; Mixin would refuse those in the mod's mixin package.
                if (!getParent().getResource(name.replace('.', '/') + ".class").getPath().contains("/test-classes/")) {
                    bytes = GameMixinService.transform(name, bytes);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
