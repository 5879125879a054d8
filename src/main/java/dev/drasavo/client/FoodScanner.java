/*
 * Builds and caches a sorted list of edible items and drinks on the client, each paired with
 * recipe facts from the live recipe manager merged with recipe data read from the mods directory.
 * The public methods are synchronized and call ensureCache. ensureCache rebuilds only when a level
 * and a player exist and the cached level or recipe manager differs by reference from the current
 * one. find serves from the cached map and builds single candidates on demand, scan filters the
 * cached list, and invalidateCache clears all the shared static state so the next call rebuilds.
 */
package dev.drasavo.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** Finds food-like items and their recipe facts from loaded recipes plus recipe data read from mod jars. */
public final class FoodScanner {
    /**
     * Substrings matched against the lowercased item path, and any hit flags the candidate as
     * likely meat; for example "cooked_porkchop" matches "pork".
     */
    private static final Set<String> MEAT_MARKERS = Set.of("beef", "steak", "pork", "bacon", "ham", "chicken", "mutton", "lamb", "rabbit", "venison", "meat", "sausage", "salmon", "cod", "fish", "tuna");
    /**
     * Drink paths dropped by isCulinaryDrink; they are checked only for items in the minecraft
     * namespace.
     */
    private static final Set<String> NON_CULINARY_DRINKS = Set.of("potion", "splash_potion", "lingering_potion", "milk_bucket", "ominous_bottle");
    /**
     * Only reference equality is used on this and cachedRecipeManager, to detect a new level or a
     * reloaded recipe manager.
     */
    private static Object cachedLevel;
    private static Object cachedRecipeManager;
    private static List<FoodCandidate> cachedCandidates = List.of();
    private static Map<ResourceLocation, FoodCandidate> cachedById = Map.of();
    private static Map<ResourceLocation, List<FoodEvidence.RecipeFact>> cachedRecipes = Map.of();
    /**
     * Set last in ensureCache, after every other cached field has been assigned.
     */
    private static boolean cacheReady;

    private FoodScanner() {
    }

    /**
     * Items missing from the cache, such as non-food items, "drasavo" items, or any item while no
     * level is loaded, still get a candidate built here, and null food properties give zero
     * nutrition and saturation. Before the first build cachedRecipes is empty, so the analysis
     * sees no recipes. Unregistered ids give an empty Optional.
     */
    public static synchronized Optional<FoodCandidate> find(ResourceLocation itemId) {
        ensureCache();
        var cached = cachedById.get(itemId);
        if (cached != null) return Optional.of(cached);
        return BuiltInRegistries.ITEM.getOptional(itemId).map(item -> {
            var stack = new ItemStack(item);
            var food = stack.getFoodProperties(Minecraft.getInstance().player);
            return candidate(itemId, stack, food, cachedRecipes);
        });
    }

    /**
     * Reports readiness without building, so it is false while no level is loaded or after the
     * level or recipe manager object changed.
     */
    public static synchronized boolean cacheReady() {
        return hasCurrentCache(Minecraft.getInstance());
    }

    public static synchronized void warmCache() {
        ensureCache();
    }

    /**
     * Resetting the identity fields as well makes hasCurrentCache fail, so the next ensureCache
     * with a loaded player does a full rebuild.
     */
    public static synchronized void invalidateCache() {
        cacheReady = false;
        cachedLevel = null;
        cachedRecipeManager = null;
        cachedCandidates = List.of();
        cachedById = Map.of();
        cachedRecipes = Map.of();
    }

    public static synchronized List<FoodCandidate> scan(Set<ResourceLocation> covered, Set<ResourceLocation> custom) {
        ensureCache();
        if (cachedCandidates.isEmpty()) return List.of();
        return cachedCandidates.stream()
                .filter(candidate -> !covered.contains(candidate.itemId()))
                .filter(candidate -> !custom.contains(candidate.itemId()))
                .toList();
    }

    private static void ensureCache() {
        var minecraft = Minecraft.getInstance();
        // Without both a level and a player nothing is scanned, and any earlier cache is left
        // untouched.
        if (minecraft.level == null || minecraft.player == null) return;
        if (hasCurrentCache(minecraft)) return;
        var registryAccess = minecraft.level.registryAccess();
        var loadedRecipes = new HashMap<ResourceLocation, List<FoodEvidence.RecipeFact>>();
        // Each loaded recipe becomes a fact keyed by its output item id and tagged "runtime", and
        // several recipes for one output accumulate in one list.
        for (RecipeHolder<?> holder : minecraft.level.getRecipeManager().getRecipes()) {
            try {
                Recipe<?> recipe = holder.value();
                var output = recipe.getResultItem(registryAccess);
                var outputId = BuiltInRegistries.ITEM.getKey(output.getItem());
                var type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
                if (outputId == null || output.isEmpty()) continue;
                var fact = new FoodEvidence.RecipeFact(holder.id(), outputId,
                        type == null ? "unknown" : type.toString(), ingredientFacts(recipe.getIngredients()), "runtime");
                loadedRecipes.computeIfAbsent(outputId, ignored -> new ArrayList<>()).add(fact);
            } catch (RuntimeException ignored) {
                // A single broken recipe is skipped so the rest still load.
            }
        }
        // Recipes read from the mod jars use displayName to label ingredient ids and are then
        // combined with the loaded recipes by FoodEvidence.mergeRecipes.
        var jarRecipes = FoodEvidence.readJarRecipes(FMLPaths.MODSDIR.get(), FoodScanner::displayName);
        var allRecipes = FoodEvidence.mergeRecipes(loadedRecipes, jarRecipes);
        List<FoodCandidate> result = new ArrayList<>();
        BuiltInRegistries.ITEM.entrySet().forEach(registryEntry -> {
            var id = registryEntry.getKey().location();
            // Items from the "drasavo" namespace are left out of the scan.
            if (id.getNamespace().equals("drasavo")) return;
            var item = registryEntry.getValue();
            var stack = new ItemStack(item);
            var food = stack.getFoodProperties(minecraft.player);
            // Keeps items that have food properties, plus drink-animation items accepted by
            // isCulinaryDrink.
            if (food == null && !isCulinaryDrink(id, stack)) return;
            result.add(candidate(id, stack, food, allRecipes));
        });
        // Orders by mod name, then display name, with the id string as the final tie-breaker so
        // that equal names still sort consistently.
        result.sort(Comparator.comparing(FoodCandidate::modName).thenComparing(FoodCandidate::displayName).thenComparing(candidate -> candidate.itemId().toString()));
        var byId = new LinkedHashMap<ResourceLocation, FoodCandidate>();
        result.forEach(candidate -> byId.put(candidate.itemId(), candidate));
        // The results are committed only after the whole build succeeds, and cacheReady is set
        // last.
        cachedLevel = minecraft.level;
        cachedRecipeManager = minecraft.level.getRecipeManager();
        cachedCandidates = List.copyOf(result);
        cachedById = Collections.unmodifiableMap(byId);
        cachedRecipes = allRecipes;
        cacheReady = true;
    }

    private static boolean hasCurrentCache(Minecraft minecraft) {
        return cacheReady && minecraft.level != null
                && cachedLevel == minecraft.level
                && cachedRecipeManager == minecraft.level.getRecipeManager();
    }

    /**
     * Turns each non-empty ingredient slot into at most four distinct alternatives, kept in
     * first-seen order. For example, a tag slot with ten items keeps its first four unique ids.
     * Slots that yield no ids are dropped, so the result can be shorter than the recipe's slot
     * list.
     */
    private static List<List<FoodEvidence.IngredientFact>> ingredientFacts(List<Ingredient> ingredients) {
        List<List<FoodEvidence.IngredientFact>> result = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            var alternatives = new LinkedHashSet<FoodEvidence.IngredientFact>();
            for (var stack : ingredient.getItems()) {
                var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (id != null) alternatives.add(new FoodEvidence.IngredientFact(id, stack.getHoverName().getString(), false));
                if (alternatives.size() >= 4) break;
            }
            if (!alternatives.isEmpty()) result.add(List.copyOf(alternatives));
        }
        return List.copyOf(result);
    }

    /**
     * Falls back to the id string when the id is not a registered item, for example a recipe from
     * a jar whose mod is absent.
     */
    private static String displayName(ResourceLocation id) {
        return BuiltInRegistries.ITEM.getOptional(id)
                .map(item -> new ItemStack(item).getHoverName().getString()).orElse(id.toString());
    }

    private static boolean isLikelyMeat(ResourceLocation id) {
        var path = id.getPath().toLowerCase(Locale.ROOT);
        return MEAT_MARKERS.stream().anyMatch(path::contains);
    }

    private static FoodCandidate candidate(
            ResourceLocation id,
            ItemStack stack,
            FoodProperties food,
            Map<ResourceLocation, List<FoodEvidence.RecipeFact>> recipes
    ) {
        var analysis = FoodEvidence.analyzeMerged(id, stack.getHoverName().getString(), recipes);
        return new FoodCandidate(
                id,
                stack.getHoverName().getString(),
                sourceName(id),
                food == null ? 0 : food.nutrition(),
                food == null ? 0F : food.saturation(),
                isLikelyMeat(id),
                analysis.state(),
                analysis.complexity(),
                analysis.factCards(),
                analysis.evidenceStatus()
        );
    }

    /**
     * Any non-vanilla item with the DRINK use animation counts. A vanilla drink counts unless its
     * path is listed, so minecraft:potion is rejected while minecraft:honey_bottle passes.
     */
    private static boolean isCulinaryDrink(ResourceLocation id, ItemStack stack) {
        return stack.getUseAnimation() == UseAnim.DRINK
                && (!id.getNamespace().equals("minecraft") || !NON_CULINARY_DRINKS.contains(id.getPath()));
    }

    private static String sourceName(ResourceLocation id) {
        // Vanilla items get a fixed label picked by ClientLanguage. Other items use their mod's
        // display name, or the raw namespace when no loaded mod has that id.
        if (id.getNamespace().equals("minecraft")) return ClientLanguage.choose("Minecraft 原版", "Minecraft");
        return ModList.get().getModContainerById(id.getNamespace())
                .map(container -> container.getModInfo().getDisplayName()).orElse(id.getNamespace());
    }
}
