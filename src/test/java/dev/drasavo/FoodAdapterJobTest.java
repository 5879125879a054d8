/*
 * Drives the food adapter against a local AiServer. Empty pack files leave three foods without
 * descriptions. The adapter finds them, fetches and saves a model, is stopped once, then generates
 * in batches of two and writes the results to the custom entries file. A second throwaway HTTP
 * server then serves a long model list to check hit testing at the picker's bottom edge.
 */
package dev.drasavo;

import static dev.drasavo.TestHost.await;
import static dev.drasavo.TestHost.click;
import static dev.drasavo.TestHost.clickText;
import static dev.drasavo.TestHost.fill;
import static dev.drasavo.TestHost.read;
import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AiServer;

/** Job 10: the food adapter's coverage, scan, batched AI generation, cancel, model picker and saved settings. */
class FoodAdapterJobTest {
    /**
     * Static because the AfterAll method must stop the server that the test method starts.
     */
    private static AiServer ai;

    @TempDir
    static Path gameDir;

    @AfterAll
    static void stopServer() {
        ai.stop();
    }

    @Test
    void adapterWritesMissingDescriptionsInBatches() throws Exception {
        ai = AiServer.start(0);
        String pack = "datapacks/test/data/drasavo/taste_entries/";
        // Each file holds an empty entries list that replaces the built-in description of that
        // food, so apple, bread and beef become the undescribed foods the adapter reports.
        TestHost.start(gameDir, pack + "apple.json", "{'entries':[]}", pack + "bread.json", "{'entries':[]}",
                pack + "beef.json", "{'entries':[]}");
        run("use drasavo:taste_journal", "tick 5");
        clickText("Adapt");
        String adapter = run("frame");
        assertTrue(adapter.contains("Found 3 edible items") && adapter.contains("minecraft:beef"), adapter);

        fill(0, ai.baseUrl());
        // Field 3 is the batch size; with 2, the three foods need two requests.
        fill(3, "2");
        click("Fetch Models");
        await("frame", "standin-writer-mini");
        clickText("standin-writer-mini");
        assertTrue(run("frame").contains("Selected and saved model: standin-writer-mini"));
        // Choosing a model in the picker saves the settings file at once, so the URL, model and
        // batch size can be read back without pressing a save button.
        String settings = read("config/drasavo/ai-settings.json");
        assertTrue(settings.contains(ai.baseUrl()) && settings.contains("\"model\": \"standin-writer-mini\"")
                && settings.contains("\"batchSize\": 2"), settings);

        // Stopped before the first batch comes back: nothing is saved.
        click("Generate");
        // Stop comes straight after Generate, before any batch has answered, so no entries file
        // may exist afterwards.
        click("Stop");
        assertTrue(run("wait 1", "frame").contains("Current network request canceled"));
        assertFalse(Files.exists(TestHost.file("config/drasavo/custom_entries.json")));

        // The count is taken here because the model fetch and the canceled request have already
        // reached the server.
        int before = ai.requestCount();
        click("Generate");
        String done = await("frame", "Automatic adaptation complete");
        assertTrue(done.contains("3 saved; no rejected entries remain"), done);
        // Three foods in batches of two make one batch of two plus one of one, so exactly two
        // requests.
        assertEquals(2, ai.requestCount() - before, "three foods in batches of two");
        String saved = read("config/drasavo/custom_entries.json");
        assertTrue(saved.contains("minecraft:apple") && saved.contains("minecraft:bread") && saved.contains("minecraft:beef"), saved);
        click("Scan");
        assertTrue(run("frame").contains("Every recognized food in this game already has a description."));

        // With more models than rows, a click in the strip under the last drawn row selects nothing.
        HttpServer many = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Twenty ids, m0 to m19, which is more than the picker draws at once.
        byte[] list = ("{\"data\":[" + IntStream.range(0, 20).mapToObj(i -> "{\"id\":\"m" + i + "\"}")
                .collect(Collectors.joining(",")) + "]}").getBytes(StandardCharsets.UTF_8);
        many.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        many.start();
        fill(0, "http://127.0.0.1:" + many.getAddress().getPort());
        click("Fetch Models");
        await("widgets", "ModelPickerScreen");
        // The list is already loaded into the picker, so the server is no longer needed.
        many.stop(0);
        // 13 rows of 22 from y = 34 end at 320; the list's bottom edge is 322.
        run("click 300 321");
        // The picker is still open, which means the click selected no model.
        assertTrue(run("widgets").contains("ModelPickerScreen"));
    }
}
