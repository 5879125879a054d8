/*
 * Holds per-player taste entries in memory, keyed by player UUID, which override the shared
 * data-pack entries of TasteEntryManager. replace validates an incoming list and swaps in a fresh
 * immutable map for that player. findEffective and resolveInOrder prefer the player's own entry
 * and fall back to the shared one. clear drops the player's map, and nothing in this class writes
 * the entries to disk.
 */
package dev.drasavo.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PlayerCustomEntries {
    public static final int MAX_ENTRIES = 4096;
    /**
     * Each inner map is an immutable copy that is replaced whole, so a reader sees either the old
     * set or the new set for a player.
     */
    private static final Map<UUID, Map<ResourceLocation, TasteEntry>> BY_PLAYER = new ConcurrentHashMap<>();

    private PlayerCustomEntries() {
    }

    public static void replace(ServerPlayer player, List<TasteEntry> incoming) {
        // An oversized list is rejected as a whole rather than trimmed, and the player's previous
        // map stays in place.
        if (incoming.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many custom taste entries: " + incoming.size());
        }
        Map<ResourceLocation, TasteEntry> accepted = new LinkedHashMap<>();
        // Invalid entries are dropped without notice: unknown item ids, blank text, text over 8192
        // characters, more than 16 traits, or items that have no food properties for this player.
        // A later entry for the same item replaces an earlier one.
        for (TasteEntry entry : incoming) {
            ResourceLocation itemId = entry.itemId();
            if (!BuiltInRegistries.ITEM.containsKey(itemId)) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.get(itemId);
            if (entry.text().isBlank() || entry.text().length() > 8_192 || entry.traits().size() > 16) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            if (stack.getFoodProperties(player) == null) {
                continue;
            }
            accepted.put(itemId, entry);
        }
        BY_PLAYER.put(player.getUUID(), Map.copyOf(accepted));
    }

    public static Optional<TasteEntry> find(ServerPlayer player, ResourceLocation itemId) {
        // Returns only the player's own entry and never falls back to the shared entries.
        return Optional.ofNullable(BY_PLAYER.getOrDefault(player.getUUID(), Map.of()).get(itemId));
    }

    public static Optional<TasteEntry> findEffective(ServerPlayer player, ResourceLocation itemId) {
        TasteEntry custom = BY_PLAYER.getOrDefault(player.getUUID(), Map.of()).get(itemId);
        return custom == null ? TasteEntryManager.find(itemId) : Optional.of(custom);
    }

    /**
     * Keeps the order of itemIds and skips ids that have neither a custom nor a shared entry; a
     * duplicated id yields its entry twice.
     */
    public static List<TasteEntry> resolveInOrder(ServerPlayer player, List<ResourceLocation> itemIds) {
        List<TasteEntry> result = new ArrayList<>();
        for (ResourceLocation itemId : itemIds) {
            findEffective(player, itemId).ifPresent(result::add);
        }
        return List.copyOf(result);
    }

    public static void clear(ServerPlayer player) {
        BY_PLAYER.remove(player.getUUID());
    }
}
