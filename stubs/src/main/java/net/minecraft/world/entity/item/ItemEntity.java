// Stand-in for the game's dropped item entity.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack stack;
    /**
     * Never counts down here, while the game lowers it each tick.
     */
    private int pickupDelay = 40;

    public ItemEntity(Level level, ItemStack stack) {
        super(level, UUID.randomUUID());
        this.stack = stack;
    }

    public ItemStack getItem() {
        return stack;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public int pickupDelay() {
        return pickupDelay;
    }
}
