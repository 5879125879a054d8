/*
 * Defines the client-side settings for the tasting card through one NeoForge config builder. Each
 * static field registers a key with its default, and a range where one is given. SPEC is built
 * from the builder after all of them, and static fields initialize in source order, so a new
 * setting has to be declared before SPEC to be part of it. save writes SPEC back to its file.
 * PopupPosition lists the anchors, cycles through them and names a translation key for each.
 */
package dev.drasavo.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    /**
     * Shared by every define call below; the keys it has collected are frozen into SPEC when build
     * runs.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue POPUP_ENABLED = BUILDER
            .comment("Show the travel-recipe card when a food is tasted for the first time.")
            .define("popupEnabled", true);
    public static final ModConfigSpec.BooleanValue AUTO_DISMISS = BUILDER
            .comment("Let the tasting card close itself after enough reading time.")
            .define("autoDismiss", true);
    public static final ModConfigSpec.IntValue DURATION_SECONDS = BUILDER
            .comment("How many seconds the tasting card remains before closing automatically.")
            .defineInRange("durationSeconds", 18, 5, 120);
    public static final ModConfigSpec.DoubleValue POPUP_SIZE = BUILDER
            .comment("Width scale of the tasting card.")
            .defineInRange("popupSize", 1.0D, 0.75D, 1.5D);
    public static final ModConfigSpec.EnumValue<PopupPosition> POPUP_POSITION = BUILDER
            .comment("Anchor position of the tasting card.")
            .defineEnum("popupPosition", PopupPosition.CENTER_RIGHT);
    public static final ModConfigSpec.BooleanValue REDUCED_MOTION = BUILDER
            .comment("Use a short opacity-only transition instead of movement and reveal.")
            .define("reducedMotion", false);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientConfig() {
    }

    /**
     * Writes the values currently held by SPEC to its backing config file.
     */
    public static void save() {
        SPEC.save();
    }

    public enum PopupPosition {
        TOP_LEFT,
        TOP_RIGHT,
        CENTER_LEFT,
        CENTER_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT;

        /**
         * Cycles in declaration order and wraps around: BOTTOM_RIGHT (ordinal 5) gives (5 + 1) % 6
         * = 0, which is TOP_LEFT.
         */
        public PopupPosition next() {
            PopupPosition[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public String translationKey() {
            // Locale.ROOT keeps the key stable; CENTER_RIGHT gives
            // "drasavo.settings.position.center_right".
            return "drasavo.settings.position." + name().toLowerCase(Locale.ROOT);
        }
    }
}
