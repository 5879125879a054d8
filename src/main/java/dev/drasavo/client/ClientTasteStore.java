/*
 * Keeps the client's custom taste entries in a static, insertion-ordered map keyed by item id, and
 * mirrors it in a JSON file under the config directory. reload swaps in a fresh map read from
 * disk. Each mutating method changes the map and then writes the whole map back through save. save
 * writes the entries sorted by item id to a temporary file and moves that file over the real one.
 * Every method that reads or changes the map is synchronized on the class.
 */
package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.drasavo.data.TasteEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ClientTasteStore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Replaced as a whole by reload and importMissing; the upsert and remove methods change it in
     * place.
     */
    private static Map<ResourceLocation, TasteEntry> entries = new LinkedHashMap<>();

    private ClientTasteStore() {}

    public static synchronized void reload() {
        // Filled as entries parse and assigned even after a caught failure. A broken entry
        // therefore keeps the entries before it and drops the ones after it, and the previous
        // in-memory map is discarded. A missing file yields an empty map.
        Map<ResourceLocation, TasteEntry> loaded = new LinkedHashMap<>();
        Path file = file();
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // A root without an "entries" array loads nothing. A root that is not an object
                // throws, and the catch below handles it.
                JsonArray values = root.has("entries") ? root.getAsJsonArray("entries") : new JsonArray();
                for (JsonElement value : values) {
                    JsonObject object = value.getAsJsonObject();
                    ResourceLocation id = ResourceLocation.parse(object.get("item").getAsString());
                    // An absent complexity field falls back to the string "standard".
                    TasteEntry.Complexity complexity = TasteEntry.Complexity.parse(object.has("complexity")
                            ? object.get("complexity").getAsString() : "standard");
                    // A missing "text" field throws and ends the load at that entry.
                    String text = object.get("text").getAsString().strip();
                    List<String> traits = new ArrayList<>();
                    if (object.has("traits")) object.getAsJsonArray("traits").forEach(element -> traits.add(element.getAsString()));
                    // Entries whose stripped text is blank are skipped. A repeated item id
                    // overwrites the earlier value but keeps the earlier position in the map.
                    if (!text.isEmpty()) loaded.put(id, new TasteEntry(id, complexity, text, traits));
                }
            } catch (RuntimeException | IOException exception) {
                LOGGER.error("Could not load custom taste entries from {}", file, exception);
            }
        }
        entries = loaded;
    }

    public static synchronized List<TasteEntry> all() {
        // Builds a new list ordered by the id's string form, so "minecraft:apple" comes before
        // "minecraft:bread". Both save and importMissing depend on this order.
        return entries.values().stream().sorted(Comparator.comparing(entry -> entry.itemId().toString())).toList();
    }

    /**
     * Returns a copy, so callers can iterate it while the map changes.
     */
    public static synchronized Set<ResourceLocation> ids() { return Set.copyOf(entries.keySet()); }
    public static synchronized Optional<TasteEntry> find(ResourceLocation id) { return Optional.ofNullable(entries.get(id)); }

    /**
     * Each entry replaces any entry with the same item id, and the file is written once at the
     * end. If save throws, the in-memory changes stay in place.
     */
    public static synchronized void upsertAll(List<TasteEntry> values) throws IOException {
        values.forEach(entry -> entries.put(entry.itemId(), entry));
        save();
    }

    public static synchronized void upsert(TasteEntry entry) throws IOException {
        entries.put(entry.itemId(), entry);
        save();
    }

    /**
     * Rewrites the file even when the id was not present.
     */
    public static synchronized void remove(ResourceLocation id) throws IOException {
        entries.remove(id);
        save();
    }

    /**
     * Merges imported descriptions without ever replacing an item already present in this client.
     */
    public static synchronized TasteRecipeExchange.MergeResult importMissing(
            List<TasteEntry> incoming
    ) throws IOException {
        // The merge runs against a sorted snapshot. The map is rebuilt from the merged list only
        // when something was added, so an import that adds nothing leaves both memory and file
        // untouched.
        var result = TasteRecipeExchange.mergeKeepingExisting(all(), incoming);
        if (result.added() > 0) {
            Map<ResourceLocation, TasteEntry> merged = new LinkedHashMap<>();
            result.entries().forEach(entry -> merged.put(entry.itemId(), entry));
            entries = merged;
            save();
        }
        return result;
    }

    public static Path file() { return FMLPaths.CONFIGDIR.get().resolve("drasavo").resolve("custom_entries.json"); }
    public static Path shareDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve("drasavo").resolve("recipe-shares");
    }

    /**
     * Copies the entry file once before the literary upgrade; an existing backup is never overwritten.
     */
    public static synchronized void backupBeforeLiteraryUpgrade() throws IOException {
        Path file = file();
        // With no entry file yet, there is nothing to back up.
        if (!Files.isRegularFile(file)) return;
        Path backup = file.resolveSibling("custom_entries.before-literary-v2.json");
        if (!Files.exists(backup)) Files.copy(file, backup);
    }

    /**
     * Copies the entry file before a batch rewrite, replacing the previous backup.
     */
    public static synchronized void backupBeforeBatchRewrite() throws IOException {
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        Path backup = file.resolveSibling("custom_entries.before-batch-rewrite.json");
        Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void save() throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        JsonObject root = new JsonObject();
        // Format marker written for readers of the file; reload does not check it.
        root.addProperty("format", 1);
        JsonArray values = new JsonArray();
        all().forEach(entry -> {
            JsonObject object = new JsonObject();
            object.addProperty("item", entry.itemId().toString());
            // Stored as the lowercased constant name, which reload turns back into a Complexity
            // through Complexity.parse.
            object.addProperty("complexity", entry.complexity().name().toLowerCase());
            object.addProperty("text", entry.text());
            JsonArray traits = new JsonArray();
            entry.traits().forEach(traits::add);
            object.add("traits", traits);
            values.add(object);
        });
        root.add("entries", values);
        // The temporary file sits in the same directory, so the move below stays within one
        // directory.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            // An atomic replace leaves readers with either the old file or the new one. If the
            // filesystem refuses atomic moves, a plain replace is used instead.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
