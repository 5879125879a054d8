/*
 * Ranks a player by the number of distinct foods they have personally tasted, with a localized
 * name, an English name and the ordinal at which each rank begins. forNewFoodOrdinal takes the
 * position of a newly tasted food, so the sixth food is 6. afterUniqueCount takes the count
 * already reached. forNewFoodOrdinal(n) always equals afterUniqueCount(n - 1).
 */
package dev.drasavo.data;

import java.util.Locale;

public enum TasteStage {
    NOVICE("味觉新手", "Taste Novice", 1),
    CURIOUS("好奇食客", "Curious Foodie", 6),
    EXPERT("鉴味行家", "Taste Expert", 31),
    GASTRONOME("美食品鉴家", "Gastronome", 61);

    private final String displayName;
    private final String englishDisplayName;
    private final int firstOrdinal;

    TasteStage(String displayName, String englishDisplayName, int firstOrdinal) {
        this.displayName = displayName;
        this.englishDisplayName = englishDisplayName;
        this.firstOrdinal = firstOrdinal;
    }

    public String displayName() {
        return displayName;
    }

    public String englishDisplayName() {
        return englishDisplayName;
    }

    public int firstOrdinal() {
        return firstOrdinal;
    }

    /**
     * The bands are 1–5 NOVICE, 6–30 CURIOUS, 31–60 EXPERT and 61 and above GASTRONOME; zero or a
     * negative ordinal also gives NOVICE.
     */
    public static TasteStage forNewFoodOrdinal(int ordinal) {
        if (ordinal <= 5) {
            return NOVICE;
        }
        if (ordinal <= 30) {
            return CURIOUS;
        }
        if (ordinal <= 60) {
            return EXPERT;
        }
        return GASTRONOME;
    }

    /**
     * Count 5 gives CURIOUS and count 60 gives GASTRONOME, the same as forNewFoodOrdinal(6) and
     * forNewFoodOrdinal(61).
     */
    public static TasteStage afterUniqueCount(int count) {
        if (count < 5) {
            return NOVICE;
        }
        if (count < 30) {
            return CURIOUS;
        }
        if (count < 60) {
            return EXPERT;
        }
        return GASTRONOME;
    }

    /**
     * Null falls back to NOVICE as well, because the NullPointerException it causes is a
     * RuntimeException and is caught here.
     */
    public static TasteStage parse(String value) {
        try {
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return NOVICE;
        }
    }
}
