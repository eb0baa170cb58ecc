/*
 * Backoff counter for live reconnects: ended returns delays of 1, 3 and 10 s, then -1, and the
 * count resets once a ready span has lasted 30 s.
 */
package app.telvanix.player;

final class LiveRecoveryPolicy {
    private static final long STABLE_PLAYBACK_MS = 30_000;
    private static final long[] DELAYS_MS = {1_000, 3_000, 10_000};
    private int attempts;
    private long readySinceMs = -1;

    void ready(long nowMs) {
        // Keeps the earliest ready time, so repeated calls don't restart the span.
        if (readySinceMs < 0) readySinceMs = nowMs;
    }

    void notReady() { readySinceMs = -1; }

    void notReady(long nowMs) {
        if (readySinceMs >= 0 && nowMs - readySinceMs >= STABLE_PLAYBACK_MS) attempts = 0;
        notReady();
    }

    long ended(long nowMs) {
        // For example, ready at 0 and ended at 31000 resets attempts, returns 1000 and leaves
        // attempts at 1.
        if (readySinceMs >= 0 && nowMs - readySinceMs >= STABLE_PLAYBACK_MS) attempts = 0;
        readySinceMs = -1;
        if (attempts >= DELAYS_MS.length) return -1;
        return DELAYS_MS[attempts++];
    }

    int attempts() { return attempts; }
}
