package dev.pellatec.kubejsstudio.mixin.emi;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.screen.RecipeDisplay;
import dev.emi.emi.screen.WidgetGroup;
import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;
import dev.pellatec.kubejsstudio.compat.emi.EmiEditButton;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds an edit button to EMI's recipe display for recipes that are editable,
 * placing it in the next free slot of the right-hand button grid and widening
 * that area when the extra button needs another column.
 */
@Mixin(value = RecipeDisplay.class, remap = false)
public abstract class RecipeDisplayMixin {
    private static final int STEP = 14;

    @Shadow @Final public EmiRecipe recipe;
    @Shadow @Final private int height;
    @Shadow @Final private int width;
    @Shadow private List<?> rightButtons;
    @Shadow private int rows;

    /**
     * This runs after EMI has sized the grid, so only the extra column is added on top of its
     * result.
     */
    @Inject(method = "getRightWidth", at = @At("RETURN"), cancellable = true)
    private void kubejsstudio$reserveSlot(CallbackInfoReturnable<Integer> cir) {
        if (kubejsstudio$editableId() == null) {
            return;
        }
        // Difference between the grid width for the existing buttons and for one more.
        int n = this.rightButtons.size();
        // The ceiling of n / rows gives the column count, and the max keeps zero buttons at width
        // 0. With rows 2 and n 3, both widths are 27 and nothing is added. With n 4 they are 27
        // and 41, so 14 is added.
        int have = Math.max(0, ((n + this.rows - 1) / this.rows) * STEP - 1);
        int need = Math.max(0, ((n + this.rows) / this.rows) * STEP - 1);
        cir.setReturnValue(cir.getReturnValue() + need - have);
    }

    @Inject(method = "getWidgets", at = @At("RETURN"))
    private void kubejsstudio$addEditButton(int x, int y, int w, int h,
            CallbackInfoReturnable<WidgetGroup> cir) {
        ResourceLocation id = kubejsstudio$editableId();
        if (id == null) {
            return;
        }
        // Slot n of the button grid: column n / rows, row n % rows counted up from the bottom.
        int n = this.rightButtons.size();
        int spacing = Math.min(8, this.height + 8 - Math.min(this.rows, n) * STEP - 2);
        int bottom = this.height + 4 - EmiEditButton.SIZE - spacing / 2;
        cir.getReturnValue().add(new EmiEditButton(id, this.width + 5 + (n / this.rows) * STEP,
                bottom - (n % this.rows) * STEP));
    }

    /**
     * Null when there is no recipe or it is not editable; both injections then leave EMI's layout
     * untouched.
     */
    private ResourceLocation kubejsstudio$editableId() {
        if (this.recipe == null) {
            return null;
        }
        ResourceLocation id = this.recipe.getId();
        return StudioRecipeEdit.editable(id) ? id : null;
    }
}
