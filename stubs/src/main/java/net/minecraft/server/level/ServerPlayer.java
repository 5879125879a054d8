// Stand-in for the game's server-side player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, FoodData foodData,
            Inventory inventory, CompoundTag persistentData) {
        super(level, profile, foodData, inventory, persistentData);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Spawns the stack as an item entity at the player; the stack passed in is emptied. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        // Puts a copy in the entity and zeroes the caller's stack, whereas the game hands the
        // caller's own stack to the entity.
        ItemEntity entity = new ItemEntity(level(), stack.copy());
        stack.setCount(0);
        level().addFreshEntity(entity);
        return entity;
    }
}
