package dev.pellatec.kubejsstudio.mixin;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adapts vanilla tooltips on Studio screens. When a UI font is configured, every tooltip line is
 * copied with that font. During Studio's scaled pass, {@code guiWidth}/{@code guiHeight} report
 * Studio's view size so tooltips lay out in the Studio view space.
 *
 * <p>Outside Studio screens the tooltip lines are left untouched.
 */
@Mixin(GuiGraphics.class)
public class GuiGraphicsMixin {

    /** Every tooltip line switched to the configured Studio UI font. */
    @ModifyVariable(
            method = {
                    "renderTooltip(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;II)V",
                    "renderComponentTooltip(Lnet/minecraft/client/gui/Font;Ljava/util/List;II)V"
            },
            at = @At("HEAD"),
            argsOnly = true
    )
    private List<Component> kjs$studioTooltipFont(List<Component> lines) {
        // Resolved on every tooltip call. null means no UI font is configured, and the original
        // list is returned as is.
        ResourceLocation font = Settings.font(Settings.uiFont);
        if (font == null || !StudioUi.isStudioScreen()) return lines;
        // Each line is copied so the caller's components keep their style. The cast pins the
        // UnaryOperator overload of withStyle. The returned list is unmodifiable.
        return lines.stream()
                .<Component>map(line -> line.copy().withStyle((UnaryOperator<Style>) style -> style.withFont(font)))
                .toList();
    }

    /** Reports Studio's view size while in the scaled pass. */
    @Inject(method = "guiWidth", at = @At("HEAD"), cancellable = true)
    private void kjs$studioGuiWidth(CallbackInfoReturnable<Integer> cir) {
        // Only during the scaled pass. Vanilla tooltip placement keeps tooltips inside
        // guiWidth/guiHeight, so they stay within Studio's view rather than the window's.
        if (StudioUi.inScaledPass()) cir.setReturnValue(StudioUi.viewWidth());
    }

    @Inject(method = "guiHeight", at = @At("HEAD"), cancellable = true)
    private void kjs$studioGuiHeight(CallbackInfoReturnable<Integer> cir) {
        // Same as guiWidth, for the vertical bound.
        if (StudioUi.inScaledPass()) cir.setReturnValue(StudioUi.viewHeight());
    }
}
