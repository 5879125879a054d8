/*
 * Checks taste descriptions that come from a data pack. At boot, two valid pack files supply the
 * apple and pumpkin pie wording, and a third file, which has no text, is logged by its id and
 * skipped. Eating an apple and biting a placed cake then show the pack's wording, and a reload
 * picks up an edited apple file while still reporting the broken one.
 */
package dev.drasavo;

import static dev.drasavo.TestHost.run;
import static dev.drasavo.TestHost.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: data-pack descriptions load and reload, a bad file is logged and skipped, placed blocks map to items. */
class DataPackJobTest {
    private static final String PACK = "datapacks/test/data/";

    @TempDir
    static Path gameDir;

    @Test
    void dataPacksLoadReloadAndMapPlacedFood() {
        String boot = TestHost.start(gameDir,
                PACK + "drasavo/taste_entries/apple.json", "{'entries':[{'item':'minecraft:apple','complexity':'simple',"
                        + "'text':'Pack apple, first edition: crisp, bright and cold.'}]}",
                // The cake block declared as a serving of pumpkin pie.
                PACK + "drasavo/taste_entries/pumpkin_pie.json", "{'entries':[{'item':'minecraft:pumpkin_pie',"
                        + "'text':'Pack pie: soft custom filling.','placed_blocks':['minecraft:cake']}]}",
                PACK + "test/taste_entries/broken.json", "{'entries':[{'item':'minecraft:sugar'}]}");
        // The broken file sits under the test namespace, so the error names it test:broken rather
        // than by its file path.
        assertTrue(boot.contains("Could not read taste entries from test:broken"), boot);
        // The same nine entries as a boot without this pack, so the two pack files add nothing to
        // the total and the broken one is not counted.
        assertTrue(boot.contains("Loaded 9 taste journal entries"), boot);

        run("hunger 10", "eat minecraft:apple", "tick 5");
        assertTrue(run("frame").contains("Pack apple, first edition"));
        // The cake block is listed in the pie's placed_blocks, so this bite is recorded as a taste
        // of Pumpkin Pie, not Cake.
        run("place minecraft:cake 0 64 0", "rightclick 0 64 0", "tick 6");

        write(PACK + "drasavo/taste_entries/apple.json", "{'entries':[{'item':'minecraft:apple','complexity':'simple',"
                + "'text':'Pack apple, second edition: mellow and sweet.'}]}");
        // A reload reads every file again, so the broken one is reported a second time rather than
        // remembered as skipped.
        assertTrue(run("reload").contains("Could not read taste entries from test:broken"));
        run("use drasavo:taste_journal", "tick 5");
        String book = run("frame");
        // Two tasted: the apple and the cake bite counted as pie.
        assertTrue(book.contains("Pumpkin Pie") && book.contains("2 tasted"), book);
        assertTrue(book.contains("Pack apple, second edition"), book);
    }
}
