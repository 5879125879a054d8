// Stand-in for the game's JSON helpers: typed reads that fail with a readable JsonSyntaxException.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonObject convertToJsonObject(JsonElement json, String name) {
        if (json != null && json.isJsonObject()) {
            return json.getAsJsonObject();
        }
        // The message quotes the offending JSON itself, where the game names only its kind, such
        // as "an array".
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + json);
    }

    public static String convertToString(JsonElement json, String name) {
        if (json != null && json.isJsonPrimitive()) {
            return json.getAsString();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + json);
    }

    public static String getAsString(JsonObject object, String name) {
        if (object.has(name)) {
            return convertToString(object.get(name), name);
        }
        throw new JsonSyntaxException("Missing " + name + ", expected to find a string");
    }

    public static String getAsString(JsonObject object, String name, String fallback) {
        return object.has(name) ? convertToString(object.get(name), name) : fallback;
    }

    public static JsonArray getAsJsonArray(JsonObject object, String name) {
        if (object.has(name) && object.get(name).isJsonArray()) {
            return object.getAsJsonArray(name);
        }
        throw new JsonSyntaxException("Missing " + name + ", expected to find a JsonArray");
    }

    public static JsonArray getAsJsonArray(JsonObject object, String name, JsonArray fallback) {
        return object.has(name) ? getAsJsonArray(object, name) : fallback;
    }
}
