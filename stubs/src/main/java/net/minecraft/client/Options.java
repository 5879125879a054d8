// Stand-in for the game's options: the HUD flag and key bindings, kept in <game dir>/options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Handles only key bindings: load reads the key_ lines of options.txt and save rewrites the file
 * with those lines alone, while the game keeps all its settings there.
 */
public final class Options {
    public boolean hideGui;
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    private static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("options.txt");
    }

    /** Applies the key bindings saved in options.txt to the registered mappings. */
    public void load() {
        try {
            if (!Files.exists(file())) {
                return;
            }
            for (String line : Files.readAllLines(file())) {
                int colon = line.indexOf(':');
                for (KeyMapping mapping : keyMappings) {
                    if (colon > 0 && line.substring(0, colon).equals("key_" + mapping.getName())) {
                        mapping.setKey(InputConstants.getKey(line.substring(colon + 1)));
                    }
                }
            }
            KeyMapping.resetMapping();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void save() {
        StringBuilder out = new StringBuilder();
        for (KeyMapping mapping : keyMappings) {
            out.append("key_").append(mapping.getName()).append(':').append(mapping.saveString()).append('\n');
        }
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), out.toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
