package dev.pellatec.kubejsstudio.mixin;

import com.lowdragmc.lowdraglib2.client.font.GlyphBucket;

import dev.pellatec.kubejsstudio.client.ui.StudioUi;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a Studio screen is open, LDLib's glyph bucket selection always returns bucket 0
 * instead of choosing one from the pose.
 */
@Mixin(value = GlyphBucket.class, remap = false)
public class GlyphBucketMixin {

    /**
     * Cancelling at HEAD means LDLib's pose-based choice never runs on Studio screens. On other
     * screens the original method runs unchanged.
     */
    @Inject(method = "select", at = @At("HEAD"), cancellable = true)
    private static void kjs$studioDistanceField(Matrix4f pose, CallbackInfoReturnable<Integer> cir) {
        if (StudioUi.isStudioScreen()) cir.setReturnValue(0);
    }
}
