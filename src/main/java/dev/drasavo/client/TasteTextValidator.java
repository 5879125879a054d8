/*
 * Checks a taste entry against Classic Mode rules and collects a message for every rule it breaks,
 * instead of stopping at the first one. validate compares the item ID and the text length for the
 * entry's complexity, rejects first-person wording, and requires exactly three distinct, non-blank
 * catalog tags. Further helpers split text into sentences and build a signature from its opening
 * and closing sentences.
 */
package dev.drasavo.client;

import dev.drasavo.data.FlavorTagCatalog;
import dev.drasavo.data.TasteEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

public final class TasteTextValidator {
    /**
     * Splits on both Chinese and ASCII sentence punctuation; a run such as "?!" counts as one
     * break.
     */
    private static final Pattern SENTENCE_SPLIT = Pattern.compile("[。！？.!?]+");

    private TasteTextValidator() {
    }

    public static Validation validate(TasteEntry entry, ResourceLocation expectedId) {
        return validate(entry, expectedId, List.of());
    }

    public static Validation validate(TasteEntry entry, ResourceLocation expectedId, List<TasteEntry> recentEntries) {
        List<String> errors = new ArrayList<>();
        if (!entry.itemId().equals(expectedId)) {
            errors.add(ClientLanguage.choose("物品 ID 与请求不一致", "The item ID does not match the request"));
        }
        String text = entry.text().strip();
        // Whitespace is removed and code points are counted, so "Crisp and sweet" measures 13.
        String compact = text.replaceAll("\\s+", "");
        int length = compact.codePointCount(0, compact.length());
        int min = minimumLength(entry.complexity());
        // English text gets a larger upper bound; for example SIMPLE accepts 12–520 in English and
        // 12–240 otherwise.
        int max = ClientLanguage.prefersEnglish()
                ? maximumEnglishLength(entry.complexity())
                : maximumLength(entry.complexity());
        if (length < min || length > max) {
            errors.add(ClientLanguage.choose(
                    "正文长度 " + length + " 字，超出最低可用范围 " + min + "–" + max + " 字",
                    "Description length " + length + " characters is outside the accepted range " + min + "–" + max));
        }
        // 我 matches anywhere in the text; the English words match case-insensitively on word
        // boundaries only, so "It" does not match "i".
        if (text.contains("我")
                || Pattern.compile("(?i)\\b(i|i'm|i’ve|i've|me|my|mine)\\b").matcher(text).find()) {
            errors.add(ClientLanguage.choose(
                    "经典模式不能使用第一人称，请改为无署名的菜品感官描述",
                    "Classic Mode cannot use first person; use unsigned sensory prose about the food"));
        }
        if (entry.traits().size() != 3) {
            errors.add(ClientLanguage.choose("风味标签应固定为 3 项", "Exactly three flavor tags are required"));
        }
        if (entry.traits().stream().anyMatch(trait -> !FlavorTagCatalog.isKnown(trait))) {
            errors.add(ClientLanguage.choose("风味标签必须来自内置词库", "Flavor tags must come from the built-in catalog"));
        }
        // A set smaller than the list means a repeated tag; for example ["sour", "sour", "salty"]
        // gives a set of 2 against a list of 3.
        if (entry.traits().stream().anyMatch(String::isBlank)
                || new HashSet<>(entry.traits()).size() != entry.traits().size()) {
            errors.add(ClientLanguage.choose("traits 含空白项或重复项", "traits contains blank or duplicate values"));
        }
        return new Validation(errors.isEmpty(), List.copyOf(errors));
    }

    /**
     * The entry is validated against its own ID, so only the content rules can make it fail.
     */
    public static boolean requiresRewrite(TasteEntry entry, List<TasteEntry> corpus) {
        return !validate(entry, entry.itemId(), corpus).valid();
    }

    /**
     * Uses the non-English maximum whatever the language preference is.
     */
    static boolean lengthAccepted(TasteEntry.Complexity complexity, int length) {
        return length >= minimumLength(complexity) && length <= maximumLength(complexity);
    }

    private static int minimumLength(TasteEntry.Complexity complexity) {
        return switch (complexity) {
            case SIMPLE -> 12;
            case STANDARD -> 20;
            case REFINED -> 30;
        };
    }

    private static int maximumLength(TasteEntry.Complexity complexity) {
        return switch (complexity) {
            case SIMPLE -> 240;
            case STANDARD -> 480;
            case REFINED -> 900;
        };
    }

    private static int maximumEnglishLength(TasteEntry.Complexity complexity) {
        return switch (complexity) {
            case SIMPLE -> 520;
            case STANDARD -> 900;
            case REFINED -> 1_500;
        };
    }

    /**
     * Parts are stripped and empty ones dropped, so "Sweet. Crisp!! " gives ["Sweet", "Crisp"].
     */
    static List<String> sentences(String text) {
        return Arrays.stream(SENTENCE_SPLIT.split(text))
                .map(String::strip)
                .filter(part -> !part.isEmpty())
                .toList();
    }

    static String signature(String text) {
        List<String> parts = sentences(text);
        String opening = parts.isEmpty() ? "" : normalize(parts.get(0));
        String ending = parts.isEmpty() ? "" : normalize(parts.get(parts.size() - 1));
        // For example "Warm broth. A salty aftertaste lingers." gives
        // "Warmbroth|aftertaste|Asaltyaftert".
        return clip(opening, 12) + "|" + endingFamily(ending) + "|" + clip(ending, 12);
    }

    /**
     * The first matching family wins, so "the finish lingers" is classed as aftertaste rather than
     * lingers.
     */
    private static String endingFamily(String ending) {
        if (ending.contains("咽下") || ending.contains("吞咽") || ending.contains("swallow")) {
            return "swallow";
        }
        if (ending.contains("余味") || ending.contains("余韵") || ending.contains("aftertaste")
                || ending.contains("finish")) {
            return "aftertaste";
        }
        if (ending.contains("最后只剩") || ending.contains("只剩") || ending.contains("only remains")) {
            return "only-remains";
        }
        if (ending.contains("残留") || ending.contains("留下")
                || ending.contains("留着") || ending.contains("lingers")
                || ending.contains("leaves")) {
            return "lingers";
        }
        return "";
    }

    private static String normalize(String value) {
        return value.replaceAll("[，。；：！？、—…,.!?:;\\s]", "");
    }

    private static String clip(String value, int length) {
        // Cuts at UTF-16 characters, not code points.
        return value.length() <= length ? value : value.substring(0, length);
    }

    public record Validation(boolean valid, List<String> errors) {
    }
}
