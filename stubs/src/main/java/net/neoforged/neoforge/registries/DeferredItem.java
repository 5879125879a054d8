// Stand-in for NeoForge's handle to an item that is registered later.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class DeferredItem<T extends Item> implements Supplier<T> {
    private final ResourceLocation id;

    DeferredItem(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // An unregistered id throws IllegalStateException here, whereas NeoForge's holder throws
        // NullPointerException.
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalStateException("Item " + id + " is not registered yet");
        }
        return (T) BuiltInRegistries.ITEM.get(id);
    }
}
