// Stand-in for LDLib2's HoverTooltips: what the hovered element shows as its tooltip.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/** Text lines, else an item's tooltip; an optional image part; the font (null = the UI font). */
public record HoverTooltips(List<Component> lines, ItemStack stack, TooltipComponent image, Font font) {}
