/*
 * Fills the journal with seven foods while tasting cards are turned off. It then checks the
 * classic book's paged index, text search and a flavour filter, including one screenshot pixel of
 * the checked filter cell. Finally it switches to personal mode, so the same item opens the
 * personal journal instead.
 */
package dev.drasavo;

import static dev.drasavo.TestHost.click;
import static dev.drasavo.TestHost.clickText;
import static dev.drasavo.TestHost.fill;
import static dev.drasavo.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: the journal opens the classic book (search, flavour filter, pages) or, in personal mode, the personal journal. */
class JournalBookJobTest {
    @TempDir
    static Path gameDir;

    @Test
    void journalOpensTheClassicBookThenThePersonalJournal() throws Exception {
        // No tasting cards over the book.
        TestHost.start(gameDir, "config/drasavo-client.toml", "popupEnabled = false\n");
        run("hunger 0", "eat minecraft:apple", "eat minecraft:bread", "eat minecraft:beef", "eat minecraft:sweet_berries",
                "eat minecraft:honey_bottle", "hunger 0", "eat minecraft:cooked_beef", "eat minecraft:pumpkin_pie");
        run("use drasavo:taste_journal", "tick 5");
        String book = run("frame");
        // Seven foods tasted over two index pages; Pumpkin Pie, eaten last, is not on the first
        // page.
        assertTrue(book.contains("7 tasted") && book.contains("1 / 2") && book.contains("Apple"), book);
        assertFalse(book.contains("Pumpkin Pie"), book);
        // The index's second page.
        clickText("\u203A");
        book = run("tick 5", "frame");
        assertTrue(book.contains("2 / 2") && book.contains("Pumpkin Pie"), book);

        fill(0, "steak");
        book = run("frame");
        // Field 0 is the search box. Of the seven foods only the steak matches, and its
        // description is shown.
        assertTrue(book.contains("1 / 7 shown") && book.contains("The steak's surface is roasted"), book);
        // The search is cleared so the filter below works on all seven entries.
        fill(0, "");

        clickText("Filter");
        clickText("Meaty aroma");
        // The checked cell is filled opaque.
        Matcher cell = Pattern.compile("\\[frame\\] (\\d+),(\\d+) Meaty aroma").matcher(run("frame"));
        assertTrue(cell.find());
        run("shot " + gameDir.resolve("filter.png"));
        BufferedImage shot = ImageIO.read(gameDir.resolve("filter.png").toFile());
        // The label's GUI position is moved 13 left and 2 up, then doubled, to reach a screenshot
        // pixel inside the cell; an alpha byte of FF means the fill is opaque.
        assertEquals(0xFFCDAE76, shot.getRGB(2 * (Integer.parseInt(cell.group(1)) - 13), 2 * (Integer.parseInt(cell.group(2)) - 2)));
        clickText("Apply");
        book = run("tick 5", "frame");
        // Steak carries the meaty aroma flavour and Apple does not, so only Steak remains.
        assertTrue(book.contains("Filter 1") && book.contains("Steak") && !book.contains("Apple"), book);

        // Personal mode: the same journal opens the personal journal.
        clickText("Mode");
        click("Use Personal Mode");
        // Skip stores the profile as completed, so set-up does not come back when the journal
        // opens.
        click("Skip for Now");
        run("key ESCAPE");
        run("use drasavo:taste_journal", "tick 5");
        String personal = run("widgets", "frame");
        assertTrue(personal.contains("PersonalJournalScreen") && personal.contains("PERSONAL TASTE JOURNAL"), personal);
    }
}
