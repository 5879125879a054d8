// Stand-in for the game's client connection: one object per login.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}
