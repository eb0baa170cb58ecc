package app.telvanix.player;

import java.util.List;

/** Pure guide helper for deciding what is live and what follows for a row in the listings view. */
final class GuideNowNext {
    final PlayerModels.Programme now;
    final PlayerModels.Programme next;

    private GuideNowNext(PlayerModels.Programme now, PlayerModels.Programme next) {
        this.now = now;
        this.next = next;
    }

    /**
     * The active programme is the latest-starting valid item that covers the given time; among
     * equal starts the first in list order wins.
     * The next programme is the earliest complete guide item beginning at or after the active end,
     * or at or after the given time when nothing is active.
     * This keeps Now/Next correct even when providers send entries out of sequence.
     */
    static GuideNowNext at(List<PlayerModels.Programme> schedule, long time) {
        PlayerModels.Programme now = null;
        for (PlayerModels.Programme programme : schedule) {
            // Zero-length or inverted entries are skipped; the end is exclusive, so a programme
            // ending exactly at that time is not active.
            if (programme.end > programme.start && programme.start <= time
                    && programme.end > time && (now == null || programme.start > now.start)) {
                now = programme;
            }
        }
        // Entries that begin inside the active programme are never picked as next.
        long after = now == null ? time : now.end;
        PlayerModels.Programme next = null;
        for (PlayerModels.Programme programme : schedule) {
            // Strict comparison keeps the first of equally early starts.
            if (programme.end > programme.start && programme.start >= after
                    && (next == null || programme.start < next.start)) next = programme;
        }
        return new GuideNowNext(now, next);
    }
}
