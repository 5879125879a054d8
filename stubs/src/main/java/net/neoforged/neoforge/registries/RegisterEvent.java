// Stand-in for NeoForge's registration event (mod bus): deferred registers add their entries here.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
