package dev.drasavo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The tag rules behind every entry's traits and the journal's flavour filter. */
class FlavorTagCatalogRulesTest {

    @Test
    void assignReservesTasteAndTextureBeforeStrongAromaMatchesAndBreaksTiesByListOrder() {
        // Four aroma labels score as high as the taste and texture ones; the reserved picks still
        // come first, and of the equal aromas the one listed earliest (果香) takes the last slot.
        assertEquals(List.of("甘甜", "酥脆", "果香"),
                FlavorTagCatalog.assign("", List.of("奶香", "麦香", "果香", "烤香", "甘甜", "酥脆")));
    }

    @Test
    void assignPrefersAMissingCategoryOverAHigherScoringLabelOfAChosenOne() {
        // 甘甜 (an exact trait) outscores 果香 (a cue in the prose only), but taste is already chosen.
        assertEquals(List.of("清甜", "酥脆", "果香"),
                FlavorTagCatalog.assign("带着果香", List.of("清甜", "甘甜", "酥脆")));
        // English traits match case- and space-insensitively: "Lightly Sweet" scores 清甜 highest,
        // 轻盈 ("light") and 甘甜 ("sweet") equally; the new category (sensation) is chosen first.
        assertEquals(List.of("清甜", "轻盈", "甘甜"), FlavorTagCatalog.assign("", List.of("Lightly Sweet")));
    }

    @Test
    void assignFillsByScoreBeforeFallbackAndFallsBackOnlyForMissingCategories() {
        // Only tastes match: the slots are filled by score, no fallback label is added.
        assertEquals(List.of("清甜", "香甜", "甘甜"), FlavorTagCatalog.assign("", List.of("甘甜", "香甜", "清甜")));
        // One match: the fallbacks add texture and aroma; null and blank traits are dropped.
        assertEquals(List.of("清甜", "质感鲜明", "香气鲜明"),
                FlavorTagCatalog.assign(null, Arrays.asList(null, "  ", "清甜")));
        // Two aromas and no taste: the taste fallback takes the last slot.
        assertEquals(List.of("麦香", "菌香", "风味鲜明"), FlavorTagCatalog.assign("", List.of("麦香", "菌香")));
        // Nothing at all: the three fallbacks in their fixed order.
        assertEquals(List.of("风味鲜明", "质感鲜明", "香气鲜明"), FlavorTagCatalog.assign(null, null));
    }

    @Test
    void matchesTreatsOneCategoryAsAlternativesAndRequiresEveryCategory() {
        List<String> entry = List.of("清甜", "酥脆", "果香");
        assertTrue(FlavorTagCatalog.matches(entry, null));
        assertTrue(FlavorTagCatalog.matches(entry, List.of()));
        assertTrue(FlavorTagCatalog.matches(entry, List.of("甘甜", "清甜")));
        assertTrue(FlavorTagCatalog.matches(entry, List.of("清甜", "松软", "酥脆")));
        assertFalse(FlavorTagCatalog.matches(entry, List.of("清甜", "松软")));
        assertFalse(FlavorTagCatalog.matches(null, List.of("清甜")));
        // Unknown selected labels are ignored, alone or beside known ones.
        assertTrue(FlavorTagCatalog.matches(entry, List.of("no such tag")));
        assertFalse(FlavorTagCatalog.matches(entry, List.of("no such tag", "麦香")));
    }
}
