package dev.drasavo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The player's own writing style and taste preferences, one per client. completed is false until
 * the set-up screen has been saved or skipped.
 */
public record PersonalTasteProfile(boolean completed, String style, String preferences) {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public PersonalTasteProfile {
        style = style == null ? "" : style;
        preferences = preferences == null ? "" : preferences;
    }

    /**
     * A missing or unreadable file yields a not-completed empty profile, so set-up is offered
     * again.
     */
    public static PersonalTasteProfile load() {
        Path file = file();
        if (!Files.isRegularFile(file)) return empty();
        try {
            PersonalTasteProfile stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), PersonalTasteProfile.class);
            return stored == null ? empty() : stored;
        } catch (RuntimeException | IOException exception) {
            LOGGER.error("Could not load the personal taste profile from {}", file, exception);
            return empty();
        }
    }

    /** Stored by Skip and Clear: set-up counts as done, with no style or preferences. */
    public static PersonalTasteProfile neutralCompleted() {
        return new PersonalTasteProfile(true, "", "");
    }

    public void save() throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(this), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("drasavo").resolve("personal-profile.json");
    }

    private static PersonalTasteProfile empty() {
        return new PersonalTasteProfile(false, "", "");
    }
}
