/*
 * Checks how TasteStage maps a new food's ordinal, or the count of distinct foods already tasted,
 * to a stage, and how parse handles unknown names. The boundary loop walks values() in order, so
 * it relies on the stages being declared from NOVICE up with rising firstOrdinal.
 */
package dev.drasavo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The stage cut-offs: 1–5 novice, 6–30 curious, 31–60 expert, 61+ gastronome. */
class TasteStageRulesTest {

    @Test
    void newFoodOrdinalsChangeStageExactlyAtEachFirstOrdinal() {
        // Each stage starts exactly at its firstOrdinal, and the ordinal just below belongs to the
        // previous stage; for example, 6 is CURIOUS and 5 is NOVICE.
        for (TasteStage stage : TasteStage.values()) {
            assertEquals(stage, TasteStage.forNewFoodOrdinal(stage.firstOrdinal()), stage.name());
            if (stage.ordinal() > 0) {
                assertEquals(TasteStage.values()[stage.ordinal() - 1],
                        TasteStage.forNewFoodOrdinal(stage.firstOrdinal() - 1), stage.name());
            }
        }
        // An ordinal of 0, below NOVICE's start, still maps to NOVICE.
        assertEquals(TasteStage.NOVICE, TasteStage.forNewFoodOrdinal(0));
        assertEquals(TasteStage.GASTRONOME, TasteStage.forNewFoodOrdinal(10_000));
    }

    @Test
    void aRepeatAfterNDistinctFoodsIsStagedLikeTheNextNewFood() {
        for (int count = 0; count <= 70; count++) {
            // After n distinct foods, a repeat is staged as ordinal n + 1. Five distinct foods,
            // for example, stage a repeat as CURIOUS, like a sixth new food.
            assertEquals(TasteStage.forNewFoodOrdinal(count + 1), TasteStage.afterUniqueCount(count), "count " + count);
        }
    }

    @Test
    void parseIgnoresCaseAndFallsBackToNovice() {
        assertEquals(TasteStage.EXPERT, TasteStage.parse("expert"));
        // An unknown name and null both give NOVICE instead of throwing.
        assertEquals(TasteStage.NOVICE, TasteStage.parse("master"));
        assertEquals(TasteStage.NOVICE, TasteStage.parse(null));
    }
}
