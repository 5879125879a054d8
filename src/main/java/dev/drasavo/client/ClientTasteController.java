/*
 * Shows a card on the HUD each time a taste entry arrives, animates it in and out, and routes the
 * journal key to either dismissing that card or requesting the journal. The show methods make a
 * popup active at once or append it to a FIFO queue. tick advances the active popup by one tick
 * and pulls the next popup from the queue once the exit finishes. renderPopup reads the same
 * static state each frame and uses partialTick to smooth between ticks. renderPopupPreview draws
 * the same card, scaled into a viewport, from a fixed sample entry on a looping clock with no
 * queue.
 */
package dev.drasavo.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.drasavo.config.ClientConfig;
import dev.drasavo.data.DescriptionMode;
import dev.drasavo.data.TasteEntry;
import dev.drasavo.network.TasteNetwork;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class ClientTasteController {
    /**
     * Binding in the in-game conflict context, defaulting to J. handleKeyPresses consumes its
     * clicks, and its translated name appears in the popup footer.
     */
    public static final KeyMapping JOURNAL_KEY = new KeyMapping(
            "key.drasavo.open_journal",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.drasavo");
    /**
     * Single easing curve for entrance, exit and preview. Every duration and delay below is
     * measured in ticks, because the popup's age counts ticks and partialTick adds the fraction.
     */
    private static final CubicBezier EASE_OUT = new CubicBezier(0.23, 1.0, 0.32, 1.0);
    private static final float ENTER_DURATION = 4.8F;
    private static final float REDUCED_DURATION = 3.2F;
    private static final float EXIT_DURATION = 3.0F;
    /**
     * Content starts 0.8 ticks after the surface and runs for 4 ticks, so it is fully shown at 4.8
     * ticks. The seal runs from 1.4 to 4.6 ticks.
     */
    private static final float CONTENT_DELAY = 0.8F;
    private static final float CONTENT_DURATION = 4.0F;
    private static final float SEAL_DELAY = 1.4F;
    private static final float SEAL_DURATION = 3.2F;
    /**
     * Popups waiting behind the active one. They are added with addLast and taken with pollFirst,
     * so they show in arrival order.
     */
    private static final Deque<PopupTaste> QUEUE = new ArrayDeque<>();
    /**
     * Sample entry used only by the preview, so the card can be shown without a real taste.
     */
    private static final TasteEntry PREVIEW_ENTRY = new TasteEntry(
        ResourceLocation.parse("minecraft:pumpkin_pie"),
        TasteEntry.Complexity.STANDARD,
        "南瓜派的金黄饼面松软湿润，烤麦香裹着熟南瓜的柔甜缓缓散开。细密糕体一压便松开，温和香料气息让甜味更显暖润。",
        "The pumpkin pie's golden surface is soft and moist, with toasted grain wrapped around mellow pumpkin sweetness. Its fine crumb gives way easily, while gentle spices lend the finish a warm glow.",
            List.of("香甜", "绵密", "烤香"), true);
    /**
     * Popup on screen, either reading or exiting. Null means none is showing, and the next tick
     * tries the queue.
     */
    private static ActivePopup active;

    private ClientTasteController() {
    }

    public static void showTaste(TasteEntry entry) {
        showTaste(entry, Component.translatable("drasavo.popup.eyebrow"));
    }

    public static void showPersonalTaste(TasteEntry entry, int tasteCount) {
        // Clamps the count so that zero or a negative count reads "Tasting No. 1".
        int count = Math.max(1, tasteCount);
        showTaste(entry, ClientLanguage.component("第 " + count + " 次品尝", "Tasting No. " + count));
    }

    /**
     * While popups are disabled, arriving entries are dropped rather than queued.
     */
    private static void showTaste(TasteEntry entry, Component eyebrow) {
        if (!ClientConfig.POPUP_ENABLED.get()) {
            return;
        }
        PopupTaste popup = new PopupTaste(entry, eyebrow);
        if (active == null) {
            active = new ActivePopup(popup, readingTicks(entry));
        } else {
            QUEUE.addLast(popup);
        }
    }

    /**
     * Shows the popup only in classic mode and does nothing in any other mode.
     */
    public static void showClassicTaste(TasteEntry entry) {
        if (PersonalTasteController.mode() == DescriptionMode.CLASSIC) {
            showTaste(entry);
        }
    }

    public static void openJournal(List<TasteEntry> entries) {
        // In personal mode the given entries are ignored and the personal journal opens instead.
        if (PersonalTasteController.mode() == DescriptionMode.PERSONAL) {
            PersonalTasteController.openPersonalJournal(null);
            return;
        }
        Minecraft.getInstance().setScreen(new DrasaVoBookScreen(entries));
    }

    /**
     * Drops the active popup and the queued ones at once, with no exit animation.
     */
    public static void clearPopups() {
        active = null;
        QUEUE.clear();
    }

    public static void handleKeyPresses(Minecraft minecraft) {
        // Drains every pending click this tick. Clicks made while a screen is open are swallowed
        // here, so they cannot pile up and dismiss a popup later. With no popup shown, the click
        // asks the server for the journal.
        while (JOURNAL_KEY.consumeClick()) {
            if (minecraft.screen != null) {
                continue;
            }
            // dismissPopup also returns true for a popup that is already exiting. A click during
            // the fade therefore opens no journal.
            if (!dismissPopup()) {
                TasteNetwork.requestJournal();
            }
        }
    }

    /**
     * Runs once per client tick. Leaving the world clears everything. A newly started popup first
     * ages on the following tick. When the active popup finishes, the next one starts in the same
     * tick, so no blank tick falls between two popups.
     */
    public static void tick() {
        if (Minecraft.getInstance().level == null) {
            active = null;
            QUEUE.clear();
            return;
        }
        if (active == null) {
            startNext();
            return;
        }
        // Turning popups off mid-display drops the active popup and the queue.
        if (!ClientConfig.POPUP_ENABLED.get()) {
            active = null;
            QUEUE.clear();
            return;
        }
        active.tick();
        if (active.finished()) {
            active = null;
            startNext();
        }
    }

    public static void renderPopup(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.options.hideGui || !ClientConfig.POPUP_ENABLED.get()) {
            return;
        }

        Font font = minecraft.font;
        int maximumWidth = Math.max(150, screenWidth - 24);
        // Card width is 238 scaled by POPUP_SIZE, kept between 150 and the screen width minus 24.
        // For example, size 1.0 on a 320-wide screen gives 238, so text wraps at 214.
        int cardWidth = Math.min(maximumWidth, Math.max(150, (int) Math.round(238.0 * ClientConfig.POPUP_SIZE.get())));
        int textWidth = Math.max(1, cardWidth - 24);
        List<FormattedCharSequence> bodyLines = font.split(Component.literal(ClientLanguage.entryText(active.entry)), textWidth);
        String traitText = ClientLanguage.traits(active.entry.traits());
        List<FormattedCharSequence> traitLines = traitText.isEmpty() ? List.of() : font.split(Component.literal(traitText), textWidth);
        int cardHeight = popupHeight(bodyLines, traitLines);
        // A card taller than the screen minus 16 gets one retry at maximum width, where fewer
        // wrapped lines shorten it. After that it may still overflow.
        if (cardHeight > screenHeight - 16 && cardWidth < maximumWidth) {
            cardWidth = maximumWidth;
            textWidth = Math.max(1, cardWidth - 24);
            bodyLines = font.split(Component.literal(ClientLanguage.entryText(active.entry)), textWidth);
            traitLines = traitText.isEmpty() ? List.of() : font.split(Component.literal(traitText), textWidth);
            cardHeight = popupHeight(bodyLines, traitLines);
        }
        int[] position = popupPosition(screenWidth, screenHeight, cardWidth, cardHeight);
        int cardX = position[0];
        int cardY = position[1];
        boolean reducedMotion = ClientConfig.REDUCED_MOTION.get();

        float surfaceVisibility = active.surfaceVisibility(partialTick);
        // Drawing stops entirely once the surface is almost transparent, such as at the end of the
        // exit.
        if (surfaceVisibility <= JournalTheme.MIN_VISIBLE_OPACITY) {
            return;
        }
        // Content and seal are capped by the surface so they never look more opaque than the paper
        // behind them while it fades.
        float contentVisibility = Math.min(surfaceVisibility, active.contentVisibility(partialTick));
        float sealVisibility = Math.min(surfaceVisibility, active.sealVisibility(partialTick));
        // Slide distances scale with how much is still hidden. At surface 0.5 the card sits 5 px
        // right. Content can drop by up to 3 px and the seal can shift by up to 4 px. Reduced
        // motion sets all three to zero.
        int offsetX = reducedMotion ? 0 : Math.round((1.0F - surfaceVisibility) * 10.0F);
        int contentOffsetY = reducedMotion ? 0 : Math.round((1.0F - contentVisibility) * 3.0F);
        int sealOffsetX = reducedMotion ? 0 : Math.round((1.0F - sealVisibility) * 4.0F);
        // The left edge of the clip moves inward while the card enters. At surface 0.5 on a 238
        // card, round(238 × 0.18 × 0.5) = 21 px are hidden.
        int revealInset = reducedMotion ? 0 : Math.round(cardWidth * 0.18F * (1.0F - surfaceVisibility));
        int renderedX = cardX + offsetX;
        // The scissor works in screen space, so it uses renderedX directly. Drawing gets the same
        // shift from the pose translation applied to the unshifted cardX.
        graphics.enableScissor(renderedX + revealInset, cardY, renderedX + cardWidth + 5, cardY + cardHeight + 6);
        graphics.pose().pushPose();
        graphics.pose().translate(offsetX, 0.0F, 0.0F);
        drawPopup(graphics, font, active.entry, active.eyebrow, cardX, cardY, cardWidth, cardHeight, bodyLines, traitLines,
                surfaceVisibility, contentVisibility, sealVisibility, contentOffsetY, sealOffsetX, contentVisibility,
                active.readingProgress(partialTick));
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    static void renderPopupPreview(GuiGraphics graphics, float partialTick, int viewportX, int viewportY,
            int viewportWidth, int viewportHeight, int previewTicks) {
        // Viewports smaller than 40 by 30 get no preview at all.
        if (viewportWidth < 40 || viewportHeight < 30) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int inset = 5;
        graphics.fill(viewportX, viewportY, viewportX + viewportWidth, viewportY + viewportHeight, 0xAA17130F);
        graphics.fill(viewportX + 1, viewportY + 1, viewportX + viewportWidth - 1, viewportY + 2,
                JournalTheme.argb(0xA78452, 0.58F));
        graphics.fill(viewportX + 1, viewportY + viewportHeight - 2, viewportX + viewportWidth - 1, viewportY + viewportHeight - 1,
                JournalTheme.argb(0x3A291D, 0.82F));

        // Fits a 460 by 245 logical screen into the viewport minus insets, with the scale kept
        // between 0.34 and 0.62. For a 200 by 120 viewport the scale is min(190/460, 110/245) ≈
        // 0.413, giving a logical screen of about 460 by 266.
        double scale = Math.max(0.34,
            Math.min(0.62, Math.min((viewportWidth - inset * 2) / 460.0, (viewportHeight - inset * 2) / 245.0)));
        int logicalWidth = Math.max(1, (int) Math.floor((viewportWidth - inset * 2) / scale));
        int logicalHeight = Math.max(1, (int) Math.floor((viewportHeight - inset * 2) / scale));
        // The cap is the logical width minus 12 and has no 150 floor, so in narrow viewports the
        // card can be narrower than the HUD card.
        int cardWidth = Math.min(logicalWidth - 12,
            Math.max(150, (int) Math.round(238.0 * ClientConfig.POPUP_SIZE.get())));
        int textWidth = Math.max(1, cardWidth - 24);
        List<FormattedCharSequence> bodyLines = font.split(Component.literal(ClientLanguage.entryText(PREVIEW_ENTRY)), textWidth);
        String traitText = ClientLanguage.traits(PREVIEW_ENTRY.traits());
        // Unlike the HUD path, the trait text gets no empty check here. The sample entry carries
        // three traits.
        List<FormattedCharSequence> traitLines = font.split(Component.literal(traitText), textWidth);
        int cardHeight = popupHeight(bodyLines, traitLines);
        if (cardHeight > logicalHeight - 12 && cardWidth < logicalWidth - 12) {
            cardWidth = logicalWidth - 12;
            textWidth = Math.max(1, cardWidth - 24);
            bodyLines = font.split(Component.literal(ClientLanguage.entryText(PREVIEW_ENTRY)), textWidth);
            traitLines = font.split(Component.literal(traitText), textWidth);
            cardHeight = popupHeight(bodyLines, traitLines);
        }
        // Height is clamped to the logical height minus 8. Overflowing text is then cut by the
        // scissor.
        cardHeight = Math.min(cardHeight, logicalHeight - 8);
        int[] position = popupPosition(logicalWidth, logicalHeight, cardWidth, cardHeight, 6);

        // The phase loops every 120 ticks, so the entrance replays. The preview has no exit phase.
        float phase = (previewTicks + partialTick) % 120.0F;
        boolean reducedMotion = ClientConfig.REDUCED_MOTION.get();
        float surface = previewVisibility(phase, reducedMotion ? REDUCED_DURATION : ENTER_DURATION);
        float content = reducedMotion ? surface : previewVisibility(phase - CONTENT_DELAY, CONTENT_DURATION);
        float seal = reducedMotion ? surface : previewVisibility(phase - SEAL_DELAY, SEAL_DURATION);
        // Each visibility is at most 1, so max(0.32, v × 0.32) is always 0.32. With popups
        // disabled the card therefore shows dimmed and static, slid by round(0.68 × 10) = 7 px.
        if (!ClientConfig.POPUP_ENABLED.get()) {
            surface = Math.max(0.32F, surface * 0.32F);
            content = Math.max(0.32F, content * 0.32F);
            seal = Math.max(0.32F, seal * 0.32F);
        }
        int offsetX = reducedMotion ? 0 : Math.round((1.0F - surface) * 10.0F);
        int contentOffsetY = reducedMotion ? 0 : Math.round((1.0F - content) * 3.0F);
        int sealOffsetX = reducedMotion ? 0 : Math.round((1.0F - seal) * 4.0F);
        // The reading bar loops over the configured duration. At 8 seconds that is 160 ticks, so
        // at previewTicks 200 it shows 40/160 = 0.25. The value −1 hides the bar.
        float readingProgress = ClientConfig.AUTO_DISMISS.get()
            ? (previewTicks + partialTick) % Math.max(1, ClientConfig.DURATION_SECONDS.get() * 20)
                / Math.max(1.0F, ClientConfig.DURATION_SECONDS.get() * 20.0F)
            : -1.0F;
        graphics.enableScissor(viewportX + inset, viewportY + inset, viewportX + viewportWidth - inset,
            viewportY + viewportHeight - inset);
        graphics.pose().pushPose();
        // Logical coordinates are mapped into the viewport in order: translate to the inset
        // corner, scale, then slide in logical units.
        graphics.pose().translate(viewportX + inset, viewportY + inset, 0.0F);
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        graphics.pose().translate(offsetX, 0.0F, 0.0F);
        drawPopup(graphics, font, PREVIEW_ENTRY, Component.translatable("drasavo.popup.eyebrow"),
                position[0], position[1], cardWidth, cardHeight, bodyLines, traitLines, surface, content, seal,
            contentOffsetY, sealOffsetX, content, readingProgress);
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    /**
     * Rows are placed at fixed offsets: eyebrow at +10, title at +24, source at +36, divider at
     * +48, body from +56 in 10 px steps, then traits 5 px lower. The footer sits at height −17.
     * popupHeight must stay in step with these offsets.
     */
    private static void drawPopup(GuiGraphics graphics, Font font, TasteEntry entry, Component eyebrow,
            int x, int y, int width, int height, List<FormattedCharSequence> bodyLines,
            List<FormattedCharSequence> traitLines, float surfaceOpacity, float contentOpacity,
            float sealOpacity, int contentOffsetY, int sealOffsetX, float detailProgress, float readingProgress) {
        JournalTheme.drawPaperPanel(graphics, x, y, width, height, surfaceOpacity);
        Item item = BuiltInRegistries.ITEM.get(entry.itemId());
        // When the registry lookup yields null, an empty stack is used, and the title then shows
        // the raw item id.
        ItemStack stack = item == null ? ItemStack.EMPTY : new ItemStack(item);
        // The seal is drawn before the content check, so it can appear while the content is still
        // hidden during its delay.
        if (sealOpacity > JournalTheme.MIN_VISIBLE_OPACITY) {
            graphics.pose().pushPose();
            graphics.pose().translate(sealOffsetX, 0.0F, 0.0F);
            JournalTheme.drawItemSeal(graphics, stack, x + width - 38, y + 7, sealOpacity);
            graphics.pose().popPose();
        }
        if (contentOpacity <= JournalTheme.MIN_VISIBLE_OPACITY) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, contentOffsetY, 0.0F);
        graphics.drawString(font, eyebrow, x + 13, y + 10, JournalTheme.argb(JournalTheme.ACCENT, contentOpacity), false);
        Component itemName = stack.isEmpty() ? Component.literal(entry.itemId().toString()) : stack.getHoverName();
        // 66 px are reserved on the right of the title for the seal, which is drawn at width −38.
        String title = ellipsize(font, itemName.getString(), Math.max(1, width - 66));
        graphics.drawString(font, title, x + 13, y + 24, JournalTheme.argb(JournalTheme.TEXT, contentOpacity), false);
        graphics.drawString(font, ClientModSource.label(entry.itemId()), x + 13, y + 36, JournalTheme.argb(0x795735, contentOpacity), false);
        // The divider grows from the left. At progress 0.5 on a 238 card it spans round(212 × 0.5)
        // = 106 px.
        int dividerWidth = Math.round((width - 26) * clamp01(detailProgress));
        if (dividerWidth > 0) {
            graphics.fill(x + 13, y + 48, x + 13 + dividerWidth, y + 49, JournalTheme.argb(0xA78452, contentOpacity));
        }

        int lineY = y + 56;
        for (FormattedCharSequence line : bodyLines) {
            graphics.drawString(font, line, x + 13, lineY, JournalTheme.argb(JournalTheme.BODY, contentOpacity), false);
            lineY += 10;
        }
        if (!traitLines.isEmpty()) {
            lineY += 5;
            for (FormattedCharSequence line : traitLines) {
                graphics.drawString(font, line, x + 13, lineY, JournalTheme.argb(JournalTheme.ACCENT, contentOpacity), false);
                lineY += 10;
            }
        }

        int footerY = y + height - 17;
        int footerWidth = width - 26;
        // The faint rule and the progress fill share one row 5 px above the footer text. The fill
        // is drawn over the rule in the accent colour.
        graphics.fill(x + 13, footerY - 5, x + width - 13, footerY - 4,
            JournalTheme.argb(0xA78452, contentOpacity * 0.52F));
        // A negative value means auto-dismiss is off, so only the faint rule shows.
        if (readingProgress >= 0.0F) {
        int progressWidth = Math.round(footerWidth * clamp01(readingProgress));
        if (progressWidth > 0) {
            graphics.fill(x + 13, footerY - 5, x + 13 + progressWidth, footerY - 4,
                JournalTheme.argb(JournalTheme.ACCENT, contentOpacity * 0.78F));
        }
        }
        graphics.drawString(font, Component.translatable("drasavo.popup.saved"), x + 13, footerY,
            JournalTheme.argb(0x795735, contentOpacity), false);
        Component dismiss = Component.translatable("drasavo.popup.dismiss", JOURNAL_KEY.getTranslatedKeyMessage());
        // The dismiss hint is right-aligned by measuring its rendered width.
        graphics.drawString(font, dismiss, x + width - 13 - font.width(dismiss), footerY,
                JournalTheme.argb(JournalTheme.ACCENT, contentOpacity), false);
        graphics.pose().popPose();
    }

    /**
     * Starts the exit. With nothing active it reports false, so the key handler requests the
     * journal instead.
     */
    private static boolean dismissPopup() {
        if (active == null) {
            return false;
        }
        active.dismiss();
        return true;
    }

    private static void startNext() {
        // The active slot stays null when the queue is empty.
        PopupTaste next = QUEUE.pollFirst();
        if (next != null) {
            active = new ActivePopup(next, readingTicks(next.entry()));
        }
    }

    private static int readingTicks(TasteEntry entry) {
        // Converts configured seconds to ticks at 20 per second, so 8 seconds becomes 160.
        return ClientConfig.DURATION_SECONDS.get() * 20;
    }

    private static int popupHeight(List<FormattedCharSequence> bodyLines, List<FormattedCharSequence> traitLines) {
        // Fixed parts total 87 px, plus 10 px per body line, plus 7 and 10 px per trait line when
        // traits exist. Three body lines and one trait line give 87 + 30 + 17 = 134.
        return 17 + 36 + 12 + bodyLines.size() * 10
                + (traitLines.isEmpty() ? 0 : 7 + traitLines.size() * 10)
            + 9 + 13;
    }

    private static int[] popupPosition(int screenWidth, int screenHeight, int cardWidth, int cardHeight) {
        return popupPosition(screenWidth, screenHeight, cardWidth, cardHeight, 14);
    }

    /**
     * Both coordinates are floored at 8, so an oversized card stays 8 px from the top and left and
     * overflows to the right or bottom. For a 238 by 134 card on a 320 by 240 screen at
     * BOTTOM_RIGHT with margin 14, the card lands at (68, 92).
     */
    private static int[] popupPosition(int screenWidth, int screenHeight, int cardWidth, int cardHeight, int margin) {
        ClientConfig.PopupPosition position = ClientConfig.POPUP_POSITION.get();
        int x = switch (position) {
            case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> margin;
            case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> screenWidth - cardWidth - margin;
        };
        int y = switch (position) {
            case TOP_LEFT, TOP_RIGHT -> margin;
            case CENTER_LEFT, CENTER_RIGHT -> (screenHeight - cardHeight) / 2;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> screenHeight - cardHeight - margin;
        };
        return new int[] { Math.max(8, x), Math.max(8, y) };
    }

    private static float previewVisibility(float elapsed, float duration) {
        // Negative elapsed values before a delay clamp to 0, so those layers stay invisible.
        return (float) EASE_OUT.ease(clamp01(elapsed / duration));
    }

    static String ellipsize(Font font, String value, int width) {
        // Text that fits is returned unchanged. Otherwise it is trimmed to the width minus the
        // ellipsis width and the ellipsis is appended.
        if (font.width(value) <= width) {
            return value;
        }
        String ellipsis = "…";
        return font.plainSubstrByWidth(value, Math.max(1, width - font.width(ellipsis))) + ellipsis;
    }

    private static float clamp01(double value) {
        // Takes a double so float ratios and easing results clamp the same way.
        return (float) Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Queued item: the entry plus the header label chosen by the show method.
     */
    private record PopupTaste(TasteEntry entry, Component eyebrow) {
    }

    /**
     * age counts ticks while the popup enters and is read, and freezes once it exits. exitAge then
     * counts the exit. The fades start from the visibility captured at dismissal, so dismissing
     * mid-entrance fades from partial opacity without a jump.
     */
    private static final class ActivePopup {
        private final TasteEntry entry;
        private final Component eyebrow;
        private final int readingTicks;
        private int age;
        private int exitAge;
        private boolean exiting;
        /**
         * These starting values are replaced in dismiss before any fade reads them.
         */
        private float exitStartSurface = 1.0F;
        private float exitStartContent = 1.0F;
        private float exitStartSeal = 1.0F;

        private ActivePopup(PopupTaste popup, int readingTicks) {
            this.entry = popup.entry();
            this.eyebrow = popup.eyebrow();
            this.readingTicks = readingTicks;
        }

        private void tick() {
            if (exiting) {
                exitAge++;
                return;
            }
            age++;
            // With auto-dismiss on, the exit begins on the tick age reaches readingTicks, which is
            // tick 160 for 8 seconds. Otherwise only the key ends the popup.
            if (ClientConfig.AUTO_DISMISS.get() && age >= readingTicks) {
                dismiss();
            }
        }

        private void dismiss() {
            // Repeated calls neither restart nor reset the fade. Capture uses partialTick 0
            // because it runs on a tick boundary.
            if (!exiting) {
                exitStartSurface = enterSurfaceVisibility(0.0F);
                exitStartContent = enterContentVisibility(0.0F);
                exitStartSeal = enterSealVisibility(0.0F);
                exiting = true;
                exitAge = 0;
            }
        }

        private float surfaceVisibility(float partialTick) {
            if (exiting) {
                return fadeOut(exitStartSurface, partialTick, exitDuration());
            }
            return enterSurfaceVisibility(partialTick);
        }

        private float contentVisibility(float partialTick) {
            // Under reduced motion, content and seal follow the surface, during exit as well.
            if (ClientConfig.REDUCED_MOTION.get()) {
                return surfaceVisibility(partialTick);
            }
            if (exiting) {
                // Content fades over 2.16 ticks and the seal over 2.52, both faster than the
                // 3-tick surface, so the text clears first.
                return fadeOut(exitStartContent, partialTick, 2.16F);
            }
            return enterContentVisibility(partialTick);
        }

        private float sealVisibility(float partialTick) {
            if (ClientConfig.REDUCED_MOTION.get()) {
                return surfaceVisibility(partialTick);
            }
            if (exiting) {
                return fadeOut(exitStartSeal, partialTick, 2.52F);
            }
            return enterSealVisibility(partialTick);
        }

        private float readingProgress(float partialTick) {
            if (!ClientConfig.AUTO_DISMISS.get()) {
                return -1.0F;
            }
            // While exiting, partialTick is left out so the frozen bar holds still instead of
            // creeping forward.
            return clamp01((age + (exiting ? 0.0F : partialTick)) / readingTicks);
        }

        private float enterSurfaceVisibility(float partialTick) {
            float duration = ClientConfig.REDUCED_MOTION.get() ? REDUCED_DURATION : ENTER_DURATION;
            return easedProgress(age + partialTick, duration);
        }

        private float enterContentVisibility(float partialTick) {
            if (ClientConfig.REDUCED_MOTION.get()) {
                return enterSurfaceVisibility(partialTick);
            }
            // For example, at age 2 with partialTick 0, (2 − 0.8) / 4 = 0.3 is eased.
            return easedProgress(age + partialTick - CONTENT_DELAY, CONTENT_DURATION);
        }

        private float enterSealVisibility(float partialTick) {
            if (ClientConfig.REDUCED_MOTION.get()) {
                return enterSurfaceVisibility(partialTick);
            }
            return easedProgress(age + partialTick - SEAL_DELAY, SEAL_DURATION);
        }

        private float fadeOut(float start, float partialTick, float duration) {
            // Progress is capped at 1, so the result reaches exactly 0 once exitAge plus
            // partialTick passes the duration.
            double progress = Math.min(1.0, (exitAge + partialTick) / duration);
            return start * (float) (1.0 - EASE_OUT.ease(progress));
        }

        private float easedProgress(float elapsed, float duration) {
            return (float) EASE_OUT.ease(clamp01(elapsed / duration));
        }

        private float exitDuration() {
            return ClientConfig.REDUCED_MOTION.get() ? REDUCED_DURATION : EXIT_DURATION;
        }

        private boolean finished() {
            // The exit ends after the duration rounded up to whole ticks: 3 ticks normally, 4
            // under reduced motion. By then the surface fade has reached 0.
            return exiting && exitAge >= Math.ceil(exitDuration());
        }
    }
}
