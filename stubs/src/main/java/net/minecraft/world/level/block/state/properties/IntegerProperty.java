// Stand-in for the game's integer block property (such as a cake's bites).
package net.minecraft.world.level.block.state.properties;

public record IntegerProperty(String getName, int min, int max) {
    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }
}
