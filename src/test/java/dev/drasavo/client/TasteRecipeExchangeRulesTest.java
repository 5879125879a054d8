/*
 * Checks the share-file exchange end to end: write checks the list size before creating any
 * folder, then writes the entries; read parses them back and enforces a file-size cap, a format
 * and type header, an entry-count cap and per-entry rules that drop bad or repeated items while
 * counting them; mergeKeepingExisting keeps local entries and appends only unseen ids. The read
 * helper writes its JSON into the JUnit temp folder first, so each case parses a real file.
 */
package dev.drasavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteEntry.Complexity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The share file's format checks, the per-entry rejections and the keep-existing merge. */
class TasteRecipeExchangeRulesTest {
    /**
     * A valid header up to the entries value; callers append the array and the closing brace.
     */
    private static final String HEAD = "{\"format\":1,\"type\":\"drasavo_classic_recipe_share\",\"entries\":";
    @TempDir
    Path dir;

    @BeforeAll
    static void headless() {
        // Runs once before any test, so AWT is headless for the whole test JVM.
        System.setProperty("java.awt.headless", "true");
    }

    private static TasteEntry entry(String id, String text) {
        // Builds a SIMPLE entry with no traits; ResourceLocation.parse throws on a malformed id,
        // so only well-formed ids reach this helper.
        return new TasteEntry(ResourceLocation.parse(id), Complexity.SIMPLE, text, List.of());
    }

    private TasteRecipeExchange.ImportBundle read(String json) throws IOException {
        // Every call overwrites the same share.json, so each read sees only the JSON just passed
        // in.
        Path file = dir.resolve("share.json");
        Files.writeString(file, json);
        return TasteRecipeExchange.read(file);
    }

    @Test
    void writeRefusesEmptyAndOversizedListsBeforeTouchingDiskAndAddsTheJsonExtension() throws IOException {
        // Two levels of folders that do not exist yet; the assertion after the two refused writes
        // proves neither one created the "out" folder.
        Path nested = dir.resolve("out").resolve("recipes");
        assertThrows(IllegalArgumentException.class, () -> TasteRecipeExchange.write(nested, List.of()));
        // MAX_ENTRIES + 1 copies is the smallest list that is too long.
        assertThrows(IllegalArgumentException.class, () -> TasteRecipeExchange.write(nested,
                Collections.nCopies(TasteRecipeExchange.MAX_ENTRIES + 1, entry("minecraft:bread", "Soft crumb."))));
        // Both refusals throw IllegalArgumentException before anything reaches the disk.
        assertFalse(Files.exists(dir.resolve("out")));

        List<TasteEntry> entries = List.of(
                new TasteEntry(ResourceLocation.parse("minecraft:bread"), Complexity.REFINED, "烤麦香，松软。",
                        List.of("甘甜", "松软", "麦香")),
                entry("minecraft:apple", "Crisp and tart."));
        // A ".txt" name is not replaced: ".json" is appended, giving notes.txt.json.
        Path written = TasteRecipeExchange.write(dir.resolve("notes.txt"), entries);
        assertEquals(dir.resolve("notes.txt.json"), written);
        // A name already ending in ".JSON" is written as given, so the suffix check ignores case.
        assertEquals(dir.resolve("Notes.JSON"), TasteRecipeExchange.write(dir.resolve("Notes.JSON"), entries));
        // The round trip keeps REFINED, the Chinese text and all three traits in order, and
        // rejects nothing.
        TasteRecipeExchange.ImportBundle back = TasteRecipeExchange.read(written);
        assertEquals(entries, back.entries());
        assertEquals(0, back.rejected());
    }

    @Test
    void readRejectsFilesThatAreMissingTooLargeOrNotAShareFile() throws IOException {
        // A missing file is an IOException, while the bad-content cases below are
        // IllegalArgumentException.
        assertThrows(IOException.class, () -> TasteRecipeExchange.read(dir.resolve("absent.json")));
        Path large = dir.resolve("large.json");
        try (RandomAccessFile file = new RandomAccessFile(large.toFile(), "rw")) {
            // setLength makes the file one byte past 16 MiB without writing content; read refuses
            // it on size alone.
            file.setLength(16L * 1024 * 1024 + 1);
        }
        assertThrows(IOException.class, () -> TasteRecipeExchange.read(large));

        // Not JSON, a non-object root, no format, format 2, a foreign type, entries as an object,
        // and 4097 entries each fail the whole file.
        for (String bad : List.of("not json", "[1]", "{\"entries\":[]}", "{\"format\":2,\"entries\":[]}",
                "{\"format\":1,\"type\":\"something_else\",\"entries\":[]}", "{\"format\":1,\"entries\":{}}",
                HEAD + "[" + String.join(",", Collections.nCopies(4097, "{}")) + "]}")) {
            // The assertion message uses a short label for the 4097-entry document.
            assertThrows(IllegalArgumentException.class, () -> read(bad), bad.length() > 80 ? "4097 entries" : bad);
        }
        // The type is optional.
        assertEquals(1, read("{\"format\":1,\"entries\":[{\"item\":\"minecraft:apple\",\"text\":\"Tart.\"}]}")
                .entries().size());
    }

    @Test
    void readCountsEachBadOrRepeatedEntryAsRejectedAndKeepsTheRest() throws IOException {
        // Seventeen empty strings, enough to trip the trait-count rule rather than be cleaned up
        // as blanks.
        String traits17 = "[" + String.join(",", Collections.nCopies(17, "\"\"")) + "]";
        // Fourteen entries in file order. The first bread passes after trimming, and its blank
        // trait is dropped rather than rejected. The second bread is a repeat id. The next eleven
        // each break one rule: not an object, bad id, 260-character id, unknown complexity, blank
        // text, numeric text, 8193-character text, traits as a string, 17 traits, a numeric trait,
        // and a 129-character trait. The cake closes the list.
        TasteRecipeExchange.ImportBundle bundle = read(HEAD + "["
                + "{\"item\":\"minecraft:bread\",\"text\":\"  Soft crumb.  \",\"traits\":[\" 麦香 \",\"\"]},"
                + "{\"item\":\"minecraft:bread\",\"text\":\"A second bread.\"},"
                + "\"not an object\","
                + "{\"item\":\"Not An Id!\",\"text\":\"x\"},"
                + "{\"item\":\"minecraft:" + "a".repeat(250) + "\",\"text\":\"x\"},"
                + "{\"item\":\"minecraft:apple\",\"complexity\":\"epic\",\"text\":\"x\"},"
                + "{\"item\":\"minecraft:apple\",\"text\":\"   \"},"
                + "{\"item\":\"minecraft:apple\",\"text\":7},"
                + "{\"item\":\"minecraft:apple\",\"text\":\"" + "x".repeat(8193) + "\"},"
                + "{\"item\":\"minecraft:apple\",\"text\":\"x\",\"traits\":\"甘甜\"},"
                + "{\"item\":\"minecraft:apple\",\"text\":\"x\",\"traits\":" + traits17 + "},"
                + "{\"item\":\"minecraft:apple\",\"text\":\"x\",\"traits\":[1]},"
                + "{\"item\":\"minecraft:apple\",\"text\":\"x\",\"traits\":[\"" + "t".repeat(129) + "\"]},"
                + "{\"item\":\"minecraft:cake\",\"complexity\":\"REFINED\",\"text\":\"" + "y".repeat(8192) + "\"}"
                + "]}");
        // Twelve is the repeated bread plus the eleven malformed entries.
        assertEquals(12, bundle.rejected());
        // A missing complexity reads as STANDARD. The cake shows that 8192 characters are
        // accepted, one fewer than the rejected text.
        assertEquals(List.of(
                new TasteEntry(ResourceLocation.parse("minecraft:bread"), Complexity.STANDARD, "Soft crumb.", List.of("麦香")),
                new TasteEntry(ResourceLocation.parse("minecraft:cake"), Complexity.REFINED, "y".repeat(8192), List.of())),
                bundle.entries());
    }

    @Test
    void mergeKeepsExistingEntriesAndOrderAndAppendsOnlyNewIds() {
        TasteEntry a = entry("minecraft:apple", "Local apple.");
        TasteEntry b = entry("minecraft:bread", "Local bread.");
        TasteEntry c = entry("minecraft:cake", "Shared cake.");
        // The incoming list holds a bread that clashes with a local entry, a new cake, and a
        // second cake that clashes with the first.
        TasteRecipeExchange.MergeResult result = TasteRecipeExchange.mergeKeepingExisting(List.of(a, b),
                List.of(entry("minecraft:bread", "Shared bread."), c, entry("minecraft:cake", "Another cake.")));
        // Local a and b keep their text and order, and only the first cake is appended.
        assertEquals(List.of(a, b, c), result.entries());
        assertEquals(1, result.added());
        assertEquals(2, result.kept());
        // An empty incoming list leaves the existing entries in place.
        assertTrue(TasteRecipeExchange.mergeKeepingExisting(List.of(a), List.of()).entries().contains(a));
    }
}
