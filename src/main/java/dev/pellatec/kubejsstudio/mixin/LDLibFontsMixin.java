package dev.pellatec.kubejsstudio.mixin;

import com.lowdragmc.lowdraglib2.gui.LDLibFonts;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@link LDLibFonts#font()} return Minecraft's vanilla font when the "Vanilla text"
 * setting is on and a Studio screen is open.
 *
 * <p>Other screens keep LDLib's own font.
 */
@Mixin(value = LDLibFonts.class, remap = false)
public class LDLibFontsMixin {

    @Inject(method = "font", at = @At("HEAD"), cancellable = true)
    private static void kjs$studioVanillaFont(CallbackInfoReturnable<Font> cir) {
        // Both conditions are read on every call, so toggling the setting or leaving Studio
        // switches fonts without a restart.
        if (Settings.vanillaText() && StudioUi.isStudioScreen()) {
            // Cancelling at HEAD skips LDLib's font lookup entirely.
            cir.setReturnValue(Minecraft.getInstance().font);
        }
    }
}
