// Stand-in for Minecraft's GuiGraphics: draws into a BufferedImage (Java2D) with a pose stack, scissor stack and tooltips on top.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final BufferedImage target;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    /** Tooltips, drawn last so they sit above everything else. */
    private final List<Runnable> deferred = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, BufferedImage target) {
        this.minecraft = minecraft;
        this.target = target;
        this.g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setComposite(AlphaComposite.SrcOver);
    }

    public int guiWidth() {
        return target.getWidth();
    }

    public int guiHeight() {
        return target.getHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /** Sets the clip (device space) and the pose transform before a drawing call. */
    private Graphics2D prepare() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
        g.setTransform(transform());
        return g;
    }

    private AffineTransform transform() {
        Matrix4f m = pose.last().pose();
        return new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31());
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare().setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Returns the x just past the text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        int c = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (dropShadow) glyphs(font, text, x + 1, y + 1, c, true);
        glyphs(font, text, x, y, c, false);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    /** One glyph per cell of {@link Font#ADVANCE}, in the style's font set; a style colour replaces the RGB, the alpha stays. */
    private void glyphs(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        Graphics2D g2 = prepare();
        int[] cell = {0};
        text.accept((index, style, cp) -> {
            g2.setFont(font.face(style));
            int argb = (color & 0xFF000000) | (style.getColor() != null ? style.getColor() : color & 0xFFFFFF);
            if (shadow) argb = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            g2.setColor(new Color(argb, true));
            g2.drawString(new String(Character.toChars(cp)), x + cell[0]++ * Font.ADVANCE, y + 7);
            return true;
        });
    }

    /** An item as a 16x16 tile with the initial of its id. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        // A tile coloured by the hash of the item id's path, with its upper-cased first letter,
        // stands in for the item's model, which Minecraft renders instead.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String name = id == null ? "?" : id.getPath();
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.45f, 0.6f);
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
        renderOutline(x + 1, y + 1, 14, 14, 0xFF000000 | (rgb >> 1 & 0x7F7F7F));
        drawString(minecraft.font, name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT), x + 5, y + 4, 0xFFFFFFFF, true);
    }

    /** The stack size at the bottom right, when it is not 1. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty() || stack.getCount() == 1) return;
        // Only the count is drawn here, unlike Minecraft, which also draws the durability bar and
        // the cooldown overlay.
        String s = String.valueOf(stack.getCount());
        drawString(font, s, x + 17 - font.width(s), y + 9, 0xFFFFFFFF, true);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle2D r = transform().createTransformedShape(new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1)).getBounds2D();
        Rectangle2D top = scissors.peek();
        if (top != null) r = r.createIntersection(top);
        scissors.push(r);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Draws the region (u, v, uWidth, vHeight) of a texture of size (textureWidth, textureHeight) into (x, y, width, height). */
    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage img = minecraft.getTextureManager().getTexture(atlas).getPixels().asBufferedImage();
        if (img == null) return;
        double sx = img.getWidth() / (double) textureWidth, sy = img.getHeight() / (double) textureHeight;
        prepare().drawImage(img, x, y, x + width, y + height, (int) (uOffset * sx), (int) (vOffset * sy),
                (int) ((uOffset + uWidth) * sx), (int) ((vOffset + vHeight) * sy), null);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderTooltipInternal(font, List.of(ClientTooltipComponent.create(text.getVisualOrderText())), x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        renderTooltip(font, List.of(stack.getHoverName()), Optional.empty(), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        renderTooltipInternal(font, lines.stream().map(c -> ClientTooltipComponent.create(c.getVisualOrderText())).toList(), x, y);
    }

    /** The tooltip image is not drawn here; the lines are. */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        renderTooltipInternal(font, lines.stream().map(c -> ClientTooltipComponent.create(c.getVisualOrderText())).toList(), x, y);
    }

    /** A tooltip box beside (x, y), kept inside guiWidth()/guiHeight(), drawn when the frame is flushed. */
    public void renderTooltipInternal(Font font, List<ClientTooltipComponent> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int w = 0, h = lines.size() > 1 ? 2 : 0;
        for (ClientTooltipComponent c : lines) {
            w = Math.max(w, c.getWidth(font));
            h += c.getHeight();
        }
        int hh = h - 2;
        int tx = x + 12, ty = y - 12;
        if (tx + w > guiWidth()) tx = Math.max(x - 24 - w, 4);
        if (ty + hh + 3 > guiHeight()) ty = guiHeight() - hh - 3;
        int fx = tx, fy = ty, fw = w;
        Matrix4f at = new Matrix4f(pose.last().pose());
        deferred.add(() -> {
            pose.pushPose();
            pose.last().pose().set(at);
            fill(fx - 3, fy - 4, fx + fw + 3, fy + hh + 4, 0xF0100010);
            fill(fx - 4, fy - 3, fx + fw + 4, fy + hh + 3, 0xF0100010);
            renderOutline(fx - 3, fy - 3, fw + 6, hh + 6, 0x805000FF);
            int cy = fy;
            for (int i = 0; i < lines.size(); i++) {
                lines.get(i).renderImage(font, fx, cy, this);
                cy += lines.get(i).getHeight() + (i == 0 ? 2 : 0);
            }
            pose.popPose();
        });
    }

    /** Draws what was deferred (tooltips) on top. */
    public void flush() {
        scissors.clear();
        for (int i = 0; i < deferred.size(); i++) deferred.get(i).run();
        deferred.clear();
    }
}
