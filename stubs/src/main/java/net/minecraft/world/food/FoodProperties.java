// Stand-in for the game's food properties: nutrition and saturation added when eaten.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
}
