/*
 * Checks the round trips of the code formatter. expandJs breaks array and object literals onto
 * indented lines, and running it again changes nothing. compactJs folds that output back into the
 * one-line source, and prettyJson and compactJson do the same for JSON. An unterminated string or
 * mismatched bracket makes expandJs throw.
 */
package dev.pellatec.kubejsstudio.client.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CodeFormatTest {

    @Test
    void kubeStatementExpandsOnceAndCompactsBack() {
        String s = "event.shaped('a:b', ['AB'], {A: 'c:d', B: '#e:f'}).id('k:x')";
        String e = CodeFormat.expandJs(s);
        // Only the bracketed literals open up, with a two-space indent; the call parentheses and
        // the chained .id stay on their lines.
        assertEquals("event.shaped('a:b', [\n  'AB'\n], {\n  A: 'c:d',\n  B: '#e:f'\n}).id('k:x')", e);
        assertEquals(e, CodeFormat.expandJs(e));
        assertEquals(s, CodeFormat.compactJs(e));
    }

    @Test
    void stringsCommentsAndStatementBreaksSurvive() {
        String s = "ServerEvents.recipes(event => {\n  event.a('x, [y') // one\n  event.b({x: 1})\n})";
        String e = CodeFormat.expandJs(s);
        // The object sits in an arrow body already indented by two, so it gets four spaces and its
        // closing brace goes back to two; the comma and bracket inside the quoted string and the
        // line comment stay untouched.
        assertEquals(s.replace("{x: 1}", "{\n    x: 1\n  }"), e);
        assertEquals(e, CodeFormat.expandJs(CodeFormat.compactJs(e)));
    }

    @Test
    void brokenSourceThrows() {
        assertThrows(RuntimeException.class, () -> CodeFormat.expandJs("foo('x)"));
        // A closer that doesn't match the innermost opener fails just like an unterminated quote.
        assertThrows(RuntimeException.class, () -> CodeFormat.expandJs("foo([)]"));
    }

    @Test
    void jsonPrettyIsStableAndKeepsEveryValue() {
        String p = CodeFormat.prettyJson("{\"a\":[1.0,{\"b\":null}],\"c\":\"<&>\"}");
        assertEquals(p, CodeFormat.prettyJson(p));
        assertEquals("{\"a\":[1.0,{\"b\":null}],\"c\":\"<&>\"}", CodeFormat.compactJson(p));
    }
}
