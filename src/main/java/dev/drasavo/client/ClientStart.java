/*
 * Wires the client's taste features into NeoForge events. The outer class handles the mod-bus
 * registrations that happen once at startup: the journal key mapping and a HUD layer for the
 * tasting card. The nested GameEvents class handles game-bus events and forwards each client tick,
 * login and logout to static controller methods, so none of the handlers keeps any state of its
 * own.
 */
package dev.drasavo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Joins the client side to the host: the journal key, the tasting card on the HUD, the per-tick
 * controllers and the login/logout hooks.
 */
@EventBusSubscriber(modid = "drasavo", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientStart {
    private ClientStart() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(ClientTasteController.JOURNAL_KEY);
    }

    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // The layer is registered above every other layer, so the card draws on top of the HUD;
        // each frame the lambda passes the partial tick and the scaled GUI width and height.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("drasavo", "tasting_card"),
                (graphics, deltaTracker) -> ClientTasteController.renderPopup(graphics,
                        deltaTracker.getGameTimeDeltaPartialTick(false), graphics.guiWidth(), graphics.guiHeight()));
    }

    @EventBusSubscriber(modid = "drasavo", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            // These calls run on the Post phase, after the game's own tick, in this fixed order
            // every tick.
            ClientTasteController.tick();
            ClientTasteController.handleKeyPresses(Minecraft.getInstance());
            PersonalTasteController.tick();
            TasteAdaptationController.tickConnection();
        }

        @SubscribeEvent
        public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            PersonalTasteController.onLoggedIn();
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Logout reaches both controllers, while login reaches only PersonalTasteController.
            PersonalTasteController.onLoggedOut();
            TasteAdaptationController.onLoggedOut();
        }
    }
}
