// Stand-in for the game's recipe type marker.
package net.minecraft.world.item.crafting;

public final class RecipeType<T> {
    public RecipeType() {
    }
}
