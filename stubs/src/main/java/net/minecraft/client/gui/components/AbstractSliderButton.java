// Stand-in for the game's AbstractSliderButton: a track with a handle holding a value from 0 to 1.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Arrow keys do not move the handle in this stub, unlike the game's slider, which steps its value
 * with Left and Right while focused. The track and handle are plain fills rather than the game's
 * sprites.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE_WIDTH = 8;
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public String describeValue() {
        return String.valueOf(value);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!active || button != 0) return false;
        setValueFromMouse(mouseX);
        return true;
    }

    /** The handle's centre follows the mouse along the track. */
    private void setValueFromMouse(double mouseX) {
        double next = Math.max(0, Math.min(1, (mouseX - (x + HANDLE_WIDTH / 2.0)) / (width - HANDLE_WIDTH)));
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF303030);
        int handleX = x + (int) Math.round(value * (width - HANDLE_WIDTH));
        graphics.fill(handleX, y, handleX + HANDLE_WIDTH, y + height, active ? 0xFFC0C0C0 : 0xFF606060);
        graphics.fill(handleX + 1, y + 1, handleX + HANDLE_WIDTH - 1, y + height - 1, active ? 0xFF8A8A8A : 0xFF404040);
        renderCenteredMessage(graphics, active ? 0xFFFFFF : 0xA0A0A0);
    }
}
