/*
 * Pins the Classic Mode text rules. Length is counted in non-whitespace code points against a
 * range set by complexity; its upper bound depends on the selected language. First person is
 * banned as whole words and in Chinese text, and the item id must match the requested one.
 * validate adds one message per failed rule, while requiresRewrite applies only the text rules.
 * The @AfterEach selects en_us again, so a test that switches language does not leak it into the
 * next.
 */
package dev.drasavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteEntry.Complexity;

import java.util.List;

import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Classic Mode rules every generated or edited description must pass. */
class TasteTextValidatorRulesTest {
    /**
     * check passes BREAD as both the entry id and the requested id, so the id rule always passes
     * there and only the text rules decide.
     */
    private static final ResourceLocation BREAD = ResourceLocation.parse("minecraft:bread");

    @BeforeAll
    static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    @AfterEach
    void english() {
        LanguageManager.select("en_us");
    }

    private static TasteTextValidator.Validation check(Complexity complexity, String text) {
        return TasteTextValidator.validate(new TasteEntry(BREAD, complexity, text, List.of()), BREAD);
    }

    @Test
    void lengthCountsCodePointsWithoutWhitespaceAgainstTheComplexityRange() {
        // zh_cn selects the tighter upper bounds checked below.
        LanguageManager.select("zh_cn");
        // The SIMPLE minimum is 12: eleven characters fail and twelve pass.
        assertFalse(check(Complexity.SIMPLE, "麦".repeat(11)).valid());
        assertTrue(check(Complexity.SIMPLE, "麦".repeat(12)).valid());
        // Spaces and line breaks are not counted; a supplementary character counts once.
        assertFalse(check(Complexity.SIMPLE, "麦 麦\n".repeat(5) + "𠀀").valid());
        // "麦 麦\n" five times counts 10 characters, since spaces and newlines are skipped. One 𠀀
        // makes 11 and fails, two make 12 and pass. 𠀀 is two UTF-16 chars, so counting chars would
        // have passed the single-𠀀 case.
        assertTrue(check(Complexity.SIMPLE, "麦 麦\n".repeat(5) + "𠀀𠀀").valid());
        // The STANDARD minimum is 20, so 19 fails.
        assertFalse(check(Complexity.STANDARD, "麦".repeat(19)).valid());
        // REFINED needs at least 30, so 29 fails on the next line.
        assertTrue(check(Complexity.REFINED, "麦".repeat(30)).valid());
        assertFalse(check(Complexity.REFINED, "麦".repeat(29)).valid());
        // Under zh_cn, SIMPLE allows at most 240.
        assertTrue(check(Complexity.SIMPLE, "麦".repeat(240)).valid());
        assertFalse(check(Complexity.SIMPLE, "麦".repeat(241)).valid());
        // The zh_cn REFINED upper bound lies below 901.
        assertFalse(check(Complexity.REFINED, "麦".repeat(901)).valid());
    }

    @Test
    void onlyTheUpperBoundDependsOnTheLanguage() {
        // 241 letters break the Chinese SIMPLE bound but not the English one.
        String simple = "a".repeat(241);
        LanguageManager.select("zh_cn");
        assertFalse(check(Complexity.SIMPLE, simple).valid());
        LanguageManager.select("en_us");
        assertTrue(check(Complexity.SIMPLE, simple).valid());
        // English upper bounds: SIMPLE 520, STANDARD 900, REFINED 1500.
        assertTrue(check(Complexity.SIMPLE, "a".repeat(520)).valid());
        assertFalse(check(Complexity.SIMPLE, "a".repeat(521)).valid());
        assertTrue(check(Complexity.STANDARD, "a".repeat(900)).valid());
        assertFalse(check(Complexity.STANDARD, "a".repeat(901)).valid());
        assertTrue(check(Complexity.REFINED, "a".repeat(1500)).valid());
        assertFalse(check(Complexity.REFINED, "a".repeat(1501)).valid());
        // Eleven letters still fail in English, so the lower bound does not change with language.
        assertFalse(check(Complexity.SIMPLE, "a".repeat(11)).valid());
    }

    @Test
    void firstPersonIsRejectedAsWholeWordsInAnyCase() {
        // The tail alone is long enough for STANDARD and has no first person, so only the opening
        // decides each case.
        String tail = " the crust cracks and the crumb stays soft and warm.";
        // Covers lower-case "i", contractions with straight and curly apostrophes, "My", "me" and
        // upper-case "MINE". Each gives exactly the single first-person message, not a length
        // error.
        for (String opening : List.of("I taste", "i taste", "I'm sure", "I’ve found", "My loaf", "to me", "all MINE")) {
            List<String> errors = check(Complexity.STANDARD, opening + tail).errors();
            assertEquals(List.of("Classic Mode cannot use first person; use unsigned sensory prose about the food"),
                    errors, opening);
        }
        // A Chinese sentence with a first-person pronoun also fails.
        assertFalse(check(Complexity.STANDARD, "麦香在口中散开，我很喜欢这种松软的面包心。").valid());
        // Letters inside other words are not pronouns.
        for (String opening : List.of("Inside,", "Mild items", "Mimic", "Myriad crumbs")) {
            // Words that begin with I, Mi or My pass, so the match needs a whole word.
            assertTrue(check(Complexity.STANDARD, opening + tail).valid(), opening);
        }
    }

    @Test
    void everyFailedRuleAddsItsOwnMessage() {
        // "My bread." counts 8 non-whitespace characters, and it is checked against apple, so the
        // id, length and first-person rules all fail.
        TasteEntry entry = new TasteEntry(BREAD, Complexity.STANDARD, "My bread.", List.of());
        TasteTextValidator.Validation validation =
                TasteTextValidator.validate(entry, ResourceLocation.parse("minecraft:apple"));
        assertFalse(validation.valid());
        // The messages come in rule order: id, then length, then first person.
        assertEquals(List.of(
                "The item ID does not match the request",
                "Description length 8 characters is outside the accepted range 20–900",
                "Classic Mode cannot use first person; use unsigned sensory prose about the food"),
                validation.errors());
        // requiresRewrite compares an entry with its own id, so only the text rules apply.
        assertTrue(TasteTextValidator.requiresRewrite(entry, List.of()));
        // "A golden crust over a soft crumb." counts 27, which is inside 20–900 and has no first
        // person, so no rewrite is needed.
        assertFalse(TasteTextValidator.requiresRewrite(
                new TasteEntry(BREAD, Complexity.STANDARD, "A golden crust over a soft crumb.", List.of()), List.of()));
    }
}
