/*
 * Drives the pure eight-flag predicate with chosen combinations, one rule per case, instead of a
 * full truth table.
 */
package dev.drasavo.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * When a watched right click on placed food counts as a taste. Arguments in order: nutritionChanged,
 * fullHungerAtStart, emptyHandAtStart, stateChanged, sameBlock, blockRemoved, servingStateChanged,
 * recentlyAttacked.
 */
class PlacedFoodTasteGuardRulesTest {

    @Test
    void anAttackAnUnchangedBlockOrASwapToAnotherBlockAlwaysRejects() {
        // recentlyAttacked is the only flag set to false in this rejection's favour; every other
        // signal says yes.
        assertFalse(PlacedFoodTasteGuard.confirmsTaste(true, true, true, true, true, false, true, true));
        // An unchanged block state rejects even with nutrition and a full, empty-handed start.
        assertFalse(PlacedFoodTasteGuard.confirmsTaste(true, true, true, false, true, false, false, false));
        // Neither the same block nor removed means the food became another block.
        assertFalse(PlacedFoodTasteGuard.confirmsTaste(true, false, true, true, false, false, false, false));
    }

    @Test
    void nutritionConfirmsABiteOnTheSameBlockOrTheLastBite() {
        // With nutrition, the same block, even changed, confirms the bite.
        assertTrue(PlacedFoodTasteGuard.confirmsTaste(true, false, false, true, true, false, false, false));
        // With nutrition, a removed block counts as the last bite.
        assertTrue(PlacedFoodTasteGuard.confirmsTaste(true, false, false, true, false, true, false, false));
    }

    @Test
    void withoutNutritionOnlyAFullEmptyHandedServingStepOnTheSameBlockCounts() {
        // Without nutrition, all four must hold: full hunger, an empty hand, a serving-state
        // change and the same block. Each following case clears one of them.
        assertTrue(PlacedFoodTasteGuard.confirmsTaste(false, true, true, true, true, false, true, false));
        assertFalse(PlacedFoodTasteGuard.confirmsTaste(false, false, true, true, true, false, true, false));
        assertFalse(PlacedFoodTasteGuard.confirmsTaste(false, true, false, true, true, false, true, false));
        assertFalse(PlacedFoodTasteGuard.confirmsTaste(false, true, true, true, true, false, false, false));
        // A removed block without nutrition does not count.
        assertFalse(PlacedFoodTasteGuard.confirmsTaste(false, true, true, true, false, true, true, false));
    }
}
