// Stand-in for Minecraft's Button: a widget that runs its OnPress when clicked or when Enter/Space hits it focused.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        // The narration factory is dropped, so this stub gives no narration.
        this.onPress = onPress;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || !(keyCode == 257 || keyCode == 32 || keyCode == 335)) return false;
        onPress();
        return true;
    }

    /** A grey box with the message centred. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        // Flat fills and an outline stand in for Minecraft's button textures, and a long message
        // is cut off rather than scrolled.
        graphics.fill(x, y, x + width, y + height, !active ? 0xFF2A2A2A : isHoveredOrFocused() ? 0xFF7A7A7A : 0xFF5A5A5A);
        graphics.renderOutline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFF000000);
        Font font = Minecraft.getInstance().font;
        String text = font.plainSubstrByWidth(getMessage().getString(), width - 4);
        graphics.drawString(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }
}
