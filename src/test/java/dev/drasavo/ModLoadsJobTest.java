package dev.drasavo;

import static dev.drasavo.TestHost.read;
import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the mod loads its item, creative tab entry, client config, key, payloads and reload listener. */
class ModLoadsJobTest {
    @TempDir
    static Path gameDir;

    @Test
    void modLoadsIntoTheHost() {
        // A binding saved by an earlier run; it only applies when the mod registered its key mapping.
        String boot = TestHost.start(gameDir, "options.txt", "key_key.drasavo.open_journal:key.keyboard.k\n");
        assertTrue(boot.contains("[host] registered item drasavo:taste_journal"), boot);
        assertTrue(boot.contains("[host] creative tab tools_and_utilities has drasavo:taste_journal"), boot);
        // The reload listener read the built-in descriptions of the nine vanilla foods.
        assertTrue(boot.contains("Loaded 9 taste journal entries"), boot);
        String config = read("config/drasavo-client.toml");
        assertTrue(config.contains("popupEnabled = true") && config.contains("durationSeconds = 18"), config);

        // Payloads: the server answers the journal request with the tasted entries.
        run("hunger 10", "eat minecraft:bread", "use drasavo:taste_journal", "tick 5");
        String book = run("widgets", "frame");
        assertTrue(book.contains("DrasaVoBookScreen") && book.contains("1 tasted"), book);
        run("key J");
        assertTrue(run("widgets").contains("DrasaVoBookScreen"), "J is no longer the journal key");
        run("key K");
        assertTrue(run("widgets").contains("no screen"), "the saved journal key closes the book");
    }
}
