/*
 * Holds one immutable pending tasting: its event, how many attempts have failed, the latest error
 * and whether eating it again should request generation. Negative attempts become 0 and the error
 * is stripped, with null becoming empty. Each change returns a new copy.
 */
package dev.drasavo.client;

import dev.drasavo.data.PersonalTasteEvent;

public record PersonalPendingTaste(PersonalTasteEvent event, int attempts,
        String lastError, boolean requestOnRetaste) {
    public PersonalPendingTaste {
        attempts = Math.max(0, attempts);
        lastError = lastError == null ? "" : lastError.strip();
    }

    public PersonalPendingTaste failed(String error) {
        return new PersonalPendingTaste(event, attempts + 1, error, requestOnRetaste);
    }

    public PersonalPendingTaste withRequestOnRetaste(boolean requestOnRetaste) {
        return new PersonalPendingTaste(event, attempts, lastError, requestOnRetaste);
    }
}
