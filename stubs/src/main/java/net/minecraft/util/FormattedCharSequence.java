// Stand-in for the game's FormattedCharSequence: one laid-out line of plain text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
