// Stand-in for the game's built-in registries, holding a small vanilla set plus what mods register.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("item", "air");
    public static final Registry<Block> BLOCK = new Registry<>("block", "air");
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new Registry<>("recipe_type", null);
    public static final IntegerProperty BITES = IntegerProperty.create("bites", 0, 6);

    static {
        // These registries hold only the few entries below, where the game registers every vanilla
        // item and block.
        item("air", new Item.Properties());
        food("apple", 4, 2.4F, null);
        food("bread", 5, 6.0F, null);
        food("beef", 3, 1.8F, null);
        food("cooked_beef", 8, 12.8F, null);
        food("pumpkin_pie", 8, 4.8F, null);
        item("cake", new Item.Properties().stacksTo(1));
        food("honey_bottle", 6, 1.2F, UseAnim.DRINK);
        item("mushroom_stew", new Item.Properties().stacksTo(1).food(new FoodProperties(6, 7.2F)));
        food("sweet_berries", 2, 0.4F, null);
        item("potion", new Item.Properties().stacksTo(1).useAnim(UseAnim.DRINK));
        item("milk_bucket", new Item.Properties().stacksTo(1).useAnim(UseAnim.DRINK));
        for (String plain : List.of("wheat", "sugar", "egg", "pumpkin", "red_mushroom", "brown_mushroom", "bowl", "stone")) {
            item(plain, new Item.Properties());
        }
        for (String block : List.of("air", "stone", "pumpkin")) {
            BLOCK.register(ResourceLocation.withDefaultNamespace(block), new Block());
        }
        BLOCK.register(ResourceLocation.withDefaultNamespace("cake"), new Block(BITES));
        // The game has a single crafting recipe type, minecraft:crafting. There, crafting_shaped
        // and crafting_shapeless are recipe serializer ids, not recipe types.
        for (String type : List.of("crafting_shaped", "crafting_shapeless", "smelting")) {
            RECIPE_TYPE.register(ResourceLocation.withDefaultNamespace(type), new RecipeType<>());
        }
    }

    private BuiltInRegistries() {
    }

    private static void item(String path, Item.Properties properties) {
        ITEM.register(ResourceLocation.withDefaultNamespace(path), new Item(properties));
    }

    private static void food(String path, int nutrition, float saturation, UseAnim anim) {
        item(path, new Item.Properties().food(new FoodProperties(nutrition, saturation)).useAnim(anim));
    }

    /** The vanilla recipes of the stand-in set, as the game's data packs would load them. */
    public static List<RecipeHolder<?>> vanillaRecipes() {
        return List.of(
                recipe("bread", "crafting_shaped", "wheat", "wheat", "wheat"),
                recipe("pumpkin_pie", "crafting_shapeless", "pumpkin", "sugar", "egg"),
                recipe("cake", "crafting_shaped", "milk_bucket", "milk_bucket", "milk_bucket", "sugar", "egg", "sugar",
                        "wheat", "wheat", "wheat"),
                recipe("mushroom_stew", "crafting_shapeless", "brown_mushroom", "red_mushroom", "bowl"),
                recipe("cooked_beef", "smelting", "beef"));
    }

    private static RecipeHolder<?> recipe(String result, String type, String... ingredients) {
        List<Ingredient> slots = java.util.Arrays.stream(ingredients)
                .map(id -> Ingredient.of(ITEM.get(ResourceLocation.withDefaultNamespace(id)))).toList();
        Item output = ITEM.get(ResourceLocation.withDefaultNamespace(result));
        RecipeType<?> recipeType = RECIPE_TYPE.get(ResourceLocation.withDefaultNamespace(type));
        Recipe<Object> value = new Recipe<>() {
            @Override
            public List<Ingredient> getIngredients() {
                return slots;
            }

            @Override
            public net.minecraft.world.item.ItemStack getResultItem(net.minecraft.core.RegistryAccess registries) {
                return new net.minecraft.world.item.ItemStack(output);
            }

            @Override
            public RecipeType<?> getType() {
                return recipeType;
            }
        };
        // Ids come out as result_from_type, such as minecraft:bread_from_crafting_shaped, unlike
        // the game's data-pack ids such as minecraft:bread.
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(result + "_from_" + type), value);
    }
}
