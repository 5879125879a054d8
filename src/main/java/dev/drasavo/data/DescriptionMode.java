/*
 * Chooses between the two journal description styles, falling back to CLASSIC for null or any
 * unrecognised text instead of throwing.
 */
package dev.drasavo.data;

import java.util.Locale;

public enum DescriptionMode {
    CLASSIC,
    PERSONAL;

    public static DescriptionMode parse(String value) {
        if (value == null) {
            return CLASSIC;
        }
        try {
            // Matching ignores case, so "personal" gives PERSONAL.
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CLASSIC;
        }
    }
}
