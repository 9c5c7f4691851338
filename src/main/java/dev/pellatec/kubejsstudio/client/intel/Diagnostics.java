package dev.pellatec.kubejsstudio.client.intel;

import dev.pellatec.kubejsstudio.client.intel.ScriptContext.Lex;
import dev.pellatec.kubejsstudio.client.intel.ScriptContext.Tok;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Semantic checks of KubeJS scripts (unknown ids, recipe argument counts, events and script types)
 * and lenient checks of TOML-like config files. Markers use 0-based rows and columns of the checked
 * text.
 */
public final class Diagnostics {

    public enum Severity {
        ERROR,
        WARNING
    }

    /** A problem over {@code len} characters (at least 1) from {@code row}/{@code col}. */
    public record Marker(int row, int col, int len, Severity severity, String message) {}

    /** The warning for an id string, or null when it is fine or can't be checked. */
    @FunctionalInterface
    public interface IdChecker {
        String check(String id, String key, String call, ArgKind kind);
    }

    /** Strings shaped like a (tag) id; anything else, such as '*', '@mod' or '#fff', is no id. */
    private static final Pattern ID = Pattern.compile("#?[a-z0-9_.-]+:[a-z0-9_./-]+");
    /** The count of a stack string: '2x minecraft:stick'. */
    private static final Pattern COUNT = Pattern.compile("^\\d+x\\s+");
    /** Words that take a parenthesised part without being a call. */
    private static final Set<String> NOT_CALLS = Set.of(
            "if", "for", "while", "switch", "catch", "function", "return", "typeof", "with");

    /** One open bracket: a call's argument list (callee set), an array, an object or a block. */
    private static final class Frame {
        final Tok open;
        String callee;
        Tok name;
        List<KubeSchemas.Key> keys = List.of();
        boolean block;
        /** An array that is itself a recipe argument: the kind of its elements. */
        ArgKind items;
        int commas;
        Tok first;

        Frame(Tok open) {
            this.open = open;
        }
    }

    private Diagnostics() {}

    /**
     * Checks a KubeJS script: id strings through {@code ids}; {@code event.recipes.<ns>.<path>(...)}
     * against {@code schemaArity} (absent id: unknown type; empty set: count not checked); event
     * handlers against the index (unknown handler, missing required target, wrong script type when
     * {@code scriptType} is given); and, with {@code fallbackSyntax}, brackets and unterminated
     * strings.
     */
    public static List<Marker> scan(String text, SymbolIndex index, IdChecker ids,
            Map<String, Set<Integer>> schemaArity, boolean fallbackSyntax, String scriptType) {
        List<Marker> out = new ArrayList<>();
        int[] lines = lineStarts(text);
        Lex lex = ScriptContext.lex(text, text.length());
        List<Tok> t = lex.toks;
        if (fallbackSyntax) {
            for (Object[] u : lex.unterminated) out.add(marker(lines, (int) u[0], (int) u[1], Severity.ERROR, (String) u[2]));
        }
        Set<String> groups = new HashSet<>();
        for (String e : index.events.keySet()) groups.add(e.substring(0, e.lastIndexOf('.') + 1));
        Deque<Frame> stack = new ArrayDeque<>();
        for (int k = 0; k < t.size(); k++) {
            Tok x = t.get(k);
            Frame top = stack.peek();
            if (top != null && top.first == null) top.first = x;
            if (x.is("(") || x.is("[") || x.is("{")) {
                Frame f = new Frame(x);
                if (x.is("(")) {
                    f.callee = callee(t, k - 1);
                    if (f.callee != null) {
                        f.name = t.get(k - 1);
                        String[] segs = f.callee.split("\\.");
                        KubeSchemas.Schema s = recipeType(segs) == null ? null : KubeSchemas.all().get(recipeType(segs));
                        if (s != null) f.keys = s.keys();
                    }
                } else if (x.is("{")) {
                    f.block = k == 0 || blockBefore(t.get(k - 1));
                } else if (top != null && top.open.is("(") && (t.get(k - 1).is("(") || t.get(k - 1).is(","))
                        && top.commas < top.keys.size()) {
                    f.items = top.keys.get(top.commas).items();
                }
                stack.push(f);
            } else if (x.is(")") || x.is("]") || x.is("}")) {
                if (top == null || "([{".indexOf(top.open.text().charAt(0)) != ")]}".indexOf(x.text().charAt(0))) {
                    if (fallbackSyntax) out.add(marker(lines, x.start(), 1, Severity.ERROR, "Unexpected '" + x.text() + "'"));
                    continue;
                }
                stack.pop();
                if (top.callee != null) checkCall(top, top.first == x ? 0 : top.commas + 1, out, lines, index, groups,
                        schemaArity, scriptType);
            } else if (x.is(",") && top != null) {
                top.commas++;
            } else if (x.type() == 's') {
                checkString(t, k, top, stack, ids, out, lines);
            }
        }
        if (fallbackSyntax) {
            for (Frame f : stack) out.add(marker(lines, f.open.start(), 1, Severity.ERROR, "Unclosed '" + f.open.text() + "'"));
        }
        return out;
    }

    /** "ns:path" when the segments are {@code <x>.recipes.<ns>.<path>}, else null. */
    private static String recipeType(String[] segs) {
        int n = segs.length;
        return n >= 4 && segs[n - 3].equals("recipes") ? segs[n - 2] + ":" + segs[n - 1] : null;
    }

    private static void checkString(List<Tok> t, int k, Frame top, Deque<Frame> stack, IdChecker ids,
            List<Marker> out, int[] lines) {
        Tok x = t.get(k);
        boolean inObject = top != null && top.open.is("{") && !top.block;
        Tok prev = k > 0 ? t.get(k - 1) : null;
        // an object key ('minecraft:stone': 1) is no value
        if (inObject && k + 1 < t.size() && t.get(k + 1).is(":") && prev != null && (prev.is("{") || prev.is(","))) return;
        String id = COUNT.matcher(x.text()).replaceFirst("");
        if (!ID.matcher(id).matches()) return;
        String key = inObject && prev != null && prev.is(":") && k >= 2 && t.get(k - 2).type() != 'p'
                ? t.get(k - 2).text() : null;
        String call = null;
        for (Frame f : stack) {
            if (f.block) break;
            if (f.open.is("(")) {
                call = f.callee;
                break;
            }
        }
        ArgKind kind = null;
        if (top != null && top.open.is("(") && prev != null && (prev.is("(") || prev.is(",")) && top.commas < top.keys.size()) {
            kind = top.keys.get(top.commas).type();
        } else if (top != null && top.items != null && prev != null && (prev.is("[") || prev.is(","))) {
            kind = top.items;
        }
        String msg = ids.check(id, key, call, kind);
        if (msg != null) out.add(marker(lines, x.start(), x.end() - x.start(), Severity.WARNING, msg));
    }

    private static void checkCall(Frame f, int args, List<Marker> out, int[] lines, SymbolIndex index,
            Set<String> groups, Map<String, Set<Integer>> schemaArity, String scriptType) {
        String[] segs = f.callee.split("\\.");
        String type = recipeType(segs);
        if (type != null && !schemaArity.isEmpty()) {
            Set<Integer> counts = schemaArity.get(type);
            if (counts == null) {
                out.add(marker(lines, f.name, Severity.WARNING, "Unknown recipe type: " + type));
            } else if (!counts.isEmpty() && !counts.contains(args) && !(args == 1 && f.first.is("{"))) {
                out.add(marker(lines, f.name, Severity.ERROR, "Recipe type " + type + " takes " + counts
                        + " arguments (or one json object), not " + args));
            }
        }
        if (segs.length != 2) return;
        String meta = index.eventMeta.get(f.callee);
        if (meta == null) {
            if (groups.contains(segs[0] + ".")) out.add(marker(lines, f.name, Severity.WARNING, "Unknown event: " + f.callee));
            return;
        }
        String sides = meta.substring(0, meta.indexOf('|'));
        if (scriptType != null && !sides.isEmpty() && !Arrays.asList(sides.split("\\+")).contains(scriptType)) {
            out.add(marker(lines, f.name, Severity.WARNING, f.callee + " does not fire in " + scriptType
                    + " scripts (" + sides.replace("+", ", ") + " only)"));
        }
        if (meta.endsWith("|required") && args < 2) {
            out.add(marker(lines, f.name, Severity.WARNING, f.callee + " needs a target: " + f.callee
                    + "('target', event => ...)"));
        }
    }

    /** The dotted callee of a call whose '(' follows token {@code e}, as written minus call arguments; null if none. */
    private static String callee(List<Tok> t, int e) {
        if (e < 0 || t.get(e).type() != 'i' || NOT_CALLS.contains(t.get(e).text())) return null;
        StringBuilder b = new StringBuilder();
        while (true) {
            b.insert(0, t.get(e).text());
            if (e < 2 || !t.get(e - 1).is(".")) return b.toString();
            e -= 2;
            if (t.get(e).is(")")) e = ScriptContext.matchOpen(t, e) - 1;
            if (e < 0 || t.get(e).type() != 'i') return b.toString();
            b.insert(0, '.');
        }
    }

    /** Whether a '{' after this token opens a block rather than an object literal. */
    private static boolean blockBefore(Tok p) {
        return p.is("=>") || p.is(")") || p.is("{") || p.is("}") || p.is(";")
                || p.type() == 'i' && Set.of("else", "try", "do", "finally").contains(p.text());
    }

    /**
     * Lenient checks of TOML, INI, CFG and properties files: unterminated strings, unclosed section
     * headers and brackets, and values outside an {@code # Allowed values: a, b} comment above the key.
     * Sorted by row, then column.
     */
    public static List<Marker> scanToml(String text) {
        List<Marker> out = new ArrayList<>();
        String[] rows = text.split("\n", -1);
        List<String> allowed = null;
        boolean triple = false;
        int depth = 0, openRow = 0, openCol = 0;
        for (int r = 0; r < rows.length; r++) {
            String line = rows[r];
            String s = line.trim();
            // multi-line strings are skipped whole
            int quotes = count(line, "\"\"\"") + count(line, "'''");
            if (triple || quotes % 2 == 1) {
                if (quotes % 2 == 1) triple = !triple;
                continue;
            }
            if (s.isEmpty()) {
                allowed = null;
                continue;
            }
            if (s.startsWith("#") || s.startsWith(";") || s.startsWith("!")) {
                String body = s.substring(1).trim();
                if (body.toLowerCase(Locale.ROOT).startsWith("allowed values:")) {
                    allowed = new ArrayList<>();
                    for (String v : body.substring(body.indexOf(':') + 1).split(",")) {
                        if (!v.trim().isEmpty()) allowed.add(v.trim());
                    }
                }
                continue;
            }
            int indent = line.indexOf(s.charAt(0));
            if (depth == 0 && s.startsWith("[")) {
                if (!s.contains("]")) out.add(new Marker(r, indent, s.length(), Severity.ERROR, "Unclosed section header"));
                allowed = null;
                continue;
            }
            // brackets and strings of the line, up to a comment
            int end = line.length();
            char quote = 0;
            int quoteAt = 0;
            for (int i = indent; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quote != 0) {
                    if (c == '\\' && quote == '"') i++;
                    else if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                    quoteAt = i;
                } else if (c == '#') {
                    end = i;
                    break;
                } else if (c == '[' || c == '{') {
                    if (depth++ == 0) {
                        openRow = r;
                        openCol = i;
                    }
                } else if ((c == ']' || c == '}') && --depth < 0) {
                    out.add(new Marker(r, i, 1, Severity.ERROR, "Unexpected '" + c + "'"));
                    depth = 0;
                }
            }
            if (quote != 0) {
                out.add(new Marker(r, quoteAt, line.length() - quoteAt, Severity.ERROR, "Unterminated string"));
                continue;
            }
            int eq = line.indexOf('=');
            if (allowed != null && !allowed.isEmpty() && eq >= 0 && eq < end) {
                String value = line.substring(eq + 1, end).trim();
                String bare = value.replaceAll("^[\"']|[\"']$", "");
                if (!value.isEmpty() && !value.startsWith("[")
                        && allowed.stream().noneMatch(a -> a.equalsIgnoreCase(bare))) {
                    out.add(new Marker(r, line.indexOf(value, eq), value.length(), Severity.WARNING,
                            "Not an allowed value: " + bare + " (allowed: " + String.join(", ", allowed) + ")"));
                }
            }
            allowed = null;
        }
        if (depth > 0) out.add(new Marker(openRow, openCol, 1, Severity.ERROR, "Unclosed bracket"));
        out.sort((a, b) -> a.row() != b.row() ? Integer.compare(a.row(), b.row()) : Integer.compare(a.col(), b.col()));
        return out;
    }

    private static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length())) n++;
        return n;
    }

    private static int[] lineStarts(String text) {
        List<Integer> starts = new ArrayList<>(List.of(0));
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') starts.add(i + 1);
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    private static Marker marker(int[] lines, Tok at, Severity sev, String msg) {
        return marker(lines, at.start(), at.end() - at.start(), sev, msg);
    }

    private static Marker marker(int[] lines, int offset, int len, Severity sev, String msg) {
        int row = Arrays.binarySearch(lines, offset);
        if (row < 0) row = -row - 2;
        return new Marker(row, offset - lines[row], Math.max(1, len), sev, msg);
    }
}
