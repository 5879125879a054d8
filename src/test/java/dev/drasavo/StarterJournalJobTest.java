package dev.drasavo;

import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: a new player receives the starter journal once. */
class StarterJournalJobTest {
    private static final String RECEIVED = "A Taste Journal has been added to your inventory.";

    @TempDir
    static Path gameDir;

    @Test
    void newPlayerGetsTheJournalOnce() {
        String boot = TestHost.start(gameDir);
        assertTrue(boot.contains("[actionbar] " + RECEIVED), boot);
        // The journal is already held: the host has nothing to give before using it.
        String used = run("use drasavo:taste_journal");
        assertFalse(used.contains("[host] gave"), used);
        // Even after losing the inventory, a later login gives no second journal.
        String later = run("key ESCAPE", "respawn", "relog", "tick 1");
        assertFalse(later.contains(RECEIVED), later);
    }
}
