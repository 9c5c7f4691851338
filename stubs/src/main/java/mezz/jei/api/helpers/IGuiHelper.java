// Stand-in for JEI's IGuiHelper: makes drawables.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.resources.ResourceLocation;

public interface IGuiHelper {

    /** A drawable of the region (u, v, width, height) of a texture. */
    IDrawable createDrawable(ResourceLocation texture, int u, int v, int width, int height);
}
