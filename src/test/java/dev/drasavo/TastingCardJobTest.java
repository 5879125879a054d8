package dev.drasavo;

import static dev.drasavo.TestHost.click;
import static dev.drasavo.TestHost.clickText;
import static dev.drasavo.TestHost.read;
import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: the tasting card's queue, auto-dismiss, journal-key dismissal, settings screen with preview, key and defaults. */
class TastingCardJobTest {
    private static final String KEY = "key_key.drasavo.open_journal:key.keyboard.";

    @TempDir
    static Path gameDir;

    @Test
    void cardQueuesDismissesAndFollowsItsSettings() {
        TestHost.start(gameDir);
        run("hunger 0", "eat minecraft:bread", "eat minecraft:apple", "tick 5");
        String card = run("frame");
        assertTrue(card.contains("Bread") && card.contains("J to dismiss") && !card.contains("Apple"), card);
        // The journal key dismisses the card and the queued one follows.
        run("key J", "tick 5");
        assertTrue(run("frame").contains("Apple"));
        // Auto-dismiss after the default 18 seconds.
        run("tick 370");
        assertFalse(run("frame").contains("FIRST TASTE"));

        // With no card shown, the journal key opens the journal.
        run("key J", "tick 5");
        clickText("Card");
        String settings = run("tick 20", "frame");
        assertTrue(settings.contains("PREVIEW") && settings.contains("Pumpkin Pie"), settings);
        click("Auto Dismiss: ON");
        click("Position: Center Right");
        click("Journal Key: J");
        run("key K");
        assertTrue(run("widgets").contains("Journal Key: K"));
        assertTrue(read("options.txt").contains(KEY + "k"));
        click("Done");
        String config = read("config/drasavo-client.toml");
        assertTrue(config.contains("autoDismiss = false") && config.contains("popupPosition = \"BOTTOM_LEFT\""), config);

        // The new settings act on the next card: no auto-dismiss, bottom left, K dismisses.
        run("key ESCAPE", "hunger 0", "eat minecraft:cooked_beef", "tick 400");
        card = run("frame");
        assertTrue(card.contains("[frame] 27,") && card.contains("Steak") && card.contains("K to dismiss"), card);
        run("key K", "tick 5");
        assertFalse(run("frame").contains("Steak"));

        run("use drasavo:taste_journal", "tick 5");
        clickText("Card");
        click("Reset to Defaults");
        assertTrue(run("widgets").contains("Journal Key: J"));
        assertTrue(read("options.txt").contains(KEY + "j"));
        assertTrue(read("config/drasavo-client.toml").contains("autoDismiss = true"));
    }
}
