// Stand-in for the game's frame timing: the fraction of a tick since the last one.
package net.minecraft.client;

public record DeltaTracker(float partialTick) {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
