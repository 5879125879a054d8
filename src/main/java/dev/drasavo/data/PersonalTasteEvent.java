/*
 * Immutable snapshot of one personal tasting, built by TasteHistory.recordPersonalTaste from the
 * updated counters and a wall-clock millisecond timestamp.
 */
package dev.drasavo.data;

import net.minecraft.resources.ResourceLocation;

public record PersonalTasteEvent(
        long eventId,
        ResourceLocation itemId,
        TasteStage stage,
        int uniqueCount,
        int tasteCount,
        boolean lifetimeNew,
        boolean homemade,
        long tastedAt
) {
}
