package dev.drasavo;

import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: a bite of placed cake is a taste; a left click (breaking) is not. */
class PlacedFoodJobTest {
    @TempDir
    static Path gameDir;

    @Test
    void cakeBiteIsTastedButBreakingIsNot() {
        TestHost.start(gameDir);
        run("hunger 10", "place minecraft:cake 0 64 0");
        // A left click and then a right click on the same block: the player is breaking it.
        run("leftclick 0 64 0", "rightclick 0 64 0", "tick 8");
        assertFalse(run("frame").contains("FIRST TASTE"));

        String bite = run("rightclick 0 64 0");
        assertTrue(bite.contains("took a bite of cake"), bite);
        run("tick 6");
        String card = run("frame");
        assertTrue(card.contains("FIRST TASTE") && card.contains("Cake"), card);
    }
}
