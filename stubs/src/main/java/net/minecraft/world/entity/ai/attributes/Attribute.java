// Stand-in for Minecraft's Attribute: a numeric entity attribute (the mod reads only its registry id).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
