// Stand-in for the game's creative tab keys.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    /**
     * Only two tab keys exist here; the game defines many more tabs.
     */
    public static final List<ResourceKey<CreativeModeTab>> ALL = List.of(FOOD_AND_DRINKS, TOOLS_AND_UTILITIES);

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String path) {
        return ResourceKey.create("creative_mode_tab", ResourceLocation.withDefaultNamespace(path));
    }
}
