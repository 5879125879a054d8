/*
 * Holds the AI endpoint settings as an immutable record and stores them as pretty-printed JSON
 * under the game config directory. load reads the file through the private Stored mirror class and
 * falls back to defaults when the file is missing, empty or unreadable. It also accepts an
 * "endpoint" key when "baseUrl" is absent. normalized strips the fields, trims the URL and clamps
 * the batch size, and save always writes that normalized form. The URL helpers derive every API
 * path from one normalized root that carries a /v1 segment.
 */
package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public record AiSettings(String baseUrl, String apiKey, String model, int batchSize, String extraInstructions) {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static AiSettings defaults() {
        // The batch size of 4 matches the fallback in clampBatch; screens treat the blank model as
        // not configured.
        return new AiSettings("https://api.openai.com", "", "", 4, "");
    }

    public static AiSettings load() {
        Path file = file();
        if (!Files.isRegularFile(file)) return defaults();
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            // Gson yields null for an empty or whitespace-only file, so that case also ends in
            // defaults.
            if (stored == null) return defaults();
            // JSON fields that are missing stay null in Stored and are filled here. A missing
            // batchSize reads as 0, which clampBatch turns into 4. Strings are not stripped here;
            // callers use normalized() for that.
            return new AiSettings(
                    valueOr(stored.baseUrl, valueOr(stored.endpoint, defaults().baseUrl)),
                    valueOr(stored.apiKey, ""),
                    valueOr(stored.model, ""),
                    clampBatch(stored.batchSize),
                    valueOr(stored.extraInstructions, "")
            );
        } catch (RuntimeException | IOException exception) {
            // Catching RuntimeException also covers malformed JSON, so a broken file gives
            // defaults instead of stopping the caller.
            LOGGER.error("Could not load Taste Journal AI settings", exception);
            return defaults();
        }
    }

    public AiSettings normalized() {
        return new AiSettings(normalizeBaseUrl(baseUrl), apiKey.strip(), model.strip(), clampBatch(batchSize), extraInstructions.strip());
    }

    /**
     * Example: a base of "host/v1/models/" normalizes to "host/v1", so this returns
     * "host/v1/chat/completions".
     */
    public String chatCompletionsUrl() { return versionedBaseUrl() + "/chat/completions"; }
    public String responsesUrl() { return versionedBaseUrl() + "/responses"; }
    public String messagesUrl() { return versionedBaseUrl() + "/messages"; }
    public String modelsUrl() { return versionedBaseUrl() + "/models"; }

    /** Return model-list URLs, with and without the /v1 segment, in deterministic order. */
    public List<String> modelListUrls() {
        String root = normalizeBaseUrl(baseUrl);
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        candidates.add(modelsUrl());
        // For root "host" the list is "host/v1/models" then "host/models"; for root "host/v1" it
        // is "host/v1/models" then "host/models". The LinkedHashSet keeps insertion order and
        // drops repeats.
        if (root.toLowerCase().endsWith("/v1")) candidates.add(root.substring(0, root.length() - 3) + "/models");
        else candidates.add(root + "/models");
        return List.copyOf(candidates);
    }

    private String versionedBaseUrl() {
        String value = normalizeBaseUrl(baseUrl);
        // The check ignores case, so a base ending in "/V1" does not get a second version segment.
        return value.toLowerCase().endsWith("/v1") ? value : value + "/v1";
    }

    private static String normalizeBaseUrl(String raw) {
        String value = raw == null ? "" : raw.strip();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        String lower = value.toLowerCase();
        // At most one suffix is removed. "host/v1/chat/completions" becomes "host/v1". Matching
        // uses the lowercase copy, but the cut is made on the original, so the user's casing is
        // kept.
        for (String suffix : new String[]{"/chat/completions", "/responses", "/messages", "/models"}) {
            if (lower.endsWith(suffix)) {
                value = value.substring(0, value.length() - suffix.length());
                break;
            }
        }
        return value;
    }

    public void save() throws IOException {
        AiSettings value = normalized();
        Path file = file();
        Files.createDirectories(file.getParent());
        // Writing to a sibling ".tmp" file and then moving it means the real file is replaced in
        // one step where the file system allows it.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(new Stored(value)), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // The fallback still replaces the target, but without the atomic guarantee.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("drasavo").resolve("ai-settings.json");
    }

    private static int clampBatch(int value) {
        // Non-positive values become 4, and the rest are capped to 1..10. For example, 0 gives 4,
        // 25 gives 10 and 7 stays 7.
        return Math.max(1, Math.min(10, value <= 0 ? 4 : value));
    }

    private static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * This is a mutable mirror for Gson. The constructor never sets endpoint, so it stays null and
     * saved files carry only baseUrl.
     */
    private static final class Stored {
        private String baseUrl;
        private String endpoint;
        private String apiKey;
        private String model;
        private int batchSize;
        private String extraInstructions;

        private Stored(AiSettings settings) {
            baseUrl = settings.baseUrl;
            apiKey = settings.apiKey;
            model = settings.model;
            batchSize = settings.batchSize;
            extraInstructions = settings.extraInstructions;
        }
    }
}
