// Stand-in for Minecraft's MultiPackResourceManager: packs as folders holding data/<ns>/..., bottom pack first.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * The game's manager is built from a pack type and pack objects; this stub reads plain folders,
 * looks only under their data directory and takes namespaces from folder names.
 */
public class MultiPackResourceManager implements ResourceManager {
    /** Pack id to pack root folder. */
    private final Map<String, Path> packs;

    public MultiPackResourceManager(Map<String, Path> packs) {
        this.packs = new LinkedHashMap<>(packs);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        packs.forEach((packId, root) -> {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) return;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.sorted().toList()) {
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                            String rel = ns.relativize(f).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryParse(ns.getFileName().toString().replace("/", "") + ":" + rel);
                            if (id != null && filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(packId, f));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return out;
    }

    /** Stand-in: every class path folder (or folder inside a jar) with this resource name. */
    public static List<Path> classpathDirs(String name) {
        List<Path> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(MultiPackResourceManager.class.getClassLoader().getResources(name))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    String s = uri.toString();
                    URI jar = URI.create(s.substring(0, s.indexOf("!/")));
                    try {
                        FileSystems.newFileSystem(jar, java.util.Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened before
                    }
                    out.add(FileSystems.getFileSystem(jar).getPath(s.substring(s.indexOf("!/") + 1)));
                } else {
                    out.add(Path.of(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Class path unreadable for " + name, e);
        }
        return out.stream().filter(Files::isDirectory).distinct().toList();
    }
}
