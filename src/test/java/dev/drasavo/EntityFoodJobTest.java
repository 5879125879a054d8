package dev.drasavo;

import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: food shown by an entity is tasted when the serving is taken. */
class EntityFoodJobTest {
    @TempDir
    static Path gameDir;

    @Test
    void takingTheServingFromAnEntityIsATaste() {
        TestHost.start(gameDir);
        Matcher dropped = Pattern.compile("as entity (\\d+)").matcher(run("drop minecraft:pumpkin_pie"));
        assertTrue(dropped.find());
        String entity = dropped.group(1);
        // Looking at the serving without taking it is no taste.
        run("interact " + entity, "tick 8");
        assertFalse(run("frame").contains("FIRST TASTE"));
        // The player (at full hunger) takes the serving.
        run("interact " + entity, "remove " + entity, "tick 5");
        String card = run("frame");
        assertTrue(card.contains("FIRST TASTE") && card.contains("Pumpkin Pie"), card);
    }
}
