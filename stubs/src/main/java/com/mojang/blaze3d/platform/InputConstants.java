// Stand-in for the game's InputConstants: GLFW key codes, keys by code and by name.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_J = GLFW.GLFW_KEY_J;

    /** Key names as the launcher spells them (upper case) to GLFW codes. */
    private static final Map<String, Integer> NAMES = new LinkedHashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'A'));
        for (char c = '0'; c <= '9'; c++) NAMES.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
        for (int f = 1; f <= 12; f++) NAMES.put("F" + f, GLFW.GLFW_KEY_F1 + f - 1);
        NAMES.put("SPACE", GLFW.GLFW_KEY_SPACE);
        NAMES.put("ESCAPE", GLFW.GLFW_KEY_ESCAPE);
        NAMES.put("ENTER", GLFW.GLFW_KEY_ENTER);
        NAMES.put("TAB", GLFW.GLFW_KEY_TAB);
        NAMES.put("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);
        NAMES.put("INSERT", GLFW.GLFW_KEY_INSERT);
        NAMES.put("DELETE", GLFW.GLFW_KEY_DELETE);
        NAMES.put("RIGHT", GLFW.GLFW_KEY_RIGHT);
        NAMES.put("LEFT", GLFW.GLFW_KEY_LEFT);
        NAMES.put("DOWN", GLFW.GLFW_KEY_DOWN);
        NAMES.put("UP", GLFW.GLFW_KEY_UP);
        NAMES.put("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP);
        NAMES.put("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN);
        NAMES.put("HOME", GLFW.GLFW_KEY_HOME);
        NAMES.put("END", GLFW.GLFW_KEY_END);
    }

    /**
     * GLFW code for a key name such as "J", "escape", "PAGE_UP" or a saved name such as
     * "key.keyboard.page.up"; a number is taken as the code itself. Unknown names give -1.
     */
    public static int keyCodeOf(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("KEY.KEYBOARD.")) key = key.substring("KEY.KEYBOARD.".length()).replace('.', '_');
        Integer code = NAMES.get(key);
        if (code != null) return code;
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return GLFW.GLFW_KEY_UNKNOWN;
        }
    }

    /** The key for a saved name such as "key.keyboard.j" (see keyCodeOf). */
    public static Key getKey(String name) {
        return Type.KEYSYM.getOrCreate(keyCodeOf(name));
    }

    public static Key getKey(int keyCode, int scanCode) {
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(c));
        }
    }

    public static final class Key {
        private final int value;
        private final String label;

        private Key(int value) {
            this.value = value;
            String found = null;
            for (Map.Entry<String, Integer> entry : NAMES.entrySet()) {
                if (entry.getValue() == value) {
                    found = entry.getKey();
                    break;
                }
            }
            this.label = found;
        }

        public int getValue() {
            return value;
        }

        /** The saved name, e.g. "key.keyboard.j" or "key.keyboard.page.up". */
        public String getName() {
            if (label == null) return value == GLFW.GLFW_KEY_UNKNOWN ? "key.keyboard.unknown" : "key.keyboard." + value;
            return "key.keyboard." + label.toLowerCase(Locale.ROOT).replace('_', '.');
        }

        /** "J", "Escape", "Page Up"; the code itself for keys without a name. */
        public Component getDisplayName() {
            if (label == null) return Component.literal(value == GLFW.GLFW_KEY_UNKNOWN ? "None" : "Key " + value);
            if (label.length() == 1 || label.matches("F\\d+")) return Component.literal(label);
            StringBuilder text = new StringBuilder();
            for (String word : label.split("_")) {
                if (text.length() > 0) text.append(' ');
                text.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
            return Component.literal(text.toString());
        }
    }
}
