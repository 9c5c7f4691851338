package dev.pellatec.kubejsstudio;

import dev.pellatec.kubejsstudio.client.KubeJSStudioClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The mod's entry point. Everything it does is client-side. */
@Mod(value = "kubejsstudio", dist = Dist.CLIENT)
public final class KubeJSStudio {

    public KubeJSStudio(IEventBus modBus) {
        KubeJSStudioClient.init(modBus);
    }
}
