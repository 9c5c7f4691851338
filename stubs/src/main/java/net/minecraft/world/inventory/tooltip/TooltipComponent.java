// Stand-in for Minecraft's TooltipComponent: extra (non-text) tooltip data.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
