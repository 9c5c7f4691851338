package dev.pellatec.kubejsstudio.core.serializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the generated scripts from statements, and reads them back: a script is one
 * {@code Event(args, event => {…})} block with a statement a line.
 */
public final class KubeJsAssembler {

    private static final String HEADER = "// Generated on Apply from the studio's queued changes.\n";

    /** The script text: {@code event(args, event => {…})} holding the statements in order. */
    public static String script(String event, String args, List<String> statements) {
        StringBuilder b = new StringBuilder(HEADER).append(event).append('(');
        if (!args.isEmpty()) b.append(args).append(", ");
        b.append("event => {\n");
        // Only the first line is indented, so a multi-line statement reads back the same.
        for (String s : statements) b.append("  ").append(s).append('\n');
        return b.append("})\n").toString();
    }

    /**
     * Each top-level statement, trimmed, in the callback body of every {@code eventPrefix(…)}
     * block of the script; empty for a missing or unreadable file. A statement ends at a ';' or at
     * a line end outside brackets, unless the next line goes on with a '.' call.
     */
    public static List<String> statements(Path script, String eventPrefix) {
        List<String> out = new ArrayList<>();
        String src;
        try {
            src = Files.readString(script);
        } catch (IOException e) {
            return out;
        }
        int at = 0;
        while ((at = src.indexOf(eventPrefix + "(", at)) >= 0) {
            int arrow = src.indexOf("=>", at);
            int open = arrow < 0 ? -1 : src.indexOf('{', arrow);
            if (open < 0) break;
            at = body(src, open + 1, out);
        }
        return out;
    }

    /** Splits the body that starts at i into out; returns the index after its closing brace. */
    private static int body(String src, int i, List<String> out) {
        int n = src.length(), depth = 0;
        StringBuilder cur = new StringBuilder();
        for (; i < n; i++) {
            char c = src.charAt(i);
            char next = i + 1 < n ? src.charAt(i + 1) : 0;
            if (c == '/' && (next == '/' || next == '*')) {
                // Comments between statements are dropped; inside one they are kept.
                int e = next == '/' ? src.indexOf('\n', i) : src.indexOf("*/", i + 2);
                e = e < 0 ? n : next == '/' ? e : e + 2;
                if (depth > 0) cur.append(src, i, e);
                i = e - 1;
            } else if (c == '\'' || c == '"' || c == '`') {
                int e = i + 1;
                while (e < n && src.charAt(e) != c) e += src.charAt(e) == '\\' ? 2 : 1;
                e = Math.min(e + 1, n);
                cur.append(src, i, e);
                i = e - 1;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
                cur.append(c);
            } else if (c == ')' || c == ']' || c == '}') {
                if (depth == 0) {
                    flush(cur, out);
                    return i + 1;
                }
                depth--;
                cur.append(c);
            } else if (depth == 0 && (c == ';' || c == '\n' && !continues(src, i))) {
                flush(cur, out);
            } else {
                cur.append(c);
            }
        }
        flush(cur, out);
        return n;
    }

    /** True when the first non-blank character after i is a '.', as in a chained call. */
    private static boolean continues(String src, int i) {
        while (i < src.length() && Character.isWhitespace(src.charAt(i))) i++;
        return i < src.length() && src.charAt(i) == '.';
    }

    private static void flush(StringBuilder cur, List<String> out) {
        String s = cur.toString().strip();
        if (!s.isEmpty()) out.add(s);
        cur.setLength(0);
    }

    private KubeJsAssembler() {}
}
