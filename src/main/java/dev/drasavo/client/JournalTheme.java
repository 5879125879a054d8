/*
 * Static drawing helpers that build the journal screens out of stacked filled rectangles: cloth
 * cover, spine, brass clasps and ribbon, paper pages, tabs, cards, buttons, seals and item icons.
 * Each helper takes a top-left position, a size and an opacity. The palette constants are plain
 * RGB values that pass through argb, usually with per-layer multipliers, so shadows and highlights
 * fade along with the element. Within each helper, later fills paint over earlier ones, so the
 * order of calls sets the layering.
 */
package dev.drasavo.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Shared paper/cloth/brass rendering helpers for the journal screens. */
final class JournalTheme {
    /**
     * drawClothCover, drawWheatMark, drawPaperPanel and drawItemSeal draw nothing at or below this
     * value. The other helpers have no such check and, since argb keeps alpha at least 4, they
     * still paint very faint pixels.
     */
    static final float MIN_VISIBLE_OPACITY = 0.02F;

    /**
     * Palette colors carry no alpha bits and must go through argb before being passed to fill.
     */
    static final int PAPER = 0xD8C292;
    static final int PAPER_LIGHT = 0xE5D1A5;
    static final int TEXT = 0x3E2E20;
    static final int BODY = 0x4C3824;
    static final int BORDER = 0x3A291D;
    static final int INNER_BORDER = 0xA78452;
    static final int SEAM = 0x795735;
    static final int ACCENT = 0xA16532;
    static final int SEAL = 0xB5793F;
    static final int SEAL_INNER = 0xD6A664;
    static final int COVER_DARK = 0x202718;
    static final int COVER = 0x3E4A28;
    static final int COVER_LIGHT = 0x59663A;
    static final int BRASS_DARK = 0x704A22;
    static final int BRASS = 0xB5843D;
    static final int BRASS_LIGHT = 0xDFB45A;
    static final int RIBBON_DARK = 0x5D1F1C;
    static final int RIBBON = 0x92342D;

    private JournalTheme() {
    }

    /**
     * Draws an offset drop shadow at 42% of the opacity, a dark border, a cover fill inset by 2
     * px, a one-pixel highlight near the top and a shade line near the bottom, then the stitch
     * rows.
     */
    static void drawClothCover(GuiGraphics graphics, int x, int y, int width, int height, float opacity) {
        if (opacity <= MIN_VISIBLE_OPACITY) return;
        graphics.fill(x + 3, y + 5, x + width + 5, y + height + 7, argb(0x000000, opacity * 0.42F));
        graphics.fill(x, y, x + width, y + height, argb(COVER_DARK, opacity));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, argb(COVER, opacity));
        graphics.fill(x + 3, y + 3, x + width - 3, y + 4, argb(COVER_LIGHT, opacity * 0.88F));
        graphics.fill(x + 3, y + height - 4, x + width - 3, y + height - 3, argb(COVER_DARK, opacity * 0.82F));
        // Stitches repeat every 11 px along the top and bottom, with the bottom ones shifted 5 px
        // right. For width 40 the top stitches land at x+8, x+19 and x+30, and x+41 fails the x+33
        // bound.
        for (int stitchX = x + 8; stitchX < x + width - 7; stitchX += 11) {
            graphics.fill(stitchX, y + 4, stitchX + 1, y + 6, argb(COVER_LIGHT, opacity * 0.34F));
            graphics.fill(stitchX + 5, y + height - 6, stitchX + 7, y + height - 5, argb(COVER_DARK, opacity * 0.55F));
        }
        // Side stitches repeat every 13 px, with the right-hand ones 4 px lower than the left.
        for (int stitchY = y + 10; stitchY < y + height - 9; stitchY += 13) {
            graphics.fill(x + 3, stitchY, x + 5, stitchY + 1, argb(COVER_LIGHT, opacity * 0.28F));
            graphics.fill(x + width - 5, stitchY + 4, x + width - 3, stitchY + 5, argb(COVER_DARK, opacity * 0.58F));
        }
    }

    /**
     * Layers a border, an inner fill, a light left edge line and a dark right edge line, then 3 px
     * brass stitches centered on width/2 every 10 px.
     */
    static void drawSpine(GuiGraphics graphics, int x, int y, int width, int height, float opacity) {
        graphics.fill(x, y, x + width, y + height, argb(COVER_DARK, opacity));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, argb(COVER, opacity));
        graphics.fill(x + 2, y + 4, x + 3, y + height - 4, argb(COVER_LIGHT, opacity * 0.72F));
        graphics.fill(x + width - 3, y + 4, x + width - 2, y + height - 4, argb(0x11170D, opacity * 0.70F));
        for (int stitchY = y + 10; stitchY < y + height - 8; stitchY += 10) {
            graphics.fill(x + width / 2 - 1, stitchY, x + width / 2 + 2, stitchY + 2, argb(BRASS, opacity * 0.7F));
        }
    }

    /**
     * The clasp plate reaches 6 px past the left and right edges, 5 px above the book and 6 px
     * below it (height + 11). The ribbon starts 3 px above the bottom edge at spineX + 1 and hangs
     * 12 px. Its last rows are filled only at two 2 px and 1 px prongs, leaving a dark notch
     * between them.
     */
    static void drawBookHardware(GuiGraphics graphics, int x, int y, int width, int height, int spineX, float opacity) {
        int plateX = x - 6;
        int plateY = y - 5;
        int plateWidth = width + 12;
        int plateHeight = height + 11;
        drawCornerClasp(graphics, plateX, plateY, plateWidth, plateHeight, false, false, opacity);
        drawCornerClasp(graphics, plateX, plateY, plateWidth, plateHeight, true, false, opacity);
        drawCornerClasp(graphics, plateX, plateY, plateWidth, plateHeight, false, true, opacity);
        drawCornerClasp(graphics, plateX, plateY, plateWidth, plateHeight, true, true, opacity);
        int ribbonX = spineX + 1;
        int ribbonY = y + height - 3;
        graphics.fill(ribbonX, ribbonY, ribbonX + 6, ribbonY + 12, argb(RIBBON_DARK, opacity));
        graphics.fill(ribbonX + 1, ribbonY, ribbonX + 5, ribbonY + 9, argb(RIBBON, opacity));
        graphics.fill(ribbonX + 1, ribbonY + 9, ribbonX + 3, ribbonY + 11, argb(RIBBON, opacity));
        graphics.fill(ribbonX + 4, ribbonY + 9, ribbonX + 5, ribbonY + 11, argb(RIBBON, opacity));
    }

    /**
     * A 10x14 px glyph in two brass tones: a stalk at x+5 from y+3 to y+14, a tip above it, and
     * grains that alternate left and right.
     */
    static void drawWheatMark(GuiGraphics graphics, int x, int y, float opacity) {
        if (opacity <= MIN_VISIBLE_OPACITY) return;
        graphics.fill(x + 5, y + 1, x + 7, y + 4, argb(BRASS_LIGHT, opacity));
        graphics.fill(x + 5, y + 3, x + 6, y + 14, argb(BRASS, opacity));
        graphics.fill(x + 2, y + 3, x + 5, y + 5, argb(BRASS_LIGHT, opacity));
        graphics.fill(x + 6, y + 5, x + 9, y + 7, argb(BRASS, opacity));
        graphics.fill(x + 1, y + 7, x + 5, y + 9, argb(BRASS, opacity));
        graphics.fill(x + 6, y + 9, x + 10, y + 11, argb(BRASS_LIGHT, opacity));
        graphics.fill(x + 3, y + 11, x + 5, y + 13, argb(BRASS_LIGHT, opacity));
    }

    /** Draws a bookmark tab in cover or ribbon cloth, nudged right when active. */
    static void drawSideTab(
            GuiGraphics graphics,
            Font font,
            Component label,
            int x,
            int y,
            int width,
            int height,
            boolean active,
            boolean primary,
            float opacity
    ) {
        // An active tab is pushed 3 px right. A primary tab uses ribbon cloth with a seal-colored
        // top strip, and the others use cover cloth with a cover-light strip.
        int drawX = x + (active ? 3 : 0);
        int fill = primary ? RIBBON : COVER;
        int top = primary ? SEAL : COVER_LIGHT;
        graphics.fill(drawX + 2, y + 3, drawX + width + 3, y + height + 3, argb(0x000000, opacity * 0.30F));
        graphics.fill(drawX, y, drawX + width, y + height, argb(BRASS_DARK, opacity));
        graphics.fill(drawX + 2, y + 2, drawX + width - 2, y + height - 2, argb(fill, opacity));
        graphics.fill(drawX + 2, y + 2, drawX + width - 2, y + 4, argb(top, opacity * 0.72F));
        graphics.fill(drawX + 3, y + height - 3, drawX + width - 3, y + height - 2, argb(BRASS_LIGHT, opacity * 0.48F));
        int color = argb(0xF3E5C5, opacity);
        // Centers the label by its measured width and by an assumed 8 px text height, using
        // integer division; a 30 px tab with a 20 px label starts it at drawX + 5.
        graphics.drawString(font, label, drawX + (width - font.width(label)) / 2, y + (height - 8) / 2, color, false);
    }

    /**
     * Draws an L-shaped corner made of a 12x4 and a 4x12 dark brass bar, each with a lighter inner
     * strip, plus a 2x2 knob 5 px in from both outer edges.
     */
    private static void drawCornerClasp(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean right,
            boolean bottom,
            float opacity
    ) {
        // The right and bottom flags anchor the bars to the far edges. For example, with right
        // true, x 0 and width 112, the horizontal bar spans 100 to 112 and the vertical bar starts
        // at 108.
        int horizontalX = right ? x + width - 12 : x;
        int horizontalY = bottom ? y + height - 4 : y;
        int verticalX = right ? x + width - 4 : x;
        int verticalY = bottom ? y + height - 12 : y;
        graphics.fill(horizontalX, horizontalY, horizontalX + 12, horizontalY + 4, argb(BRASS_DARK, opacity));
        graphics.fill(verticalX, verticalY, verticalX + 4, verticalY + 12, argb(BRASS_DARK, opacity));
        graphics.fill(horizontalX + 1, horizontalY + (bottom ? 1 : 0), horizontalX + 10, horizontalY + (bottom ? 3 : 2), argb(BRASS, opacity));
        graphics.fill(verticalX + (right ? 1 : 0), verticalY + 1, verticalX + (right ? 3 : 2), verticalY + 10, argb(BRASS, opacity));
        int knobX = right ? x + width - 7 : x + 5;
        int knobY = bottom ? y + height - 7 : y + 5;
        graphics.fill(knobX, knobY, knobX + 2, knobY + 2, argb(BRASS_LIGHT, opacity));
    }

    static void drawPaperPanel(GuiGraphics graphics, int x, int y, int width, int height, float opacity) {
        if (opacity <= MIN_VISIBLE_OPACITY) return;
        graphics.fill(x + 3, y + 4, x + width + 4, y + height + 5, argb(0x000000, opacity * 0.28F));
        graphics.fill(x, y, x + width, y + height, argb(BORDER, opacity));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, argb(PAPER, opacity));
        graphics.fill(x + 4, y + 4, x + width - 4, y + 5, argb(PAPER_LIGHT, opacity));
        graphics.fill(x + 5, y + 6, x + 6, y + height - 6, argb(INNER_BORDER, opacity));
        graphics.fill(x + 8, y + 6, x + 9, y + height - 6, argb(INNER_BORDER, opacity * 0.55F));
        // Binding dashes repeat every 9 px down the left strip, across the first inner border
        // line.
        for (int stitchY = y + 10; stitchY < y + height - 9; stitchY += 9) {
            graphics.fill(x + 4, stitchY, x + 8, stitchY + 2, argb(SEAM, opacity));
        }
        // Fixed speckle offsets are wrapped into the panel interior with floorMod, so a given
        // panel size always gets the same speckles. Math.max(1, ...) keeps the modulus positive
        // for tiny panels. For width 100 the modulus is 78, so mark {113, 23} lands at x + 10 +
        // 35.
        int[][] deterministicMarks = {{18, 8}, {43, 17}, {79, 7}, {113, 23}, {151, 11}, {187, 20}, {26, 47}, {67, 64}, {126, 52}, {174, 78}, {204, 43}, {94, 91}};
        for (int[] mark : deterministicMarks) {
            int markX = x + 10 + Math.floorMod(mark[0], Math.max(1, width - 22));
            int markY = y + 5 + Math.floorMod(mark[1], Math.max(1, height - 12));
            graphics.fill(markX, markY, markX + 1, markY + 1, argb(INNER_BORDER, opacity * 0.20F));
        }
        // Each step fills a 1 px column that runs from height - 2 - step down to height - 1.
        // Columns grow from 1 px at x + width - 9 to 8 px at x + width - 2, forming a light
        // triangle in the bottom-right corner.
        for (int step = 0; step < 8; step++) {
            graphics.fill(x + width - 9 + step, y + height - 2 - step, x + width - 8 + step, y + height - 1, argb(PAPER_LIGHT, opacity));
        }
    }

    /** Draws a compact wax seal so a real item stack can sit directly on the page. */
    static void drawItemSeal(GuiGraphics graphics, ItemStack stack, int x, int y, float opacity) {
        if (opacity <= MIN_VISIBLE_OPACITY) return;
        // Two overlapping rectangles, 28x24 and 24x28, form a border with notched corners. The
        // item is drawn at +6 so a 16 px icon sits centered in the 28 px seal (6 + 16 + 6).
        graphics.fill(x, y + 2, x + 28, y + 26, argb(BORDER, opacity));
        graphics.fill(x + 2, y, x + 26, y + 28, argb(BORDER, opacity));
        graphics.fill(x + 2, y + 3, x + 26, y + 25, argb(SEAL, opacity));
        graphics.fill(x + 5, y + 5, x + 23, y + 23, argb(SEAL_INNER, opacity));
        drawItem(graphics, stack, x + 6, y + 6, opacity);
    }

    /** Draws an item stack tinted by the given opacity; skipped when nearly invisible. */
    static void drawItem(GuiGraphics graphics, ItemStack stack, int x, int y, float opacity) {
        // Uses a higher cutoff of 0.08 than MIN_VISIBLE_OPACITY.
        if (stack.isEmpty() || opacity <= 0.08F) return;
        // The shader alpha fades the item render and must be reset to opaque white afterwards, or
        // every later draw would inherit the tint.
        RenderSystem.setShaderColor(1F, 1F, 1F, opacity);
        graphics.renderItem(stack, x, y);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    /**
     * Lays an opaque base, then a translucent green wash, then vertical hairlines every 28 px,
     * with fixed alphas and no opacity parameter. The loop starts at -height, so the lines' phase
     * depends on screen height; for height 240 the first visible line is at x = 12.
     */
    static void drawScreenBackdrop(GuiGraphics graphics, int width, int height) {
        graphics.fill(0, 0, width, height, 0xFF12150F);
        graphics.fill(0, 0, width, height, 0x7A26301D);
        for (int x = -height; x < width; x += 28) {
            graphics.fill(x, 0, x + 1, height, 0x163F4A2B);
        }
        graphics.fill(0, 0, width, 2, 0x6659663A);
        graphics.fill(0, height - 2, width, height, 0x99100D09);
    }

    static void drawInsetCard(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean selected,
            boolean hovered,
            float opacity
    ) {
        // Selection switches to a brass border, a darker fill and an accent bar, while hovering
        // only raises the fill's opacity from 0.82 to 0.96.
        int border = selected ? BRASS : INNER_BORDER;
        int fill = selected ? 0xD6BC83 : PAPER_LIGHT;
        graphics.fill(x + 2, y + 3, x + width + 2, y + height + 3, argb(0x000000, opacity * 0.22F));
        graphics.fill(x, y, x + width, y + height, argb(border, opacity));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, argb(fill, opacity * (hovered ? 0.96F : 0.82F)));
        graphics.fill(x + 4, y + 4, x + width - 4, y + 5, argb(PAPER_LIGHT, opacity));
        if (selected) graphics.fill(x + 4, y + height - 5, x + width - 4, y + height - 3, argb(ACCENT, opacity));
    }

    static void drawPaperButton(
            GuiGraphics graphics,
            Font font,
            Component label,
            int x,
            int y,
            int width,
            int height,
            boolean hovered,
            boolean active,
            float opacity
    ) {
        // The active state takes precedence over hover for both the border and the fill.
        int border = active ? RIBBON_DARK : BRASS_DARK;
        int fill = active ? RIBBON : (hovered ? COVER_LIGHT : COVER);
        graphics.fill(x + 1, y + 2, x + width + 1, y + height + 2, argb(0x000000, opacity * 0.26F));
        graphics.fill(x, y, x + width, y + height, argb(border, opacity));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, argb(fill, opacity));
        graphics.fill(x + 3, y + 3, x + width - 3, y + 4, argb(active ? SEAL : COVER_LIGHT, opacity * 0.78F));
        graphics.drawString(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2, argb(0xF3E5C5, opacity), false);
    }

    /**
     * A 5x5 dark square that starts 1 px left of x, with a 3x3 red center.
     */
    static void drawUnreadDot(GuiGraphics graphics, int x, int y, float opacity) {
        graphics.fill(x - 1, y, x + 4, y + 5, argb(RIBBON_DARK, opacity));
        graphics.fill(x, y + 1, x + 3, y + 4, argb(0xD84A3D, opacity));
    }

    /**
     * Opacity is floored at 0, scaled to 0–255 and rounded, then clamped to 4–255. So 0.5 gives
     * alpha 128, and 0 still gives 4. Only the low 24 bits of rgb are kept.
     */
    static int argb(int rgb, float opacity) {
        int alpha = Math.max(4, Math.min(255, Math.round(Math.max(0F, opacity) * 255F)));
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }
}
