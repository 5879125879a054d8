/*
 * Classifies a food item as RAW, PREPARED or UNKNOWN and rates its complexity, using name markers
 * and the recipe chain that produces it. Recipes come from a runtime map merged with a fallback
 * map, which readJarRecipes builds from recipe JSON inside the jars of a mods directory and caches
 * per directory. analyzeMerged walks up to two root recipes and the single-item ingredients that
 * have their own recipes. During that walk it collects fact cards, intermediates and method
 * families in a Traversal, then turns them into signals. The two volatile cache fields are the
 * only shared static state, and they are written only inside the synchronized readJarRecipes.
 */
package dev.drasavo.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasavo.data.TasteEntry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

final class FoodEvidence {
   /**
    * walk accepts depths 0 through 3, so the root plus at most three levels of intermediates.
    */
   private static final int MAX_DEPTH = 3;
   /**
    * Caps the fact cards across both roots; the size is checked before adding, so at most 9 cards
    * result.
    */
   private static final int MAX_FACTS = 9;
   /**
    * Matched by plain substring in hasStructuredMarker, so these markers also hit inside longer
    * words.
    */
   private static final Set<String> STRUCTURED_MARKERS = Set.of(
           "pie", "cake", "sandwich", "burger", "pizza", "lasagna", "dumpling", "stuffed",
           "wrap", "taco", "sushi", "roll", "tart", "pastry", "hotdog", "verrine", "parfait",
           "夹心", "卷", "派", "糕", "饼", "堡", "寿司", "饺");
   /**
    * Matched as whole tokens through containsToken, and consulted only when no prepared marker
    * matched.
    */
   private static final Set<String> RAW_MARKERS = Set.of(
           "raw", "uncooked", "dough", "batter", "flour", "wheat", "rice", "oat", "barley",
           "rye", "corn", "maize", "soybean", "bean", "pea", "lentil", "egg", "milk", "beef",
           "porkchop", "chicken", "mutton", "rabbit", "cod", "salmon", "tuna", "apple",
           "berries", "berry", "carrot", "potato", "beetroot", "melon", "tomato", "onion",
           "cabbage", "lettuce", "grape", "pineapple", "pear", "peach", "plum", "cherry",
           "mango", "banana", "orange", "lemon", "lime");
   /**
    * Checked first in looksRaw, and any hit vetoes raw: "cooked_beef" holds both "cooked" and
    * "beef" but is not raw.
    */
   private static final Set<String> PREPARED_MARKERS = Set.of(
           "cooked", "baked", "roasted", "fried", "grilled", "smoked", "stew", "soup", "cake",
           "pie", "tart", "sandwich", "burger", "pizza", "lasagna", "dumpling", "stuffed", "wrap",
           "taco", "sushi", "roll", "pastry", "bread", "toast", "jam", "jelly", "sauce", "juice",
           "tea", "wine", "beer", "cider", "salad", "meal", "dish", "feast", "pudding", "cookie",
           "ball", "bowl", "porridge", "noodle", "pasta", "curry", "omelet", "omelette", "boiled",
           "steamed", "poached", "scrambled", "skewer", "kebab", "sausage", "hotdog", "tortilla",
           "waffle", "pancake", "muffin", "donut", "croissant", "custard");
   /**
    * Cache key, set only after a listing attempt on an existing directory; stays null until then.
    */
   private static volatile Path cachedModsDirectory;
   /**
    * Replaced together with cachedModsDirectory under the class lock; a missing directory never
    * replaces it.
    */
   private static volatile Map<ResourceLocation, List<RecipeFact>> cachedJarRecipes = Map.of();

   private FoodEvidence() {
   }

   /**
    * Delegates to analyzeMerged after merging, so loaded recipes shadow fallback recipes with the
    * same id.
    */
   static Analysis analyze(
           ResourceLocation target,
           String displayName,
           Map<ResourceLocation, List<RecipeFact>> loaded,
           Map<ResourceLocation, List<RecipeFact>> fallback
   ) {
      return analyzeMerged(target, displayName, mergeRecipes(loaded, fallback));
   }

   static Analysis analyzeMerged(
           ResourceLocation target,
           String displayName,
           Map<ResourceLocation, List<RecipeFact>> recipes
   ) {
      // Computed before any recipe lookup, so a raw-looking target that has recipes still ends as
      // RAW below.
      boolean rawMaterial = looksRaw(target, displayName);
      List<RecipeFact> roots = recipes.getOrDefault(target, List.of());
      // With no recipe, only name markers decide the result: RAW or UNKNOWN, and STANDARD only
      // when a structured marker is present on a target that does not look raw.
      if (roots.isEmpty()) {
         FoodCandidate.State state = rawMaterial ? FoodCandidate.State.RAW : FoodCandidate.State.UNKNOWN;
         TasteEntry.Complexity complexity = !rawMaterial && hasStructuredMarker(target, displayName)
                 ? TasteEntry.Complexity.STANDARD
                 : TasteEntry.Complexity.SIMPLE;
         return new Analysis(state, complexity, List.of(), "name_and_game_semantics_only");
      }

      // One Traversal is shared by both roots, so facts and intermediates accumulate and MAX_FACTS
      // limits their total.
      Traversal traversal = new Traversal();
      // Holds the largest slot count among explored roots; roots with 1 and 3 slots give 3.
      int rootSlots = 0;
      // Only the first two recipes for the target are explored.
      for (RecipeFact root : roots.stream().limit(2L).toList()) {
         rootSlots = Math.max(rootSlots, root.ingredients().size());
         // Each root gets a fresh chain, so the target passes the cycle check again on the second
         // root.
         walk(target, root, recipes, 0, new HashSet<>(), traversal);
      }

      boolean structured = hasStructuredMarker(target, displayName);
      // A "meat pie" whose walk reaches one intermediate level scores structured +1 and depth +1,
      // so 2 signals make it REFINED even with a single method family.
      int refinedSignals = 0;
      if (structured) {
         refinedSignals++;
      }
      if (traversal.maxDepth > 0) {
         refinedSignals++;
      }
      if (traversal.intermediates.size() >= 2) {
         refinedSignals++;
      }
      if (traversal.methodFamilies.size() >= 2) {
         refinedSignals++;
      }

      TasteEntry.Complexity complexity;
      if (rawMaterial) {
         complexity = TasteEntry.Complexity.SIMPLE;
      } else if (refinedSignals >= 2) {
         complexity = TasteEntry.Complexity.REFINED;
      } else if (rootSlots >= 2 || structured || traversal.maxDepth > 0) {
         complexity = TasteEntry.Complexity.STANDARD;
      } else {
         complexity = TasteEntry.Complexity.SIMPLE;
      }

      // Set when any walked recipe, root or intermediate, has the "jar_json" source.
      String evidenceStatus = traversal.fallbackUsed
              ? "verified_recipe_with_jar_fallback"
              : "verified_runtime_recipe";
      // For raw-looking targets the walk still ran, but its facts and complexity are discarded.
      return rawMaterial
              ? new Analysis(
              FoodCandidate.State.RAW,
              TasteEntry.Complexity.SIMPLE,
              List.of(),
              "raw_ingredient_recipe_not_used"
      )
              : new Analysis(
              FoodCandidate.State.PREPARED,
              complexity,
              List.copyOf(traversal.facts),
              evidenceStatus
      );
   }

   /**
    * Results are cached by normalized absolute path, so a second call for the same directory
    * returns the same map without reading. It also ignores the displayName function passed on that
    * call, since labels were fixed by the first read.
    */
   static synchronized Map<ResourceLocation, List<RecipeFact>> readJarRecipes(
           Path modsDirectory,
           Function<ResourceLocation, String> displayName
   ) {
      Path normalized = modsDirectory.toAbsolutePath().normalize();
      if (normalized.equals(cachedModsDirectory)) {
         return cachedJarRecipes;
      }

      Map<ResourceLocation, List<RecipeFact>> result = new HashMap<>();
      // Checks the path as given and returns a fresh map without caching it, so a later call tries
      // again.
      if (!Files.isDirectory(modsDirectory)) {
         return result;
      }

      try (Stream<Path> paths = Files.list(modsDirectory)) {
         // Only direct children whose names end in ".jar" (case-sensitive) are read;
         // subdirectories are not searched.
         for (Path path : paths.filter(value -> value.getFileName().toString().endsWith(".jar")).toList()) {
            readJar(path, displayName, result);
         }
      } catch (IOException ignored) {
      }

      // Lists are copied before publishing, so the cached map and its lists cannot be modified by
      // callers.
      Map<ResourceLocation, List<RecipeFact>> immutable = new HashMap<>();
      result.forEach((id, recipes) -> immutable.put(id, List.copyOf(recipes)));
      cachedModsDirectory = normalized;
      cachedJarRecipes = Map.copyOf(immutable);
      return cachedJarRecipes;
   }

   /**
    * Appends to output; a jar that cannot be opened is skipped, and each bad entry inside it is
    * skipped on its own.
    */
   private static void readJar(
           Path path,
           Function<ResourceLocation, String> displayName,
           Map<ResourceLocation, List<RecipeFact>> output
   ) {
      try (ZipFile zip = new ZipFile(path.toFile(), StandardCharsets.UTF_8)) {
         Enumeration<? extends ZipEntry> entries = zip.entries();
         while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            // Because && binds tighter than ||, the last clause rejects names that hold neither
            // "/recipe/" nor "/recipes/" anywhere in the path.
            if (entry.isDirectory()
                    || !name.endsWith(".json")
                    || !name.startsWith("data/")
                    || !name.contains("/recipe/") && !name.contains("/recipes/")) {
               continue;
            }
            // The per-entry try means that a malformed file, or a Gson getAs call on an unexpected
            // shape, skips only this entry.
            try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
               JsonElement parsed = JsonParser.parseReader(reader);
               if (!parsed.isJsonObject()) {
                  continue;
               }
               RecipeFact fact = parseRecipe(name, parsed.getAsJsonObject(), displayName);
               if (fact != null) {
                  // Recipes for the same output from several jars accumulate in listing and entry
                  // order.
                  output.computeIfAbsent(fact.output(), ignored -> new ArrayList<>()).add(fact);
               }
            } catch (RuntimeException | IOException ignored) {
            }
         }
      } catch (IOException ignored) {
      }
   }

   /**
    * Returns null when no result id is found, the entry name has fewer than four parts, or the
    * built id is invalid.
    */
   static RecipeFact parseRecipe(
           String entryName,
           JsonObject object,
           Function<ResourceLocation, String> displayName
   ) {
      ResourceLocation output = findResultId(object.get("result"));
      if (output == null) {
         return null;
      }
      // Entry names look like data/<namespace>/<recipe|recipes>/<path>.json
      String[] pathParts = entryName.split("/", 4);
      if (pathParts.length < 4) {
         return null;
      }
      // "data/farm/recipes/food/pie.json" splits into data, farm, recipes, "food/pie.json", and
      // the prefix strip and ".json" removal give id "farm:food/pie".
      String recipePath = pathParts[3].replaceFirst("^(?:recipe|recipes)/", "").replaceFirst("\\.json$", "");
      ResourceLocation id = ResourceLocation.tryParse(pathParts[1] + ":" + recipePath);
      if (id == null) {
         return null;
      }

      // A non-primitive "type" makes getAsString throw, which readJar catches.
      String type = object.has("type") ? object.get("type").getAsString() : "unknown";
      // Slots come from "ingredients" or a single "ingredient", then from "key" sorted by symbol.
      // Each key symbol counts once however often the pattern uses it, because "pattern" is never
      // read.
      List<List<IngredientFact>> ingredients = new ArrayList<>();
      if (object.has("ingredients") && object.get("ingredients").isJsonArray()) {
         object.getAsJsonArray("ingredients").forEach(value -> addIngredientSlot(value, displayName, ingredients));
      } else if (object.has("ingredient")) {
         addIngredientSlot(object.get("ingredient"), displayName, ingredients);
      }
      if (object.has("key") && object.get("key").isJsonObject()) {
         object.getAsJsonObject("key").entrySet().stream()
                 .sorted(Map.Entry.comparingByKey())
                 .forEach(value -> addIngredientSlot(value.getValue(), displayName, ingredients));
      }

      // walk checks this "jar_json" source to set fallbackUsed.
      return new RecipeFact(id, output, type, List.copyOf(ingredients), "jar_json");
   }

   private static void addIngredientSlot(
           JsonElement value,
           Function<ResourceLocation, String> displayName,
           List<List<IngredientFact>> target
   ) {
      // Unparseable slots are dropped, so rootSlots counts only slots that yielded alternatives.
      List<IngredientFact> alternatives = parseIngredient(value, displayName);
      if (!alternatives.isEmpty()) {
         target.add(alternatives);
      }
   }

   /**
    * Checks run in order: a primitive "item", a primitive "id", a "tag", then an object "item". A
    * tag yields a null id with the tag flag set, which walk never follows.
    */
   private static List<IngredientFact> parseIngredient(
           JsonElement value,
           Function<ResourceLocation, String> displayName
   ) {
      if (value == null || value.isJsonNull()) {
         return List.of();
      }
      if (value.isJsonArray()) {
         List<IngredientFact> alternatives = new ArrayList<>();
         value.getAsJsonArray().forEach(child -> alternatives.addAll(parseIngredient(child, displayName)));
         // Nested arrays flatten; distinct uses record equality on id, label and flag, and the cap
         // of 4 applies after deduplication.
         return alternatives.stream().distinct().limit(4L).toList();
      }
      if (!value.isJsonObject()) {
         return List.of();
      }
      JsonObject object = value.getAsJsonObject();
      if (object.has("item") && object.get("item").isJsonPrimitive()) {
         ResourceLocation id = ResourceLocation.tryParse(object.get("item").getAsString());
         return id == null ? List.of() : List.of(new IngredientFact(id, displayName.apply(id), false));
      }
      if (object.has("id") && object.get("id").isJsonPrimitive()) {
         ResourceLocation id = ResourceLocation.tryParse(object.get("id").getAsString());
         return id == null ? List.of() : List.of(new IngredientFact(id, displayName.apply(id), false));
      }
      if (object.has("tag")) {
         // The label is "#" plus the tag name plus a note; a non-primitive tag value throws and is
         // caught by readJar.
         return List.of(new IngredientFact(
                 null,
                 "#" + object.get("tag").getAsString() + ClientLanguage.choose(
                         "（仅可采用标签成员共有性质）",
                         " (use only properties shared by every tag member)"
                 ),
                 true
         ));
      }
      if (object.has("item") && object.get("item").isJsonObject()) {
         return parseIngredient(object.get("item"), displayName);
      }
      return List.of();
   }

   /**
    * Searches depth first: a string is parsed directly, an array yields its first resolvable
    * element, and an object tries "id", "item" and "result" in that order. For example,
    * {"id":"farm:pie","count":2} gives farm:pie.
    */
   private static ResourceLocation findResultId(JsonElement result) {
      if (result == null || result.isJsonNull()) {
         return null;
      }
      if (result.isJsonPrimitive()) {
         return ResourceLocation.tryParse(result.getAsString());
      }
      if (result.isJsonArray()) {
         for (JsonElement value : result.getAsJsonArray()) {
            ResourceLocation found = findResultId(value);
            if (found != null) {
               return found;
            }
         }
         return null;
      }
      JsonObject object = result.getAsJsonObject();
      for (String key : List.of("id", "item", "result")) {
         if (object.has(key)) {
            ResourceLocation found = findResultId(object.get(key));
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   // Follows single, non-tag ingredients that have their own recipe, avoiding cycles along the chain.
   private static void walk(
           ResourceLocation output,
           RecipeFact recipe,
           Map<ResourceLocation, List<RecipeFact>> recipes,
           int depth,
           Set<ResourceLocation> chain,
           Traversal traversal
   ) {
      // Stops past depth 3, at 9 facts, or when this output is already on the current chain.
      // Because each child gets a copy of the chain, sibling branches can both reach one item;
      // only cycles along a single path are cut.
      if (depth > MAX_DEPTH
              || traversal.facts.size() >= MAX_FACTS
              || !chain.add(output)) {
         return;
      }

      // The recording happens before the children are visited, so a parent's card precedes its
      // intermediates' cards.
      traversal.maxDepth = Math.max(traversal.maxDepth, depth);
      traversal.methodFamilies.add(methodFamily(recipe.type()));
      if (recipe.source().equals("jar_json")) {
         traversal.fallbackUsed = true;
      }
      traversal.facts.add(describe(recipe, depth));

      for (List<IngredientFact> slot : recipe.ingredients()) {
         // Slots with several alternatives, tags or no id are skipped, since there is no single
         // item to follow.
         if (slot.size() != 1 || slot.get(0).tag() || slot.get(0).id() == null) {
            continue;
         }
         ResourceLocation ingredientId = slot.get(0).id();
         List<RecipeFact> childRecipes = recipes.getOrDefault(ingredientId, List.of());
         // Checking the chain here keeps a cyclic item out of intermediates; the guard inside walk
         // alone would still have counted it.
         if (childRecipes.isEmpty() || chain.contains(ingredientId)) {
            continue;
         }
         traversal.intermediates.add(ingredientId);
         // Only the first recipe of each intermediate is followed.
         walk(ingredientId, childRecipes.get(0), recipes, depth + 1, new HashSet<>(chain), traversal);
      }
   }

   /**
    * Builds one line per recipe: up to 4 alternatives are joined by " / " and slots by " | ", and
    * a slot with no alternatives shows as unknown.
    */
   private static String describe(RecipeFact recipe, int depth) {
      String role = ClientLanguage.choose(
              depth == 0 ? "成品配方" : "中间产物第" + depth + "层",
              depth == 0 ? "finished recipe" : "intermediate depth " + depth
      );
      List<String> slots = recipe.ingredients().stream()
              .map(slot -> slot.stream()
                      .limit(4L)
                      .map(ingredient -> ingredient.label()
                              + (ingredient.id() == null ? "" : " (" + ingredient.id() + ")"))
                      .reduce((left, right) -> left + " / " + right)
                      .orElse(ClientLanguage.choose("未知", "unknown")))
              .toList();
      return role
              + ClientLanguage.choose("；产物=", "; output=") + recipe.output()
              + ClientLanguage.choose("；配方=", "; recipe=") + recipe.id()
              + ClientLanguage.choose("；类型=", "; type=") + recipe.type()
              + ClientLanguage.choose("；原料槽=", "; ingredient slots=") + String.join(" | ", slots);
   }

   static Map<ResourceLocation, List<RecipeFact>> mergeRecipes(
           Map<ResourceLocation, List<RecipeFact>> loaded,
           Map<ResourceLocation, List<RecipeFact>> fallback
   ) {
      // Loaded recipes win over fallback recipes with the same id.
      Map<ResourceLocation, LinkedHashMap<ResourceLocation, RecipeFact>> merged = new HashMap<>();
      for (Map<ResourceLocation, List<RecipeFact>> source : List.of(loaded, fallback)) {
         source.forEach((output, recipes) -> {
            LinkedHashMap<ResourceLocation, RecipeFact> byId =
                    merged.computeIfAbsent(output, ignored -> new LinkedHashMap<>());
            recipes.forEach(recipe -> byId.putIfAbsent(recipe.id(), recipe));
         });
      }
      Map<ResourceLocation, List<RecipeFact>> result = new HashMap<>();
      // Each output's list keeps first-seen order: loaded {a:x} plus fallback {a:x, a:y} gives the
      // loaded a:x, then the fallback a:y.
      merged.forEach((output, recipes) -> result.put(output, List.copyOf(recipes.values())));
      return result;
   }

   /**
    * Any prepared marker, or any listed Chinese dish character in the display name, vetoes raw
    * before raw markers are tried.
    */
   private static boolean looksRaw(ResourceLocation id, String displayName) {
      String path = id.getPath().toLowerCase(Locale.ROOT);
      String name = displayName.toLowerCase(Locale.ROOT);
      if (PREPARED_MARKERS.stream().anyMatch(marker -> containsToken(path, name, marker))
              || List.of("汤", "羹", "派", "糕", "饼", "酱", "汁", "茶", "酒", "烤", "炸", "煎", "炖", "披萨", "汉堡", "三明治", "寿司")
              .stream().anyMatch(name::contains)) {
         return false;
      }
      return RAW_MARKERS.stream().anyMatch(marker -> containsToken(path, name, marker))
              || List.of("生肉", "面粉", "面团", "小麦", "稻米", "大米", "番茄", "洋葱", "卷心菜", "生菜")
              .stream().anyMatch(name::contains);
   }

   private static boolean containsToken(String path, String displayName, String marker) {
      // Hyphens become underscores and the path is padded, so markers match whole underscore
      // tokens: "_raw_beef_" contains "_beef_", while "beefy" would not match.
      String paddedPath = "_" + path.replace('-', '_') + "_";
      if (paddedPath.contains("_" + marker + "_")) {
         return true;
      }
      // The name arrives lowercased; each run of characters other than a-z and 0-9 becomes one
      // space, so "baked potato!" turns into " baked potato ".
      String paddedName = " " + displayName.replaceAll("[^a-z0-9]+", " ").strip() + " ";
      return paddedName.contains(" " + marker + " ");
   }

   private static boolean hasStructuredMarker(ResourceLocation id, String displayName) {
      // Plain substring search over the path and name together, which lets the Chinese markers
      // match without tokenizing.
      String value = (id.getPath() + " " + displayName).toLowerCase(Locale.ROOT);
      return STRUCTURED_MARKERS.stream().anyMatch(value::contains);
   }

   /**
    * The first matching rule wins, and "cut" is tested before "craft". "minecraft:smoking" maps to
    * heating and "minecraft:crafting_shaped" to assembly.
    */
   private static String methodFamily(String type) {
      String value = type.toLowerCase(Locale.ROOT);
      if (value.contains("cut")) {
         return "cutting";
      }
      if (value.contains("cook") || value.contains("smelt") || value.contains("smok")
              || value.contains("campfire") || value.contains("furnace")) {
         return "heating";
      }
      if (value.contains("craft")) {
         return "assembly";
      }
      if (value.contains("brew") || value.contains("mix")) {
         return "mixing";
      }
      // An unmatched type returns itself lowercased, so each distinct unknown type counts as its
      // own family.
      return value;
   }

   /**
    * The id is null for tag ingredients, and label is what describe prints.
    */
   record IngredientFact(ResourceLocation id, String label, boolean tag) {
   }

   record RecipeFact(
           ResourceLocation id,
           ResourceLocation output,
           String type,
           List<List<IngredientFact>> ingredients,
           String source
   ) {
      RecipeFact {
         // Copies only the outer slot list; List.copyOf rejects null slots.
         ingredients = List.copyOf(ingredients);
      }
   }

   /**
    * factCards is non-empty only for PREPARED results.
    */
   record Analysis(
           FoodCandidate.State state,
           TasteEntry.Complexity complexity,
           List<String> factCards,
           String evidenceStatus
   ) {
   }

   /**
    * Mutable accumulator for one analyzeMerged call; walk writes to it, and the signal counting
    * reads it afterwards.
    */
   private static final class Traversal {
      private final List<String> facts = new ArrayList<>();
      private final Set<ResourceLocation> intermediates = new LinkedHashSet<>();
      private final Set<String> methodFamilies = new LinkedHashSet<>();
      private int maxDepth;
      private boolean fallbackUsed;
   }
}
