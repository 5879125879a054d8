package dev.drasavo;

import static dev.drasavo.TestHost.await;
import static dev.drasavo.TestHost.click;
import static dev.drasavo.TestHost.clickText;
import static dev.drasavo.TestHost.fill;
import static dev.drasavo.TestHost.read;
import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasavo.client.ClientTasteStore;
import dev.drasavo.client.TasteAdaptationController;
import dev.drasavo.client.TasteRecipeExchange;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AiServer;

/**
 * Job 11: custom entries are listed, edited with validation, deleted, opened, exported and imported,
 * and checked ones are rewritten in a batch. The export and import buttons open the system's file
 * dialog (LWJGL tinyfd), which a headless run can't answer, so the share file goes through the same
 * TasteRecipeExchange and controller calls the screen makes once a file is chosen.
 */
class CustomEntriesJobTest {
    private static final String TEXT = "A warm loaf with a crackling golden crust and a soft, springy crumb that smells of toasted wheat.";
    private static final String ENTRIES = "config/drasavo/custom_entries.json";
    private static AiServer ai;

    @TempDir
    static Path gameDir;

    @AfterAll
    static void stopServer() {
        ai.stop();
    }

    @Test
    void customEntriesAreEditedSharedAndRewritten() throws Exception {
        ai = AiServer.start(0);
        TestHost.start(gameDir, "datapacks/test/data/drasavo/taste_entries/bread.json", "{'entries':[]}");
        run("use drasavo:taste_journal", "tick 5");
        clickText("Adapt");
        fill(0, ai.baseUrl());
        fill(2, "standin-writer");
        click("Save");

        // Write a description for the undescribed bread; the validator refuses a too-short one.
        clickText("minecraft:bread");
        click("Write");
        fill(1, "Too short.");
        click("Save");
        assertTrue(run("frame").contains("Validation failed"));
        fill(1, TEXT);
        click("Save");
        assertTrue(run("frame").contains("Saved and synchronized"));
        assertTrue(read(ENTRIES).contains(TEXT));
        click("Cancel");
        click("Manage");
        String list = run("frame");
        assertTrue(list.contains("minecraft:bread") && list.contains("A warm loaf"), list);
        assertTrue(click("Open File").contains("[open] " + TestHost.file(ENTRIES)));

        Path share = ClientTasteStore.shareDirectory().resolve("share.json");
        TasteRecipeExchange.write(share, TasteAdaptationController.customEntries());

        click("Delete");
        click("Click to Confirm");
        assertTrue(run("frame").contains("No local descriptions yet."));
        assertFalse(read(ENTRIES).contains("minecraft:bread"));

        TasteRecipeExchange.ImportBundle bundle = TasteRecipeExchange.read(share);
        assertEquals(1, TasteAdaptationController.importSharedEntries(bundle.entries()).added());
        assertTrue(run("frame").contains("minecraft:bread"));
        assertTrue(read(ENTRIES).contains(TEXT));

        // Tick the bread's box and rewrite it with extra instructions.
        clickText("minecraft:bread");
        run("click 20 48");
        click("Rewrite (1)");
        fill(0, "Shorter sentences.");
        click("Start Rewrite");
        String done = await("frame", "Batch rewrite complete: 1 updated");
        assertTrue(done.contains("no rejected entries remain"), done);
        assertFalse(read(ENTRIES).contains(TEXT));
        assertTrue(read("config/drasavo/custom_entries.before-batch-rewrite.json").contains(TEXT));
    }
}
