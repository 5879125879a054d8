/*
 * Walks personal mode from start to finish against local AiServer instances. A saved profile comes
 * first, then a taste that fails against a closed port and stays pending, a retry, and turning off
 * tasting on re-eat. Pointing the settings at a live server then lets Save & Retry write the
 * entry. Opening the journal afterwards marks the entry read, and the stored journal file shows
 * empty unread and pending lists.
 */
package dev.drasavo;

import static dev.drasavo.TestHost.await;
import static dev.drasavo.TestHost.click;
import static dev.drasavo.TestHost.clickText;
import static dev.drasavo.TestHost.fill;
import static dev.drasavo.TestHost.read;
import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AiServer;

/**
 * Job 13: personal mode from profile set-up to a first-person entry: pending tastes, failures,
 * retry and the re-taste switch, API settings (save, fetch models, save and retry), the personal
 * card and the journal marking the entry read.
 */
class PersonalModeJobTest {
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
    void personalTasteBecomesAFirstPersonEntry() throws IOException {
        ai = AiServer.start(0);
        TestHost.start(gameDir);
        run("use drasavo:taste_journal", "tick 5");
        clickText("Mode");
        click("Use Personal Mode");
        // Field 0 is the writing style and field 1 the preferences, the two texts kept in the
        // profile file.
        fill(0, "Short, plain sentences.");
        fill(1, "Loves crisp fruit.");
        click("Save Profile");
        assertTrue(read("config/drasavo/personal-profile.json").contains("Loves crisp fruit."));

        // API settings pointing at a closed port: generation fails and the taste stays pending.
        run("tick 5");
        clickText("API");
        // Started and stopped at once, so its base URL names a local port nothing listens on, and
        // every request to it fails.
        AiServer closed = AiServer.start(0);
        closed.stop();
        fill(0, closed.baseUrl());
        fill(2, "standin-writer");
        click("Save Only");
        assertTrue(read("config/drasavo/ai-settings.json").contains(closed.baseUrl()));
        run("key ESCAPE", "key ESCAPE", "hunger 10", "eat minecraft:apple");
        await("", "Personal journal entry not generated");

        run("use drasavo:taste_journal", "tick 5");
        // The failed apple taste is the one pending entry, and its view shows the error that kept
        // it there.
        clickText("PENDING 1");
        assertTrue(run("frame").contains("Latest Error"));
        click("Retry Entry");
        await("frame", "Auto tasting on re-eat: ON");
        // Turning the switch off stops a repeated food from being sent for a new entry, which the
        // re-eat below checks.
        clickText("Auto tasting on re-eat: ON");
        assertTrue(run("frame").contains("Auto tasting on re-eat: OFF"));
        // Re-eating now requests nothing.
        String retaste = run("key ESCAPE", "key ESCAPE", "eat minecraft:apple", "wait 1");
        assertFalse(retaste.contains("not generated"), retaste);

        run("use drasavo:taste_journal", "tick 5");
        clickText("API");
        fill(0, ai.baseUrl());
        click("Fetch Models");
        await("frame", "standin-taster");
        clickText("standin-taster");
        // Saves the live server and model, then retries the pending apple entry with them.
        click("Save & Retry");
        String written = await("frame", "Tasting No. 2");
        assertTrue(written.contains("Apple"), written);

        // The wait lets the personal card go away before the journal opens.
        run("key ESCAPE", "tick 400", "use drasavo:taste_journal", "tick 5");
        String journal = run("frame");
        // The first opening reports the fresh entry as new.
        assertTrue(journal.contains("1 journal entries · 1 new"), journal);
        // The entry's body (right page) is written in the first person.
        assertTrue(journal.matches("(?s).*\\[frame] 319,1\\d\\d [^\n]*\\b(I|me|my)\\b.*"), journal);
        // In the next frame the count is followed straight by a line end, so the new marker is
        // gone once the journal has been shown.
        assertTrue(run("frame").contains("1 journal entries\n"));
        try (Stream<Path> files = Files.list(TestHost.file("config/drasavo/personal-journals"))) {
            String stored = Files.readString(files.findFirst().orElseThrow());
            // The first listed journal file must have kept nothing unread and nothing pending.
            assertTrue(stored.contains("\"unread\": []") && stored.contains("\"pending\": []"), stored);
        }
    }
}
