// Stand-in for the game's FormattedCharSequence: one laid-out line of plain text (see README).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
