// Stand-in for NeoForge's game paths: run/ unless -Dstandin.gameDir says otherwise.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /**
     * The path is worked out again on each call, whereas NeoForge fixes these paths at startup.
     */
    public Path get() {
        Path gameDir = Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath().normalize();
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
