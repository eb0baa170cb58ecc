/*
 * Enforces a fixed free-space reserve before and during offline copies, throwing IOException with
 * a user-facing message instead of returning a result. existing is only used to reject sizes whose
 * sum would overflow.
 */
package app.telvanix.player;

import java.io.IOException;

/** Deterministic storage boundary used before and during offline copies. */
final class OfflineStoragePolicy {
    static final long RESERVE = 512L * 1024 * 1024;

    static void check(long existing, long increment, long available) throws IOException {
        if (existing < 0 || increment < 0 || increment > Long.MAX_VALUE - existing)
            throw new IOException("The video size is invalid.");
        // Rejects when the write would leave less than RESERVE free; e.g. 600 MB available allows
        // at most 88 MB more.
        if (available < RESERVE || increment > available - RESERVE)
            throw new IOException("There is not enough free space. "
                    + "TelvaNix keeps 512 MB free on your phone.");
    }
}
