package dev.drasavo;

import static dev.drasavo.TestHost.click;
import static dev.drasavo.TestHost.clickText;
import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AiServer;

/** Job 9: switching between Classic and Personal mode through the mode screen, confirmed by the server. */
class ModeSwitchJobTest {
    @TempDir
    static Path gameDir;

    @Test
    void modeScreenSwitchesTheServersMode() throws Exception {
        // The personal entry this test leaves pending is retried against a closed local port.
        AiServer closed = AiServer.start(0);
        closed.stop();
        TestHost.start(gameDir, "config/drasavo/ai-settings.json", "{'baseUrl':'" + closed.baseUrl() + "','model':'none'}");
        run("use drasavo:taste_journal", "tick 5");
        clickText("Mode");
        click("Use Personal Mode");
        // Personal mode starts with the profile set-up.
        assertTrue(run("widgets").contains("PersonalProfileScreen"));
        run("key ESCAPE", "relog", "tick 2");
        // The server keeps personal mode: a taste now becomes a personal journal entry, not a card.
        String taste = run("hunger 10", "eat minecraft:bread", "tick 5");
        assertTrue(taste.contains("this tasting was saved"), taste);
        assertFalse(run("frame").contains("FIRST TASTE"));

        run("use drasavo:taste_journal", "tick 5");
        click("Skip for Now");
        run("tick 5");
        clickText("MODE");
        String back = click("Use Classic Mode");
        assertTrue(back.contains("Switched to Classic Mode"), back);
        run("relog", "tick 2", "eat minecraft:apple", "tick 5");
        assertTrue(run("frame").contains("FIRST TASTE"));
    }
}
