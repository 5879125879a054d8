// Stand-in for the game's Font: measures, wraps and cuts text with an AWT font at a 9 px line height.
package net.minecraft.client.gui;

import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** AWT point size in GUI pixels; CJK glyphs come out about 9 wide, Latin ones about 5. */
    static final float SIZE = 9F;
    /** Baseline below the top of a line, in GUI pixels. */
    static final float BASELINE = 7.5F;
    private static final String[] CJK_FAMILIES = {
            "WenQuanYi Micro Hei", "WenQuanYi Zen Hei", "Noto Sans CJK SC", "Noto Sans SC", "Droid Sans Fallback",
            "AR PL UMing CN", "LXGW WenKai"};
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    public final int lineHeight = 9;
    final java.awt.Font awtFont;
    private final Map<Integer, Float> advances = new ConcurrentHashMap<>();

    public Font() {
        this.awtFont = new java.awt.Font(family(), java.awt.Font.PLAIN, 1).deriveFont(SIZE);
    }

    /** The first installed family that shows both Latin and Chinese, else the logical Dialog font. */
    private static String family() {
        List<String> installed = List.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for (String name : CJK_FAMILIES) {
            if (installed.contains(name)) return name;
        }
        for (String name : installed) {
            java.awt.Font font = new java.awt.Font(name, java.awt.Font.PLAIN, 12);
            if (font.canDisplay('味') && font.canDisplay('a')) return name;
        }
        return java.awt.Font.DIALOG;
    }

    private float advance(int codePoint) {
        return advances.computeIfAbsent(codePoint, c -> (float) awtFont
                .getStringBounds(new String(Character.toChars(c)), CONTEXT).getWidth());
    }

    private float exactWidth(String text) {
        float total = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            total += advance(codePoint);
            i += Character.charCount(codePoint);
        }
        return total;
    }

    public int width(String text) {
        return (int) Math.ceil(exactWidth(text));
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        float total = 0;
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            total += advance(codePoint);
            if (total > maxWidth) break;
            i += Character.charCount(codePoint);
        }
        return text.substring(0, i);
    }

    /**
     * Wraps the text into lines no wider than maxWidth: breaks at spaces, before and after CJK
     * characters, and at line feeds; a word longer than a line is cut. Spaces at a break are dropped.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            wrap(paragraph, maxWidth, lines);
        }
        return lines;
    }

    private void wrap(String paragraph, int maxWidth, List<FormattedCharSequence> lines) {
        int start = 0;
        while (true) {
            while (start < paragraph.length() && paragraph.charAt(start) == ' ' && start > 0) start++;
            String rest = paragraph.substring(start);
            if (exactWidth(rest) <= maxWidth) {
                if (start == 0 || !rest.isEmpty()) lines.add(line(rest));
                return;
            }
            String fits = plainSubstrByWidth(rest, maxWidth);
            int cut = fits.length();
            if (cut == 0) cut = Character.charCount(rest.codePointAt(0));
            int breakAt = -1;
            for (int i = cut; i > 0; i--) {
                if (i < rest.length() && canBreakBetween(rest, i)) {
                    breakAt = i;
                    break;
                }
            }
            int end = breakAt > 0 ? breakAt : cut;
            lines.add(line(rest.substring(0, end).stripTrailing()));
            start += end;
        }
    }

    private static boolean canBreakBetween(String text, int index) {
        char before = text.charAt(index - 1);
        char after = text.charAt(index);
        if (after == ' ' || before == ' ') return true;
        return (isCjk(before) || isCjk(after)) && !isClosing(after);
    }

    private static boolean isCjk(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                || (c >= '\u3000' && c <= '\u303F') || (c >= '\uFF00' && c <= '\uFFEF');
    }

    /** Punctuation that stays on the line of the character before it. */
    private static boolean isClosing(char c) {
        return "，。、；：！？）》」』】”’,.;:!?)…".indexOf(c) >= 0;
    }

    private static FormattedCharSequence line(String text) {
        return () -> text;
    }
}
