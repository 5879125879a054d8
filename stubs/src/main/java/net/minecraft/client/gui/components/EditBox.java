// Stand-in for the game's EditBox: a one-line text field with cursor, filter, responder and hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * This stub has no text selection, clipboard shortcuts or Ctrl-arrow word jumps, unlike the game's
 * box, which has all of them. Editing here goes only through typed characters and the six keys in
 * keyPressed.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    /** First character shown, so the cursor stays inside the box. */
    private int displayPos;
    private boolean bordered = true;
    private Component hint;
    private Predicate<String> filter = value -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text unless the filter refuses it; cut to the maximum length. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!filter.test(next)) return;
        value = next;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    @Override
    public String describeValue() {
        return value;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Puts text at the cursor, as much as the maximum length leaves room for, if the filter takes it. */
    private void insert(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Only control characters and DEL are dropped, while the game's box also drops the
            // section sign §.
            if (c >= ' ' && c != 127) clean.append(c);
        }
        int room = maxLength - value.length();
        if (room <= 0 || clean.length() == 0) return;
        String added = clean.length() > room ? clean.substring(0, room) : clean.toString();
        String next = value.substring(0, cursor) + added + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += added.length();
        changed();
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!visible || !isFocused()) return false;
        // A character that insert drops still counts as handled here, where the game's box returns
        // false for any character it does not allow.
        insert(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> delete(cursor - 1, cursor);
            case GLFW.GLFW_KEY_DELETE -> delete(cursor, cursor + 1);
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click inside puts the cursor at the clicked character. */
    @Override
    protected void onClick(double mouseX, double mouseY) {
        String shown = value.substring(Math.min(displayPos, value.length()));
        int offset = (int) mouseX - textX();
        cursor = Math.min(value.length(), displayPos + font.plainSubstrByWidth(shown, Math.max(0, offset)).length());
    }

    private int textX() {
        return bordered ? x + 4 : x;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int innerWidth = bordered ? width - 8 : width;
        int textY = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), innerWidth), textX(), textY, 0xFF707070);
        }
        displayPos = Math.min(displayPos, cursor);
        while (font.width(value.substring(displayPos, cursor)) > innerWidth) displayPos++;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth);
        graphics.drawString(font, shown, textX(), textY, active ? 0xFFE0E0E0 : 0xFF707070);
        // The cursor is drawn on every frame here, where the game's box makes it blink.
        if (isFocused()) {
            int cursorX = textX() + font.width(value.substring(displayPos, cursor));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
