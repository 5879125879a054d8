package dev.drasavo;

import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: in classic mode the first taste of a described food shows the tasting card, a repeat does not. */
class ClassicTasteJobTest {
    @TempDir
    static Path gameDir;

    @Test
    void firstTasteShowsTheCardOnce() {
        TestHost.start(gameDir);
        run("hunger 5", "eat minecraft:bread", "tick 5");
        String card = run("frame");
        assertTrue(card.contains("FIRST TASTE") && card.contains("Bread")
                && card.contains("The crust is baked to a deep gold"), card);
        // The card closes by itself after its reading time; a second loaf shows nothing.
        run("tick 400");
        assertFalse(run("frame").contains("FIRST TASTE"));
        run("eat minecraft:bread", "tick 5");
        assertFalse(run("frame").contains("FIRST TASTE"));
        // A drink is tasted too.
        run("eat minecraft:honey_bottle", "tick 5");
        assertTrue(run("frame").contains("Honey Bottle"));
    }
}
