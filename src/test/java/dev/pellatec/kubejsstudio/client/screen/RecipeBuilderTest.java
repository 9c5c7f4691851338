package dev.pellatec.kubejsstudio.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.game.Game;

/** The recipe builder's browser, code editor, Create forms, output switch and pending queue, driven by clicks. */
class RecipeBuilderTest {

    @BeforeAll
    static void start() {
        Game.start(Path.of("target", "test-game"), "create");
    }

    @AfterAll
    static void forget() {
        WorkspaceScreen.forget();
        Workspace.INSTANCE.pending().clear();
    }

    /** A fresh recipe tab; returns its type button, from which the form's slots are placed. */
    private static AbstractWidget open() {
        WorkspaceScreen.forget();
        Workspace.INSTANCE.pending().clear();
        Prefs.kubejs = false;
        Prefs.save();
        Minecraft.getInstance().setScreen(null);
        Game.input("/kubejsstudio recipes");
        return widget("Type:  ");
    }

    private static List<? extends GuiEventListener> children() {
        return Minecraft.getInstance().screen.children();
    }

    private static AbstractWidget widget(String label) {
        return (AbstractWidget) children().stream().filter(l -> l instanceof AbstractWidget w && w.visible
                && w.getMessage().getString().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + label));
    }

    private static AbstractWidget output() {
        return (AbstractWidget) children().stream().filter(l -> l instanceof OutputButton).findFirst().orElseThrow();
    }

    private static void click(String label) {
        click(widget(label));
    }

    private static void click(AbstractWidget w) {
        click(w.getX() + 5, w.getY() + 5);
    }

    private static void click(int x, int y) {
        Game.input("click " + x + " " + y);
    }

    /** Picks {@code id} for the slot at (x, y): the picker opens 2 px under it. */
    private static void pick(int x, int y, String id) {
        click(x + 5, y + 5);
        Game.input("type " + id);
        click(x + 20, y + 30);
    }

    /** Row {@code i} of the dropdown that opened under {@code w}. */
    private static void choose(AbstractWidget w, int i) {
        click(w);
        click(w.getX() + 10, w.getY() + w.getHeight() + 8 + 13 * i);
    }

    /** Types into the browser's search box and takes its first row. */
    private static void select(String query) {
        click("search");
        Game.input("key A ctrl");
        Game.input("type " + query);
        firstRow();
    }

    private static void firstRow() {
        AbstractWidget search = widget("search");
        click(search.getX() + 20, search.getY() + 26);
    }

    private static Operation queued() {
        click("Queue");
        List<Operation> ops = Workspace.INSTANCE.pending();
        return ops.get(ops.size() - 1);
    }

    private static String json() {
        return assertInstanceOf(RecipeJson.class, queued()).json();
    }

    @Test
    void browserLoadsAnOverrideThenResetsIt() throws IOException {
        AbstractWidget type = open();
        // Z-A puts minecraft:glass before the namespace's other recipes that make glass.
        choose(widget("Sort: "), 1);
        select("@minecraft minecraft:glass");
        click(type.getX() + 140, type.getY() + 80); // the smelting time box
        Game.input("key A ctrl");
        Game.input("type 100");
        RecipeJson op = assertInstanceOf(RecipeJson.class, queued());
        assertTrue(op.override() && op.id().equals("minecraft:glass") && op.json().contains("100"), op.json());
        choose(widget("Type: All"), 1); // Custom / overridden
        click("Apply");
        Path file = ApplyPipeline.dataRoot().resolve("minecraft/recipe/glass.json");
        assertTrue(Files.exists(file));
        // The reload rebuilt the tab, whose filter button still names the filter kept.
        widget("Managed");
        firstRow();
        click("Reset");
        click("Apply");
        assertFalse(Files.exists(file));
        choose(widget("Managed"), 0);
        firstRow();
        click("Disable");
        assertEquals(List.of(new RemoveRecipe("minecraft:glass", Backend.DATAPACK)), Workspace.INSTANCE.pending());
    }

    @Test
    void customTextAndDuplicatesAreQueued() {
        AbstractWidget type = open();
        choose(type, 22);
        click("name");
        Game.input("type p1_custom");
        RecipeJson custom = assertInstanceOf(RecipeJson.class, queued());
        assertEquals("kubejsstudio:p1_custom", custom.id());
        select("type:smelting minecraft:glass");
        click("Duplicate");
        // A hand-edited source is queued as typed, even after a reload rebuilt the tab.
        click(type.getX() + 100, type.getY() + 200);
        Game.input("key A ctrl");
        Game.input("type {\"type\":\"minecraft:smelting\",\"ingredient\":\"minecraft:dirt\","
                + "\"result\":{\"id\":\"minecraft:glass\"}}");
        Game.input("/reload");
        RecipeJson copy = assertInstanceOf(RecipeJson.class, queued());
        assertTrue(!copy.override() && copy.id().equals("kubejsstudio:glass") && copy.json().contains("dirt"));
    }

    @Test
    void createFormsWriteFluidsAndChancesThatLoadBack() throws IOException {
        AbstractWidget type = open();
        int x = type.getX() + 16, y = type.getY() + 40;
        choose(type, 8); // Create Mixing
        pick(x, y, "minecraft:iron_ingot");
        pick(x, y + 60, "minecraft:water");
        pick(x + 82, y + 18, "minecraft:diamond");
        pick(x + 82, y + 60, "minecraft:lava");
        String mixing = json();
        assertTrue(mixing.replaceAll("\\s", "").contains("{\"fluid\":\"minecraft:water\",\"amount\":1000}"), mixing);
        choose(type, 10); // Create Crushing: input, result, then a bonus row whose chance box is right of its count
        pick(x, y + 2, "minecraft:iron_block");
        pick(x + 48, y + 2, "minecraft:iron_ingot");
        pick(x, y + 42, "minecraft:diamond");
        click(x + 80, y + 47);
        Game.input("key A ctrl");
        Game.input("type 0.25");
        String crushing = json();
        assertTrue(crushing.replaceAll("\\s", "").contains("\"chance\":0.25"), crushing);
        click("Apply");
        // Each written recipe loads back into its Create form, which queues it as it was written.
        select("kubejsstudio:diamond");
        widget("Type:  Create Mixing");
        assertEquals(mixing, json());
        select("kubejsstudio:iron_ingot");
        widget("Type:  Create Crushing");
        assertEquals(crushing, json());
        Files.delete(ApplyPipeline.dataRoot().resolve("kubejsstudio/recipe/diamond.json"));
        Files.delete(ApplyPipeline.dataRoot().resolve("kubejsstudio/recipe/iron_ingot.json"));
        Game.input("/reload");
    }

    @Test
    void countStartsAtOneAfterAQueueAndATypeSwitch() {
        AbstractWidget type = open();
        int x = type.getX() + 16, y = type.getY() + 40;
        choose(type, 6); // Stonecutting: input, result, then the count box right of the result
        // Count 2 is queued; the next form, after that queue and after a type switch, counts 1.
        for (int i = 0; i < 3; i++) {
            if (i != 1) {
                click(x + 87, y + 8);
                Game.input("key A ctrl");
                Game.input("type 2");
            }
            if (i == 2) choose(type, 6);
            pick(x, y + 2, "minecraft:stone");
            pick(x + 48, y + 2, "minecraft:stone_bricks");
            assertEquals(i == 0, json().replaceAll("\\s", "").contains("\"count\":2"));
        }
    }

    @Test
    void kubeJsOutputWritesAScript() throws IOException {
        AbstractWidget type = open();
        click(output());
        int x = type.getX() + 16, y = type.getY() + 40;
        pick(x, y, "minecraft:stone");
        pick(x + 82, y + 18, "minecraft:stone_bricks");
        widget("Give"); // shown once a result is set
        assertEquals(Backend.KUBEJS, queued().backend());
        click("Apply");
        click(output());
        Path file = Game.gameDir().resolve("kubejs/server_scripts/kubejsstudio/recipes/kubejsstudio/stone_bricks.js");
        assertTrue(Files.readString(file).contains("event.shaped('minecraft:stone_bricks'"));
        Files.delete(file);
        Game.input("/reload");
    }

    @Test
    void pendingRowIsRemovedWithItsMark() {
        open();
        Workspace.INSTANCE.add(new RemoveRecipe("minecraft:stick", Backend.DATAPACK));
        Workspace.INSTANCE.add(new RemoveRecipe("minecraft:bread", Backend.DATAPACK));
        // The list starts 21 px under Apply's top; each row's x mark sits 11 px in from Apply's right edge.
        AbstractWidget apply = widget("Apply");
        click(apply.getX() + apply.getWidth() - 9, apply.getY() + 28);
        assertEquals(List.of(new RemoveRecipe("minecraft:bread", Backend.DATAPACK)), Workspace.INSTANCE.pending());
    }
}
