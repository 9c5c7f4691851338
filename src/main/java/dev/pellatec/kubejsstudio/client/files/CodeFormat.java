package dev.pellatec.kubejsstudio.client.files;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Source formatters of the code editors. Each throws an unchecked exception on input it can't
 * read (broken JSON, an unclosed string or bracket); callers then keep the text as it was.
 */
public final class CodeFormat {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** JSON with two-space indents, one value per line. */
    public static String prettyJson(String json) {
        return PRETTY.toJson(JsonParser.parseString(json));
    }

    /** The same JSON on one line. */
    public static String compactJson(String json) {
        return COMPACT.toJson(JsonParser.parseString(json));
    }

    public static boolean multiline(String s) {
        return s.indexOf('\n') >= 0;
    }

    /**
     * Inside brackets, whitespace shrinks to one space, or to none next to a bracket or before a
     * comma; a line break stays only where it ends a statement or a line comment. Text outside
     * brackets, strings and comments are kept as they are.
     */
    public static String compactJs(String src) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        boolean lineComment = false;
        for (int i = 0; i < src.length(); ) {
            int end = skip(src, i);
            if (end > i) {
                out.append(src, i, end);
                lineComment = src.startsWith("//", i);
                i = end;
                continue;
            }
            char c = src.charAt(i);
            if (depth > 0 && (Character.isWhitespace(c) || c == ',')) {
                int j = i + 1;
                while (j < src.length() && Character.isWhitespace(src.charAt(j))) j++;
                char prev = c == ',' ? ',' : out.isEmpty() ? ' ' : out.charAt(out.length() - 1);
                char next = j < src.length() ? src.charAt(j) : ' ';
                boolean nl = src.substring(i, j).indexOf('\n') >= 0;
                if (c == ',') out.append(',');
                if (lineComment) out.append('\n');
                else if (c == ',' && "}])".indexOf(next) >= 0) {
                    // A trailing comma keeps to its closer.
                } else if (prev == ',') out.append(' ');
                else if ("{[(".indexOf(prev) >= 0 || "}]),".indexOf(next) >= 0 || nl && next == '.') {
                    // No space inside a bracket, before a comma or before a chained call.
                } else out.append(nl ? '\n' : ' ');
                lineComment = false;
                i = j;
                continue;
            }
            if ("{[(".indexOf(c) >= 0) depth++;
            if ("}])".indexOf(c) >= 0 && --depth < 0) throw new IllegalArgumentException("Unbalanced " + c);
            out.append(c);
            lineComment = false;
            i++;
        }
        if (depth != 0) throw new IllegalArgumentException("Unclosed bracket");
        return out.toString();
    }

    /**
     * Every non-empty {@code {}} and {@code []} opens onto indented lines, one element per line;
     * calls keep their arguments inline. Idempotent, and {@link #compactJs} undoes it.
     */
    public static String expandJs(String src) {
        String s = compactJs(src);
        StringBuilder out = new StringBuilder();
        Deque<Character> open = new ArrayDeque<>();
        String base = "";
        int level = 0;
        for (int i = 0; i < s.length(); ) {
            int end = skip(s, i);
            if (end > i) {
                out.append(s, i, end);
                i = end;
                continue;
            }
            char c = s.charAt(i++);
            if (open.isEmpty() && "{[(".indexOf(c) >= 0) base = lineIndent(out);
            boolean block = !open.isEmpty() && open.peek() != '(';
            if ((c == '{' || c == '[') && i < s.length() && s.charAt(i) == (c == '{' ? '}' : ']')) {
                out.append(c).append(s.charAt(i++));
            } else if (c == '{' || c == '[' || c == '(') {
                open.push(c);
                out.append(c);
                if (c != '(') newline(out, base, ++level);
            } else if (c == '}' || c == ']' || c == ')') {
                char o = open.pop();
                if (o != (c == '}' ? '{' : c == ']' ? '[' : '(')) throw new IllegalArgumentException("Unbalanced " + c);
                if (c != ')') newline(out, base, --level);
                out.append(c);
            } else if (c == ',' && block) {
                out.append(',');
                if (i < s.length() && s.charAt(i) == ' ') i++;
                newline(out, base, level);
            } else if (c == '\n' && !open.isEmpty()) {
                newline(out, base, level);
            } else out.append(c);
        }
        return out.toString();
    }

    /** Ends the line (unless it holds only indent) and indents the next one. */
    private static void newline(StringBuilder out, String base, int level) {
        int n = out.length();
        while (n > 0 && out.charAt(n - 1) == ' ') n--;
        out.setLength(n);
        if (n > 0 && out.charAt(n - 1) != '\n') out.append('\n');
        out.append(base).append("  ".repeat(level));
    }

    private static String lineIndent(StringBuilder out) {
        int start = out.lastIndexOf("\n") + 1, k = start;
        while (k < out.length() && (out.charAt(k) == ' ' || out.charAt(k) == '\t')) k++;
        return out.substring(start, k);
    }

    /** End of the string or comment that starts at {@code i}, or {@code i} when none does. */
    private static int skip(String s, int i) {
        char c = s.charAt(i);
        if (c == '\'' || c == '"' || c == '`') {
            for (int j = i + 1; j < s.length(); j++) {
                if (s.charAt(j) == '\\') j++;
                else if (s.charAt(j) == c) return j + 1;
            }
            throw new IllegalArgumentException("Unclosed string");
        }
        if (s.startsWith("//", i)) {
            int e = s.indexOf('\n', i);
            return e < 0 ? s.length() : e;
        }
        if (s.startsWith("/*", i)) {
            int e = s.indexOf("*/", i + 2);
            if (e < 0) throw new IllegalArgumentException("Unclosed comment");
            return e + 2;
        }
        return i;
    }

    private CodeFormat() {}
}
