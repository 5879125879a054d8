/*
 * Chooses between Chinese and English text by whether the client's selected language code starts
 * with "en_". Any other case, including no client or no language manager, gets the Chinese side.
 * The helpers apply this one test to plain strings, components, journal entries, flavor labels,
 * stages and categories.
 */
package dev.drasavo.client;

import dev.drasavo.data.FlavorTagCatalog;
import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteStage;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class ClientLanguage {
    private ClientLanguage() {}

    static boolean prefersEnglish() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getLanguageManager() == null) return false;
        String language = minecraft.getLanguageManager().getSelected();
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("en_");
    }

    static String choose(String chinese, String english) {
        return prefersEnglish() ? english : chinese;
    }

    static Component component(String chinese, String english) {
        return Component.literal(choose(chinese, english));
    }

    static String entryText(TasteEntry entry) {
        // Only built-in localized entries switch to their English text; any other entry shows its
        // stored text in both languages.
        return prefersEnglish() && entry.builtInLocalized() ? entry.englishText() : entry.text();
    }

    static String trait(String label) {
        return prefersEnglish() ? FlavorTagCatalog.englishLabel(label) : label;
    }

    static String traits(List<String> labels) {
        // Each label goes through trait, and the results are joined with a middle dot padded by
        // two spaces on each side.
        return String.join("  ·  ", labels.stream().map(ClientLanguage::trait).toList());
    }

    static String stage(TasteStage stage) {
        return prefersEnglish() ? stage.englishDisplayName() : stage.displayName();
    }

    static String category(FlavorTagCatalog.Category category) {
        return prefersEnglish() ? category.englishDisplayName() : category.displayName();
    }
}
