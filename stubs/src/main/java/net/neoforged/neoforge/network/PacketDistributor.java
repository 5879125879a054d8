// Stand-in for NeoForge's packet distributor: encodes a payload with its codec, decodes it and hands it
// to the other side's handler, on the game thread.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The player argument is ignored; the local client player receives it, unlike NeoForge,
        // which targets that player's connection.
        send(payload, true, () -> Minecraft.getInstance().player);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        send(payload, false, () -> {
            var server = Minecraft.getInstance().getSingleplayerServer();
            // Delivered to the integrated server's first player, or dropped without one, rather
            // than sent over the network.
            return server == null || server.getPlayerList().getPlayers().isEmpty() ? null
                    : server.getPlayerList().getPlayers().get(0);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void send(CustomPacketPayload payload, boolean toClient, java.util.function.Supplier<Player> receiver) {
        PayloadRegistrar.Registration<T> registration =
                (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go "
                    + (toClient ? "to the client" : "to the server"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, (T) payload);
        Minecraft.getInstance().executeOnGameThread(() -> {
            T decoded;
            try {
                decoded = registration.codec().decode(buffer);
            } catch (RuntimeException exception) {
                System.out.println("[network] rejected " + payload.type().id() + ": " + exception.getMessage());
                return;
            }
            Player player = receiver.get();
            if (player != null) {
                registration.handler().handle(decoded, () -> player);
            }
        });
    }
}
