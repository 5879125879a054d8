/*
 * Starts one game, with an extra data-pack entry giving sugar a very short text, and tests both
 * chunked transfers against it. Whole server-to-client transfers start by opening the journal item
 * after setTasted has written the tasted list into the player's persistent data. Whole
 * client-to-server transfers start from TasteNetwork.syncCustomEntries. deliver builds single
 * chunks and hands them straight to the handler registered for the payload name. Client checks
 * look at Minecraft.screen and the rendered frame; server checks read PlayerCustomEntries for the
 * one player. The tests share that game, so each clears the screen or state it relies on.
 */
package dev.drasavo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasavo.data.PlayerCustomEntries;
import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteEntry.Complexity;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/**
 * The chunked entry transfers: the journal list sent to the client and the custom entries sent to
 * the server. Whole transfers go through the mod's public senders; stray or out-of-order chunks
 * are handed to the handlers the mod registered, as the network would deliver them.
 */
class TasteTransferRulesTest {
    private static final ResourceLocation BREAD = ResourceLocation.parse("minecraft:bread");
    private static final ResourceLocation BERRIES = ResourceLocation.parse("minecraft:sweet_berries");
    @TempDir
    static Path gameDir;
    private static Game game;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("standin.gameDir", gameDir.toString());
        Path pack = gameDir.resolve("datapacks/short/data/drasavotest/taste_entries");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("sugar.json"), "{\"entries\":[{\"item\":\"minecraft:sugar\",\"text\":\"Sweet.\"}]}");
        game = Game.start();
        game.run("tick");
    }

    private static ServerPlayer serverPlayer() {
        // The singleplayer server has one player, so index 0 is the test player.
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    private static void setTasted(List<String> ids) {
        ListTag tasted = new ListTag();
        ids.forEach(id -> tasted.add(StringTag.valueOf(id)));
        CompoundTag data = serverPlayer().getPersistentData();
        // Tag type 10 is a compound in NBT. Missing compounds are created level by level, so the
        // tasted list lands at PlayerPersisted → drasavo → tasted.
        if (!data.contains("PlayerPersisted", 10)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (!persisted.contains("drasavo", 10)) {
            persisted.put("drasavo", new CompoundTag());
        }
        // Replaces any earlier tasted list, so each test sets its own.
        persisted.getCompound("drasavo").put("tasted", tasted);
    }

    private static String openJournal() {
        // Clears the screen first, so any journal seen afterwards comes from this open.
        Minecraft.getInstance().setScreen(null);
        game.run("use drasavo:taste_journal");
        return shownJournal();
    }

    private static String shownJournal() {
        // Ten ticks pass before the frame is captured, so a transfer started earlier has time to
        // finish and draw.
        game.run("tick 10");
        return game.run("frame");
    }

    private static TasteEntry entry(ResourceLocation id, String text) {
        return new TasteEntry(id, Complexity.SIMPLE, text, List.of());
    }

    /** Encodes one chunk as its sender would and hands it to the registered handler. */
    @SuppressWarnings("unchecked")
    private static void deliver(String payload, Player receiver, int transferId, int total, int offset, TasteEntry... entries) {
        // Looks up drasavo:<payload>; the cast is unchecked because the registry holds
        // registrations of mixed payload types.
        PayloadRegistrar.Registration<Object> registration = (PayloadRegistrar.Registration<Object>)
                PayloadRegistrar.REGISTERED.get(ResourceLocation.fromNamespaceAndPath("drasavo", payload));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // Wire order: transfer id, total, offset and count as VarInts, then each entry through
        // TasteEntry.write. deliver works only while this matches the registered codec.
        buffer.writeVarInt(transferId);
        buffer.writeVarInt(total);
        buffer.writeVarInt(offset);
        buffer.writeVarInt(entries.length);
        for (TasteEntry entry : entries) {
            entry.write(buffer);
        }
        // Decoding goes through the real codec, so a chunk that does not fit its total throws here
        // and never reaches the handler.
        registration.handler().handle(registration.codec().decode(buffer), () -> receiver);
    }

    private static void toClient(int transferId, int total, int offset, TasteEntry... entries) {
        // Journal chunks go to the client player, custom-entry chunks to the server player.
        deliver("journal_chunk", Minecraft.getInstance().player, transferId, total, offset, entries);
    }

    private static void toServer(int transferId, int total, int offset, TasteEntry... entries) {
        deliver("custom_entries_chunk", serverPlayer(), transferId, total, offset, entries);
    }

    private static Optional<String> customText(ResourceLocation id) {
        return PlayerCustomEntries.find(serverPlayer(), id).map(TasteEntry::text);
    }

    @Test
    void anEmptyJournalStillArrivesAsOneChunkAndOpensTheBook() {
        // An empty list still produces a chunk: the book opens with 0 tasted and its placeholder
        // line.
        setTasted(List.of());
        String journal = openJournal();
        assertTrue(journal.contains(" 0 tasted"), journal);
        assertTrue(journal.contains("Nothing tasted yet."), journal);
    }

    @Test
    void aLongJournalIsSplitIntoChunksAndArrivesWhole() {
        // 70 short entries pass the 64-entry cap, and the long bread entries the byte budget.
        List<String> tasted = new java.util.ArrayList<>(Collections.nCopies(70, "minecraft:sugar"));
        tasted.addAll(Collections.nCopies(30, "minecraft:bread"));
        // 101 ids go in but 100 are counted; stone is the id left out, while repeated sugar and
        // bread ids each count.
        tasted.add("minecraft:stone");
        setTasted(tasted);
        String journal = openJournal();
        assertTrue(journal.contains(" 100 tasted"), journal);
    }

    @Test
    void journalChunksOutOfOrderOrFromAnotherTransferAreDropped() {
        TasteEntry a = entry(ResourceLocation.parse("minecraft:apple"), "Crisp.");
        TasteEntry b = entry(BREAD, "Soft.");
        TasteEntry c = entry(BERRIES, "Tart.");
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        // Offsets 0, 1 and 2 of total 3 under one id complete the transfer and open the book.
        toClient(900, 3, 0, a);
        toClient(900, 3, 1, b);
        toClient(900, 3, 2, c);
        assertTrue(shownJournal().contains(" 3 tasted"), "in order, the chunks open the book");

        minecraft.setScreen(null);
        // Offset 2 arrives before 1, which drops transfer 901.
        toClient(901, 3, 0, a);
        toClient(901, 3, 2, c);
        toClient(901, 3, 1, b);
        assertNull(minecraft.screen, "a gap drops the transfer; the late chunk finds none");
        // Transfer 903's chunk lands between 902's chunks and drops 902.
        toClient(902, 3, 0, a);
        toClient(903, 3, 1, b);
        toClient(902, 3, 2, c);
        assertNull(minecraft.screen, "a chunk of another transfer drops it");
        // The second chunk announces total 3 where the first said 2.
        toClient(904, 2, 0, a);
        toClient(904, 3, 1, b, c);
        assertNull(minecraft.screen, "a changed total drops it");

        // A new first chunk replaces the transfer in progress.
        toClient(905, 3, 0, a);
        // Transfer 906 has total 1, so it completes alone and replaces 905.
        toClient(906, 1, 0, c);
        assertTrue(shownJournal().contains(" 1 tasted"));
        minecraft.setScreen(null);
        // The rest of 905 finds no transfer in progress, so no screen opens.
        toClient(905, 3, 1, b);
        toClient(905, 3, 2, c);
        assertNull(minecraft.screen);

        // Chunks that do not fit their announced total are refused when decoded.
        assertThrows(IllegalArgumentException.class, () -> toClient(907, 1, 1, a));
        // A total of 4097 is refused by the decoder as well.
        assertThrows(IllegalArgumentException.class, () -> toClient(907, 4097, 0, a));
    }

    @Test
    void customEntriesAreReplacedOnlyByACompleteTransfer() {
        // An entry too large for one chunk is left out by the sender; the rest arrives.
        TasteNetwork.syncCustomEntries(List.of(entry(BREAD, "Custom bread."),
                entry(ResourceLocation.parse("minecraft:apple"), "苹".repeat(7000))));
        // 7000 CJK characters take about 21,000 bytes in UTF-8, too large for one chunk, so only
        // the apple entry is left out.
        assertEquals(Optional.of("Custom bread."), customText(BREAD));
        assertEquals(Optional.empty(), customText(ResourceLocation.parse("minecraft:apple")));

        // Transfer 910 arrives out of order and 911 never finishes, so neither replaces the stored
        // entries.
        toServer(910, 3, 0, entry(BERRIES, "Out of order."));
        toServer(910, 3, 2, entry(BERRIES, "Out of order."));
        toServer(910, 3, 1, entry(BERRIES, "Out of order."));
        toServer(911, 2, 0, entry(BERRIES, "Partial."));
        assertEquals(Optional.of("Custom bread."), customText(BREAD), "previous entries stay");
        assertEquals(Optional.empty(), customText(BERRIES));

        // An empty list still arrives and clears them.
        TasteNetwork.syncCustomEntries(List.of());
        // The empty sync completes as one chunk and clears the bread entry.
        assertEquals(Optional.empty(), customText(BREAD));

        // A logout discards the half-received transfer, so its next chunk is ignored.
        toServer(912, 2, 0, entry(BERRIES, "Before logout."));
        // The relog discards transfer 912, so its second chunk stores nothing.
        game.run("relog");
        toServer(912, 2, 1, entry(BREAD, "After login."));
        assertEquals(Optional.empty(), customText(BERRIES));
        assertEquals(Optional.empty(), customText(BREAD));
        // A fresh two-chunk transfer completes and replaces the stored entries with the berries
        // and bread.
        toServer(913, 2, 0, entry(BERRIES, "Complete."));
        toServer(913, 2, 1, entry(BREAD, "Complete."));
        assertEquals(Optional.of("Complete."), customText(BERRIES));
    }
}
