package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the context of a script position for completion and hover: the identifier being typed, the
 * receiver type after a dot, and the names declared before it. Types flow from globals, event-handler
 * callback parameters ({@code Group.handler(event => ...)}, with or without a target), locals
 * ({@code let x = ...}) and member return types along a chain. Works on half-typed code and never
 * throws; it lexes the text once per call, so it stays cheap enough for per-frame use.
 */
public final class ScriptContext {

    private static final Set<String> DECLARE = Set.of("let", "const", "var");
    /** Keywords after which a '/' starts a regex literal rather than a division. */
    private static final Set<String> BEFORE_REGEX = Set.of(
            "return", "typeof", "case", "do", "else", "in", "of", "new", "delete", "void", "throw", "instanceof");

    private ScriptContext() {}

    /** The query at {@code offset} (lines joined by '\n'); NONE inside a comment or string. */
    public static Query analyze(String text, int offset, SymbolIndex index) {
        int end = Math.max(0, Math.min(offset, text.length()));
        Lex lex = lex(text, end);
        if (lex.openAtEnd) return Query.NONE;
        List<Tok> t = lex.toks;
        int n = t.size();
        String prefix = "";
        if (n > 0 && t.get(n - 1).end == end) {
            Tok last = t.get(n - 1);
            // right after a number, string or regex literal there is nothing to complete
            if (last.type != 'i' && last.type != 'p') return Query.NONE;
            if (last.type == 'i') {
                prefix = last.text;
                n--;
            }
        }
        if (n > 0 && t.get(n - 1).is(".")) return members(t, n - 2, prefix, text, index);
        return new Query(Query.Kind.IDENTIFIER, prefix, null, declarations(t, n, text, index));
    }

    /** The type of the identifier {@code word} starting at {@code offset}, or null when it can't be typed. */
    public static String resolveWord(String text, int offset, String word, SymbolIndex index) {
        if (offset > 0 && text.charAt(offset - 1) == '.') return null;
        List<Tok> t = lex(text, text.length()).toks;
        int upto = 0;
        while (upto < t.size() && t.get(upto).start <= offset) upto++;
        Map<String, String> scope = declarations(t, upto, text, index);
        return scope.containsKey(word) ? scope.get(word) : index.globals.get(word);
    }

    private static Query members(List<Tok> t, int recv, String prefix, String text, SymbolIndex index) {
        Map<String, String> scope = declarations(t, recv + 1, text, index);
        return new Query(Query.Kind.MEMBERS, prefix, chainType(t, recv, scope, index), scope);
    }

    /**
     * Names declared by tokens before {@code upto}, each with its type (null when unknown); a later
     * declaration of a name replaces an earlier one.
     */
    private static Map<String, String> declarations(List<Tok> t, int upto, String text, SymbolIndex index) {
        Map<String, String> scope = new HashMap<>();
        for (int k = 0; k < upto; k++) {
            Tok a = t.get(k);
            if (a.type != 'i') continue;
            if (DECLARE.contains(a.text) && k + 1 < upto && t.get(k + 1).type == 'i') {
                // let x = <chain>: typed when the initializer up to the end of the statement is one chain
                String type = null;
                if (k + 3 < t.size() && t.get(k + 2).is("=")) {
                    int e = statementEnd(t, k + 3, text);
                    if (chainStart(t, e) == k + 3) type = chainType(t, e, scope, index);
                }
                scope.put(t.get(k + 1).text, type);
                k++;
            } else if (a.text.equals("function") && k + 2 < t.size() && t.get(k + 1).is("(")
                    && t.get(k + 2).type == 'i') {
                // G.h(function (event) { ... })
                scope.put(t.get(k + 2).text, handlerEvent(t, k - 1, index));
            } else if (k + 1 < t.size() && t.get(k + 1).is("=>")) {
                // G.h(event => ...) and G.h('target', event => ...)
                scope.put(a.text, handlerEvent(t, k - 1, index));
            } else if (k + 2 < t.size() && t.get(k + 1).is(")") && t.get(k + 2).is("=>") && k > 0
                    && t.get(k - 1).is("(")) {
                // G.h((event) => ...)
                scope.put(a.text, handlerEvent(t, k - 2, index));
            }
        }
        return scope;
    }

    /** Index of the last token of the statement starting at {@code from}: before a ';' or ',' at depth 0,
     *  a closing bracket of an outer level, or a line break at depth 0. */
    private static int statementEnd(List<Tok> t, int from, String text) {
        int depth = 0;
        for (int j = from; j < t.size(); j++) {
            Tok x = t.get(j);
            if (depth == 0 && j > from && text.lastIndexOf('\n', x.start) >= t.get(j - 1).end
                    && !x.is(".")) return j - 1;
            if (x.is("(") || x.is("[") || x.is("{")) depth++;
            else if (x.is(")") || x.is("]") || x.is("}")) {
                if (depth-- == 0) return j - 1;
            } else if (depth == 0 && (x.is(";") || x.is(","))) return j - 1;
        }
        return t.size() - 1;
    }

    /** The event type for a callback whose parameter list follows token {@code before}: that token must
     *  open the call of a known event handler, optionally after a target argument. */
    private static String handlerEvent(List<Tok> t, int before, SymbolIndex index) {
        if (before >= 2 && t.get(before).is(",") && t.get(before - 1).type != 'p') before -= 2;
        if (before < 3 || !t.get(before).is("(")) return null;
        Tok h = t.get(before - 1), dot = t.get(before - 2), g = t.get(before - 3);
        if (h.type != 'i' || !dot.is(".") || g.type != 'i') return null;
        return index.events.get(g.text + "." + h.text);
    }

    /** The type of the member chain (a.b().c) that ends at token {@code e}, or null. */
    private static String chainType(List<Tok> t, int e, Map<String, String> scope, SymbolIndex index) {
        if (e < 0) return null;
        boolean call = false;
        if (t.get(e).is(")")) {
            e = matchOpen(t, e) - 1;
            call = true;
            if (e < 0) return null;
        }
        Tok x = t.get(e);
        if (x.type != 'i') return null;
        if (e >= 2 && t.get(e - 1).is(".")) {
            String recv = chainType(t, e - 2, scope, index);
            SymbolIndex.Type type = recv == null ? null : index.types.get(recv);
            if (type == null) return null;
            SymbolIndex.Member found = null;
            for (SymbolIndex.Member m : type.members()) {
                if (!m.name().equals(x.text)) continue;
                if (found == null || (m.kind() == SymbolIndex.Kind.METHOD) == call) found = m;
                if ((m.kind() == SymbolIndex.Kind.METHOD) == call) break;
            }
            return found == null ? null : SymbolIndex.resultType(found);
        }
        if (call) return null;
        return scope.containsKey(x.text) ? scope.get(x.text) : index.globals.get(x.text);
    }

    /** Index of the first token of the chain ending at {@code e}, or -1 when it is no chain. */
    private static int chainStart(List<Tok> t, int e) {
        while (e >= 0) {
            if (t.get(e).is(")")) e = matchOpen(t, e) - 1;
            if (e < 0 || t.get(e).type != 'i') return -1;
            if (e >= 2 && t.get(e - 1).is(".")) e -= 2;
            else return e;
        }
        return -1;
    }

    /** The '(' matching the ')' at {@code close}, or -1. */
    static int matchOpen(List<Tok> t, int close) {
        int depth = 0;
        for (int j = close; j >= 0; j--) {
            if (t.get(j).is(")")) depth++;
            else if (t.get(j).is("(") && --depth == 0) return j;
        }
        return -1;
    }

    // ---- lexer (shared with Diagnostics)

    /**
     * A token: type 'i' identifier, 'n' number, 's' quoted string (text = content), 't' template,
     * 'r' regex, 'p' punctuation; start/end are text offsets.
     */
    record Tok(char type, String text, int start, int end) {
        boolean is(String punct) {
            return type == 'p' && text.equals(punct);
        }
    }

    /** Tokens; whether the end lies inside a comment, string or template; unterminated literals. */
    static final class Lex {
        final List<Tok> toks = new ArrayList<>();
        boolean openAtEnd;
        /** {offset, length} of each literal or comment left open, with its message. */
        final List<Object[]> unterminated = new ArrayList<>();
    }

    /** Lexes {@code s} up to {@code end}. A '?.' counts as '.', "..." and "=>" as one token each. */
    static Lex lex(String s, int end) {
        Lex l = new Lex();
        int i = 0;
        while (i < end) {
            char c = s.charAt(i);
            char d = i + 1 < end ? s.charAt(i + 1) : 0;
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '/' && d == '/') {
                int nl = s.indexOf('\n', i);
                if (nl < 0 || nl >= end) {
                    l.openAtEnd = true;
                    break;
                }
                i = nl;
            } else if (c == '/' && d == '*') {
                int close = s.indexOf("*/", i + 2);
                if (close < 0 || close + 2 > end) {
                    l.openAtEnd = true;
                    if (close < 0) l.unterminated.add(new Object[] {i, 2, "Unterminated comment"});
                    break;
                }
                i = close + 2;
            } else if (c == '"' || c == '\'' || c == '`') {
                int depth = 0;
                i++;
                while (i < end) {
                    char x = s.charAt(i);
                    if (x == '\\') i++;
                    else if (c == '`' && x == '$' && i + 1 < end && s.charAt(i + 1) == '{') depth++;
                    else if (c == '`' && x == '}' && depth > 0) depth--;
                    else if (x == c && depth == 0) break;
                    else if (x == '\n' && c != '`') break;
                    i++;
                }
                if (i >= end) {
                    l.openAtEnd = true;
                    if (end == s.length()) l.unterminated.add(new Object[] {start, 1, "Unterminated string"});
                    break;
                }
                if (s.charAt(i) == '\n') {
                    l.unterminated.add(new Object[] {start, 1, "Unterminated string"});
                    l.toks.add(new Tok('s', s.substring(start + 1, i), start, i));
                    continue;
                }
                i++;
                l.toks.add(new Tok(c == '`' ? 't' : 's', s.substring(start + 1, i - 1), start, i));
            } else if (c == '/' && regexAllowed(l.toks)) {
                int close = regexEnd(s, i + 1, end);
                if (close < 0) {
                    l.toks.add(new Tok('p', "/", i, ++i));
                    continue;
                }
                i = close + 1;
                while (i < end && Character.isLetter(s.charAt(i))) i++;
                l.toks.add(new Tok('r', s.substring(start, i), start, i));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < end && Character.isJavaIdentifierPart(s.charAt(i))) i++;
                l.toks.add(new Tok('i', s.substring(start, i), start, i));
            } else if (Character.isDigit(c)) {
                while (i < end && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '_')) i++;
                l.toks.add(new Tok('n', s.substring(start, i), start, i));
            } else if (c == '.' && s.startsWith("...", i) && i + 3 <= end) {
                i += 3;
                l.toks.add(new Tok('p', "...", start, i));
            } else if ((c == '=' && d == '>') || (c == '?' && d == '.')) {
                i += 2;
                l.toks.add(new Tok('p', c == '=' ? "=>" : ".", start, i));
            } else {
                i++;
                l.toks.add(new Tok('p', String.valueOf(c), start, i));
            }
        }
        return l;
    }

    private static boolean regexAllowed(List<Tok> toks) {
        if (toks.isEmpty()) return true;
        Tok p = toks.get(toks.size() - 1);
        if (p.type == 'p') return !p.text.equals(")") && !p.text.equals("]") && !p.text.equals("}");
        return p.type == 'i' && BEFORE_REGEX.contains(p.text);
    }

    /** Offset of the '/' closing a regex body that starts at {@code i}, on the same line; -1 if none. */
    private static int regexEnd(String s, int i, int end) {
        boolean cls = false;
        for (; i < end; i++) {
            char x = s.charAt(i);
            if (x == '\n') return -1;
            if (x == '\\') i++;
            else if (x == '[') cls = true;
            else if (x == ']') cls = false;
            else if (x == '/' && !cls) return i;
        }
        return -1;
    }
}
