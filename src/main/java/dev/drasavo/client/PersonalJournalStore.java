package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.data.TasteStage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Client-side personal journal of one world, chosen by the scope the server sends, held in memory
 * and mirrored to config/drasavo/personal-journals/. Records, pending tastings and unread marks
 * are all keyed by PersonalTasteRecord.key. Every public method synchronizes on the class.
 */
public final class PersonalJournalStore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static String scope;
    private static Map<String, PersonalTasteRecord> records = new LinkedHashMap<>();
    private static Map<String, PersonalPendingTaste> pending = new LinkedHashMap<>();
    private static Set<String> unread = new LinkedHashSet<>();

    private PersonalJournalStore() {}

    /**
     * Loads the journal of the given world. A repeat call for the active scope keeps what is held.
     * A blank scope holds an empty journal that is never written.
     */
    public static synchronized void activate(String value) {
        String next = value == null ? "" : value;
        if (next.equals(scope)) return;
        if (scope != null) flush();
        scope = next;
        records = new LinkedHashMap<>();
        pending = new LinkedHashMap<>();
        unread = new LinkedHashSet<>();
        Path file = file();
        if (file == null || !Files.isRegularFile(file)) return;
        // Entries read before a malformed element are kept; the problem is logged.
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("records")) {
                for (JsonElement element : root.getAsJsonArray("records")) {
                    PersonalTasteRecord record = readRecord(element.getAsJsonObject());
                    records.put(record.key(), record);
                }
            }
            if (root.has("pending")) {
                for (JsonElement element : root.getAsJsonArray("pending")) {
                    PersonalPendingTaste entry = readPending(element.getAsJsonObject());
                    pending.put(key(entry.event()), entry);
                }
            }
            if (root.has("unread")) {
                root.getAsJsonArray("unread").forEach(element -> unread.add(element.getAsString()));
            }
        } catch (RuntimeException | IOException exception) {
            LOGGER.error("Could not load the personal taste journal from {}", file, exception);
        }
        // Only finished records can be unread.
        unread.retainAll(records.keySet());
    }

    /** Writes what is held; a failure is logged. */
    public static synchronized void flush() {
        try {
            save();
        } catch (IOException exception) {
            LOGGER.error("Could not save the personal taste journal to {}", file(), exception);
        }
    }

    public static synchronized boolean hasVersion(ResourceLocation itemId, TasteStage stage) {
        return records.containsKey(PersonalTasteRecord.key(itemId, stage));
    }

    /**
     * A repeat tasting of a pending key replaces the event but keeps the attempts, last error and
     * re-taste flag. A new entry asks on re-taste.
     */
    public static synchronized void addPending(PersonalTasteEvent event) throws IOException {
        String key = key(event);
        PersonalPendingTaste existing = pending.get(key);
        pending.put(key, existing == null
                ? new PersonalPendingTaste(event, 0, "", true)
                : new PersonalPendingTaste(event, existing.attempts(), existing.lastError(), existing.requestOnRetaste()));
        save();
    }

    /** True when nothing is pending for the key or its entry asks on re-taste. */
    public static synchronized boolean requestOnRetaste(ResourceLocation itemId, TasteStage stage) {
        PersonalPendingTaste entry = pending.get(PersonalTasteRecord.key(itemId, stage));
        return entry == null || entry.requestOnRetaste();
    }

    /**
     * Changes the stored entry of the value's key. Turning the flag off is refused (false) until
     * that entry has failed twice; turning it on is always allowed. A failed write is logged and
     * the change is kept in memory.
     */
    public static synchronized boolean setRequestOnRetaste(PersonalPendingTaste value, boolean enabled) {
        String key = key(value.event());
        PersonalPendingTaste stored = pending.get(key);
        if (!enabled && (stored == null || stored.attempts() < 2)) return false;
        if (stored != null && stored.requestOnRetaste() != enabled) {
            pending.put(key, stored.withRequestOnRetaste(enabled));
            flush();
        }
        return true;
    }

    public static synchronized List<PersonalPendingTaste> pending() {
        return List.copyOf(pending.values());
    }

    /** Oldest first, by tasting time and then event id. */
    public static synchronized List<PersonalTasteRecord> all() {
        return records.values().stream()
                .sorted(Comparator.comparingLong(PersonalTasteRecord::createdAt)
                        .thenComparingLong(PersonalTasteRecord::eventId))
                .toList();
    }

    /** The newest count records, still oldest first. */
    public static synchronized List<PersonalTasteRecord> recent(int count) {
        List<PersonalTasteRecord> values = all();
        return values.subList(Math.max(0, values.size() - Math.max(0, count)), values.size());
    }

    /** Stores the record, drops the pending entry of its key and marks it unread. */
    public static synchronized void complete(PersonalTasteRecord record) throws IOException {
        String key = record.key();
        records.put(key, record);
        pending.remove(key);
        unread.add(key);
        save();
    }

    /** The pending entry of the event's key counts one more failure; an absent one is added. */
    public static synchronized void markFailure(PersonalTasteEvent event, String error) throws IOException {
        String key = key(event);
        PersonalPendingTaste existing = pending.get(key);
        PersonalPendingTaste base = existing == null ? new PersonalPendingTaste(event, 0, "", true) : existing;
        pending.put(key, base.failed(error));
        save();
    }

    public static synchronized int unreadCount() {
        return unread.size();
    }

    public static synchronized boolean isUnread(String key) {
        return unread.contains(key);
    }

    /** Called while rendering, so a failed write is logged rather than thrown. */
    public static synchronized void markSeen(String key) {
        if (unread.remove(key)) flush();
    }

    /**
     * The scope is server-supplied text, so every character outside letters, digits, '_' and '-'
     * becomes '_' and the name is capped at 80 characters. Null while no world scope is active.
     */
    private static Path file() {
        if (scope == null || scope.isBlank()) return null;
        String name = scope.replaceAll("[^A-Za-z0-9_-]", "_");
        if (name.length() > 80) name = name.substring(0, 80);
        return FMLPaths.CONFIGDIR.get().resolve("drasavo").resolve("personal-journals").resolve("journal-" + name + ".json");
    }

    private static void save() throws IOException {
        Path file = file();
        if (file == null) return;
        Files.createDirectories(file.getParent());
        JsonObject root = new JsonObject();
        // Format marker; activate does not read it.
        root.addProperty("format", 1);
        JsonArray recordValues = new JsonArray();
        records.values().forEach(record -> recordValues.add(writeRecord(record)));
        root.add("records", recordValues);
        JsonArray pendingValues = new JsonArray();
        pending.values().forEach(entry -> pendingValues.add(writePending(entry)));
        root.add("pending", pendingValues);
        JsonArray unreadValues = new JsonArray();
        unread.forEach(unreadValues::add);
        root.add("unread", unreadValues);
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String key(PersonalTasteEvent event) {
        return PersonalTasteRecord.key(event.itemId(), event.stage());
    }

    private static JsonObject writeRecord(PersonalTasteRecord record) {
        JsonObject object = new JsonObject();
        object.addProperty("eventId", record.eventId());
        object.addProperty("item", record.itemId().toString());
        object.addProperty("stage", record.stage().name().toLowerCase());
        object.addProperty("uniqueCount", record.uniqueCount());
        object.addProperty("tasteCount", record.tasteCount());
        object.addProperty("text", record.text());
        JsonArray traits = new JsonArray();
        record.traits().forEach(traits::add);
        object.add("traits", traits);
        object.addProperty("homemade", record.homemade());
        object.addProperty("createdAt", record.createdAt());
        return object;
    }

    private static PersonalTasteRecord readRecord(JsonObject object) {
        List<String> traits = new ArrayList<>();
        if (object.has("traits")) object.getAsJsonArray("traits").forEach(element -> traits.add(element.getAsString()));
        return new PersonalTasteRecord(
                object.get("eventId").getAsLong(),
                ResourceLocation.parse(object.get("item").getAsString()),
                TasteStage.parse(object.get("stage").getAsString()),
                object.get("uniqueCount").getAsInt(),
                object.get("tasteCount").getAsInt(),
                object.get("text").getAsString(),
                traits,
                object.get("homemade").getAsBoolean(),
                object.get("createdAt").getAsLong());
    }

    private static JsonObject writePending(PersonalPendingTaste entry) {
        PersonalTasteEvent event = entry.event();
        JsonObject eventObject = new JsonObject();
        eventObject.addProperty("eventId", event.eventId());
        eventObject.addProperty("item", event.itemId().toString());
        eventObject.addProperty("stage", event.stage().name().toLowerCase());
        eventObject.addProperty("uniqueCount", event.uniqueCount());
        eventObject.addProperty("tasteCount", event.tasteCount());
        eventObject.addProperty("lifetimeNew", event.lifetimeNew());
        eventObject.addProperty("homemade", event.homemade());
        eventObject.addProperty("tastedAt", event.tastedAt());
        JsonObject object = new JsonObject();
        object.add("event", eventObject);
        object.addProperty("attempts", entry.attempts());
        object.addProperty("lastError", entry.lastError());
        object.addProperty("requestOnRetaste", entry.requestOnRetaste());
        return object;
    }

    private static PersonalPendingTaste readPending(JsonObject object) {
        JsonObject eventObject = object.getAsJsonObject("event");
        PersonalTasteEvent event = new PersonalTasteEvent(
                eventObject.get("eventId").getAsLong(),
                ResourceLocation.parse(eventObject.get("item").getAsString()),
                TasteStage.parse(eventObject.get("stage").getAsString()),
                eventObject.get("uniqueCount").getAsInt(),
                eventObject.get("tasteCount").getAsInt(),
                eventObject.get("lifetimeNew").getAsBoolean(),
                eventObject.get("homemade").getAsBoolean(),
                eventObject.get("tastedAt").getAsLong());
        return new PersonalPendingTaste(
                event,
                object.get("attempts").getAsInt(),
                object.get("lastError").getAsString(),
                object.get("requestOnRetaste").getAsBoolean());
    }
}
