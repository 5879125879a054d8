// Stand-in for the game's recipe: ingredients, result and type.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T> {
    List<Ingredient> getIngredients();

    ItemStack getResultItem(RegistryAccess registries);

    RecipeType<?> getType();
}
