/*
 * Sets the studio's settings through static fields, opens the kit gallery with shift+K and
 * compares the state before and after: the font LDLib hands out, the glyph bucket picked for a 2x
 * pose, the fonts of text drawn in one frame and the width a tooltip is fitted to. The settings
 * are reset and the screen closed at the end so later tests start from defaults.
 */
package dev.pellatec.kubejsstudio.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.client.font.GlyphBucket;
import com.lowdragmc.lowdraglib2.gui.LDLibFonts;

import dev.pellatec.kubejsstudio.client.Settings;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import stubs.game.Game;

/** The studio's LDLib screens (here the kit gallery) with a UI font, Vanilla text and a custom scale. */
class StudioScreenMixinsTest {

    @Test
    void studioScreensTakeTheUiFontVanillaTextAndTheScaledView() throws Exception {
        Game.start(Path.of("target", "test-game"), "create");
        Minecraft mc = Minecraft.getInstance();
        // Set through reflection, with null as the target since it is a static field.
        Field vanillaText = Settings.class.getDeclaredField("vanillaText");
        vanillaText.setAccessible(true);
        vanillaText.setBoolean(null, true);
        Settings.uiFont = "minecraft:uniform";
        // Mode 2 with a custom 1.25 is the scale the tooltip check below expects to shrink the
        // 640-wide frame to 512.
        Settings.guiScaleMode = 2;
        Settings.guiScaleCustom = 1.25f;
        mc.setScreen(null);
        // Before the studio opens, LDLib keeps its own font and a 2x pose gets bucket 1, which is
        // the GlyphBucket stub's log2 of 2 rounded up; once it opens, LDLib uses Minecraft's font
        // and the same pose gets bucket 0.
        assertNotSame(mc.font, LDLibFonts.font());
        assertEquals(1, GlyphBucket.select(new Matrix4f().scale(2f)));
        Game.input("key K shift");
        assertSame(mc.font, LDLibFonts.font());
        assertEquals(0, GlyphBucket.select(new Matrix4f().scale(2f)));
        // A frame with the pointer over the first slot (15, 40 in the view): its tooltip's width and text fonts.
        Game.input("scroll 19 50 0");
        Set<ResourceLocation> fonts = new HashSet<>();
        // A one-element array lets the anonymous class below record the width.
        int[] tooltipWidth = {0};
        GuiGraphics frame = new GuiGraphics(mc, new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB)) {
            @Override
            public void renderTooltipInternal(Font font, List<ClientTooltipComponent> lines, int x, int y) {
                // guiWidth is read as the tooltip draws, so it shows the view size in effect at
                // that moment.
                tooltipWidth[0] = guiWidth();
                super.renderTooltipInternal(font, lines, x, y);
            }

            @Override
            public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                // Every character's style font is collected, so any run of text in the UI font is
                // found.
                text.accept((i, style, cp) -> fonts.add(style.getFont()));
                return super.drawString(font, text, x, y, color, shadow);
            }
        };
        mc.screen.render(frame, 19, 50, 0f);
        // Finishes any buffered drawing before the asserts read what was recorded.
        frame.flush();
        assertTrue(fonts.contains(ResourceLocation.parse("minecraft:uniform")));
        // 640 / 1.25: the tooltip keeps inside the studio's view, not the window's.
        assertEquals(512, tooltipWidth[0]);

        vanillaText.setBoolean(null, false);
        Settings.uiFont = "";
        Settings.guiScaleMode = 0;
        mc.setScreen(null);
    }
}
