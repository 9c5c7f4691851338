package dev.pellatec.kubejsstudio.client.files;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** File helpers of the Files tab. */
public final class FileOps {

    /** How a file can be shown: as text, as an image, or not at all. */
    public enum Kind { TEXT, IMAGE, BINARY, OVERSIZE }

    /** Largest text file that opens in the editor. */
    private static final long MAX_TEXT = 2L * 1024 * 1024;

    /**
     * PNGs are images; a NUL byte in the first 8 KiB marks a binary file. An unreadable file
     * counts as text, so that reading it reports the error.
     */
    public static Kind classify(Path p) {
        if (p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")) return Kind.IMAGE;
        try (InputStream in = Files.newInputStream(p)) {
            for (byte b : in.readNBytes(8192)) if (b == 0) return Kind.BINARY;
            return Files.size(p) > MAX_TEXT ? Kind.OVERSIZE : Kind.TEXT;
        } catch (IOException e) {
            return Kind.TEXT;
        }
    }

    /** UTF-8 text with its line breaks as {@code \n} (the editor splits on them). */
    public static String readText(Path p) throws IOException {
        return Files.readString(p, StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n');
    }

    /** Writes beside the file, then moves the copy over it, so a failed write leaves the old file whole. */
    public static void saveAtomic(Path p, String text) throws IOException {
        Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The path of {@code p} relative to the instance root. */
    public static String relativize(Path root, Path p) {
        return abs(root).relativize(abs(p)).toString();
    }

    /** Whether {@code p}, once normalised, lies inside {@code root}. */
    public static boolean inRoot(Path root, Path p) {
        return abs(p).startsWith(abs(root));
    }

    /** Entries below a folder (0 for a file). */
    public static long countDescendants(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            return s.count() - 1;
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursive(Path p) throws IOException {
        List<Path> all;
        try (Stream<Path> s = Files.walk(p)) {
            all = s.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path q : all) Files.delete(q);
    }

    /** A folder's children, folders first, then by name; empty for a file or on error. */
    public static List<Path> list(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted(Comparator.comparing((Path q) -> !Files.isDirectory(q))
                    .thenComparing(q -> q.getFileName().toString().toLowerCase(Locale.ROOT))).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static Path abs(Path p) {
        return p.toAbsolutePath().normalize();
    }

    private FileOps() {}
}
