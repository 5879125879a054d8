package dev.drasavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.drasavo.data.TasteStage;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** How the traits a model proposes for a personal entry are cleaned, kept or replaced. */
class PersonalTasteRecordRulesTest {

    private static List<String> traits(String text, String... proposed) {
        return new PersonalTasteRecord(1L, ResourceLocation.parse("minecraft:bread"), TasteStage.NOVICE, 1, 1,
                text, Arrays.asList(proposed), false, 0L).traits();
    }

    @Test
    void listMarksNumberingAndQuotesAreStrippedAndInnerSpacesCollapsed() {
        assertEquals(List.of("酥脆", "Warm crust", "奶香"), traits("", "1. 酥脆", "- Warm   crust", "《奶香》"));
        assertEquals(List.of("麦香", "Sweet", "松软"), traits("", "二、麦香", "• \"Sweet\"", "（3）松 软"));
    }

    @Test
    void traitsThatBreakTheShapeRulesAreDropped() {
        // Latin: 2–40 chars, 1–4 words, letters, spaces, apostrophes and hyphens only.
        // Han: 2–8 code points, no punctuation.
        List<String> rejected = List.of("A", "very soft and warm crumb", "crisp!", "crème", "x".repeat(41),
                "甜", "甜，香", "一二三四五六七八九", "麦香和奶香交织在一起", "甜/香");
        for (String bad : rejected) {
            assertEquals(List.of("Kept", "Also kept", "Still kept"), traits("", bad, "Kept", "Also kept", "Still kept"), bad);
        }
        assertEquals(List.of("Kept", "It's light", "half-baked"), traits("", "Kept", "It's light", "half-baked"));
        // Han length is in code points: one supplementary character is too short, two are enough.
        assertEquals(List.of("𠀀麦", "Kept", "Also kept"), traits("", "𠀀", "𠀀麦", "Kept", "Also kept"));
    }

    @Test
    void repeatsCollapseAtMostThreeAreKeptAndTheCatalogFillsGaps() {
        assertEquals(List.of("酥脆", "奶香", "甘甜"), traits("", "酥脆", " 酥脆 ", "1.酥脆", "奶香", "甘甜", "果香"));
        // Fewer than three usable traits: catalog labels chosen from the text and the kept traits
        // ("Chewy" is 筋道's English label) follow the kept ones.
        assertEquals(List.of("Chewy", "筋道", "麦香"), traits("面包带着麦香，松软。", "Chewy", "!!", null));
        assertEquals(List.of("风味鲜明", "质感鲜明", "香气鲜明"), traits(null));
    }
}
