// Stand-in for Minecraft's TextureManager: textures by id; classpath ones (assets/<ns>/<path>) load on first use.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** Registers under a fresh id "minecraft:dynamic/<name>_<n>". */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        textures.put(id, texture);
        return id;
    }

    public void release(ResourceLocation id) {
        DynamicTexture t = textures.remove(id);
        if (t != null) t.close();
    }

    /** The texture; an unknown id is read from the classpath, or is the magenta-black missing texture. */
    public DynamicTexture getTexture(ResourceLocation id) {
        return textures.computeIfAbsent(id, TextureManager::load);
    }

    private static DynamicTexture load(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Only the classpath is searched here, while Minecraft reads the id through its resource
        // manager, so resource packs can supply it.
        try (InputStream in = (cl != null ? cl : TextureManager.class.getClassLoader()).getResourceAsStream(path)) {
            if (in != null) return new DynamicTexture(NativeImage.read(in));
        } catch (IOException e) {
            System.out.println("[TextureManager] cannot read " + path + ": " + e.getMessage());
        }
        BufferedImage missing = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) missing.setRGB(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        return new DynamicTexture(new NativeImage(missing));
    }
}
