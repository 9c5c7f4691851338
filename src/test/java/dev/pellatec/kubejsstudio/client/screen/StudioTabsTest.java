package dev.pellatec.kubejsstudio.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditTag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.game.Game;

/** The older studio tabs in the stand-in game, driven by clicks and keys on their own widgets. */
class StudioTabsTest {

    @BeforeAll
    static void start() {
        Game.start(Path.of("target", "test-game"), "create");
        WorkspaceScreen.forget(); // a fresh hub, whatever an earlier test left loaded in it
    }

    /** A tab opened from the game, with no screen up, as its command does. */
    private static void open(String tab) {
        Minecraft.getInstance().setScreen(null);
        Game.input("/kubejsstudio " + tab);
    }

    private static AbstractWidget widget(String label) {
        for (GuiEventListener l : Minecraft.getInstance().screen.children()) {
            if (l instanceof AbstractWidget w && w.visible && w.getMessage().getString().startsWith(label)) return w;
        }
        throw new AssertionError("no widget " + label);
    }

    private static AbstractWidget click(String label) {
        AbstractWidget w = widget(label);
        click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
        return w;
    }

    private static void click(int x, int y) {
        Game.input("click " + x + " " + y);
    }

    /** Clicks a text box and types {@code text} over what it held. */
    private static AbstractWidget typeInto(String label, String text) {
        AbstractWidget w = click(label);
        Game.input("key A ctrl");
        Game.input("type " + text);
        return w;
    }

    /** Types into the item picker that opened with its rows at (x, y) and takes the first row. */
    private static void pick(int x, int y, String id) {
        Game.input("type " + id);
        click(x + 20, y + 6);
    }

    private static void queueAndApply() {
        click("Queue");
        click("Apply");
        assertEquals(0, Workspace.INSTANCE.pending().size());
    }

    @Test
    void recipeBuiltInTheFormIsWritten() throws IOException {
        open("recipes");
        typeInto("name", "h6_glass");
        // The result slot sits 22 px above its NBT button, the grid 82 px left of it and a row higher.
        AbstractWidget nbt = widget("NBT");
        click(nbt.getX() - 73, nbt.getY() - 31);
        pick(nbt.getX() - 82, nbt.getY() - 20, "minecraft:stone");
        click(nbt.getX() + 9, nbt.getY() - 13);
        pick(nbt.getX(), nbt.getY() - 2, "minecraft:glass");
        queueAndApply();
        Path file = ApplyPipeline.dataRoot().resolve("kubejsstudio/recipe/h6_glass.json");
        String json = Files.readString(file);
        assertTrue(json.contains("minecraft:stone") && json.contains("minecraft:glass"), json);
        Files.delete(file);
    }

    @Test
    void newTagIsWritten() throws IOException {
        open("tags");
        AbstractWidget newTag = click("+ New tag");
        typeInto("tag", "kubejsstudio:h6_test");
        Game.input("key ENTER");
        AbstractWidget add = click("+ Add entry");
        // The picker opens over the member list, 38 px under the tag's title row.
        pick(add.getX() + 8, newTag.getY() + 38, "minecraft:stone");
        queueAndApply();
        Path file = ApplyPipeline.dataRoot().resolve("kubejsstudio/tags/item/h6_test.json");
        assertTrue(Files.readString(file).contains("minecraft:stone"));
        Files.delete(file);
    }

    @Test
    void entryUnaddedFromAnAppliedTagIsDropped() throws IOException {
        Path file = ApplyPipeline.dataRoot().resolve("minecraft/tags/item/meat.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"values\":[\"#minecraft:coals\"]}");
        open("tags");
        AbstractWidget search = typeInto("search", "meat");
        click(search.getX() + 20, search.getY() + 27);
        // The applied entry sorts first; its cross sits 18 px in from the list's right edge.
        click(widget("Queue").getX() + 65, widget("+ New tag").getY() + 43);
        queueAndApply();
        assertFalse(Files.readString(file).contains("coals"));
        Files.delete(file);
    }

    @Test
    void lootDropAddedIsWritten() throws IOException {
        // An override file that is no JSON object is passed over for the live table.
        Path file = ApplyPipeline.dataRoot().resolve("minecraft/loot_table/blocks/dirt.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{oops");
        open("loot");
        AbstractWidget search = typeInto("search", "blocks/dirt");
        click(search.getX() + 20, search.getY() + 27);
        AbstractWidget add = click("+ Add drop");
        pick(add.getX() + 8, search.getY() + 24, "minecraft:stone");
        queueAndApply();
        assertTrue(Files.readString(file).contains("minecraft:stone"));
        Files.delete(file);
    }

    @Test
    void itemPropertyIsWrittenToTheStartupScript() throws IOException {
        open("properties");
        AbstractWidget search = typeInto("search", "apple");
        click(search.getX() + 20, search.getY() + 27);
        // The first row's value box: max stack size.
        click(widget("Queue").getX() + 48, search.getY() + 11);
        Game.input("key BACKSPACE");
        Game.input("key BACKSPACE");
        Game.input("type 16");
        Game.input("key ENTER");
        queueAndApply();
        Path file = Game.gameDir().resolve("kubejs/startup_scripts/kubejsstudio/item_properties.js");
        String script = Files.readString(file);
        assertTrue(script.contains("minecraft:apple") && script.contains("16"), script);
        Files.delete(file);
        // A block's tool queued twice: the second change moves it on from the tag queued first.
        click("Blocks");
        typeInto("search", "dirt");
        for (int pick : new int[] {1, 2}) { // axe, then pickaxe
            click(search.getX() + 20, search.getY() + 27);
            int x = widget("Queue").getX() + 48, y = search.getY() + 11 + 6 * 18; // Mineable with
            click(x, y);
            click(x + 10, y + 7 + 13 * pick);
            click("Queue");
        }
        assertEquals(new EditTag("block", "minecraft:mineable/axe", List.of(), List.of("minecraft:dirt"), false,
                Backend.KUBEJS), Workspace.INSTANCE.pending().get(2));
        Workspace.INSTANCE.pending().clear();
        click("Items");
    }

    @Test
    void filesTabSavesAnEdit() throws IOException, InterruptedException {
        Prefs.filesFavoritesCollapsed = true;
        Path file = Game.gameDir().resolve("h6_notes.txt");
        Files.writeString(file, "a");
        Prefs.filesExplorerCollapsed = false;
        open("files");
        AbstractWidget filter = typeInto("filter", "h6_notes");
        click(filter.getX() + 30, filter.getY() + 26);
        click(widget("Save").getX(), filter.getY() + 60);
        Game.input("type b");
        Game.input("key S ctrl");
        assertEquals("ab", Files.readString(file));
        // A click on the problem strip puts the caret on the problem, with nothing selected.
        Path script = Game.gameDir().resolve("kubejs/server_scripts/h9_strip.js");
        String src = "ServerEvents.recipes(event => {\n  event.(\n})\n";
        Files.createDirectories(script.getParent());
        Files.writeString(script, src);
        typeInto("filter", "h9_strip");
        click(filter.getX() + 30, filter.getY() + 52); // the third row, under kubejs and server_scripts
        click(widget("Save").getX(), filter.getY() + 60);
        Thread.sleep(300); // the editor checks the text 250 ms after it changed
        Game.input("tick 1");
        click(widget("Save").getX(), Minecraft.getInstance().screen.height - 42); // the strip, at the editor's foot
        Game.input("type x");
        Game.input("key S ctrl");
        assertEquals(src.length() + 1, Files.readString(script).length());
        Files.delete(script);
        // A rename on the last row of a tree taller than the panel shows its name box on that row.
        for (int i = 10; i < 60; i++) Files.writeString(Game.gameDir().resolve("h9_" + i), "");
        typeInto("filter", "h9_");
        int bottom = Minecraft.getInstance().screen.height - 56; // the tree's, with favourites folded
        Game.input("scroll " + (filter.getX() + 30) + " " + (filter.getY() + 40) + " -100");
        Game.input("click " + (filter.getX() + 30) + " " + (bottom - 6) + " 1");
        click(filter.getX() + 40, bottom - 6 + 1 + 3 * 13 + 6); // Rename
        click(filter.getX() + 30, bottom - 6);
        Game.input("key END");
        Game.input("type x");
        Game.input("key ENTER");
        assertTrue(Files.exists(Game.gameDir().resolve("h9_59x")));
        Files.delete(Game.gameDir().resolve("h9_59x"));
        for (int i = 10; i < 59; i++) Files.delete(Game.gameDir().resolve("h9_" + i));
    }

    @Test
    void fullEditorClosesBackToTheHub() {
        open("recipes");
        click("Full");
        assertInstanceOf(CodeEditorScreen.class, Minecraft.getInstance().screen);
        Game.input("key ESCAPE");
        assertInstanceOf(WorkspaceScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void pickedThemeIsKeptForTheNextStart() {
        open("loot");
        Themes.select("dark");
        int dark = Theme.ACCENT;
        // The swatch sits left of the Files tab; the picker opens under the tab strip (y 51) and
        // lists dark first, then Catppuccin Latte.
        int swatchX = Minecraft.getInstance().screen.width - 54 - Minecraft.getInstance().font.width("Files");
        click(swatchX + 8, 38);
        click(swatchX + 2, 51 + 13 + 6);
        int picked = Theme.ACCENT;
        assertNotEquals(dark, picked);
        assertEquals("catppuccin-latte", Prefs.theme);
        // At the next start the palette begins as dark, and loading the preferences applies the theme.
        Themes.select("dark");
        Prefs.load();
        assertEquals(picked, Theme.ACCENT);
        Prefs.theme = "dark";
        Prefs.save();
        Themes.select("dark");
    }

    @Test
    void lastTabAndFoldsComeBackAfterARestart() {
        Prefs.filesExplorerCollapsed = false;
        open("files");
        DockHeader explorer = (DockHeader) Minecraft.getInstance().screen.children().stream()
                .filter(l -> l instanceof DockHeader).findFirst().orElseThrow();
        click(explorer.getX() + 20, explorer.getY() + 4);
        // A restart: the preferences start over in memory and are read from disk.
        Prefs.tab = 0;
        Prefs.filesExplorerCollapsed = false;
        Prefs.load();
        assertEquals(4, Prefs.tab);
        assertTrue(Prefs.filesExplorerCollapsed);
        Prefs.filesExplorerCollapsed = false;
        Prefs.save();
    }
}
