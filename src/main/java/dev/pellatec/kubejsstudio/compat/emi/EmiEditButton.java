package dev.pellatec.kubejsstudio.compat.emi;

import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.ButtonWidget;
import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * The edit button as an EMI widget. Outside Creative it reports empty bounds and draws nothing,
 * so it is neither visible nor clickable.
 */
public final class EmiEditButton extends ButtonWidget {

    /** On-screen size of the button. */
    public static final int SIZE = 12;

    /** Vertical texture offset of the icon. */
    private static final int TEXTURE_V = 16;

    public EmiEditButton(ResourceLocation id, int x, int y) {
        // The icon is read from u 0, v TEXTURE_V of the shared texture. The button is always
        // enabled; visibility is decided only by the overrides below.
        super(x, y, SIZE, SIZE, 0, TEXTURE_V, StudioRecipeEdit.ICON, () -> true, (mx, my, button) -> StudioRecipeEdit.open(id));
    }

    @Override
    public Bounds getBounds() {
        // Empty bounds outside Creative make the button unclickable as well as invisible. The
        // check runs per call, so mode changes apply immediately.
        return StudioRecipeEdit.creative() ? super.getBounds() : Bounds.EMPTY;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        if (StudioRecipeEdit.creative()) super.render(graphics, mouseX, mouseY, delta);
    }

    @Override
    public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
        // Built unconditionally; outside Creative the empty bounds mean it is never hovered.
        return List.of(ClientTooltipComponent.create(StudioRecipeEdit.TOOLTIP.getVisualOrderText()));
    }
}
