// Stand-in for the game's player: profile, hunger, inventory and persistent data.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;
    private final FoodData foodData;
    private final Inventory inventory;
    private final CompoundTag persistentData;

    /** The host hands in the player's data, so a client-side view can share the server's. */
    public Player(Level level, GameProfile profile, FoodData foodData, Inventory inventory, CompoundTag persistentData) {
        super(level, profile.getId());
        this.profile = profile;
        this.foodData = foodData;
        this.inventory = inventory;
        this.persistentData = persistentData;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        // The off hand always gives EMPTY here; the game returns the item in the off-hand slot.
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : ItemStack.EMPTY;
    }

    public boolean isSpectator() {
        // Always false here; the game checks the player's game mode.
        return false;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
