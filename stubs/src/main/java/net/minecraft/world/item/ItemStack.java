// Stand-in for the game's item stack: an item and a count.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.food.FoodProperties;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0 || item == BuiltInRegistries.ITEM.get(null);
    }

    public Item getItem() {
        return isEmpty() ? BuiltInRegistries.ITEM.get(null) : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getMaxStackSize();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public FoodProperties getFoodProperties(Entity entity) {
        return isEmpty() ? null : item.getFoodProperties();
    }

    public UseAnim getUseAnimation() {
        return isEmpty() ? UseAnim.NONE : item.getUseAnimation();
    }

    public Component getHoverName() {
        // Ignores any custom name; the game prefers a stack's custom name over the item's.
        return getItem().getName();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        // Compares only the items here; the game also requires equal data components.
        return first.getItem() == second.getItem();
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
