/*
 * Reads and writes a player's tasting journal, and every accessor goes through getJournalTag,
 * which creates any missing compounds along the way. It keeps two separate lists: tasted, used by
 * markFirstTaste and getTasted, and personal_tasted, which has per-item counts and an event
 * counter and is used by recordPersonalTaste. It also stores the description mode, a random
 * personal scope id and a starter-journal flag.
 */
package dev.drasavo.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Journal state lives in the player's persistent data under PlayerPersisted/drasavo. Only
 * that compound survives through copyPersistedData.
 */
public final class TasteHistory {
    /**
     * These key names are part of saved player data, so renaming one leaves existing values
     * unread.
     */
    private static final String TASTED_KEY = "tasted";
    private static final String STARTER_JOURNAL_KEY = "starter_journal_received";
    private static final String MODE_KEY = "description_mode";
    private static final String PERSONAL_TASTED_KEY = "personal_tasted";
    private static final String PERSONAL_TASTE_COUNTS_KEY = "personal_taste_counts";
    private static final String PERSONAL_EVENT_ID_KEY = "personal_event_id";
    private static final String PERSONAL_SCOPE_KEY = "personal_scope";

    private TasteHistory() {
    }

    /**
     * Scans the list linearly, and appends the id and returns true only the first time that id is
     * seen.
     */
    public static boolean markFirstTaste(Player player, ResourceLocation itemId) {
        CompoundTag journal = getJournalTag(player);
        // When the key is missing, getList returns a detached empty list, which is why the list is
        // put back after adding to it.
        ListTag tasted = journal.getList(TASTED_KEY, Tag.TAG_STRING);
        String serialized = itemId.toString();
        for (Tag value : tasted) {
            if (value.getAsString().equals(serialized)) {
                return false;
            }
        }
        tasted.add(StringTag.valueOf(serialized));
        journal.put(TASTED_KEY, tasted);
        return true;
    }

    public static List<ResourceLocation> getTasted(Player player) {
        ListTag tasted = getJournalTag(player).getList(TASTED_KEY, Tag.TAG_STRING);
        List<ResourceLocation> result = new ArrayList<>();
        for (Tag value : tasted) {
            // Strings that cannot be parsed are skipped instead of failing the whole list.
            ResourceLocation itemId = ResourceLocation.tryParse(value.getAsString());
            if (itemId != null) {
                result.add(itemId);
            }
        }
        return List.copyOf(result);
    }

    public static DescriptionMode getMode(Player player) {
        // A missing key reads as an empty string, which DescriptionMode.parse maps to CLASSIC.
        return DescriptionMode.parse(getJournalTag(player).getString(MODE_KEY));
    }

    public static void setMode(Player player, DescriptionMode mode) {
        // Stored in lower case; DescriptionMode.parse upper-cases it again when reading.
        getJournalTag(player).putString(MODE_KEY, mode.name().toLowerCase());
    }

    /**
     * Created lazily: the first call stores a random UUID string, and later calls return that same
     * value.
     */
    public static String personalScope(Player player) {
        CompoundTag journal = getJournalTag(player);
        String scope = journal.getString(PERSONAL_SCOPE_KEY);
        if (scope.isBlank()) {
            scope = UUID.randomUUID().toString();
            journal.putString(PERSONAL_SCOPE_KEY, scope);
        }
        return scope;
    }

    public static int personalUniqueCount(Player player) {
        return getJournalTag(player).getList(PERSONAL_TASTED_KEY, Tag.TAG_STRING).size();
    }

    /**
     * Works out the stage from the unique count before this taste: a new food is numbered before +
     * 1, while a repeat uses before. For example, with 5 foods already recorded, a sixth new food
     * gives ordinal 6, which is CURIOUS, and repeating an old food gives afterUniqueCount(5),
     * which is also CURIOUS.
     */
    public static PersonalTasteEvent recordPersonalTaste(Player player, ResourceLocation itemId) {
        CompoundTag journal = getJournalTag(player);
        ListTag tasted = journal.getList(PERSONAL_TASTED_KEY, Tag.TAG_STRING);
        String serialized = itemId.toString();
        boolean lifetimeNew = true;
        for (Tag value : tasted) {
            if (value.getAsString().equals(serialized)) {
                lifetimeNew = false;
                break;
            }
        }

        int before = tasted.size();
        TasteStage stage = lifetimeNew
                ? TasteStage.forNewFoodOrdinal(before + 1)
                : TasteStage.afterUniqueCount(before);
        if (lifetimeNew) {
            tasted.add(StringTag.valueOf(serialized));
            journal.put(PERSONAL_TASTED_KEY, tasted);
        }

        CompoundTag tasteCounts = journal.getCompound(PERSONAL_TASTE_COUNTS_KEY);
        int previousCount = tasteCounts.getInt(serialized);
        // A repeat that has no stored count is treated as tasted once before, so its count becomes
        // 2.
        if (!lifetimeNew && previousCount <= 0) {
            previousCount = 1;
        }
        int tasteCount = lifetimeNew ? 1 : previousCount + 1;
        tasteCounts.putInt(serialized, tasteCount);
        journal.put(PERSONAL_TASTE_COUNTS_KEY, tasteCounts);

        // A missing long reads as 0, so event ids start at 1 and go up by one on each call.
        long eventId = journal.getLong(PERSONAL_EVENT_ID_KEY) + 1L;
        journal.putLong(PERSONAL_EVENT_ID_KEY, eventId);
        // uniqueCount is read after the add, so it includes a newly tasted food, and homemade is
        // always false from this method.
        return new PersonalTasteEvent(
                eventId,
                itemId,
                stage,
                tasted.size(),
                tasteCount,
                lifetimeNew,
                false,
                System.currentTimeMillis());
    }

    public static boolean hasReceivedStarterJournal(Player player) {
        return getJournalTag(player).getBoolean(STARTER_JOURNAL_KEY);
    }

    public static void markStarterJournalReceived(Player player) {
        getJournalTag(player).putBoolean(STARTER_JOURNAL_KEY, true);
    }

    /**
     * Only the PlayerPersisted compound is copied; when the original has none, the replacement's
     * data is left unchanged.
     */
    public static void copyPersistedData(Player original, Player replacement) {
        CompoundTag originalData = original.getPersistentData();
        // The copy keeps the two players from sharing one tag.
        if (originalData.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            replacement.getPersistentData().put("PlayerPersisted",
                    originalData.getCompound("PlayerPersisted").copy());
        }
    }

    /**
     * Returns the live compound stored in the player's data, so changes made through it need no
     * put-back.
     */
    private static CompoundTag getJournalTag(Player player) {
        CompoundTag playerData = player.getPersistentData();
        CompoundTag persisted;
        if (playerData.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            persisted = playerData.getCompound("PlayerPersisted");
        } else {
            // New compounds are attached before they are used, so writes made through the returned
            // tag stay in the player's data.
            persisted = new CompoundTag();
            playerData.put("PlayerPersisted", persisted);
        }

        CompoundTag journal;
        if (persisted.contains("drasavo", Tag.TAG_COMPOUND)) {
            journal = persisted.getCompound("drasavo");
        } else {
            journal = new CompoundTag();
            persisted.put("drasavo", journal);
        }
        return journal;
    }
}
