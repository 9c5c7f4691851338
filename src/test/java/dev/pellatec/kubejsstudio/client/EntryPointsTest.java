/*
 * Drives a stubbed game through text commands sent to Game.input and checks which screen Minecraft
 * ends up showing. run clears the current screen before each command, so the screen that follows
 * is the one the command opened. Helpers find widgets by their exact label and click at computed
 * coordinates. The game is started once for the whole class, so each test first sets up the tab or
 * game mode it relies on.
 */
package dev.pellatec.kubejsstudio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.kubejsstudio.client.screen.LootTableScreen;
import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;
import dev.pellatec.kubejsstudio.client.ui.UiScale;
import dev.pellatec.kubejsstudio.client.ui.kit.DataIngredient;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.game.Game;

/** The studio's starts as KubeJSStudioClient joins them: the open key, the command, reload, logout, the viewers. */
class EntryPointsTest {

    @BeforeAll
    static void start() {
        // Started once for the class; every test shares this game directory under target.
        Game.start(Path.of("target", "test-game"), "create");
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    private static void run(String line) {
        // Clearing the screen first means a command that opens nothing leaves null, not the
        // previous test's screen.
        Minecraft.getInstance().setScreen(null);
        Game.input(line);
    }

    private static AbstractWidget widget(String label) {
        // The first child widget whose text matches exactly; orElseThrow fails the test when no
        // such widget exists.
        return screen().children().stream().filter(l -> l instanceof AbstractWidget w
                && w.getMessage().getString().equals(label)).map(l -> (AbstractWidget) l).findFirst().orElseThrow();
    }

    private static void click(int x, int y) {
        Game.input("click " + x + " " + y);
    }

    /** True when the recipe tab shows a name box holding {@code name}. */
    private static boolean nameShown(String name) {
        return screen() instanceof WorkspaceScreen s
                && s.children().stream().anyMatch(l -> l instanceof EditBox b && b.getValue().equals(name));
    }

    @Test
    void openKeyReturnsToTheLastTab() {
        run("/kubejsstudio loot");
        // The screen is cleared before the key press, so the open key has to bring back the loot
        // tab on its own.
        run("key K");
        assertInstanceOf(LootTableScreen.class, screen());
        run("/kubejsstudio");
        assertInstanceOf(LootTableScreen.class, screen());
    }

    @ParameterizedTest
    @CsvSource({"recipes, WorkspaceScreen", "tags, TagEditorScreen", "loot, LootTableScreen",
            "properties, PropertiesScreen", "files, FilesScreen"})
    void eachSubcommandOpensItsTab(String tab, String screen) {
        run("/kubejsstudio " + tab);
        // Compares by simple class name, so the CSV can name screens without importing them.
        assertEquals(screen, screen().getClass().getSimpleName());
    }

    @Test
    void createOpensTheRecipeTabOnTheCreateForms() {
        run("/kubejsstudio create");
        assertInstanceOf(WorkspaceScreen.class, screen());
        // The lookup is the assertion: a missing button throws, and the label's double space must
        // match exactly.
        widget("Type:  Create Mixing");
    }

    @Test
    void reloadDropsCachedDataAndRebuildsTheOpenScreen() throws IOException {
        run("/kubejsstudio recipes");
        assertFalse(GameState.recipeIds().contains("h8:reloaded"));
        // The first child is kept so the test can later check that reload built a new one.
        Object widget = screen().children().get(0);
        Path file = Game.gameDir().resolve("saves/world/datapacks/h8/data/h8/recipe/reloaded.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[\"minecraft:stick\"],"
                + "\"result\":{\"id\":\"minecraft:stone\"}}");
        Game.input("/reload");
        assertTrue(GameState.recipeIds().contains("h8:reloaded"));
        // A different first child shows that the open screen was rebuilt rather than kept.
        assertNotSame(widget, screen().children().get(0));
        Files.delete(file);
    }

    @Test
    void leavingTheWorldDropsItsMemory() {
        run("/kubejsstudio recipes");
        Screen hub = screen();
        // A change is queued so that leaving has something to drop.
        Workspace.INSTANCE.add(new RemoveRecipe("minecraft:stick", Backend.DATAPACK));
        Game.input("leave");
        Game.input("join");
        assertTrue(Workspace.INSTANCE.pending().isEmpty());
        run("/kubejsstudio recipes");
        // A new screen instance shows that the old hub was not reused after rejoining.
        assertNotSame(hub, screen());
    }

    @Test
    void jeiEditButtonLoadsTheRecipeInCreativeOnly() {
        // Survival runs first, so the creative pass proves the button works and the survival pass
        // proves it is blocked.
        for (String mode : new String[] {"survival", "creative"}) {
            Game.input("/gamemode " + mode);
            run("jei minecraft:stick");
            // The view is 118 x 54 in the middle; its one button sits right of it at the bottom.
            click((screen().width - 118) / 2 + 126, (screen().height - 54) / 2 + 46);
            assertEquals(mode.equals("creative"), nameShown("stick"));
        }
    }

    @Test
    void emiEditButtonLoadsTheRecipeInCreativeOnly() {
        for (String mode : new String[] {"survival", "creative"}) {
            Game.input("/gamemode " + mode);
            run("emi minecraft:iron_block");
            // The display is 136 wide with its buttons; the edit button is the second, above EMI's own.
            click((screen().width - 136) / 2 + 129, (screen().height - 54) / 2 + 34);
            assertEquals(mode.equals("creative"), nameShown("iron_block"));
        }
    }

    @Test
    void filesAutosaveLeavesAFileChangedOnDiskToSave() throws IOException {
        Path file = Game.gameDir().resolve("h8_auto.txt");
        Files.writeString(file, "a");
        // Expanded, so the explorer's filter box is there to click.
        Prefs.filesExplorerCollapsed = false;
        run("/kubejsstudio files");
        AbstractWidget filter = widget("filter");
        click(filter.getX() + 5, filter.getY() + 5);
        Game.input("type h8_auto");
        // The file's row under the filter, then the editor under the Save button.
        click(filter.getX() + 30, filter.getY() + 26);
        click(widget("Save").getX(), filter.getY() + 60);
        Game.input("type b");
        Game.input("key ESCAPE");
        FileTime read = Files.getLastModifiedTime(file);
        // Back-dating by 5 s makes the file look changed on disk, and the test expects autosave to
        // leave it alone ("a").
        Files.setLastModifiedTime(file, FileTime.fromMillis(read.toMillis() - 5000));
        Game.input("tick 100");
        assertEquals("a", Files.readString(file));
        // With the original time restored, autosave is expected to write the edited text "ab".
        Files.setLastModifiedTime(file, read);
        Game.input("tick 100");
        assertEquals("ab", Files.readString(file));
        Files.delete(file);
    }

    @Test
    void uiScaleKeepsToTheWindow() {
        assertEquals(4, UiScale.maxFixed(1920, 1080));
        // assertEquals on floats compares exactly, so 4 / 3f must match the same float arithmetic.
        assertEquals(1f, UiScale.factor(0, 2, 9f, 3, 4));
        assertEquals(4 / 3f, UiScale.factor(1, 9, 9f, 3, 4));
        assertEquals(1 / 3f, UiScale.factor(2, 2, 0f, 3, 4));
    }

    @Test
    void dataIngredientWrapsAndUnwraps() {
        // Alternatives plus data components with strict set; as reads back the resulting string,
        // and base, data and strict recover each part.
        var built = DataIngredient.build("minecraft:stone|#minecraft:logs", "{\"minecraft:damage\":2}", true);
        var comp = DataIngredient.as(built.toString());
        assertEquals("[\"minecraft:stone\",\"#minecraft:logs\"]", DataIngredient.base(comp).toString());
        assertEquals("{\"minecraft:damage\":2}", DataIngredient.data(comp));
        assertTrue(DataIngredient.strict(comp));
        // A plain item object is not in the wrapped form, so as returns null; malformed component
        // JSON makes build return null.
        assertNull(DataIngredient.as("{\"item\":\"minecraft:stone\"}"));
        assertNull(DataIngredient.build("minecraft:stone", "{oops", false));
        // Whitespace around {} still counts as empty, while malformed JSON does not; a tag can
        // take data, but an array cannot.
        assertTrue(DataIngredient.isEmpty(" {} ") && !DataIngredient.isEmpty("{oops"));
        assertTrue(DataIngredient.canAttach("#minecraft:logs") && !DataIngredient.canAttach("[\"a\"]"));
    }
}
