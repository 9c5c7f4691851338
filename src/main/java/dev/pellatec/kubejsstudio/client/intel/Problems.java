package dev.pellatec.kubejsstudio.client.intel;

import dev.pellatec.kubejsstudio.client.screen.CodeEditor;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * The problems of the instance's script files ({@code kubejs/**}{@code /*.js}): the files that changed
 * on disk are checked again every couple of seconds, all of them after a data reload, and each problem
 * not seen before is written to the game log.
 */
public final class Problems {

    /** Ticks between two looks at the script folder. */
    private static final int PERIOD = 40;

    private static final Map<Path, Long> checkedAt = new HashMap<>();
    private static final Map<Path, Set<String>> known = new HashMap<>();
    private static int ticks;
    private static boolean stale = true;

    private Problems() {}

    /** Runs every client tick; looks at the scripts once per {@link #PERIOD}. */
    public static void tick() {
        if (++ticks < PERIOD) return;
        ticks = 0;
        Path root = Minecraft.getInstance().gameDirectory.toPath().resolve("kubejs");
        if (!Files.isDirectory(root)) return;
        Set<Path> seen = new HashSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".js"))::iterator) {
                seen.add(p);
                long mtime = Files.getLastModifiedTime(p).toMillis();
                Long at = checkedAt.put(p, mtime);
                if (stale || at == null || at != mtime) check(root, p);
            }
        } catch (Exception e) {
            return;
        }
        stale = false;
        checkedAt.keySet().retainAll(seen);
        known.keySet().retainAll(seen);
    }

    /** After a data reload: every script is checked again on the next look, against the new data. */
    public static void refresh() {
        stale = true;
        ticks = PERIOD;
    }

    private static void check(Path root, Path file) throws Exception {
        String text = Files.readString(file).replace("\r", "");
        List<Diagnostics.Marker> markers = new ArrayList<>();
        List<Diagnostics.Marker> syntax = RhinoSyntax.scan(text);
        if (syntax != null) markers.addAll(syntax);
        // Ids are only checked with a world's data loaded; before that every tag would look unknown.
        Diagnostics.IdChecker ids = Minecraft.getInstance().getConnection() != null ? GameState::classifyId : (i, k, c, a) -> null;
        markers.addAll(Diagnostics.scan(text, IntelStore.get().index(), ids, CodeEditor.schemaArgs(), syntax == null,
                scriptType(root, file)));
        Set<String> now = new HashSet<>();
        String name = root.getParent().relativize(file).toString().replace('\\', '/');
        for (Diagnostics.Marker m : markers) {
            String line = name + ":" + (m.row() + 1) + ":" + (m.col() + 1) + ": "
                    + m.severity().name().toLowerCase(Locale.ROOT) + ": " + m.message();
            now.add(line);
            if (!known.getOrDefault(file, Set.of()).contains(line)) System.out.println("[kubejsstudio] Script problem: " + line);
        }
        known.put(file, now);
    }

    /** "server", "client" or "startup" from the scripts folder the file is in; null elsewhere. */
    private static String scriptType(Path root, Path file) {
        String top = root.relativize(file).getName(0).toString();
        return top.endsWith("_scripts") ? top.substring(0, top.length() - "_scripts".length()) : null;
    }
}
