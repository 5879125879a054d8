/*
 * Checks how AiSettings turns a base URL into endpoint addresses, clamps the batch size in
 * normalized(), and loads its settings file with fallbacks. The first three tests build settings
 * directly. The load test writes the file that AiSettings.file() resolves under the temporary game
 * directory named by the system property.
 */
package dev.drasavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the API base URL becomes endpoint addresses, and how the batch size is kept in range. */
class AiSettingsRulesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void paths() {
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    /**
     * Only the base URL varies. Key, model and extra text are empty, and the batch size is 4, so
     * nothing else affects the derived addresses.
     */
    private static AiSettings at(String baseUrl) {
        return new AiSettings(baseUrl, "", "", 4, "");
    }

    @Test
    void endpointsAddV1OnceAndDropTrailingSlashesAndOnePastedEndpoint() {
        // Each base differs from the bare host in one way: surrounding spaces with doubled
        // trailing slashes, an existing /v1/, a pasted chat endpoint, or an uppercase V1 with a
        // pasted responses endpoint. Every one must yield the same four endpoints.
        for (String base : List.of("http://127.0.0.1:8765", " http://127.0.0.1:8765// ", "http://127.0.0.1:8765/v1/",
                "http://127.0.0.1:8765/v1/chat/completions", "http://127.0.0.1:8765/V1/Responses/")) {
            AiSettings settings = at(base);
            // The version segment keeps the case it was typed in, so the expected prefix follows
            // the input.
            String v1 = base.contains("V1") ? "http://127.0.0.1:8765/V1" : "http://127.0.0.1:8765/v1";
            assertEquals(v1 + "/chat/completions", settings.chatCompletionsUrl(), base);
            assertEquals(v1 + "/responses", settings.responsesUrl(), base);
            assertEquals(v1 + "/messages", settings.messagesUrl(), base);
            assertEquals(v1 + "/models", settings.modelsUrl(), base);
        }
        // Only one endpoint suffix is removed.
        assertEquals("http://h/api/models/v1/chat/completions", at("http://h/api/models/messages").chatCompletionsUrl());
        // As with /api/models/messages, which loses only /messages and keeps /models in the base,
        // /proxy/models loses its trailing /models before /v1/responses is added.
        assertEquals("http://h/proxy/v1/responses", at("http://h/proxy/models").responsesUrl());
    }

    @Test
    void modelListTriesTheVersionedAddressThenTheOneWithoutV1() {
        assertEquals(List.of("http://h/v1/models", "http://h/models"), at("http://h/").modelListUrls());
        assertEquals(List.of("http://h/v1/models", "http://h/models"), at("http://h/v1/models").modelListUrls());
        assertEquals(List.of("http://h/api/v1/models", "http://h/api/models"), at("http://h/api").modelListUrls());
    }

    @Test
    void batchSizeFallsBackToFourWhenUnsetAndIsClampedToOneThroughTen() {
        // Zero and negative values count as unset and become 4. Above ten is cut to ten, while 1
        // and 10 are kept as the bounds.
        assertEquals(4, new AiSettings("http://h", "", "", 0, "").normalized().batchSize());
        assertEquals(4, new AiSettings("http://h", "", "", -3, "").normalized().batchSize());
        assertEquals(1, new AiSettings("http://h", "", "", 1, "").normalized().batchSize());
        assertEquals(10, new AiSettings("http://h", "", "", 10, "").normalized().batchSize());
        assertEquals(10, new AiSettings("http://h", "", "", 11, "").normalized().batchSize());
    }

    @Test
    void loadFallsBackToDefaultsOnBadFilesAndReadsTheLegacyEndpointKey() throws IOException {
        Path file = AiSettings.file();
        Files.deleteIfExists(file);
        assertEquals(AiSettings.defaults(), AiSettings.load());
        Files.createDirectories(file.getParent());
        for (String bad : List.of("{ not json", "null", "[1, 2]")) {
            Files.writeString(file, bad);
            assertEquals(AiSettings.defaults(), AiSettings.load(), bad);
        }
        // The base may also be given under the endpoint key. A stored batchSize of 40 loads as 10.
        Files.writeString(file, "{\"endpoint\":\"http://old:1\",\"batchSize\":40}");
        assertEquals(new AiSettings("http://old:1", "", "", 10, ""), AiSettings.load());
        Files.writeString(file, "{\"baseUrl\":\"http://new:2\",\"endpoint\":\"http://old:1\",\"model\":\"m\"}");
        assertEquals(new AiSettings("http://new:2", "", "m", 4, ""), AiSettings.load());

        // The round trip trims every string, drops the trailing /models/ from the base and turns
        // batch size 0 into 4. What load() returns is therefore normalized, not what was passed to
        // save().
        new AiSettings(" http://127.0.0.1:9/v1/models/ ", " key ", " model ", 0, " more salt ").save();
        assertEquals(new AiSettings("http://127.0.0.1:9/v1", "key", "model", 4, "more salt"), AiSettings.load());
    }
}
