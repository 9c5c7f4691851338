// Stand-in for Minecraft's TagParser: reads SNBT (compounds, lists, typed arrays, quoted and bare strings, typed numbers).
package net.minecraft.nbt;

import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** Parses one compound; anything but whitespace after it is an error. */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skipWhitespace();
        if (p.pos < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": "
                + text.substring(Math.max(0, pos - 10), Math.min(pos, text.length())) + "<--[HERE]");
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        while (peek() != '}') {
            int start = pos;
            String key = string();
            if (key.isEmpty()) {
                pos = start;
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, value());
            if (!separator()) break;
            skipWhitespace();
        }
        expect('}');
        return tag;
    }

    /** Consumes a comma if there is one. */
    private boolean separator() {
        skipWhitespace();
        if (peek() != ',') return false;
        pos++;
        return true;
    }

    private Tag value() throws CommandSyntaxException {
        skipWhitespace();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        int start = pos;
        String s = unquoted();
        if (s.isEmpty()) throw error("Expected value");
        try {
            if (BYTE.matcher(s).matches()) return new NumericTag(Byte.parseByte(cut(s)));
            if (SHORT.matcher(s).matches()) return new NumericTag(Short.parseShort(cut(s)));
            if (INT.matcher(s).matches()) return new NumericTag(Integer.parseInt(s));
            if (LONG.matcher(s).matches()) return new NumericTag(Long.parseLong(cut(s)));
            if (FLOAT.matcher(s).matches()) return new NumericTag(Float.parseFloat(cut(s)));
            if (DOUBLE.matcher(s).matches()) return new NumericTag(Double.parseDouble(cut(s)));
            if (DOUBLE_PLAIN.matcher(s).matches()) return new NumericTag(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            // out of range for its type: a string, as the text stands
        }
        if (s.equalsIgnoreCase("true")) return new NumericTag((byte) 1);
        if (s.equalsIgnoreCase("false")) return new NumericTag((byte) 0);
        pos = start + s.length();
        return StringTag.valueOf(s);
    }

    private static String cut(String s) {
        return s.substring(0, s.length() - 1);
    }

    /**
     * A typed array such as [I;1,2] comes back as a plain ListTag of NumericTags, unlike
     * Minecraft, which gives a ByteArrayTag, IntArrayTag or LongArrayTag.
     */
    private Tag list() throws CommandSyntaxException {
        expect('[');
        String type = "";
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            type = String.valueOf(peek());
            pos += 2;
        }
        ListTag list = new ListTag();
        skipWhitespace();
        while (peek() != ']') {
            Tag t = value();
            if (!type.isEmpty() && !(t instanceof NumericTag n && n.getAsNumber().getClass() == elementClass(type))) {
                throw error("Invalid array element type");
            }
            if (type.isEmpty() && !list.isEmpty() && !sameType(list.get(0), t)) throw error("Can't insert a different type into the list");
            list.add(t);
            if (!separator()) break;
            skipWhitespace();
        }
        expect(']');
        return list;
    }

    private static Class<?> elementClass(String arrayType) {
        return switch (arrayType) {
            case "B" -> Byte.class;
            case "L" -> Long.class;
            default -> Integer.class;
        };
    }

    private static boolean sameType(Tag a, Tag b) {
        if (a instanceof NumericTag x && b instanceof NumericTag y) return x.getAsNumber().getClass() == y.getAsNumber().getClass();
        return a.getClass() == b.getClass();
    }

    private String string() throws CommandSyntaxException {
        skipWhitespace();
        return peek() == '"' || peek() == '\'' ? quoted() : unquoted();
    }

    private String unquoted() {
        int start = pos;
        while (pos < text.length() && isBare(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private static boolean isBare(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String quoted() throws CommandSyntaxException {
        char q = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == q) return sb.toString();
            if (c == '\\') {
                if (pos >= text.length()) break;
                char e = text.charAt(pos++);
                if (e != q && e != '\\') {
                    pos--;
                    throw error("Invalid escape sequence '\\" + e + "' in quoted string");
                }
                c = e;
            }
            sb.append(c);
        }
        throw error("Unclosed quoted string");
    }
}
