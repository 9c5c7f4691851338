// Stand-in for Minecraft's ResourceManager: the data files of the enabled packs, later packs on top.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {

    /** The topmost file of each id under "data/<ns>/<path>/" (ids keep the path, e.g. minecraft:recipe/stick.json). */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    /** Every pack's file of each id, bottom pack first. */
    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);
}
