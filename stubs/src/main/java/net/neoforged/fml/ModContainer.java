// Stand-in for NeoForge's loaded mod: its metadata and its configs.
package net.neoforged.fml;

import java.nio.file.Path;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModContainer {
    private final IModInfo info;

    public ModContainer(String modId, String displayName) {
        this.info = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public IModInfo getModInfo() {
        return info;
    }

    public String getModId() {
        return info.getModId();
    }

    /** Reads the spec's values from config/&lt;fileName&gt; now; save() writes them back there. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        // Loads at once, in a plain key = value format; NeoForge stores its configs as TOML.
        spec.load(file);
        System.out.println("[config] " + type.name().toLowerCase() + " config " + fileName + " for " + getModId());
    }
}
