/*
 * Reports a stall once live buffering has held at most 500 ms buffered with an unchanged position
 * for 15 s, and any position change restarts the timer.
 */
package app.telvanix.player;

final class LiveStallPolicy {
    static final long TIMEOUT_MS = 15_000;
    private long sinceMs = -1;
    private long lastPositionMs = -1;

    boolean stalled(long nowMs, long positionMs, long bufferedMs, boolean live, boolean buffering) {
        if (!live || !buffering || bufferedMs > 500 || bufferedMs < 0 || positionMs < 0) {
            reset();
            return false;
        }
        // A clock that moves backwards also restarts timing.
        if (sinceMs < 0 || positionMs != lastPositionMs || nowMs < sinceMs) {
            sinceMs = nowMs;
            lastPositionMs = positionMs;
        }
        return nowMs - sinceMs >= TIMEOUT_MS;
    }

    void reset() {
        sinceMs = -1;
        lastPositionMs = -1;
    }
}
