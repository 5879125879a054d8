/*
 * Loads taste entries from JSON data files on every data reload and publishes them as static
 * lookup maps, one by item and one by placed block. The single instance is registered through the
 * AddReloadListenerEvent handler. apply parses every file, keeps entries whose item is registered,
 * records placed_blocks aliases, and then replaces both volatile maps with immutable copies, so
 * lookups between reloads see either the old set or the new one. find, findForBlock,
 * resolveInOrder and allItemIds only read those maps.
 */
package dev.drasavo.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "drasavo", bus = EventBusSubscriber.Bus.GAME)
public final class TasteEntryManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The one listener added on each reload; the state it fills is held in the static maps below.
     */
    private static final TasteEntryManager INSTANCE = new TasteEntryManager();

    /**
     * Empty until the first reload completes; always replaced whole and never changed in place.
     */
    private static volatile Map<ResourceLocation, TasteEntry> entries = Map.of();
    private static volatile Map<ResourceLocation, TasteEntry> blockEntries = Map.of();

    private TasteEntryManager() {
        // Reads every JSON file under the taste_entries directory of each namespace in the loaded
        // data packs.
        super(GSON, "taste_entries");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(INSTANCE);
    }

    @Override
    protected void apply(
            Map<ResourceLocation, JsonElement> resources,
            ResourceManager resourceManager,
            ProfilerFiller profiler
    ) {
        // For a duplicate item the entry read later replaces the earlier one, and the warning
        // names the file that won.
        Map<ResourceLocation, TasteEntry> loaded = new LinkedHashMap<>();
        Map<ResourceLocation, ResourceLocation> declaredBlockAliases = new LinkedHashMap<>();
        // A malformed file or entry ends the reading of that file only; entries already taken from
        // it, and every other file, still load.
        resources.forEach((fileId, json) -> {
            try {
                JsonObject root = GsonHelper.convertToJsonObject(json, "taste entry file");
                JsonArray values = GsonHelper.getAsJsonArray(root, "entries");
                for (JsonElement value : values) {
                    TasteEntry entry = parseEntry(GsonHelper.convertToJsonObject(value, "taste entry"));
                    // A skipped entry's placed_blocks aliases are skipped along with it.
                    if (!BuiltInRegistries.ITEM.containsKey(entry.itemId())) {
                        LOGGER.debug("Skipping taste entry for missing item {} from {}", entry.itemId(), fileId);
                        continue;
                    }
                    TasteEntry replaced = loaded.put(entry.itemId(), entry);
                    if (replaced != null) {
                        LOGGER.warn("Taste entry {} was declared more than once; {} wins", entry.itemId(), fileId);
                    }
                    // The same JSON element is converted a second time here to read placed_blocks,
                    // which parseEntry does not look at.
                    JsonObject entryObject = GsonHelper.convertToJsonObject(value, "taste entry");
                    JsonArray placedBlocks = GsonHelper.getAsJsonArray(entryObject, "placed_blocks", new JsonArray());
                    for (JsonElement placedBlock : placedBlocks) {
                        // An invalid block id throws and ends this file's loop, even though the
                        // entry itself has already been stored in loaded.
                        ResourceLocation blockId = ResourceLocation.parse(GsonHelper.convertToString(placedBlock, "placed block"));
                        // When two entries name the same block, the later declaration replaces the
                        // earlier alias.
                        declaredBlockAliases.put(blockId, entry.itemId());
                    }
                }
            } catch (RuntimeException exception) {
                LOGGER.error("Could not read taste entries from {}", fileId, exception);
            }
        });
        // Both maps are published only after every file has been read.
        entries = Map.copyOf(loaded);
        blockEntries = Map.copyOf(buildBlockEntries(loaded, declaredBlockAliases));
        LOGGER.info("Loaded {} taste journal entries and {} placed-food mappings", entries.size(), blockEntries.size());
    }

    /**
     * Maps each registered block to an entry by trying, in order, an entry keyed by the block id
     * itself, the block's item form, the id with _slice appended, and, for ids ending in _block,
     * the id without that suffix. For example, a block foo:pie with no entry of its own or for its
     * item would use foo:pie_slice. Declared aliases are applied afterwards, so they override
     * these guesses.
     */
    private static Map<ResourceLocation, TasteEntry> buildBlockEntries(
            Map<ResourceLocation, TasteEntry> loaded,
            Map<ResourceLocation, ResourceLocation> declaredAliases
    ) {
        Map<ResourceLocation, TasteEntry> result = new LinkedHashMap<>();
        BuiltInRegistries.BLOCK.entrySet().forEach(registryEntry -> {
            ResourceLocation blockId = registryEntry.getKey().location();
            Block block = registryEntry.getValue();
            TasteEntry entry = loaded.get(blockId);
            if (entry == null) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(block.asItem());
                entry = itemId == null ? null : loaded.get(itemId);
            }
            if (entry == null) {
                entry = loaded.get(ResourceLocation.fromNamespaceAndPath(
                        blockId.getNamespace(), blockId.getPath() + "_slice"));
            }
            if (entry == null && blockId.getPath().endsWith("_block")) {
                // For example, the path honey_block becomes honey and is looked up in the same
                // namespace.
                String servingPath = blockId.getPath().substring(0, blockId.getPath().length() - "_block".length());
                entry = loaded.get(ResourceLocation.fromNamespaceAndPath(blockId.getNamespace(), servingPath));
            }
            if (entry != null) {
                result.put(blockId, entry);
            }
        });
        declaredAliases.forEach((blockId, itemId) -> {
            // Aliases that point at unregistered blocks are skipped with only a debug message,
            // while aliases that point at an item with no loaded entry are logged as warnings.
            if (!BuiltInRegistries.BLOCK.containsKey(blockId)) {
                LOGGER.debug("Skipping missing placed-food block alias {} -> {}", blockId, itemId);
                return;
            }
            TasteEntry entry = loaded.get(itemId);
            if (entry == null) {
                LOGGER.warn("Placed-food block alias {} points to missing taste entry {}", blockId, itemId);
                return;
            }
            result.put(blockId, entry);
        });
        return result;
    }

    private static TasteEntry parseEntry(JsonObject object) {
        // The item and text keys are required, and a missing one throws.
        ResourceLocation itemId = ResourceLocation.parse(GsonHelper.getAsString(object, "item"));
        TasteEntry.Complexity complexity = TasteEntry.Complexity.parse(
                GsonHelper.getAsString(object, "complexity", "standard"));
        String text = GsonHelper.getAsString(object, "text").strip();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Taste text for " + itemId + " cannot be empty");
        }
        // When text_en is absent or blank, the main text is used.
        String englishText = GsonHelper.getAsString(object, "text_en", text).strip();
        if (englishText.isEmpty()) {
            englishText = text;
        }
        List<String> traits = new ArrayList<>();
        JsonArray traitValues = GsonHelper.getAsJsonArray(object, "traits", new JsonArray());
        for (JsonElement trait : traitValues) {
            // Blank traits are dropped, and a non-string element throws.
            String value = GsonHelper.convertToString(trait, "trait").strip();
            if (!value.isEmpty()) {
                traits.add(value);
            }
        }
        // builtInLocalized is true whenever the text_en key is present, even if its value was
        // blank.
        return new TasteEntry(itemId, complexity, text, englishText, traits, object.has("text_en"));
    }

    public static Optional<TasteEntry> find(ResourceLocation itemId) {
        return Optional.ofNullable(entries.get(itemId));
    }

    public static Optional<TasteEntry> findForBlock(ResourceLocation blockId) {
        return Optional.ofNullable(blockEntries.get(blockId));
    }

    /**
     * Keeps the order of the request and skips ids that have no entry.
     */
    public static List<TasteEntry> resolveInOrder(List<ResourceLocation> itemIds) {
        List<TasteEntry> result = new ArrayList<>();
        for (ResourceLocation itemId : itemIds) {
            TasteEntry entry = entries.get(itemId);
            if (entry != null) {
                result.add(entry);
            }
        }
        return List.copyOf(result);
    }

    public static List<ResourceLocation> allItemIds() {
        // The order comes from Map.copyOf, which is unspecified, so it does not follow load order.
        return List.copyOf(entries.keySet());
    }
}
