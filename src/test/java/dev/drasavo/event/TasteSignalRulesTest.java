/*
 * Starts a full game through the Game harness with a data pack that gives entries to the vanilla
 * potion, the milk bucket and a modded item registered as drasavotest:potion. The tests issue text
 * commands with game.run and read either the pending-taste list or the rendered journal frame. One
 * test shows that the two vanilla drinks are never recorded despite having entries, while honey
 * and the modded potion are. The other traces the duplicate-signal window tick by tick.
 */
package dev.drasavo.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasavo.client.PersonalJournalStore;
import dev.drasavo.client.PersonalPendingTaste;
import dev.drasavo.data.DescriptionMode;
import dev.drasavo.network.TasteNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.UseAnim;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Which finished uses count as tastes: the 2-tick duplicate window and the non-culinary drinks. */
class TasteSignalRulesTest {
    @TempDir
    static Path gameDir;
    private static Game game;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("standin.gameDir", gameDir.toString());
        // A modded drink whose path is "potion": only the minecraft namespace is excluded.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("drasavotest", "potion"),
                new Item(new Item.Properties().stacksTo(1).useAnim(UseAnim.DRINK)));
        // The pack and the item registration must exist before Game.start, so they are loaded with
        // the game.
        Path pack = gameDir.resolve("datapacks/drinks/data/drasavotest/taste_entries");
        Files.createDirectories(pack);
        StringBuilder entries = new StringBuilder("{\"entries\":[");
        for (String id : new String[] {"minecraft:potion", "minecraft:milk_bucket", "drasavotest:potion"}) {
            entries.append("{\"item\":\"").append(id).append("\",\"text\":\"A described drink, cool and clear.\"},");
        }
        // deleteCharAt drops the comma left after the last entry, so the array is valid JSON.
        Files.writeString(pack.resolve("drinks.json"), entries.deleteCharAt(entries.length() - 1) + "]}");
        game = Game.start();
    }

    private static PersonalPendingTaste pendingBread() {
        // Returns the first pending bread taste; orElseThrow fails the test if none was recorded.
        return PersonalJournalStore.pending().stream()
                .filter(value -> value.event().itemId().toString().equals("minecraft:bread"))
                .findFirst().orElseThrow();
    }

    private static void eatBread() {
        // "hunger 0" runs before every bite, so each eat command can succeed, which the "ate"
        // check confirms.
        game.run("hunger 0");
        assertTrue(game.run("eat minecraft:bread").contains("ate minecraft:bread"));
    }

    @Test
    void onlyCulinaryDrinksAreTasted() {
        TasteNetwork.changeMode(DescriptionMode.CLASSIC);
        for (String drink : new String[] {"minecraft:potion", "minecraft:milk_bucket", "minecraft:honey_bottle",
                "drasavotest:potion"}) {
            assertTrue(game.run("eat " + drink).contains("drank " + drink));
        }
        game.run("use drasavo:taste_journal");
        game.run("tick 10");
        String journal = game.run("frame");
        // Four drinks, but only two are tasted: the honey bottle and the modded potion, shown as
        // its translation key.
        assertTrue(journal.contains(" 2 tasted"), journal);
        assertTrue(journal.contains(" Honey Bottle"), journal);
        assertTrue(journal.contains(" item.drasavotest.potion"), journal);
        assertFalse(journal.contains(" Potion\n") || journal.contains(" Milk Bucket"), journal);
    }

    @Test
    void signalsWithinTwoTicksOfTheLastOneAreOneBite() {
        // Personal mode records tastes as pending entries that pendingBread reads.
        TasteNetwork.changeMode(DescriptionMode.PERSONAL);
        eatBread();
        // Each counted bite raises the event id by one, so the last assertion expects first + 2.
        long first = pendingBread().event().eventId();
        assertEquals(1, pendingBread().event().tasteCount());
        // A second bite in the same tick is inside the window.
        eatBread();
        game.run("tick 2");
        eatBread();
        // The bite two ticks later is also ignored, and it restarts the window.
        assertEquals(first, pendingBread().event().eventId(), "same tick and +2 are ignored");
        // The window runs from the last signal, ignored or not: +4 from the taste, +2 from the last.
        game.run("tick 2");
        // Four ticks after the taste but two after the ignored signal, so still ignored.
        eatBread();
        assertEquals(1, pendingBread().event().tasteCount());
        // Three ticks after the last signal is outside the window and counts.
        game.run("tick 3");
        eatBread();
        assertEquals(2, pendingBread().event().tasteCount(), "+3 counts");
        game.run("tick 3");
        eatBread();
        assertEquals(3, pendingBread().event().tasteCount());
        // Three counted bites in all, with ids first, first + 1 and first + 2.
        assertEquals(first + 2, pendingBread().event().eventId());
    }
}
