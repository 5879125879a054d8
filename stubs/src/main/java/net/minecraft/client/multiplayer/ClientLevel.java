// Stand-in for the game's client-side level: a view of the same world that the server holds.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(Level server) {
        super(server);
    }
}
