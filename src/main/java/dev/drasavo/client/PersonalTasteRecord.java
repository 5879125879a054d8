/*
 * Holds one player-written flavour note and normalises it in the compact constructor: the taste
 * count is raised to at least 1, the text is stripped, and the traits are cleaned, de-duplicated
 * and capped at three, with any free slots filled from FlavorTagCatalog.assign. key() builds the
 * lookup string for an item and stage, and asTasteEntry() turns the note into a TasteEntry whose
 * complexity follows the stage.
 */
package dev.drasavo.client;

import dev.drasavo.data.FlavorTagCatalog;
import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteStage;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** A player's own flavour note for one item at one stage, with up to three traits. */
public record PersonalTasteRecord(
        long eventId,
        ResourceLocation itemId,
        TasteStage stage,
        int uniqueCount,
        int tasteCount,
        String text,
        List<String> traits,
        boolean homemade,
        long createdAt
) {

    public PersonalTasteRecord {
        // Only tasteCount is floored at 1; uniqueCount is kept as given.
        tasteCount = Math.max(1, tasteCount);
        text = text == null ? "" : text.strip();
        LinkedHashSet<String> normalized = new LinkedHashSet<>(sanitizeTraits(traits));
        if (normalized.size() < 3) {
            // Catalog tags go after the player's own traits, and the set skips any that are
            // already present.
            FlavorTagCatalog.assign(text, normalized).forEach(normalized::add);
        }
        // LinkedHashSet keeps insertion order, so the limit drops catalog tags before any of the
        // player's cleaned traits.
        traits = normalized.stream().limit(3).toList();
    }

    public String key() {
        return key(itemId, stage);
    }

    public TasteEntry asTasteEntry() {
        TasteEntry.Complexity complexity = switch (stage) {
            case NOVICE -> TasteEntry.Complexity.SIMPLE;
            case CURIOUS -> TasteEntry.Complexity.STANDARD;
            case EXPERT, GASTRONOME -> TasteEntry.Complexity.REFINED;
        };
        return new TasteEntry(itemId, complexity, text, traits);
    }

    public static String key(ResourceLocation itemId, TasteStage stage) {
        // For example an item whose ResourceLocation prints as "minecraft:apple" at stage EXPERT
        // gives "minecraft:apple@expert".
        return itemId + "@" + stage.name().toLowerCase();
    }

    static List<String> sanitizeTraits(Collection<String> values) {
        if (values == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String value : values) {
            String cleaned = sanitizeTrait(value);
            if (!cleaned.isEmpty()) {
                result.add(cleaned);
            }
            // Empty results are not added, so the cap counts only kept traits, and input after the
            // third is never read.
            if (result.size() == 3) {
                break;
            }
        }
        return List.copyOf(result);
    }

    private static String sanitizeTrait(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = value.strip()
                .replaceFirst("^[\\s*•·\\-—_0-9一二三四五六七八九十、.．)）(（:：]+", "")
                .replaceAll("^[“”\\\"'‘’《》【】\\[\\]]+|[“”\\\"'‘’《》【】\\[\\]]+$", "")
                .replaceAll("\\s+", " ");

        // Text with no Han character must be 2 to 40 chars and 1 to 4 words, start with a letter
        // and hold only letters, spaces, apostrophes and hyphens; for example "  - 1. Smoky" loses
        // its leading "- 1. " and is kept as "Smoky".
        if (!cleaned.matches(".*\\p{IsHan}.*")) {
            int words = cleaned.isBlank() ? 0 : cleaned.split("\\s+").length;
            if (cleaned.length() < 2 || cleaned.length() > 40 || words < 1 || words > 4) {
                return "";
            }
            if (!cleaned.matches("[A-Za-z][A-Za-z '\\-]*")) {
                return "";
            }
            return cleaned;
        }

        cleaned = cleaned.replace(" ", "");
        // Counting code points means a character outside the BMP counts once toward the 2 to 8
        // limit.
        int length = cleaned.codePointCount(0, cleaned.length());
        if (length < 2 || length > 8) {
            return "";
        }
        if (cleaned.matches(".*[，。！？；：、,.!?;:/|·].*")) {
            return "";
        }
        return cleaned;
    }
}
