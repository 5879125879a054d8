// Stand-in for the game's hunger state: food level 0-20 and saturation.
package net.minecraft.world.food;

public final class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setFoodLevel(int foodLevel) {
        // Clamps to 0–20 here; the game's setter stores the value as given.
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.min(20, foodLevel + nutrition);
        saturationLevel = Math.min(foodLevel, saturationLevel + saturation);
    }
}
