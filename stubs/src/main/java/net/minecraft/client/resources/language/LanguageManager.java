// Stand-in for the game's language manager: the selected language and the lang files on the class path.
package net.minecraft.client.resources.language;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import standin.Resources;

/**
 * This stub looks keys up itself from lang files on the class path, with built-in English and
 * Chinese names as a last resort. The game reads lang files from its resource packs and does
 * lookup in its language classes. As in the game, a key found nowhere comes back unchanged.
 */
public final class LanguageManager {
    /** The few game keys the mod uses, and the names of the stand-in's vanilla items. */
    private static final Map<String, String[]> GAME_KEYS = new HashMap<>();
    private static final Map<String, Map<String, String>> LOADED = new HashMap<>();
    private static String selected = "en_us";

    static {
        game("gui.done", "Done", "完成");
        game("gui.back", "Back", "返回");
        game("gui.cancel", "Cancel", "取消");
        game("options.on", "ON", "开");
        game("options.off", "OFF", "关");
        game("key.keyboard.unknown", "Not Bound", "未绑定");
        String[][] items = {
                {"apple", "Apple", "苹果"}, {"bread", "Bread", "面包"}, {"beef", "Raw Beef", "生牛肉"},
                {"cooked_beef", "Steak", "牛排"}, {"pumpkin_pie", "Pumpkin Pie", "南瓜派"}, {"cake", "Cake", "蛋糕"},
                {"honey_bottle", "Honey Bottle", "蜂蜜瓶"}, {"mushroom_stew", "Mushroom Stew", "蘑菇煲"},
                {"sweet_berries", "Sweet Berries", "甜浆果"}, {"potion", "Potion", "药水"},
                {"milk_bucket", "Milk Bucket", "奶桶"}, {"wheat", "Wheat", "小麦"}, {"sugar", "Sugar", "糖"},
                {"egg", "Egg", "鸡蛋"}, {"pumpkin", "Pumpkin", "南瓜"}, {"red_mushroom", "Red Mushroom", "红色蘑菇"},
                {"brown_mushroom", "Brown Mushroom", "棕色蘑菇"}, {"bowl", "Bowl", "碗"}, {"stone", "Stone", "石头"},
                {"air", "Air", "空气"}};
        for (String[] item : items) {
            game("item.minecraft." + item[0], item[1], item[2]);
            game("block.minecraft." + item[0], item[1], item[2]);
        }
    }

    private static void game(String key, String english, String chinese) {
        GAME_KEYS.put(key, new String[] {english, chinese});
    }

    public String getSelected() {
        return selected;
    }

    public static void select(String code) {
        selected = code;
    }

    public static synchronized String translate(String key) {
        String value = lang(selected).get(key);
        if (value == null && !selected.equals("en_us")) {
            value = lang("en_us").get(key);
        }
        if (value == null && GAME_KEYS.containsKey(key)) {
            // Any selected code starting with zh gets the fixed Chinese name and every other code
            // gets the English one. No lang file for that language is consulted.
            value = GAME_KEYS.get(key)[selected.startsWith("zh") ? 1 : 0];
        }
        return value == null ? key : value;
    }

    private static Map<String, String> lang(String code) {
        return LOADED.computeIfAbsent(code, ignored -> {
            Map<String, String> values = new HashMap<>();
            for (Path file : Resources.find(Resources.classPathRoots(), "assets", "lang", ".json").entrySet().stream()
                    .filter(entry -> entry.getKey().endsWith(":" + code)).map(Map.Entry::getValue).toList()) {
                try {
                    JsonObject object = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    object.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsString()));
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
            return values;
        });
    }
}
