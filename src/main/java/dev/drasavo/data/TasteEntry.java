/*
 * Carries one food's tasting description, its complexity tier, an English variant and its trait
 * tags, and writes itself to or reads itself from a network buffer. The compact constructor
 * normalises every instance: text is stripped, englishText falls back to text, and traits are
 * passed through FlavorTagCatalog.assign. write and read must keep the same field order, which
 * differs from the record's own order because builtInLocalized comes before traits.
 */
package dev.drasavo.data;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record TasteEntry(
        ResourceLocation itemId,
        Complexity complexity,
        String text,
        String englishText,
        List<String> traits,
        boolean builtInLocalized
) {
    public TasteEntry(ResourceLocation itemId, Complexity complexity, String text, List<String> traits) {
        // Used when there is no separate English text; the same text fills both fields and
        // builtInLocalized is false.
        this(itemId, complexity, text, text, traits, false);
    }

    public TasteEntry {
        text = text == null ? "" : text.strip();
        englishText = englishText == null || englishText.isBlank() ? text : englishText.strip();
        traits = FlavorTagCatalog.assign(text, traits);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeResourceLocation(itemId);
        buffer.writeEnum(complexity);
        // Both text fields are capped at 8192 characters, the same limit
        // PlayerCustomEntries.replace checks, and read applies the same caps.
        buffer.writeUtf(text, 8_192);
        buffer.writeUtf(englishText, 8_192);
        buffer.writeBoolean(builtInLocalized);
        // Each trait is capped at 128 characters, matching the cap in read.
        buffer.writeCollection(traits, (target, trait) -> target.writeUtf(trait, 128));
    }

    public static TasteEntry read(FriendlyByteBuf buffer) {
        ResourceLocation itemId = buffer.readResourceLocation();
        Complexity complexity = buffer.readEnum(Complexity.class);
        String text = buffer.readUtf(8_192);
        String englishText = buffer.readUtf(8_192);
        boolean builtInLocalized = buffer.readBoolean();
        List<String> traits = buffer.readList(source -> source.readUtf(128));
        return new TasteEntry(itemId, complexity, text, englishText, traits, builtInLocalized);
    }

    public enum Complexity {
        SIMPLE,
        STANDARD,
        REFINED;

        public static Complexity parse(String value) {
            // Unlike DescriptionMode.parse, this throws on null and on unknown names; inside
            // TasteEntryManager that ends the reading of the current file.
            return valueOf(value.toUpperCase(Locale.ROOT));
        }
    }
}
