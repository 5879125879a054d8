/*
 * Exercises ClientTasteStore against its entry file under a temporary game directory: parsing on
 * reload, writing changes through, the two backup copies and importMissing. Before each test the
 * file is deleted and the store reloaded, so every test starts empty. The file() helper writes raw
 * JSON and then reloads, so the store's contents reflect exactly that text.
 */
package dev.drasavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteEntry.Complexity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's custom-entry file: reading it back, the two backups and the import merge. */
class ClientTasteStoreRulesTest {
    private static final ResourceLocation APPLE = ResourceLocation.parse("minecraft:apple");
    private static final ResourceLocation BREAD = ResourceLocation.parse("minecraft:bread");
    private static final ResourceLocation CAKE = ResourceLocation.parse("minecraft:cake");
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void paths() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    @BeforeEach
    void empty() throws IOException {
        // Reload must follow the delete. Otherwise a file left by the previous test would still be
        // read back into the store.
        Files.deleteIfExists(ClientTasteStore.file());
        ClientTasteStore.reload();
    }

    private static void file(String json) throws IOException {
        Files.createDirectories(ClientTasteStore.file().getParent());
        Files.writeString(ClientTasteStore.file(), json);
        ClientTasteStore.reload();
    }

    private static TasteEntry entry(ResourceLocation id, String text) {
        return new TasteEntry(id, Complexity.REFINED, text, List.of("甘甜", "松软", "麦香"));
    }

    @Test
    void reloadKeepsEntriesBeforeABadElementDropsBlankTextsAndDefaultsComplexity() throws IOException {
        // The five elements are bread with padded text, sugar with blank text, apple with an
        // explicit simple complexity, cake with no text at all, and egg after it.
        file("{\"entries\":[{\"item\":\"minecraft:bread\",\"text\":\" Soft. \"},"
                + "{\"item\":\"minecraft:sugar\",\"text\":\"  \"},"
                + "{\"item\":\"minecraft:apple\",\"complexity\":\"simple\",\"text\":\"Tart.\"},"
                + "{\"item\":\"minecraft:cake\"},"
                + "{\"item\":\"minecraft:egg\",\"text\":\"After the bad one.\"}]}");
        // Bread's text is trimmed and its complexity defaults to STANDARD. Sugar is dropped for
        // blank text, and reading stops at cake, so egg is lost. Entries come back in id order,
        // apple before bread, and missing traits become empty lists.
        assertEquals(List.of(new TasteEntry(APPLE, Complexity.SIMPLE, "Tart.", List.of()),
                new TasteEntry(BREAD, Complexity.STANDARD, "Soft.", List.of())), ClientTasteStore.all());

        // A file that is not JSON, or no file at all, leaves an empty store rather than the old one.
        file("{ broken");
        assertTrue(ClientTasteStore.all().isEmpty());
        file("{\"entries\":[{\"item\":\"minecraft:bread\",\"text\":\"Soft.\"}]}");
        // Bread was loaded from the file a moment ago. Deleting the file and reloading must still
        // empty the store.
        Files.delete(ClientTasteStore.file());
        ClientTasteStore.reload();
        assertTrue(ClientTasteStore.all().isEmpty());
    }

    @Test
    void savedEntriesReadBackUnchanged() throws IOException {
        // After upsertAll, remove and upsert, reloading from disk must give the same list as in
        // memory, so every change is saved as it is made.
        ClientTasteStore.upsertAll(List.of(entry(CAKE, "Frosting."), entry(BREAD, "Crust.")));
        ClientTasteStore.remove(CAKE);
        ClientTasteStore.upsert(entry(APPLE, "Tart."));
        List<TasteEntry> held = ClientTasteStore.all();
        ClientTasteStore.reload();
        assertEquals(held, ClientTasteStore.all());
        assertEquals(List.of(entry(APPLE, "Tart."), entry(BREAD, "Crust.")), held);
    }

    @Test
    void theUpgradeBackupIsWrittenOnceAndTheBatchBackupEachTime() throws IOException {
        Path upgrade = ClientTasteStore.file().resolveSibling("custom_entries.before-literary-v2.json");
        Path batch = ClientTasteStore.file().resolveSibling("custom_entries.before-batch-rewrite.json");
        Files.deleteIfExists(upgrade);
        Files.deleteIfExists(batch);
        // With no entry file, neither backup call creates a copy.
        ClientTasteStore.backupBeforeLiteraryUpgrade();
        ClientTasteStore.backupBeforeBatchRewrite();
        assertFalse(Files.exists(upgrade) || Files.exists(batch), "no entry file, no backup");

        ClientTasteStore.upsert(entry(BREAD, "First."));
        String first = Files.readString(ClientTasteStore.file());
        ClientTasteStore.backupBeforeLiteraryUpgrade();
        ClientTasteStore.backupBeforeBatchRewrite();
        ClientTasteStore.upsert(entry(BREAD, "Second."));
        String second = Files.readString(ClientTasteStore.file());
        // The first round copied the "First." file into both backups. This second round leaves the
        // upgrade backup untouched but overwrites the batch backup with the "Second." file.
        ClientTasteStore.backupBeforeLiteraryUpgrade();
        ClientTasteStore.backupBeforeBatchRewrite();
        assertEquals(first, Files.readString(upgrade));
        assertEquals(second, Files.readString(batch));
    }

    @Test
    void importMissingNeverReplacesAnEntryAndWritesNothingWhenNothingIsAdded() throws IOException {
        // Bread is held in memory while its file is gone. Importing another bread entry adds 0 and
        // keeps 1, and the file is not recreated, which shows nothing was written.
        ClientTasteStore.upsert(entry(BREAD, "Local."));
        Files.delete(ClientTasteStore.file());
        TasteRecipeExchange.MergeResult none = ClientTasteStore.importMissing(List.of(entry(BREAD, "Imported.")));
        assertEquals(0, none.added());
        assertEquals(1, none.kept());
        assertFalse(Files.exists(ClientTasteStore.file()));

        // One new item is enough for the store to be written. After a reload, bread keeps its
        // local text and only apple comes from the import.
        TasteRecipeExchange.MergeResult some = ClientTasteStore.importMissing(
                List.of(entry(BREAD, "Imported."), entry(APPLE, "Imported apple.")));
        assertEquals(1, some.added());
        ClientTasteStore.reload();
        assertEquals(List.of(entry(APPLE, "Imported apple."), entry(BREAD, "Local.")), ClientTasteStore.all());
    }
}
