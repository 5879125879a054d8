// Stand-in for the game's block: its item and its states.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class Block {
    private final BlockState defaultState;

    public Block(IntegerProperty... properties) {
        Map<IntegerProperty, Integer> values = new java.util.LinkedHashMap<>();
        for (IntegerProperty property : properties) {
            values.put(property, property.min());
        }
        defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The item registered under the block's own id, else air. */
    public Item asItem() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
    }
}
