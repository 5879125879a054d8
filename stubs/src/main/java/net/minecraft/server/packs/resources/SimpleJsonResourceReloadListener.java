// Stand-in for the game's JSON reload listener: reads data/<namespace>/<directory>/**.json from the class
// path and from <game dir>/datapacks/<pack>/, keyed by "namespace:path" without ".json".
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.loading.FMLPaths;
import standin.Resources;

public abstract class SimpleJsonResourceReloadListener {
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager,
            ProfilerFiller profiler);

    /** What the host calls on start and on reload. A file that isn't JSON is logged and left out. */
    public void reload() {
        List<Path> roots = new ArrayList<>(Resources.classPathRoots());
        Path packs = FMLPaths.GAMEDIR.get().resolve("datapacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> list = Files.list(packs)) {
                list.filter(Files::isDirectory).sorted().forEach(roots::add);
            } catch (IOException exception) {
                System.out.println("[datapacks] " + exception);
            }
        }
        Map<ResourceLocation, JsonElement> resources = new LinkedHashMap<>();
        Resources.find(roots, "data", directory, ".json").forEach((id, file) -> {
            try {
                resources.put(ResourceLocation.parse(id), JsonParser.parseString(Files.readString(file)));
            } catch (IOException | RuntimeException exception) {
                System.out.println("[datapacks] Couldn't parse data file " + id + ": " + exception.getMessage());
            }
        });
        apply(resources, ResourceManager.EMPTY, ProfilerFiller.EMPTY);
    }
}
