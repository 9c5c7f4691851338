// Stand-in for JEI's IModPlugin: a plugin, called by JEI at registration.
package mezz.jei.api;

import mezz.jei.api.registration.IAdvancedRegistration;

import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {

    ResourceLocation getPluginUid();

    default void registerAdvanced(IAdvancedRegistration registration) {
    }
}
