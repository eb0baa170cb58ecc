package app.telvanix.player;

/** Tracks the remaining trial time against a short playback lease. */
final class TrialLease {
    static final long MAX_LEASE_MS = 10_000L;
    static final long MAX_TRIAL_MS = 1_800_000L;

    private long deadline;
    private long remaining;
    private long observed;
    private boolean playing;

    void accept(long requested, long received, long remainingMs, boolean isPlaying,
                long sent, long now) {
        // Out-of-range values are rejected. The lease length is received minus requested, capped
        // at 10 s and counted from sent. For example, 1000 and 4000 give sent + 3000. A response
        // that is not playing gives no lease.
        if (remainingMs < 0 || remainingMs > MAX_TRIAL_MS
                || requested < 0 || received < 0 || sent < 0 || now < sent) {
            throw new IllegalArgumentException("Invalid trial response");
        }
        long round = isPlaying && received > requested ? Math.min(MAX_LEASE_MS, received - requested) : 0;
        deadline = sent + round;
        observed = sent;
        remaining = remainingMs;
        playing = isPlaying;
    }

    boolean valid(long now) { return playing && now >= observed && now < deadline; }

    /** Remaining trial time, less any playback since the last observation. */
    long remaining(long now) {
        // Time played since the last observation is subtracted, and the result never goes below
        // zero.
        long displayed = playing ? Math.max(0, now - observed) : 0;
        return Math.max(0, remaining - displayed);
    }

    void clear() { deadline = 0; playing = false; }

    /** Freezes the remaining allowance at the given time. */
    void pause(long now) {
        remaining = remaining(now);
        observed = now;
        playing = false;
        deadline = 0;
    }
}
