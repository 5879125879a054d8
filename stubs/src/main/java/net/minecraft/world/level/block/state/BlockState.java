// Stand-in for the game's block state: a block and its property values.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class BlockState {
    private final Block block;
    private final Map<IntegerProperty, Integer> values;

    public BlockState(Block block, Map<IntegerProperty, Integer> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public Map<IntegerProperty, Integer> getValues() {
        return values;
    }

    public int getValue(IntegerProperty property) {
        // A missing property throws NullPointerException here; the game throws
        // IllegalArgumentException.
        return values.get(property);
    }

    public BlockState setValue(IntegerProperty property, int value) {
        Map<IntegerProperty, Integer> changed = new LinkedHashMap<>(values);
        // An unknown property or out-of-range value is accepted here; the game throws for either.
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public boolean isAir() {
        return BuiltInRegistries.BLOCK.getKey(block).getPath().equals("air");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return BuiltInRegistries.BLOCK.getKey(block) + values.toString();
    }
}
