// Stand-in for the game's Util: only the platform's "open this file" action.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public void openFile(File file) {
            System.out.println("[open] " + file.getPath());
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                if (!dir.isEmpty() && Files.isExecutable(Path.of(dir, "xdg-open")) && System.getenv("DISPLAY") != null) {
                    try {
                        new ProcessBuilder("xdg-open", file.getAbsolutePath()).start();
                    } catch (IOException ignored) {
                        // Nothing to open with; the printed line is all the player gets.
                    }
                    return;
                }
            }
        }
    }
}
