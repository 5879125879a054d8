package dev.drasavo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Data-pack taste entries: bad files are skipped on their own, and placed-food blocks map to entries. */
class TasteEntryManagerRulesTest {
    @TempDir
    static Path gameDir;
    private static Game game;

    @BeforeAll
    static void start() {
        System.setProperty("standin.gameDir", gameDir.toString());
        game = Game.start();
    }

    /** Replaces the test pack with these files (name to JSON) and reloads; returns the reload's output. */
    private static String reloadWith(Map<String, String> files) throws IOException {
        Path pack = gameDir.resolve("datapacks/test");
        if (Files.exists(pack)) {
            try (Stream<Path> old = Files.walk(pack)) {
                for (Path path : old.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        Path dir = pack.resolve("data/drasavotest/taste_entries");
        Files.createDirectories(dir);
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(dir.resolve(file.getKey() + ".json"), file.getValue());
        }
        return game.run("reload");
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static Optional<ResourceLocation> blockEntry(String block) {
        return TasteEntryManager.findForBlock(id(block)).map(TasteEntry::itemId);
    }

    private static String entry(String item, String extra) {
        return "{\"item\":\"" + item + "\",\"text\":\"Text for " + item + ".\"" + extra + "}";
    }

    @Test
    void aBadFileIsLoggedAndSkippedFromThePointOfFailure() throws IOException {
        String log = reloadWith(Map.of(
                "partial", "{\"entries\":[" + entry("minecraft:wheat", ",\"placed_blocks\":[\"minecraft:stone\"]")
                        + ",{\"item\":\"minecraft:sugar\"}," + entry("minecraft:egg", "") + "]}",
                "not_object", "[1, 2]",
                "no_entries", "{\"list\":[]}",
                "bad_complexity", "{\"entries\":[" + entry("minecraft:red_mushroom", ",\"complexity\":\"epic\"") + "]}",
                "blank_text", "{\"entries\":[{\"item\":\"minecraft:brown_mushroom\",\"text\":\"  \"}]}",
                "missing_item", "{\"entries\":[" + entry("nomod:thing", ",\"placed_blocks\":[\"minecraft:pumpkin\"]")
                        + "," + entry("minecraft:bowl", ",\"text_en\":\"  \"") + "]}"));
        for (String file : new String[] {"partial", "not_object", "no_entries", "bad_complexity", "blank_text"}) {
            assertTrue(log.contains("Could not read taste entries from drasavotest:" + file), file);
        }
        assertFalse(log.contains("from drasavotest:missing_item"), log);

        // Entries and aliases read before the failure stay; the rest of that file is lost.
        assertTrue(TasteEntryManager.find(id("wheat")).isPresent());
        assertEquals(Optional.of(id("wheat")), blockEntry("stone"));
        assertFalse(TasteEntryManager.find(id("sugar")).isPresent());
        assertFalse(TasteEntryManager.find(id("egg")).isPresent());
        assertFalse(TasteEntryManager.find(id("red_mushroom")).isPresent());
        assertFalse(TasteEntryManager.find(id("brown_mushroom")).isPresent());
        // An unregistered item is skipped with its aliases, not the file.
        assertEquals(Optional.empty(), blockEntry("pumpkin"));
        TasteEntry bowl = TasteEntryManager.find(id("bowl")).orElseThrow();
        // A blank text_en falls back to the text but still marks the entry as localized.
        assertEquals(bowl.text(), bowl.englishText());
        assertTrue(bowl.builtInLocalized());
        assertTrue(TasteEntryManager.find(id("bread")).isPresent(), "other files are unaffected");
    }

    @Test
    void declaredPlacedBlocksOverrideTheAutomaticMatchAndTheLaterDeclarationWins() throws IOException {
        reloadWith(Map.of("aliases", "{\"entries\":["
                + entry("minecraft:pumpkin", "") + ","
                + entry("minecraft:egg", ",\"placed_blocks\":[\"minecraft:pumpkin\",\"minecraft:no_such_block\"]") + ","
                + entry("minecraft:wheat", ",\"placed_blocks\":[\"minecraft:stone\"]") + ","
                + entry("minecraft:sugar", ",\"placed_blocks\":[\"minecraft:stone\"]") + "]}",
                "zz_bread", "{\"entries\":[" + entry("minecraft:bread", "") + "]}"));
        // The pumpkin block's own item has an entry, but the declared alias replaces that match.
        assertEquals(Optional.of(id("egg")), blockEntry("pumpkin"));
        assertEquals(Optional.of(id("sugar")), blockEntry("stone"));
        assertEquals(Optional.empty(), blockEntry("no_such_block"));
        assertEquals(Optional.of(id("cake")), blockEntry("cake"));
        // A later file declaring the same item replaces the built-in entry.
        assertEquals("Text for minecraft:bread.", TasteEntryManager.find(id("bread")).orElseThrow().text());
        // Each reload replaces what the last one loaded.
        assertFalse(TasteEntryManager.find(id("bowl")).isPresent());
    }
}
