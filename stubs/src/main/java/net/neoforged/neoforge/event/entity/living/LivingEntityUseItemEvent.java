// Stand-in for NeoForge's item-use events; Finish fires when eating or drinking completes.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class LivingEntityUseItemEvent extends Event {
    private final Entity entity;
    private final ItemStack item;

    protected LivingEntityUseItemEvent(Entity entity, ItemStack item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() {
        return entity;
    }

    public ItemStack getItem() {
        return item;
    }

    public static class Finish extends LivingEntityUseItemEvent {
        /**
         * Lacks NeoForge's settable result stack for what remains after use.
         */
        public Finish(Entity entity, ItemStack item) {
            super(entity, item);
        }
    }
}
