/*
 * Checks PersonalJournalStore's pending personal entries inside an activated world. It covers when
 * the retaste switch may change, how a repeat tasting merges into a pending entry, and that the
 * state is saved per world. Entries are looked up by item and stage, as requestOnRetaste(BREAD,
 * NOVICE) shows, not by event id.
 */
package dev.drasavo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.data.TasteStage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The re-taste switch of a pending personal entry and what a repeat tasting keeps. */
class PersonalJournalStoreRulesTest {
    private static final ResourceLocation BREAD = ResourceLocation.parse("minecraft:bread");
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void paths() {
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    /**
     * The id also sets the timestamp, 1000 per id. The first-taste flag is true only when the
     * count is 1.
     */
    private static PersonalTasteEvent taste(long id, int tasteCount) {
        return new PersonalTasteEvent(id, BREAD, TasteStage.NOVICE, 1, tasteCount, tasteCount == 1, false, 1000L * id);
    }

    private static PersonalPendingTaste only() {
        List<PersonalPendingTaste> pending = PersonalJournalStore.pending();
        assertEquals(1, pending.size());
        return pending.get(0);
    }

    @Test
    void theRetasteRequestCanBeTurnedOffOnlyAfterTwoFailuresAndOnAtAnyTime() throws IOException {
        PersonalJournalStore.activate("world-a");
        // This entry was never added. Turning the switch off fails because nothing is stored, yet
        // turning it on succeeds anyway.
        PersonalPendingTaste absent = new PersonalPendingTaste(taste(9, 1), 5, "", true);
        assertFalse(PersonalJournalStore.setRequestOnRetaste(absent, false), "nothing stored for the key");
        assertTrue(PersonalJournalStore.setRequestOnRetaste(absent, true));

        PersonalJournalStore.addPending(taste(1, 1));
        // A new pending entry starts with 0 attempts, no error and the switch on.
        assertEquals(new PersonalPendingTaste(taste(1, 1), 0, "", true), only());
        // The stored entry decides, not the attempts carried by the value passed in.
        assertFalse(PersonalJournalStore.setRequestOnRetaste(new PersonalPendingTaste(taste(1, 1), 2, "", true), false));
        // After one failure the switch still cannot be turned off, and it stays on.
        PersonalJournalStore.markFailure(taste(1, 1), "timeout");
        assertFalse(PersonalJournalStore.setRequestOnRetaste(only(), false));
        assertTrue(PersonalJournalStore.requestOnRetaste(BREAD, TasteStage.NOVICE));
        // The second failure reaches the two-failure threshold, so turning the switch off now
        // succeeds.
        PersonalJournalStore.markFailure(taste(1, 1), "HTTP 500");
        assertTrue(PersonalJournalStore.setRequestOnRetaste(only(), false));
        assertFalse(PersonalJournalStore.requestOnRetaste(BREAD, TasteStage.NOVICE));
        assertFalse(only().requestOnRetaste());

        // A repeat tasting replaces the event but keeps attempts, last error and the switch.
        PersonalJournalStore.addPending(taste(2, 2));
        assertEquals(new PersonalPendingTaste(taste(2, 2), 2, "HTTP 500", false), only());

        // The state is written: leaving the world and coming back reads the same entry.
        PersonalJournalStore.activate("world-b");
        assertTrue(PersonalJournalStore.pending().isEmpty());
        PersonalJournalStore.activate("world-a");
        assertEquals(new PersonalPendingTaste(taste(2, 2), 2, "HTTP 500", false), only());

        // Turning the switch back on is allowed whatever the attempt count.
        assertTrue(PersonalJournalStore.setRequestOnRetaste(only(), true));
        assertTrue(PersonalJournalStore.requestOnRetaste(BREAD, TasteStage.NOVICE));
    }
}
