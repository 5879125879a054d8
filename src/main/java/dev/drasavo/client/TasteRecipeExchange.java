/*
 * Exports local taste recipes to a versioned JSON share file, reads such files back, and merges
 * imported entries into an existing list. write checks the entry count, forces a .json name,
 * creates parent folders, then writes a sibling .tmp file and moves it over the target. read
 * checks that the file exists and is small enough, then hands the text to decode. decode checks
 * the header fields and parses each entry on its own, so a malformed or duplicate entry is counted
 * as rejected instead of failing the whole import. mergeKeepingExisting then combines the result
 * with the local list, and local entries win on the same item ID.
 */
package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasavo.data.TasteEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TasteRecipeExchange {
    /**
     * Written as "type" on export; on import a different value rejects the file, but a file with
     * no "type" field is still accepted.
     */
    public static final String TYPE = "drasavo_classic_recipe_share";
    public static final int FORMAT = 1;
    /**
     * Caps both the export list and the imported entries array; the array size is checked before
     * any entry is parsed.
     */
    public static final int MAX_ENTRIES = 4_096;
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes, compared against the file size before reading, so an
     * oversized file is never loaded into memory.
     */
    private static final long MAX_FILE_BYTES = 16L * 1024L * 1024L;
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private TasteRecipeExchange() {
    }

    public static Path write(Path requested, List<TasteEntry> entries) throws IOException {
        if (entries.isEmpty()) {
            throw new IllegalArgumentException(ClientLanguage.choose("没有可导出的本机食谱", "There are no local recipes to export"));
        }
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException(ClientLanguage.choose("导出条目过多", "Too many entries to export"));
        }
        // A relative name such as "recipes" becomes an absolute path ending in "recipes.json"; a
        // name already ending in .json is kept.
        Path target = withJsonExtension(requested.toAbsolutePath().normalize());
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // The temporary file sits in the same folder as the target, so if encoding or writing
        // fails the existing target is left untouched.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, encode(entries), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public static ImportBundle read(Path source) throws IOException {
        Path file = source.toAbsolutePath().normalize();
        if (!Files.isRegularFile(file)) {
            throw new IOException(ClientLanguage.choose("所选文件不存在", "The selected file does not exist"));
        }
        if (Files.size(file) > MAX_FILE_BYTES) {
            throw new IOException(ClientLanguage.choose("分享文件超过 16 MiB 上限", "The shared file exceeds the 16 MiB limit"));
        }
        return decode(Files.readString(file, StandardCharsets.UTF_8));
    }

    static String encode(List<TasteEntry> entries) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("type", TYPE);
        // entry_count and exported_at are written for readers of the file; decode does not read
        // them back.
        root.addProperty("entry_count", entries.size());
        root.addProperty("exported_at", System.currentTimeMillis());
        JsonArray values = new JsonArray();
        entries.forEach(entry -> values.add(writeEntry(entry)));
        root.add("entries", values);
        return GSON.toJson(root);
    }

    static ImportBundle decode(String json) {
        JsonObject root;
        try {
            // Gson throws on malformed text, and getAsJsonObject throws when the root is not an
            // object; both cases surface as one IllegalArgumentException.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(ClientLanguage.choose("不是有效的 JSON 食谱文件", "This is not a valid JSON recipe file"), exception);
        }
        // A missing format becomes -1, which fails the check below and is reported as version -1.
        int format = root.has("format") ? root.get("format").getAsInt() : -1;
        if (format != FORMAT) {
            throw new IllegalArgumentException(ClientLanguage.choose("不支持的食谱文件版本：", "Unsupported recipe-file version: ") + format);
        }
        if (root.has("type") && !TYPE.equals(root.get("type").getAsString())) {
            throw new IllegalArgumentException(ClientLanguage.choose("所选 JSON 不是通用模式食谱文件", "The selected JSON is not a Classic Mode recipe file"));
        }
        if (!root.has("entries") || !root.get("entries").isJsonArray()) {
            throw new IllegalArgumentException(ClientLanguage.choose("食谱文件缺少 entries 数组", "The recipe file is missing an entries array"));
        }

        JsonArray values = root.getAsJsonArray("entries");
        if (values.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException(ClientLanguage.choose("导入条目超过 4096 条上限", "The import exceeds the 4,096-entry limit"));
        }
        // Insertion order keeps file order, and putIfAbsent keeps the first entry per item ID; for
        // example [A, A, A-with-empty-text] gives one accepted entry and 2 rejected.
        Map<ResourceLocation, TasteEntry> accepted = new LinkedHashMap<>();
        int rejected = 0;
        for (JsonElement value : values) {
            try {
                TasteEntry entry = readEntry(value);
                if (accepted.putIfAbsent(entry.itemId(), entry) != null) {
                    rejected++;
                }
            } catch (RuntimeException exception) {
                rejected++;
            }
        }
        return new ImportBundle(List.copyOf(accepted.values()), rejected);
    }

    public static MergeResult mergeKeepingExisting(List<TasteEntry> existing, List<TasteEntry> incoming) {
        Map<ResourceLocation, TasteEntry> merged = new LinkedHashMap<>();
        // Existing entries go in first, so putIfAbsent never replaces them; for example existing
        // [A] and incoming [A, B, B] give [A, B] with added 1 and kept 2.
        existing.forEach(existingEntry -> merged.put(existingEntry.itemId(), existingEntry));
        int kept = 0;
        int added = 0;
        for (TasteEntry entry : incoming) {
            if (merged.putIfAbsent(entry.itemId(), entry) == null) {
                added++;
            } else {
                kept++;
            }
        }
        return new MergeResult(List.copyOf(merged.values()), added, kept);
    }

    public static Path withJsonExtension(Path requested) {
        Path name = requested.getFileName();
        // getFileName returns null for a root path, which cannot be written as a file.
        if (name == null) {
            throw new IllegalArgumentException(ClientLanguage.choose("请选择具体文件名", "Choose a specific file name"));
        }
        // The check ignores case, so "Notes.JSON" is kept as it is, while "data.txt" becomes
        // "data.txt.json".
        if (name.toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            return requested;
        }
        return requested.resolveSibling(name + ".json");
    }

    private static JsonObject writeEntry(TasteEntry entry) {
        JsonObject object = new JsonObject();
        object.addProperty("item", entry.itemId().toString());
        // The enum name is stored in lower case; when the field is missing, readEntry falls back
        // to "standard".
        object.addProperty("complexity", entry.complexity().name().toLowerCase(Locale.ROOT));
        object.addProperty("text", entry.text());
        JsonArray traits = new JsonArray();
        entry.traits().forEach(traits::add);
        object.add("traits", traits);
        return object;
    }

    private static TasteEntry readEntry(JsonElement value) {
        JsonObject object = value.getAsJsonObject();
        // The item string is limited to 256 characters before it is parsed as a resource location;
        // a null parse result rejects the entry.
        String itemValue = requiredString(object, "item", 256);
        ResourceLocation itemId = ResourceLocation.tryParse(itemValue);
        if (itemId == null) {
            throw new IllegalArgumentException(ClientLanguage.choose("无效物品 ID", "Invalid item ID"));
        }
        String complexityValue = object.has("complexity") ? requiredString(object, "complexity", 32) : "standard";
        TasteEntry.Complexity complexity = TasteEntry.Complexity.parse(complexityValue);
        // The text is stripped before the empty check, so text made only of whitespace is
        // rejected.
        String text = requiredString(object, "text", 8_192).strip();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(ClientLanguage.choose("正文为空", "Description is empty"));
        }
        // A "traits" value that is not an array throws here, and decode counts the entry as
        // rejected.
        JsonArray traitValues = object.has("traits") ? object.getAsJsonArray("traits") : new JsonArray();
        // The 16-item limit counts the raw elements, including blank ones that the filter below
        // drops.
        if (traitValues.size() > 16) {
            throw new IllegalArgumentException(ClientLanguage.choose("标签过多", "Too many tags"));
        }
        List<String> traits = traitValues.asList().stream().map(element -> {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException(ClientLanguage.choose("标签不是字符串", "A tag is not a string"));
            }
            String trait = element.getAsString().strip();
            if (trait.length() > 128) {
                throw new IllegalArgumentException(ClientLanguage.choose("标签过长", "A tag is too long"));
            }
            return trait;
        }).filter(trait -> !trait.isEmpty()).toList();
        return new TasteEntry(itemId, complexity, text, traits);
    }

    /**
     * Shared check for string fields: a missing, non-primitive or non-string value fails, and the
     * maximum counts UTF-16 characters.
     */
    private static String requiredString(JsonObject object, String key, int maximum) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(ClientLanguage.choose("字段 " + key + " 不是字符串", "Field " + key + " is not a string"));
        }
        String result = value.getAsString();
        if (result.length() > maximum) {
            throw new IllegalArgumentException(ClientLanguage.choose("字段 " + key + " 过长", "Field " + key + " is too long"));
        }
        return result;
    }

    /**
     * The compact constructor copies entries into an unmodifiable list, so later changes to the
     * caller's list do not show in the bundle.
     */
    public record ImportBundle(List<TasteEntry> entries, int rejected) {
        public ImportBundle {
            entries = List.copyOf(entries);
        }
    }

    public record MergeResult(List<TasteEntry> entries, int added, int kept) {
        public MergeResult {
            entries = List.copyOf(entries);
        }
    }
}
