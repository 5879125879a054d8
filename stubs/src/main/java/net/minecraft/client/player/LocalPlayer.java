// Stand-in for the game's client-side player: a view of the server player's data.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, Player server) {
        super(level, server.getGameProfile(), server.getFoodData(), server.getInventory(), new net.minecraft.nbt.CompoundTag());
    }
}
