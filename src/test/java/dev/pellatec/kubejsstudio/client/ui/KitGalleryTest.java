/*
 * Checks that the shift+K shortcut opens a studio screen with the accent of the theme saved in
 * preferences, even after the live palette has been switched back to dark. It saves latte, resets
 * the palette, closes any screen and sends the key, then saves dark again so later tests start
 * from dark.
 */
package dev.pellatec.kubejsstudio.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.screen.Theme;
import dev.pellatec.kubejsstudio.client.screen.Themes;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import stubs.game.Game;

class KitGalleryTest {

    @Test
    void shiftAndTheOpenKeyShowTheKitGalleryInTheSavedTheme() {
        Game.start(Path.of("target", "test-game"), "create");
        Themes.select("catppuccin-latte");
        // Read while latte is selected, so it holds that theme's accent for the final comparison.
        int saved = Theme.ACCENT;
        Prefs.theme = "catppuccin-latte";
        Prefs.save();
        // A fresh start: the palette begins as dark until the preferences are read.
        Themes.select("dark");
        // With no screen open first, isStudioScreen below can only be true if the key press opened
        // one.
        Minecraft.getInstance().setScreen(null);
        Game.input("key K shift");
        assertTrue(StudioUi.isStudioScreen());
        assertEquals(saved, Theme.ACCENT);
        Prefs.theme = "dark";
        Prefs.save();
        Themes.select("dark");
    }
}
