// Stand-in for the game's GuiGraphics: draws into a BufferedImage with headless AWT.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Paints fills and text into a BufferedImage with AWT, scaled by the image's pixels per GUI pixel,
 * in place of the game's GPU drawing, and records each visible drawn string, which the game's
 * GuiGraphics does not do.
 */
public class GuiGraphics {
    private final BufferedImage image;
    private final int scale;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    /** Active clip rectangles in GUI pixels; the top one is already cut by those below it. */
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> drawnStrings = new ArrayList<>();

    public GuiGraphics(BufferedImage image, int scale) {
        this.image = image;
        this.scale = scale;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** One entry per drawn string, "x,y text", in GUI pixels after the pose. */
    public List<String> drawnStrings() {
        return drawnStrings;
    }

    /**
     * Derived from the image size divided by the scale, where the game uses the window's
     * GUI-scaled size; a 1280-pixel-wide image at scale 2 gives 640.
     */
    public int guiWidth() {
        return image.getWidth() / scale;
    }

    public int guiHeight() {
        return image.getHeight() / scale;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Color tinted = tint(color);
        if (tinted.getAlpha() == 0) return;
        prepare();
        g.setColor(tinted);
        g.fill(new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) {
            area = area.intersection(scissors.peek());
            if (area.isEmpty()) area = new Rectangle(area.x, area.y, 0, 0);
        }
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** A plain 16x16 placeholder square, coloured from the item's name. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        int rgb = stack.getHoverName().getString().hashCode() & 0xFFFFFF;
        fill(x, y, x + 16, y + 16, 0xFF000000 | (rgb >> 1 & 0x7F7F7F));
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | (rgb | 0x404040));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    /** Draws the text with its top-left at x,y; returns the x where the text ends. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null || text.isEmpty()) return x;
        int width = font.width(text);
        // An alpha below 4 counts as opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (dropShadow) {
            int rgb = color & 0xFFFFFF;
            int shadow = (color & 0xFF000000) | ((rgb >> 16 & 0xFF) / 4 << 16) | ((rgb >> 8 & 0xFF) / 4 << 8) | (rgb & 0xFF) / 4;
            paintText(font, text, x + 1, y + 1, shadow);
        }
        paintText(font, text, x, y, color);
        if (isVisible(x, y, width, font.lineHeight)) {
            drawnStrings.add(Math.round(pose.transformX(x)) + "," + Math.round(pose.transformY(y)) + " " + text);
        }
        return x + width + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    private void paintText(Font font, String text, int x, int y, int color) {
        Color tinted = tint(color);
        if (tinted.getAlpha() == 0) return;
        prepare();
        g.setColor(tinted);
        g.setFont(font.awtFont);
        g.drawString(text, (float) x, y + Font.BASELINE);
    }

    /** Whether a GUI box at x,y (before the pose) lands inside the image and the scissor. */
    private boolean isVisible(int x, int y, int width, int height) {
        Rectangle2D box = new Rectangle2D.Double(pose.transformX(x), pose.transformY(y),
                width * pose.scaleX(), height * pose.scaleY());
        Rectangle area = scissors.isEmpty() ? new Rectangle(0, 0, guiWidth(), guiHeight())
                : scissors.peek().intersection(new Rectangle(0, 0, guiWidth(), guiHeight()));
        return !area.isEmpty() && box.intersects(area);
    }

    /** Sets the clip (scissor, in screen pixels) and the transform (image scale times pose). */
    private void prepare() {
        g.setTransform(new AffineTransform());
        if (scissors.isEmpty()) {
            g.setClip(null);
        } else {
            Rectangle area = scissors.peek();
            g.setClip(area.x * scale, area.y * scale, area.width * scale, area.height * scale);
        }
        g.setTransform(new AffineTransform(scale * pose.scaleX(), 0, 0, scale * pose.scaleY(),
                scale * pose.transformX(0), scale * pose.transformY(0)));
    }

    /** Multiplies the ARGB colour by the shader colour. */
    private static Color tint(int color) {
        float[] shader = RenderSystem.getShaderColor();
        return new Color(channel(color >> 16, shader[0]), channel(color >> 8, shader[1]),
                channel(color, shader[2]), channel(color >>> 24, shader[3]));
    }

    private static int channel(int value, float factor) {
        return Math.max(0, Math.min(255, Math.round((value & 0xFF) * factor)));
    }
}
