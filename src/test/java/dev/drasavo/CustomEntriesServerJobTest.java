package dev.drasavo;

import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: custom entries reach the server and are used for classic tastes and the journal. */
class CustomEntriesServerJobTest {
    private static final String CUSTOM = "A homemade loaf, dense and nutty, with a crust that cracks like thin ice.";

    @TempDir
    static Path gameDir;

    @Test
    void customEntriesAreUsedByTheServer() {
        TestHost.start(gameDir, "config/drasavo/custom_entries.json", "{'format':1,'entries':[{'item':'minecraft:bread',"
                + "'complexity':'standard','text':'" + CUSTOM + "','traits':[]}]}");
        // The client sends its entries once it sees the connection.
        run("tick 1", "hunger 10", "eat minecraft:bread", "tick 5");
        String card = run("frame");
        assertTrue(card.contains("FIRST TASTE") && card.contains("A homemade loaf, dense and nutty"), card);
        run("use drasavo:taste_journal", "tick 5");
        String book = run("frame");
        assertTrue(book.contains("[frame] 319,105 A homemade loaf"), book);
    }
}
