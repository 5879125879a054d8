package dev.drasavo.event;

public final class PlacedFoodTasteGuard {
    private PlacedFoodTasteGuard() {
    }

    /**
     * An attack or an unchanged state always rejects. A swap to another non-air block rejects. Any
     * nutrition gain then confirms.
     */
    public static boolean confirmsTaste(boolean nutritionChanged, boolean fullHungerAtStart,
                                        boolean emptyHandAtStart, boolean stateChanged, boolean sameBlock,
                                        boolean blockRemoved, boolean servingStateChanged,
                                        boolean recentlyAttacked) {
        if (recentlyAttacked || !stateChanged) {
            return false;
        }
        if (!sameBlock && !blockRemoved) {
            return false;
        }
        if (nutritionChanged) {
            return true;
        }

        // At full hunger no nutrition is gained, so a serving-state step on the same block
        // with an empty hand counts as a bite.
        return fullHungerAtStart && emptyHandAtStart && sameBlock && servingStateChanged;
    }
}
