// Stand-in for the game's item: stack size, food, use animation and the use action.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

public class Item {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes here; the game's item starts eating when it is food.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public int getMaxStackSize() {
        return properties.maxStackSize;
    }

    public FoodProperties getFoodProperties() {
        return properties.food;
    }

    public UseAnim getUseAnimation() {
        return properties.useAnim != null ? properties.useAnim : properties.food != null ? UseAnim.EAT : UseAnim.NONE;
    }

    public Component getName() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath());
    }

    public static class Properties {
        private int maxStackSize = 64;
        private FoodProperties food;
        private UseAnim useAnim;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        /**
         * The game's Properties has no such setter; items there override getUseAnimation instead.
         */
        public Properties useAnim(UseAnim useAnim) {
            this.useAnim = useAnim;
            return this;
        }
    }
}
