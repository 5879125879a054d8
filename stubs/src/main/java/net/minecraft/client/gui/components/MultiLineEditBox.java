// Stand-in for the game's MultiLineEditBox: a wrapped, scrollable text area with a character limit.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * A click does not move the cursor and Up and Down do nothing in this stub, unlike the game's text
 * area, which seeks to the clicked point and moves between lines. There is also no selection,
 * clipboard keys, value listener or scroll bar, and scrolling goes by whole lines.
 */
public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    /** Lines scrolled off the top. */
    private int scrollLines;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
    }

    public void setCharacterLimit(int limit) {
        characterLimit = limit;
        if (value.length() > limit) setValue(value);
    }

    @Override
    public String describeValue() {
        return value;
    }

    private void insert(String text) {
        int room = characterLimit - value.length();
        if (room <= 0) return;
        String added = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + added + value.substring(cursor);
        cursor += added.length();
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // The section sign § is accepted here, though the game's area refuses it as it does
        // control characters.
        if (!visible || !isFocused() || character < ' ' || character == 127) return false;
        insert(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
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

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        scrollLines = Math.max(0, Math.min(layout().size() - visibleLines(), scrollLines - (int) Math.signum(scrollY)));
        return true;
    }

    /** The value wrapped to the box, each line with the index of its first character. */
    private List<Line> layout() {
        List<Line> lines = new ArrayList<>();
        int innerWidth = Math.max(1, width - PADDING * 2);
        int start = 0;
        for (String paragraph : value.split("\n", -1)) {
            int offset = 0;
            do {
                String rest = paragraph.substring(offset);
                String text = font.plainSubstrByWidth(rest, innerWidth);
                if (text.length() < rest.length()) {
                    int space = text.lastIndexOf(' ');
                    if (space > 0) text = text.substring(0, space + 1);
                    else if (text.isEmpty()) text = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                }
                lines.add(new Line(start + offset, text));
                offset += text.length();
            } while (offset < paragraph.length());
            start += paragraph.length() + 1;
        }
        return lines;
    }

    private int visibleLines() {
        return Math.max(1, (height - PADDING * 2) / font.lineHeight);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && !isFocused()) {
            List<FormattedCharSequence> lines = font.split(placeholder, width - PADDING * 2);
            for (int i = 0; i < Math.min(lines.size(), visibleLines()); i++) {
                graphics.drawString(font, lines.get(i), x + PADDING, y + PADDING + i * font.lineHeight, 0xFF808080);
            }
            return;
        }
        List<Line> lines = layout();
        int cursorLine = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).start <= cursor) cursorLine = i;
        }
        if (isFocused()) {
            // Keeps the cursor's line in view.
            if (cursorLine < scrollLines) scrollLines = cursorLine;
            if (cursorLine >= scrollLines + visibleLines()) scrollLines = cursorLine - visibleLines() + 1;
        }
        scrollLines = Math.max(0, Math.min(scrollLines, lines.size() - 1));
        graphics.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        for (int i = scrollLines; i < Math.min(lines.size(), scrollLines + visibleLines()); i++) {
            int lineY = y + PADDING + (i - scrollLines) * font.lineHeight;
            graphics.drawString(font, lines.get(i).text, x + PADDING, lineY, active ? 0xFFE0E0E0 : 0xFF707070);
            if (isFocused() && i == cursorLine) {
                int cursorX = x + PADDING + font.width(lines.get(i).text.substring(0, Math.min(lines.get(i).text.length(), cursor - lines.get(i).start)));
                // The cursor is drawn on every frame here, where the game's area makes it blink.
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 9, 0xFFD0D0D0);
            }
        }
        graphics.disableScissor();
    }

    private record Line(int start, String text) {
    }
}
