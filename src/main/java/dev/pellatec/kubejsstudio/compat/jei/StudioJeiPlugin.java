package dev.pellatec.kubejsstudio.compat.jei;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IAdvancedRegistration;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Soft JEI integration: adds Studio's edit button to JEI recipe views.
 *
 * <p>{@link EditButtons} references JEI's recipe button API, so it is only touched once the
 * installed JEI version is known to provide that API.
 */
@JeiPlugin
public class StudioJeiPlugin implements IModPlugin {

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("kubejsstudio", "jei");

    /** Lowest JEI version treated as having the recipe button API. */
    private static final ArtifactVersion BUTTON_API = new DefaultArtifactVersion("19.27.0.335");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerAdvanced(IAdvancedRegistration registration) {
        // When the check fails, nothing is registered and JEI shows no edit button.
        if (buttonApiPresent()) EditButtons.register(registration);
    }

    private static boolean buttonApiPresent() {
        return ModList.get().getModContainerById("jei")
                .map(c -> c.getModInfo().getVersion().compareTo(BUTTON_API) >= 0)
                .orElse(false);
    }
}
