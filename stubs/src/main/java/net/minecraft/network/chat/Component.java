// Stand-in for the game's chat component: literal or translated text, resolved when read.
package net.minecraft.network.chat;

import net.minecraft.client.resources.language.LanguageManager;

public interface Component {
    String getString();

    static Component literal(String text) {
        return new Text(text, null, new Object[0]);
    }

    static Component translatable(String key, Object... args) {
        return new Text(null, key, args);
    }

    static Component empty() {
        return literal("");
    }

    /** A literal text, or a translation key with its arguments. */
    record Text(String literal, String key, Object[] args) implements Component {
        @Override
        public String getString() {
            if (literal != null) {
                return literal;
            }
            String pattern = LanguageManager.translate(key);
            StringBuilder out = new StringBuilder();
            int next = 0;
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c != '%' || i + 1 >= pattern.length()) {
                    out.append(c);
                    continue;
                }
                int end = i + 1;
                while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) {
                    end++;
                }
                if (pattern.charAt(i + 1) == '%') {
                    out.append('%');
                    i++;
                } else if (end == i + 1 && pattern.charAt(end) == 's') {
                    out.append(arg(next++));
                    i = end;
                } else if (end > i + 1 && pattern.startsWith("$s", end)) {
                    out.append(arg(Integer.parseInt(pattern.substring(i + 1, end)) - 1));
                    i = end + 1;
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private String arg(int index) {
            // An index out of range reads as empty text here. The game instead treats the whole
            // pattern as malformed and shows it unformatted.
            if (index < 0 || index >= args.length) {
                return "";
            }
            Object value = args[index];
            return value instanceof Component component ? component.getString() : String.valueOf(value);
        }

        @Override
        public String toString() {
            return getString();
        }
    }
}
