// Stand-in for NeoForge's HUD layer registration event (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    /** The HUD layers in drawing order. */
    public static final List<LayeredDraw.Layer> LAYERS = new ArrayList<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        LAYERS.add(layer);
    }
}
