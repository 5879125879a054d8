// Stand-in for NeoForge's deferred register: entries are created and registered when RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    protected final String namespace;
    protected final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public void register(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, event -> entries.forEach(this::add));
    }

    /**
     * Empty here, so only Items puts anything into a registry, while NeoForge's DeferredRegister
     * serves any registry.
     */
    protected void add(ResourceLocation id, Supplier<? extends T> factory) {
    }

    public static final class Items extends DeferredRegister<Item> {
        private Items(String namespace) {
            super(namespace);
        }

        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
            entries.put(id, factory);
            return new DeferredItem<>(id);
        }

        @Override
        protected void add(ResourceLocation id, Supplier<? extends Item> factory) {
            BuiltInRegistries.ITEM.register(id, factory.get());
        }
    }
}
