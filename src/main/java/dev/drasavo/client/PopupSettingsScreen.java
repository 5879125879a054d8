/*
 * Settings screen for the taste popup: sliders and toggle buttons write straight into ClientConfig
 * entries, and a live popup preview sits beside them or above them. The layout is recomputed from
 * the screen size in both init() and render(), so widget bounds and the painted panel use the same
 * SettingsLayout. A key button switches keyPressed into a capture mode that rebinds the journal
 * key. Closing saves the config and returns to the parent screen, and resetting defaults rebuilds
 * the screen so every widget shows the new values.
 */
package dev.drasavo.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.drasavo.config.ClientConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class PopupSettingsScreen extends Screen {
    private final Screen parent;
    private Button keyButton;
    /**
     * True from a click on the key button until the next key press, which is then taken as the new
     * binding.
     */
    private boolean waitingForKey;
    /**
     * Counts screen ticks and is handed to the preview renderer to drive its animation.
     */
    private int previewTicks;

    PopupSettingsScreen(Screen parent) {
        super(Component.translatable("drasavo.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        SettingsLayout layout = layout();
        int left = layout.controlX();
        // The right column starts one control width plus an 8-pixel gap after the left one.
        int right = left + layout.controlWidth() + 8;
        int y = layout.firstControlY();

        // The slider's 0..1 position maps linearly onto a 0.75 to 1.50 scale; a stored size of 1.0
        // starts it at (1.0 - 0.75) / 0.75 ≈ 0.33.
        addRenderableWidget(new AbstractSliderButton(left, y, layout.controlWidth(), 20, Component.empty(),
                sliderValue(ClientConfig.POPUP_SIZE.get(), 0.75D, 1.50D)) {
            {
                // The constructor is given an empty message, so this initializer sets the real
                // label at once.
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                // Slider 0.5 gives 0.75 + 0.5 * 0.75 = 1.125, shown as 113 after rounding 112.5.
                int percent = (int) Math.round(currentValue(value, 0.75D, 1.50D) * 100);
                setMessage(Component.translatable("drasavo.settings.size", percent));
            }

            @Override
            protected void applyValue() {
                // The unrounded scale is stored; only the label is rounded.
                ClientConfig.POPUP_SIZE.set(currentValue(value, 0.75D, 1.50D));
            }
        });

        addRenderableWidget(new AbstractSliderButton(right, y, layout.controlWidth(), 20, Component.empty(),
                sliderValue(ClientConfig.DURATION_SECONDS.get(), 5.0D, 120.0D)) {
            {
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                setMessage(Component.translatable("drasavo.settings.duration",
                        (int) Math.round(currentValue(value, 5.0D, 120.0D))));
            }

            @Override
            protected void applyValue() {
                // Stored as whole seconds; slider 0.5 gives 5 + 0.5 * 115 = 62.5, saved as 63.
                ClientConfig.DURATION_SECONDS.set((int) Math.round(currentValue(value, 5.0D, 120.0D)));
            }
        });
        y += layout.rowGap();

        addRenderableWidget(Button.builder(positionMessage(), button -> {
            ClientConfig.POPUP_POSITION.set(ClientConfig.POPUP_POSITION.get().next());
            button.setMessage(positionMessage());
        }).bounds(left, y, layout.controlWidth(), 20).build());

        keyButton = addRenderableWidget(Button.builder(keyMessage(), button -> {
            // While this flag is set, the next key press goes to the capture branch of keyPressed
            // instead of normal screen handling.
            waitingForKey = true;
            keyButton.setMessage(Component.translatable("drasavo.settings.key_waiting"));
        }).bounds(right, y, layout.controlWidth(), 20).build());
        y += layout.rowGap();

        addRenderableWidget(Button.builder(toggleMessage("drasavo.settings.enabled", ClientConfig.POPUP_ENABLED.get()), button -> {
            ClientConfig.POPUP_ENABLED.set(!ClientConfig.POPUP_ENABLED.get());
            button.setMessage(toggleMessage("drasavo.settings.enabled", ClientConfig.POPUP_ENABLED.get()));
        }).bounds(left, y, layout.controlWidth(), 20).build());

        addRenderableWidget(Button.builder(toggleMessage("drasavo.settings.auto_dismiss", ClientConfig.AUTO_DISMISS.get()), button -> {
            ClientConfig.AUTO_DISMISS.set(!ClientConfig.AUTO_DISMISS.get());
            button.setMessage(toggleMessage("drasavo.settings.auto_dismiss", ClientConfig.AUTO_DISMISS.get()));
        }).bounds(right, y, layout.controlWidth(), 20).build());
        y += layout.rowGap();

        addRenderableWidget(Button.builder(toggleMessage("drasavo.settings.reduced_motion", ClientConfig.REDUCED_MOTION.get()), button -> {
            ClientConfig.REDUCED_MOTION.set(!ClientConfig.REDUCED_MOTION.get());
            button.setMessage(toggleMessage("drasavo.settings.reduced_motion", ClientConfig.REDUCED_MOTION.get()));
        }).bounds(left, y, layout.controlWidth(), 20).build());

        addRenderableWidget(Button.builder(Component.translatable("drasavo.settings.defaults"), button -> resetDefaults())
                .bounds(right, y, layout.controlWidth(), 20).build());
        y += layout.actionGap();

        // The Done button spans the whole control group instead of one column.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left, y, layout.controlGroupWidth(), 20).build());
    }

    @Override
    public void tick() {
        previewTicks++;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        SettingsLayout layout = layout();

        // The cloth cover is drawn 5 pixels larger on every side so it shows as a border around
        // the paper panel.
        JournalTheme.drawClothCover(graphics, layout.panelX() - 5, layout.panelY() - 5, layout.panelWidth() + 10, layout.panelHeight() + 10, 1.0F);
        JournalTheme.drawPaperPanel(graphics, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 1.0F);
        graphics.drawCenteredString(font, title, layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 10, JournalTheme.TEXT);
        graphics.drawCenteredString(font, Component.translatable("drasavo.settings.hint"), layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 22, 0x795735);

        graphics.drawCenteredString(font, Component.translatable("drasavo.settings.preview"), layout.previewX() + layout.previewWidth() / 2, layout.previewY() - 11, JournalTheme.ACCENT);
        // The preview is drawn even when popups are disabled; a note is then laid over its lower
        // edge.
        ClientTasteController.renderPopupPreview(graphics, partialTick, layout.previewX(), layout.previewY(), layout.previewWidth(), layout.previewHeight(), previewTicks);
        if (!ClientConfig.POPUP_ENABLED.get()) {
            Component disabled = Component.translatable("drasavo.settings.preview_disabled");
            graphics.drawCenteredString(font, disabled, layout.previewX() + layout.previewWidth() / 2, layout.previewY() + layout.previewHeight() - 12,
                    JournalTheme.argb(0xE7CFA1, 0.94F));
        }

        // Widgets are drawn here after the panel and preview, so they appear on top of them.
        renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (waitingForKey) {
            // Escape cancels capture and leaves the existing binding untouched.
            if (keyCode == InputConstants.KEY_ESCAPE) {
                waitingForKey = false;
                keyButton.setMessage(keyMessage());
                return true;
            }

            ClientTasteController.JOURNAL_KEY.setKey(InputConstants.getKey(keyCode, scanCode));
            // Rebuilds the key lookup so the new binding takes effect at once; saving the options
            // then stores it.
            KeyMapping.resetMapping();
            minecraft.options.save();
            waitingForKey = false;
            keyButton.setMessage(keyMessage());
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Config changes are only written out here and in resetDefaults.
        ClientConfig.save();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void resetDefaults() {
        ClientConfig.POPUP_ENABLED.set(true);
        ClientConfig.AUTO_DISMISS.set(true);
        ClientConfig.DURATION_SECONDS.set(18);
        ClientConfig.POPUP_SIZE.set(1.0D);
        ClientConfig.POPUP_POSITION.set(ClientConfig.PopupPosition.CENTER_RIGHT);
        ClientConfig.REDUCED_MOTION.set(false);
        ClientTasteController.JOURNAL_KEY.setKey(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_J));
        KeyMapping.resetMapping();
        minecraft.options.save();
        ClientConfig.save();
        // Widgets keep their own values and labels, so a fresh screen is opened to show the reset
        // settings.
        minecraft.setScreen(new PopupSettingsScreen(parent));
    }

    private SettingsLayout layout() {
        // Panel width keeps a 12-pixel margin on each side and is clamped to 292..720; a 320-wide
        // screen gives 296, which is below 400 and so stacked.
        int panelWidth = Math.min(720, Math.max(292, width - 24));
        int panelHeight = Math.min(320, Math.max(220, height - 20));
        int panelX = (width - panelWidth) / 2;
        // The panel is centred vertically but never starts above y = 8.
        int panelY = Math.max(8, (height - panelHeight) / 2);
        boolean stacked = panelWidth < 400;

        // Narrow panels put the preview above the controls instead of beside them.
        if (stacked) {
            int previewX = panelX + 14;
            int previewY = panelY + 46;
            int previewWidth = panelWidth - 28;
            // The stacked preview is at least 48 tall, and the controls start 5 pixels below it.
            int previewHeight = Math.max(48, panelHeight - 174);
            int groupWidth = panelWidth - 36;
            // Each of the two stacked columns is at least 80 wide, even if that overflows a narrow
            // group.
            int controlWidth = Math.max(80, (groupWidth - 8) / 2);
            return new SettingsLayout(panelX, panelY, panelWidth, panelHeight, panelX + 18,
                    controlWidth, controlWidth * 2 + 8, previewY + previewHeight + 5, 24, 24,
                    previewX, previewY, previewWidth, previewHeight);
        }

        // The control group takes 44% of the panel width minus 54, clamped to 248..310; a 640-wide
        // panel gives 586 * 44 / 100 = 257 and controls 124 wide.
        int controlGroupWidth = Math.min(310, Math.max(248, (panelWidth - 54) * 44 / 100));
        int controlWidth = (controlGroupWidth - 8) / 2;
        int controlX = panelX + 18;
        int previewX = controlX + controlGroupWidth + 14;
        int previewY = panelY + 46;
        // The preview fills the rest up to 16 pixels from the right edge; for the 640 panel that
        // is 640 - 16 - (18 + 257 + 14) = 335.
        int previewWidth = panelX + panelWidth - 16 - previewX;
        int previewHeight = panelHeight - 61;
        return new SettingsLayout(panelX, panelY, panelWidth, panelHeight, controlX,
                controlWidth, controlGroupWidth, panelY + 48, 28, 32,
                previewX, previewY, previewWidth, previewHeight);
    }

    private Component positionMessage() {
        return Component.translatable("drasavo.settings.position", Component.translatable(ClientConfig.POPUP_POSITION.get().translationKey()));
    }

    private Component keyMessage() {
        return Component.translatable("drasavo.settings.key", ClientTasteController.JOURNAL_KEY.getTranslatedKeyMessage());
    }

    private static Component toggleMessage(String key, boolean enabled) {
        return Component.translatable(key, Component.translatable(enabled ? "options.on" : "options.off"));
    }

    private static double sliderValue(double current, double minimum, double maximum) {
        // Maps a config value into 0..1 and clamps it, so a stored value outside the range pins
        // the slider to one end; a duration of 18 gives 13 / 115 ≈ 0.11.
        return Math.max(0.0D, Math.min(1.0D, (current - minimum) / (maximum - minimum)));
    }

    private static double currentValue(double slider, double minimum, double maximum) {
        // Inverse of sliderValue, taking a 0..1 slider position back onto the configured range.
        return minimum + slider * (maximum - minimum);
    }

    /**
     * Geometry computed by layout(); the two arrangements differ in where the controls start and
     * in their row and action gaps.
     */
    private record SettingsLayout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int controlX,
            int controlWidth,
            int controlGroupWidth,
            int firstControlY,
            int rowGap,
            int actionGap,
            int previewX,
            int previewY,
            int previewWidth,
            int previewHeight
    ) {
    }
}
