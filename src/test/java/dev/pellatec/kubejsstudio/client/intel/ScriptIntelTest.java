/*
 * Exercises the script tooling behind the code editor against a started game. It covers the symbol
 * index built by IntelStore, completion queries from ScriptContext.analyze fed to
 * CompletionEngine, and resolution of a word to its type. It also covers the markers from
 * RhinoSyntax and Diagnostics for JavaScript and TOML, which use 0-based rows and columns.
 */
package dev.pellatec.kubejsstudio.client.intel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.kubejsstudio.client.screen.CodeEditor;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.game.Game;

class ScriptIntelTest {

    /**
     * Set once in boot and read by every test.
     */
    static SymbolIndex idx;

    @BeforeAll
    static void boot() {
        Game.start(Path.of("target", "test-game"), "create");
        // rebuild runs before index() so idx holds the symbols of the started game.
        IntelStore.get().rebuild();
        idx = IntelStore.get().index();
    }

    /** Markers as the editor computes them for a server script. */
    static List<Diagnostics.Marker> check(String text, String scriptType) {
        // Rhino's syntax markers come first, then Diagnostics' checks; the false flag keeps
        // Diagnostics' own bracket and string checks off, so syntax errors aren't reported twice.
        List<Diagnostics.Marker> out = new java.util.ArrayList<>(RhinoSyntax.scan(text));
        out.addAll(Diagnostics.scan(text, idx, GameState::classifyId, CodeEditor.schemaArgs(), false, scriptType));
        return out;
    }

    static List<String> names(Query q) {
        // Keeps each suggestion's insert text in the order the engine returns it.
        return CompletionEngine.suggest(q, idx).stream().map(CompletionEngine.Suggestion::insert).toList();
    }

    @Test
    void completesHoversAndChecksAKubeScript() {
        assertTrue(IntelStore.get().ready());
        assertEquals("ServerEvents", idx.globals.get("ServerEvents"));
        String src = "ServerEvents.recipes(event => {\n  event.sh\n})";
        // The caret sits just after "sh", so the query asks for members of event that start with
        // sh.
        Query q = ScriptContext.analyze(src, src.indexOf("sh") + 2, idx);
        assertEquals(Query.Kind.MEMBERS, q.kind());
        assertEquals(List.of("shaped", "shapeless"), names(q));
        // The handler's parameter takes the recipe event type from the ServerEvents.recipes call
        // around it.
        assertEquals("RecipesKubeEvent", ScriptContext.resolveWord(src, src.indexOf("event ="), "event", idx));
        assertFalse(IntelStore.get().type("RecipesKubeEvent").doc().isEmpty());
        List<Diagnostics.Marker> m = check("ServerEvents.recipes(event => {\n  Item.of('minecraft:nope')\n  event.(\n})", "server");
        // Row 1 is the unknown item id and row 2 the unfinished event.( access; sorting makes the
        // check ignore marker order.
        assertEquals(List.of(1, 2), m.stream().map(Diagnostics.Marker::row).sorted().toList());
    }

    @Test
    void validScriptGetsNoMarks() {
        // Tags, ingredient wildcards, a regex, a template literal and an id inside a comment must
        // all pass without a marker.
        assertEquals(List.of(), check("""
                // 'minecraft:nope' in a comment
                ServerEvents.recipes(event => {
                  event.shaped('minecraft:stick', ['A'], {A: '#minecraft:logs'}).id('mypack:x')
                  event.recipes.minecraft.smelting('2x minecraft:stick', 'minecraft:oak_log', 0.1)
                  event.recipes.minecraft.smelting({result: {id: 'minecraft:stick'}})
                  event.shapeless(Item.of('minecraft:stick'), ['*', '-', '@minecraft', '%tab', /oak/])
                  console.log(`#fff ${'#abc'}`)
                })
                ServerEvents.tags('item', event => event.add('mypack:things', 'minecraft:stick'))
                """, "server"));
    }

    @Test
    void flagsIdsArityEventsAndScriptTypes() {
        // Scanned as a client script, so each server event also gets a script-type warning.
        List<Diagnostics.Marker> m = check("""
                ServerEvents.recipes(event => {
                  event.recipes.minecraft.smelting('minecraft:nope', 'minecraft:oak_log')
                  event.recipes.minecraft.smelting('minecraft:stick')
                  event.recipes.minecraft.nothing('minecraft:stick')
                  event.shaped('minecraft:stick', ['A'], {A: {item: 'minecraft:nope'}})
                  event.recipes.minecraft.crafting_shapeless('minecraft:bread', ['minecraft:wheat', 'minecraft:nope'])
                })
                ServerEvents.tags(event => {})
                ServerEvents.bogus(event => {})
                """, "client");
        // Columns point at the flagged token: in the smelting line, index 35 is the quote of the
        // unknown id and 26 the start of "smelting". The list is compared in order, so the
        // recipe-body findings come before the event findings on rows 0, 7 and 8.
        assertEquals(List.of("1:35 Unknown item id: minecraft:nope", "2:26 Recipe type minecraft:smelting takes [2, 3, 4]"
                        + " arguments (or one json object), not 1", "3:26 Unknown recipe type: minecraft:nothing",
                        "4:52 Unknown item id: minecraft:nope", "5:84 Unknown item id: minecraft:nope", "0:13 ServerEvents.recipes does not fire in client scripts"
                        + " (server only)", "7:13 ServerEvents.tags does not fire in client scripts (server only)",
                        "7:13 ServerEvents.tags needs a target: ServerEvents.tags('target', event => ...)",
                        "8:13 Unknown event: ServerEvents.bogus"),
                m.stream().map(x -> x.row() + ":" + x.col() + " " + x.message()).toList());
    }

    @Test
    void syntaxIsCheckedByRhinoOrTheFallback() {
        // Rhino reports one error for the unclosed "[" and places it on row 2, where "let c"
        // starts.
        List<Diagnostics.Marker> rhino = RhinoSyntax.scan("let a = 1\nlet b = [1, 2\nlet c = 3");
        assertEquals(1, rhino.size());
        assertEquals(2, rhino.get(0).row());
        assertEquals(Diagnostics.Severity.ERROR, rhino.get(0).severity());
        String broken = "foo(1, [2}\nlet s = 'abc\n";
        // With the flag false, Diagnostics adds nothing even for broken source.
        assertEquals(List.of(), Diagnostics.scan(broken, idx, (i, k, c, a) -> null, Map.of(), false, null));
        // With it true, the fallback reports the unterminated quote (row 1, col 8) and the stray
        // "}" (col 9), then the unclosed openers innermost first: "[" at 7 and "(" at 3.
        assertEquals(List.of("1:8 Unterminated string", "0:9 Unexpected '}'", "0:7 Unclosed '['", "0:3 Unclosed '('"),
                Diagnostics.scan(broken, idx, (i, k, c, a) -> null, Map.of(), true, null).stream()
                        .map(x -> x.row() + ":" + x.col() + " " + x.message()).toList());
    }

    @Test
    void contextFollowsChainsLocalsAndComments() {
        String src = "StartupEvents.registry('item', (e) => {\n  let b = e.create('x')\n    .displayName('X')\n  b.\n  // e.\n})";
        // The call chain across lines, e.create(...).displayName(...), types b as BuilderBase.
        assertEquals("BuilderBase", ScriptContext.analyze(src, src.indexOf("b.\n") + 2, idx).typeName());
        // A dot inside a line comment gives no query, nor does a caret inside a string.
        assertEquals(Query.Kind.NONE, ScriptContext.analyze(src, src.indexOf("e.\n})") + 2, idx).kind());
        assertEquals(Query.Kind.NONE, ScriptContext.analyze("let s = 'ev", 11, idx).kind());
        // identifiers: starts-with before contains, locals and globals and keywords
        assertEquals(List.of("console", "const", "score"), names(ScriptContext.analyze("let score = 1\nco", 16, idx)));
        // A local assigned from an unknown call resolves to no type.
        assertNull(ScriptContext.resolveWord("let x = foo()\nx", 14, "x", idx));
    }

    @Test
    void tomlChecksAreLenientAndSorted() {
        // Lines starting with ; or # that give "Allowed values" constrain the next key,
        // case-insensitively: "hard" passes EASY, HARD. The general block in braces draws no
        // marker.
        List<Diagnostics.Marker> m = Diagnostics.scanToml("""
                ; Allowed values: EASY, HARD
                mode = "hard"
                # Allowed values: A, B
                other = "C" # comment
                [broken
                s = "abc
                general {
                }
                x = [1,
                """);
        // Each column points at the offending character: the quote of "C" at 8 and the "[" of x at
        // 4.
        assertEquals(List.of("3:8 Not an allowed value: C (allowed: A, B)", "4:0 Unclosed section header",
                        "5:4 Unterminated string", "8:4 Unclosed bracket"),
                m.stream().map(x -> x.row() + ":" + x.col() + " " + x.message()).toList());
    }
}
