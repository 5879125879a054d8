/*
 * Shows a scrollable list of strings over a parent screen; a left click on a row goes back to the
 * parent and hands that string to the callback. `render` and `mouseClicked` each work out the same
 * panel layout on their own, so the two sets of numbers must stay in step. `scroll` is the only
 * changing state: `mouseScrolled` sets it and keeps it in range, and both drawing and hit-testing
 * offset rows by it.
 */
package dev.drasavo.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ModelPickerScreen extends Screen {
    /**
     * Row pitch shared by drawing, click hit-testing and scroll limits; the hover fill stops 2 px
     * short to leave a gap between rows.
     */
    private static final int ROW_HEIGHT = 22;

    private final Screen parent;
    private final List<String> models;
    private final Consumer<String> onSelect;
    /**
     * Index of the first drawn row, kept between 0 and size minus visible rows by `mouseScrolled`.
     */
    private int scroll;

    ModelPickerScreen(Screen parent, List<String> models, Consumer<String> onSelect) {
        super(Component.translatable("drasavo.models.title"));
        this.parent = parent;
        // An immutable copy, so later changes to the caller's list cannot shift the indices that
        // clicks resolve to.
        this.models = List.copyOf(models);
        this.onSelect = onSelect;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 - 50, height - 30, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        JournalTheme.drawScreenBackdrop(graphics, width, height);
        // The panel is at most 390 wide and keeps 16 px margins on narrow screens.
        int panelWidth = Math.min(390, width - 32);
        int left = (width - panelWidth) / 2;
        int top = 34;
        int bottom = height - 38;
        JournalTheme.drawPaperPanel(graphics, left, 22, panelWidth, height - 54, 1.0f);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFF1D8A8);
        graphics.enableScissor(left + 10, top, left + panelWidth - 10, bottom);
        // Example: height 240 gives top 34 and bottom 202, so 168 / 22 = 7 full rows; a tiny
        // screen still shows one.
        int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
        // Clamped to the list size so a short list draws no empty rows.
        int last = Math.min(models.size(), scroll + visible);
        for (int index = scroll; index < last; index++) {
            int y = top + (index - scroll) * ROW_HEIGHT;
            boolean hovered = mouseX >= left + 10 && mouseX < left + panelWidth - 10 && mouseY >= y && mouseY < y + ROW_HEIGHT;
            if (hovered) {
                graphics.fill(left + 10, y, left + panelWidth - 10, y + ROW_HEIGHT - 2, 0x33A16532);
            }
            String value = ClientTasteController.ellipsize(font, models.get(index), panelWidth - 28);
            graphics.drawString(font, value, left + 14, y + 7, JournalTheme.TEXT, false);
        }
        graphics.disableScissor();
        // Drawn after the scissor is cleared so the Cancel button is not clipped to the list area.
        renderables.forEach(renderable -> renderable.render(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int panelWidth = Math.min(390, width - 32);
            int left = (width - panelWidth) / 2;
            int top = 34;
            int bottom = height - 38;
            // This must match the list bounds used in `render`, or clicks land on a different row
            // than the one drawn.
            if (mouseX >= left + 10 && mouseX < left + panelWidth - 10 && mouseY >= top && mouseY < bottom) {
                // Example: with mouseY 80, top 34 and scroll 2, the result is 2 + 46 / 22 = 4.
                int index = scroll + (int) ((mouseY - top) / ROW_HEIGHT);
                int visible = Math.max(1, (bottom - top) / ROW_HEIGHT);
                // Rejects clicks in the blank space below the last row when the list is shorter
                // than the panel.
                if (index >= 0 && index < Math.min(models.size(), scroll + visible)) {
                    String selected = models.get(index);
                    // The parent is restored before the callback runs, so any screen the callback
                    // opens is not replaced by this call.
                    minecraft.setScreen(parent);
                    onSelect.accept(selected);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The same height as bottom minus top in `render`.
        int visible = Math.max(1, (height - 38 - 34) / ROW_HEIGHT);
        int max = Math.max(0, models.size() - visible);
        // Moves one row per wheel event, upward for positive scrollY; with 10 models and 7 visible
        // rows, scroll stays within 0 to 3.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
