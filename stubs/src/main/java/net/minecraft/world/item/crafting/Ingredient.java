// Stand-in for the game's recipe ingredient: the stacks that fit one slot.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /**
     * Only item lists are supported; the game also builds ingredients from tags.
     */
    public static Ingredient of(Item... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public ItemStack[] getItems() {
        return items.clone();
    }

    public boolean isEmpty() {
        return items.length == 0;
    }
}
