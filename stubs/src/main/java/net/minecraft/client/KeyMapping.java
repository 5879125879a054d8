// Stand-in for the game's KeyMapping: a named key binding that counts presses of its key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    /** Every mapping created, in creation order. */
    public static final List<KeyMapping> ALL = new ArrayList<>();
    /** Mappings by bound key code; rebuilt by resetMapping after keys change. */
    private static final Map<Integer, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
            BY_KEY.computeIfAbsent(key.getValue(), k -> new ArrayList<>()).add(this);
        }
    }

    /** Records one press on each mapping bound to the key. */
    public static void click(int keyCode) {
        synchronized (ALL) {
            for (KeyMapping mapping : BY_KEY.getOrDefault(keyCode, List.of())) mapping.clickCount++;
        }
    }

    public static void resetMapping() {
        synchronized (ALL) {
            BY_KEY.clear();
            for (KeyMapping mapping : ALL) {
                BY_KEY.computeIfAbsent(mapping.key.getValue(), k -> new ArrayList<>()).add(mapping);
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode != -1 && key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The key as written to options.txt, e.g. "key.keyboard.j". */
    public String saveString() {
        return key.getName();
    }
}
