// Stand-in for the game's resource manager; the stand-in hands resources to listeners directly.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    ResourceManager EMPTY = new ResourceManager() {
    };
}
