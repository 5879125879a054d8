package dev.drasavo;

import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: a respawned player keeps the journal; a logout clears the session's state. */
class RespawnLogoutJobTest {
    @TempDir
    static Path gameDir;

    @Test
    void respawnKeepsTheJournalAndLogoutClearsTheSession() {
        TestHost.start(gameDir);
        run("hunger 10", "eat minecraft:bread", "respawn", "use drasavo:taste_journal", "tick 5");
        String book = run("frame");
        assertTrue(book.contains("1 tasted") && book.contains("Bread"), book);
        run("key ESCAPE", "tick 400");

        // A bite whose check was still open when the player left is not counted after the next login.
        run("hunger 10", "place minecraft:cake 0 64 0", "rightclick 0 64 0", "relog", "tick 8");
        assertFalse(run("frame").contains("FIRST TASTE"));
        run("rightclick 0 64 0", "tick 6");
        assertTrue(run("frame").contains("Cake"));
    }
}
