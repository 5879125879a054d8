// Stand-in for the game's registry key: an id inside a registry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    public static <T> ResourceKey<T> create(String registry, ResourceLocation location) {
        return new ResourceKey<>(ResourceLocation.withDefaultNamespace(registry), location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
