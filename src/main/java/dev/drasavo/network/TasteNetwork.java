/*
 * Sends taste data between the Minecraft client and server as custom NeoForge payloads, and
 * handles those payloads when they arrive. The server pushes single taste popups, personal taste
 * events, mode state and coverage catalogs to the client. It also streams the player's journal as
 * a run of chunks. The client streams its custom entries to the server in the same chunked form.
 * Both directions split lists with sendEntryChunks and rebuild them with an EntryTransfer. On the
 * client one transfer is kept at a time, and on the server one is kept per player.
 */
package dev.drasavo.network;

import dev.drasavo.client.ClientTasteController;
import dev.drasavo.client.PersonalTasteController;
import dev.drasavo.client.TasteAdaptationController;
import dev.drasavo.data.DescriptionMode;
import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.data.PlayerCustomEntries;
import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteEntryManager;
import dev.drasavo.data.TasteHistory;
import dev.drasavo.data.TasteStage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribed on the mod event bus, so register runs when NeoForge collects payload handlers.
 */
@EventBusSubscriber(modid = "drasavo", bus = EventBusSubscriber.Bus.MOD)
public final class TasteNetwork {

    /**
     * Every payload below is registered under this version string, so any change to a wire layout
     * in this class should come with a new value.
     */
    private static final String PROTOCOL = "6";
    /**
     * Budget for the estimated size of one chunk, counted by estimatedBytes, not by actual encoded
     * length.
     */
    private static final int MAX_CHUNK_BYTES = 20_000;
    /**
     * Caps the entry count of one chunk on both the sending side and in readEntries, which rejects
     * any larger count before allocating.
     */
    private static final int MAX_ENTRIES_PER_CHUNK = 64;
    /**
     * One counter serves both directions; the id only has to differ from the previous transfer so
     * the receiver can tell chunks of a new transfer from leftovers of an old one.
     */
    private static final AtomicInteger TRANSFER_IDS = new AtomicInteger();
    /**
     * Custom-entry uploads still in progress, keyed by the sending player's UUID; an entry is
     * removed on completion, on any rejected chunk, or through clearPending.
     */
    private static final Map<UUID, EntryTransfer> SERVER_CUSTOM_TRANSFERS = new HashMap<>();
    /**
     * Journal download in progress on the client; a chunk with offset 0 replaces it, and it is set
     * back to null once the journal opens or a chunk is rejected.
     */
    private static EntryTransfer clientJournalTransfer;

    private TasteNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Each registration pairs a payload type and codec with the handler for its direction;
        // playToClient handlers run on the client and playToServer handlers on the server.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        registrar.playToClient(ShowTaste.TYPE, ShowTaste.STREAM_CODEC, TasteNetwork::handleShowTaste);
        registrar.playToClient(JournalChunk.TYPE, JournalChunk.STREAM_CODEC, TasteNetwork::handleJournalChunk);
        registrar.playToServer(CustomEntriesChunk.TYPE, CustomEntriesChunk.STREAM_CODEC, TasteNetwork::handleCustomEntriesChunk);
        registrar.playToServer(CoverageRequest.TYPE, CoverageRequest.STREAM_CODEC, TasteNetwork::handleCoverageRequest);
        registrar.playToClient(CoverageData.TYPE, CoverageData.STREAM_CODEC, TasteNetwork::handleCoverageData);
        registrar.playToClient(PersonalTaste.TYPE, PersonalTaste.STREAM_CODEC, TasteNetwork::handlePersonalTaste);
        registrar.playToClient(ModeState.TYPE, ModeState.STREAM_CODEC, TasteNetwork::handleModeState);
        registrar.playToServer(ModeChange.TYPE, ModeChange.STREAM_CODEC, TasteNetwork::handleModeChange);
        registrar.playToServer(ModeStateRequest.TYPE, ModeStateRequest.STREAM_CODEC, TasteNetwork::handleModeStateRequest);
        registrar.playToServer(JournalRequest.TYPE, JournalRequest.STREAM_CODEC, TasteNetwork::handleJournalRequest);
    }

    /**
     * Sends one entry whole in a ShowTaste payload, without the chunking used for lists.
     */
    public static void sendTastePopup(ServerPlayer player, TasteEntry entry) {
        PacketDistributor.sendToPlayer(player, new ShowTaste(entry));
    }

    /**
     * In personal mode no entries are sent; the client gets a ModeState with openJournal set and
     * decides what to show from that.
     */
    public static void sendJournal(ServerPlayer player) {
        if (TasteHistory.getMode(player) == DescriptionMode.PERSONAL) {
            sendModeState(player, true);
            return;
        }
        // The tasted history is turned into a list of entries in its stored order, and that order
        // is kept through chunking and reassembly.
        List<TasteEntry> entries = PlayerCustomEntries.resolveInOrder(
            player,
            TasteHistory.getTasted(player)
        );
        // All chunks of this journal carry the same id, which the client's EntryTransfer checks
        // against.
        int transferId = TRANSFER_IDS.incrementAndGet();
        sendEntryChunks(entries, (total, offset, chunk) -> PacketDistributor.sendToPlayer(
            player,
            new JournalChunk(transferId, total, offset, chunk)
        ));
    }

    public static void sendPersonalTaste(ServerPlayer player, String scope, PersonalTasteEvent event) {
        PacketDistributor.sendToPlayer(player, new PersonalTaste(scope, event));
    }

    public static void sendModeState(ServerPlayer player) {
        sendModeState(player, false);
    }

    private static void sendModeState(ServerPlayer player, boolean openJournal) {
        PacketDistributor.sendToPlayer(player, new ModeState(
            TasteHistory.getMode(player),
            TasteHistory.personalScope(player),
            TasteHistory.personalUniqueCount(player),
            openJournal
        ));
    }

    public static void changeMode(DescriptionMode mode) {
        PacketDistributor.sendToServer(new ModeChange(mode));
    }

    public static void requestModeState() {
        PacketDistributor.sendToServer(ModeStateRequest.INSTANCE);
    }

    /**
     * Client side: uploads the player's custom entries to the server, which replaces its stored
     * list once every chunk has arrived.
     */
    public static void syncCustomEntries(List<TasteEntry> entries) {
        // These limits match the receiver. Entries over MAX_CHUNK_BYTES are dropped here, and the
        // list is capped at MAX_ENTRIES because validateChunk and EntryTransfer reject any larger
        // total.
        List<TasteEntry> safeEntries = entries.stream()
            .filter(entry -> estimatedBytes(entry) <= MAX_CHUNK_BYTES)
            .limit(PlayerCustomEntries.MAX_ENTRIES)
            .toList();
        // A fresh id, so chunks left over from an earlier upload fail the id check in
        // EntryTransfer.accept on the server.
        int transferId = TRANSFER_IDS.incrementAndGet();
        sendEntryChunks(safeEntries, (total, offset, chunk) -> PacketDistributor.sendToServer(
            new CustomEntriesChunk(transferId, total, offset, chunk)
        ));
    }

    public static void requestJournal() {
        PacketDistributor.sendToServer(JournalRequest.INSTANCE);
    }

    public static void requestCoverage() {
        PacketDistributor.sendToServer(CoverageRequest.INSTANCE);
    }

    /**
     * Drops any half-finished upload for this player, so a later upload cannot be matched against
     * stale state.
     */
    public static void clearPending(ServerPlayer player) {
        SERVER_CUSTOM_TRANSFERS.remove(player.getUUID());
    }

    /**
     * Splits entries into consecutive slices and hands each to sender with the full size and the
     * slice's start offset. Each slice holds at most MAX_ENTRIES_PER_CHUNK entries and stays
     * within MAX_CHUNK_BYTES, except when a single entry alone exceeds it. For example, 100
     * entries estimated at 400 bytes each fit 49 per chunk (32 + 49 × 400 = 19,632, and a 50th
     * would reach 20,032). They go out at offsets 0, 49 and 98 with 49, 49 and 2 entries.
     */
    private static void sendEntryChunks(List<TasteEntry> entries, EntryChunkSender sender) {
        if (entries.isEmpty()) {
            // An empty list still produces one chunk with total 0, so the receiver creates a
            // transfer that is complete at once and opens or stores an empty list.
            sender.send(0, 0, List.of());
            return;
        }
        for (int offset = 0; offset < entries.size();) {
            // Start with a rough allowance for the chunk header; the first entry is always taken.
            int bytes = 32;
            int end = offset;
            // The count limit is checked before the size limit, so a run of tiny entries still
            // breaks after 64.
            while (end < entries.size() && end - offset < MAX_ENTRIES_PER_CHUNK) {
                int nextBytes = estimatedBytes(entries.get(end));
                // The end > offset guard lets an oversized entry travel alone instead of stalling
                // the loop with an empty chunk.
                if (end > offset && bytes + nextBytes > MAX_CHUNK_BYTES) {
                    break;
                }
                bytes += nextBytes;
                end++;
            }
            // The slice is copied so the payload does not hold a view into the caller's list.
            sender.send(entries.size(), offset, List.copyOf(entries.subList(offset, end)));
            offset = end;
        }
    }

    /**
     * Sizes an entry by the UTF-8 lengths of its item id, text and English text plus 52, then adds
     * each trait's length plus 4. For example, a 3-byte id, two 10-byte texts and two 5-byte
     * traits give 3 + 10 + 10 + 52 + 9 + 9 = 93.
     */
    private static int estimatedBytes(TasteEntry entry) {
        int bytes = entry.itemId().toString().getBytes(StandardCharsets.UTF_8).length
            + entry.text().getBytes(StandardCharsets.UTF_8).length
            + entry.englishText().getBytes(StandardCharsets.UTF_8).length + 52;
        for (String trait : entry.traits()) {
            bytes += trait.getBytes(StandardCharsets.UTF_8).length + 4;
        }
        return bytes;
    }

    private static void handleShowTaste(ShowTaste payload, IPayloadContext context) {
        ClientTasteController.showClassicTaste(payload.entry());
    }

    /**
     * Rebuilds the journal from chunks in arrival order and opens it once the last entry is in.
     */
    private static void handleJournalChunk(JournalChunk payload, IPayloadContext context) {
        // Offset 0 always starts a new transfer and discards any unfinished one, even if its id
        // differs.
        if (payload.offset() == 0) {
            clientJournalTransfer = new EntryTransfer(payload.transferId(), payload.total());
        }
        EntryTransfer transfer = clientJournalTransfer;
        // A chunk arriving with no transfer, or out of order, discards the whole download; the
        // journal then opens only after a full resend starting at offset 0.
        if (transfer == null || !transfer.accept(payload.transferId(), payload.total(), payload.offset(), payload.entries())) {
            clientJournalTransfer = null;
            return;
        }
        if (transfer.complete()) {
            clientJournalTransfer = null;
            ClientTasteController.openJournal(transfer.snapshot());
        }
    }

    /**
     * Server-side counterpart of handleJournalChunk; each player's upload is tracked separately
     * under their UUID.
     */
    private static void handleCustomEntriesChunk(CustomEntriesChunk payload, IPayloadContext context) {
        // Ignores the chunk if the context has no server player to attribute it to.
        if (!(context.player() instanceof ServerPlayer sender)) {
            return;
        }
        UUID playerId = sender.getUUID();
        if (payload.offset() == 0) {
            SERVER_CUSTOM_TRANSFERS.put(playerId, new EntryTransfer(payload.transferId(), payload.total()));
        }
        EntryTransfer transfer = SERVER_CUSTOM_TRANSFERS.get(playerId);
        if (transfer == null || !transfer.accept(payload.transferId(), payload.total(), payload.offset(), payload.entries())) {
            SERVER_CUSTOM_TRANSFERS.remove(playerId);
            return;
        }
        // The player's stored custom entries are replaced only once, with the complete list, never
        // with a partial one.
        if (transfer.complete()) {
            SERVER_CUSTOM_TRANSFERS.remove(playerId);
            PlayerCustomEntries.replace(sender, transfer.snapshot());
        }
    }

    /**
     * Replies with the full item id list from TasteEntryManager, which is sent as a single
     * CoverageData payload.
     */
    private static void handleCoverageRequest(CoverageRequest payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            PacketDistributor.sendToPlayer(sender, new CoverageData(TasteEntryManager.allItemIds()));
        }
    }

    private static void handleJournalRequest(JournalRequest payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            sendJournal(sender);
        }
    }

    private static void handleCoverageData(CoverageData payload, IPayloadContext context) {
        TasteAdaptationController.receiveCoverage(payload.itemIds());
    }

    private static void handlePersonalTaste(PersonalTaste payload, IPayloadContext context) {
        PersonalTasteController.receiveTaste(payload.scope(), payload.event());
    }

    private static void handleModeState(ModeState payload, IPayloadContext context) {
        PersonalTasteController.receiveModeState(
            payload.mode(),
            payload.scope(),
            payload.uniqueCount(),
            payload.openJournal()
        );
    }

    /**
     * Stores the new mode, then echoes the resulting state back to the client.
     */
    private static void handleModeChange(ModeChange payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            TasteHistory.setMode(sender, payload.mode());
            sendModeState(sender);
        }
    }

    private static void handleModeStateRequest(ModeStateRequest payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            sendModeState(sender);
        }
    }

    /**
     * Writes a VarInt count followed by each entry in list order; readEntries reads the same
     * layout back.
     */
    private static void writeEntries(RegistryFriendlyByteBuf buffer, List<TasteEntry> entries) {
        buffer.writeVarInt(entries.size());
        entries.forEach(entry -> entry.write(buffer));
    }

    private static List<TasteEntry> readEntries(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // A negative count or one over the chunk cap fails the decode before any list is
        // allocated.
        if (size < 0 || size > MAX_ENTRIES_PER_CHUNK) {
            throw new IllegalArgumentException("Invalid taste entry chunk size: " + size);
        }
        List<TasteEntry> entries = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            entries.add(TasteEntry.read(buffer));
        }
        return List.copyOf(entries);
    }

    /**
     * Carries one entry for a popup; its wire form is whatever TasteEntry.write produces.
     */
    private record ShowTaste(TasteEntry entry) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<ShowTaste> TYPE = TasteNetwork.type("show_taste");
        private static final StreamCodec<RegistryFriendlyByteBuf, ShowTaste> STREAM_CODEC =
            StreamCodec.ofMember(ShowTaste::encode, ShowTaste::decode);

        private void encode(RegistryFriendlyByteBuf buffer) {
            entry.write(buffer);
        }

        private static ShowTaste decode(RegistryFriendlyByteBuf buffer) {
            return new ShowTaste(TasteEntry.read(buffer));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client journal slice; the wire order is transferId, total, offset, then the
     * entries.
     */
    private record JournalChunk(int transferId, int total, int offset, List<TasteEntry> entries)
        implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<JournalChunk> TYPE = TasteNetwork.type("journal_chunk");
        private static final StreamCodec<RegistryFriendlyByteBuf, JournalChunk> STREAM_CODEC =
            StreamCodec.ofMember(JournalChunk::encode, JournalChunk::decode);

        private JournalChunk(int transferId, int total, int offset, List<TasteEntry> entries) {
            this.transferId = transferId;
            this.total = total;
            this.offset = offset;
            // The explicit constructor copies the list and validates it, so both a chunk built for
            // sending and a decoded chunk must pass validateChunk.
            this.entries = List.copyOf(entries);
            validateChunk(total, offset, this.entries);
        }

        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(transferId);
            buffer.writeVarInt(total);
            buffer.writeVarInt(offset);
            writeEntries(buffer, entries);
        }

        private static JournalChunk decode(RegistryFriendlyByteBuf buffer) {
            return new JournalChunk(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                readEntries(buffer)
            );
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client-to-server upload slice with the same layout and checks as JournalChunk.
     */
    private record CustomEntriesChunk(int transferId, int total, int offset, List<TasteEntry> entries)
        implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<CustomEntriesChunk> TYPE =
            TasteNetwork.type("custom_entries_chunk");
        private static final StreamCodec<RegistryFriendlyByteBuf, CustomEntriesChunk> STREAM_CODEC =
            StreamCodec.ofMember(CustomEntriesChunk::encode, CustomEntriesChunk::decode);

        private CustomEntriesChunk(int transferId, int total, int offset, List<TasteEntry> entries) {
            this.transferId = transferId;
            this.total = total;
            this.offset = offset;
            this.entries = List.copyOf(entries);
            validateChunk(total, offset, this.entries);
        }

        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(transferId);
            buffer.writeVarInt(total);
            buffer.writeVarInt(offset);
            writeEntries(buffer, entries);
        }

        private static CustomEntriesChunk decode(RegistryFriendlyByteBuf buffer) {
            return new CustomEntriesChunk(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                readEntries(buffer)
            );
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; the unit codec writes nothing and always decodes to INSTANCE.
     */
    private record CoverageRequest() implements CustomPacketPayload {
        private static final CoverageRequest INSTANCE = new CoverageRequest();
        private static final CustomPacketPayload.Type<CoverageRequest> TYPE = TasteNetwork.type("coverage_request");
        private static final StreamCodec<RegistryFriendlyByteBuf, CoverageRequest> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private record JournalRequest() implements CustomPacketPayload {
        private static final JournalRequest INSTANCE = new JournalRequest();
        private static final CustomPacketPayload.Type<JournalRequest> TYPE = TasteNetwork.type("journal_request");
        private static final StreamCodec<RegistryFriendlyByteBuf, JournalRequest> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * List of every item id known to the server, sent in reply to CoverageRequest.
     */
    private record CoverageData(List<ResourceLocation> itemIds) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<CoverageData> TYPE = TasteNetwork.type("coverage_data");
        private static final StreamCodec<RegistryFriendlyByteBuf, CoverageData> STREAM_CODEC =
            StreamCodec.ofMember(CoverageData::encode, CoverageData::decode);

        private CoverageData {
            itemIds = List.copyOf(itemIds);
            // The size check runs in the compact constructor, so it applies to sent catalogs and
            // decoded ones alike.
            if (itemIds.size() > 16_384) {
                throw new IllegalArgumentException("Invalid coverage catalog size: " + itemIds.size());
            }
        }

        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeCollection(itemIds, (target, id) -> target.writeResourceLocation(id));
        }

        private static CoverageData decode(RegistryFriendlyByteBuf buffer) {
            return new CoverageData(buffer.readList(source -> source.readResourceLocation()));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private record PersonalTaste(String scope, PersonalTasteEvent event) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PersonalTaste> TYPE = TasteNetwork.type("personal_taste");
        private static final StreamCodec<RegistryFriendlyByteBuf, PersonalTaste> STREAM_CODEC =
            StreamCodec.ofMember(PersonalTaste::encode, PersonalTaste::decode);

        /**
         * Fields are written in a fixed order that decode reads back one for one, so a field added
         * or moved here has to change in decode as well; scope is limited to 128 characters.
         */
        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(scope, 128);
            buffer.writeLong(event.eventId());
            buffer.writeResourceLocation(event.itemId());
            buffer.writeEnum(event.stage());
            buffer.writeVarInt(event.uniqueCount());
            buffer.writeVarInt(event.tasteCount());
            buffer.writeBoolean(event.lifetimeNew());
            buffer.writeBoolean(event.homemade());
            buffer.writeLong(event.tastedAt());
        }

        /**
         * Arguments are read in the same order encode writes them and passed to the
         * PersonalTasteEvent constructor in that order.
         */
        private static PersonalTaste decode(RegistryFriendlyByteBuf buffer) {
            String scope = buffer.readUtf(128);
            PersonalTasteEvent event = new PersonalTasteEvent(
                buffer.readLong(),
                buffer.readResourceLocation(),
                buffer.readEnum(TasteStage.class),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readLong()
            );
            return new PersonalTaste(scope, event);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Current description mode, personal scope and unique count; openJournal is true only when
     * sent from sendJournal in personal mode.
     */
    private record ModeState(
        DescriptionMode mode,
        String scope,
        int uniqueCount,
        boolean openJournal
    ) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<ModeState> TYPE = TasteNetwork.type("mode_state");
        private static final StreamCodec<RegistryFriendlyByteBuf, ModeState> STREAM_CODEC =
            StreamCodec.ofMember(ModeState::encode, ModeState::decode);

        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeEnum(mode);
            buffer.writeUtf(scope, 128);
            buffer.writeVarInt(uniqueCount);
            buffer.writeBoolean(openJournal);
        }

        private static ModeState decode(RegistryFriendlyByteBuf buffer) {
            return new ModeState(
                buffer.readEnum(DescriptionMode.class),
                buffer.readUtf(128),
                buffer.readVarInt(),
                buffer.readBoolean()
            );
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request to switch modes; the server answers with a ModeState.
     */
    private record ModeChange(DescriptionMode mode) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<ModeChange> TYPE = TasteNetwork.type("mode_change");
        private static final StreamCodec<RegistryFriendlyByteBuf, ModeChange> STREAM_CODEC =
            StreamCodec.ofMember(ModeChange::encode, ModeChange::decode);

        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeEnum(mode);
        }

        private static ModeChange decode(RegistryFriendlyByteBuf buffer) {
            return new ModeChange(buffer.readEnum(DescriptionMode.class));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty client request for the current mode state, answered by sendModeState.
     */
    private record ModeStateRequest() implements CustomPacketPayload {
        private static final ModeStateRequest INSTANCE = new ModeStateRequest();
        private static final CustomPacketPayload.Type<ModeStateRequest> TYPE = TasteNetwork.type("mode_state_request");
        private static final StreamCodec<RegistryFriendlyByteBuf, ModeStateRequest> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Builds a payload type id in the "drasavo" namespace from the given path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("drasavo", path));
    }

    /**
     * Runs in the chunk constructors, so it applies both when building a payload to send and when
     * decoding one. A decode failure rejects the packet. The chunk must fit inside [0, total], and
     * total may be at most PlayerCustomEntries.MAX_ENTRIES.
     */
    private static void validateChunk(int total, int offset, List<TasteEntry> entries) {
        // For example, a chunk with total 10, offset 8 and 3 entries fails because 8 + 3 > 10,
        // provided 10 is within MAX_ENTRIES.
        if (total < 0 || total > PlayerCustomEntries.MAX_ENTRIES
            || offset < 0 || offset > total || entries.size() > MAX_ENTRIES_PER_CHUNK
            || offset + entries.size() > total) {
            throw new IllegalArgumentException("Invalid taste entry transfer bounds");
        }
    }

    /**
     * Receiver-side buffer for one chunked transfer; it accepts chunks only in order, with no
     * gaps, repeats or overflow.
     */
    private static final class EntryTransfer {
        private final int transferId;
        private final int total;
        private final List<TasteEntry> entries;

        /**
         * Checks the same total range as validateChunk and presizes the list to the expected
         * count.
         */
        private EntryTransfer(int transferId, int total) {
            if (total < 0 || total > PlayerCustomEntries.MAX_ENTRIES) {
                throw new IllegalArgumentException("Invalid taste entry transfer size: " + total);
            }
            this.transferId = transferId;
            this.total = total;
            this.entries = new ArrayList<>(total);
        }

        private boolean accept(int incomingTransferId, int incomingTotal, int offset, List<TasteEntry> chunk) {
            // Each chunk must carry this transfer's id and total and start exactly where the
            // previous one ended. With 49 entries held, for example, only a chunk at offset 49 is
            // taken, and a repeat of offset 0 returns false.
            if (incomingTransferId != transferId || incomingTotal != total
                || offset != entries.size() || entries.size() + chunk.size() > total) {
                return false;
            }
            entries.addAll(chunk);
            return true;
        }

        /**
         * True once exactly total entries have been received, which for total 0 holds straight
         * away.
         */
        private boolean complete() {
            return entries.size() == total;
        }

        /**
         * Returns an unmodifiable copy of the entries received so far.
         */
        private List<TasteEntry> snapshot() {
            return List.copyOf(entries);
        }
    }

    /**
     * Lets sendEntryChunks build chunk payloads without knowing their direction; each caller wraps
     * the slice in its own payload type and sends it.
     */
    @FunctionalInterface
    private interface EntryChunkSender {
        void send(int total, int offset, List<TasteEntry> entries);
    }
}
