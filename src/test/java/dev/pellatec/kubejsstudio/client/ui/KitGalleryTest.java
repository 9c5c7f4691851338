package dev.pellatec.kubejsstudio.client.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import stubs.game.Game;

class KitGalleryTest {

    @Test
    void shiftAndTheOpenKeyShowTheKitGallery() {
        Game.start(Path.of("target", "test-game"), "create");
        Minecraft.getInstance().setScreen(null);
        Game.input("key K shift");
        assertTrue(StudioUi.isStudioScreen());
    }
}
