/*
 * Merges the device's local playlist connections with a shared remote playlist document, using
 * revision numbers so that concurrent writers are detected. synchronize first loads the saved
 * State and finishes any leftover Journal through recover. It then makes up to three attempts.
 * Each attempt reads the local playlists, fetches the remote document, plans a merge and saves the
 * pending index. Next it writes the desired list to the remote against the fetched revision, then
 * journals the before, after and acknowledged values before applying them locally. The account is
 * checked again between the network and storage steps, so an account switch stops the run.
 */
package app.telvanix.player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlaylistSynchronizer {
    interface Remote {
        PlaylistMerge.Document fetch() throws IOException;
        /**
         * synchronize passes the fetched revision and requires the returned document to carry
         * exactly one revision more. A Conflict thrown from here is treated as a lost race and
         * leads to another attempt.
         */
        PlaylistMerge.Document put(long expectedRevision, List<PlaylistMerge.Record> playlists) throws IOException;
        /**
         * Returning false makes every requireCurrentAccount check throw, which ends recovery or
         * synchronization at that point.
         */
        boolean current();
        String accountId();
    }

    interface Local {
        List<PlayerModels.Playlist> connections();
        /**
         * Used as a compare-and-set. A false result means the local connections no longer equal
         * expected, and both callers treat that as a concurrent local change.
         */
        boolean apply(List<PlayerModels.Playlist> expected, List<PlayerModels.Playlist> replacement);
    }

    interface Storage {
        State read() throws IOException;
        void write(State state) throws IOException;
    }

    /**
     * Persisted between runs through Storage. state() accepts it only with version 1, a non-null
     * index and link map holding at most 500 links, and an index that belongs to the current
     * remote account.
     */
    static final class State {
        int version = 1;
        PlaylistMerge.Index index;
        Journal journal;
    }

    /**
     * Written to storage before the local apply, so recover can finish the work after a crash
     * between the remote accept and the local change. acknowledged becomes the index once the
     * local playlists equal after.
     */
    static final class Journal {
        List<PlayerModels.Playlist> before;
        List<PlayerModels.Playlist> after;
        PlaylistMerge.Index acknowledged;
        PlaylistMerge.Document accepted;
    }

    /**
     * Caught only around Remote.put in synchronize, where it starts another attempt instead of
     * failing the sync.
     */
    static final class Conflict extends IOException {
        Conflict() { super("Playlists changed on another device."); }
    }

    private final Storage storage;
    private final Local local;
    private final Remote remote;

    PlaylistSynchronizer(Storage storage, Local local, Remote remote) {
        this.storage = storage;
        this.local = local;
        this.remote = remote;
    }

    private void requireCurrentAccount() throws IOException {
        if (!remote.current()) throw new IOException("The account changed. Playlist sharing was cancelled.");
    }

    /**
     * With nothing stored, a new state bound to the current account is created. That new state
     * still goes through the same validation as a stored one.
     */
    private State state() throws IOException {
        State state = storage.read();
        if (state == null) {
            state = new State();
            state.index = new PlaylistMerge.Index();
            state.index.accountId = remote.accountId();
        }
        if (state.version != 1 || state.index == null || state.index.links == null
            || state.index.links.size() > 500 || !remote.accountId().equals(state.index.accountId)) {
            throw new IOException("Saved playlist sharing state could not be opened. Local playlists were retained.");
        }
        return state;
    }

    void recover() throws IOException {
        recover(state());
    }

    /**
     * There are three cases. If the local list already equals after, only the index swap remains.
     * If it still equals before, the apply is replayed. Otherwise the current local list is merged
     * again against the accepted remote document.
     */
    private void recover(State state) throws IOException {
        if (state.journal == null) return;
        requireCurrentAccount();
        Journal journal = state.journal;
        if (journal.before == null || journal.after == null || journal.acknowledged == null
            || journal.accepted == null
            || !remote.accountId().equals(journal.acknowledged.accountId)) {
            throw new IOException("Saved playlist sharing transaction is damaged. Local playlists were retained.");
        }
        List<PlayerModels.Playlist> current = local.connections();
        if (!PlaylistMerge.sameConnections(current, journal.after)) {
            if (PlaylistMerge.sameConnections(current, journal.before)) {
                // Uses the same compare-and-set as synchronize. A concurrent edit between the
                // check and the apply makes this throw, and the journal stays stored for the next
                // try.
                if (!local.apply(journal.before, journal.after)) {
                    throw new IOException("Playlists changed during recovery. We will retry.");
                }
            } else {
                PlaylistMerge.Plan plan;
                try {
                    // Uses the pre-journal index, so the merge sees the local edits made since the
                    // journal was written as new local changes.
                    plan = PlaylistMerge.plan(state.index, current, journal.accepted);
                } catch (RuntimeException impossible) {
                    throw new IOException("Playlist recovery could not be merged safely.", impossible);
                }
                if (!local.apply(current, plan.localAfter)) {
                    throw new IOException("Playlists changed during recovery. We will retry.");
                }
                // Folds links created by the recovery plan into the acknowledged index. An
                // existing entry is replaced only when its shared id differs, so entries that
                // already agree stay unchanged.
                for (PlaylistMerge.Link link : plan.pending.links.values()) {
                    PlaylistMerge.Link saved = journal.acknowledged.links.get(link.localId);
                    if (saved == null || !saved.sharedId.equals(link.sharedId)) journal.acknowledged.links.put(link.localId, link);
                }
            }
        }
        // The index swap and the journal removal go out in a single write. If that write fails,
        // the journal remains and the next recover repeats the same checks.
        state.index = journal.acknowledged;
        state.journal = null;
        storage.write(state);
    }

    /**
     * Returns the shareable playlists that the local apply introduced or altered. It throws
     * IOException when the account changes, the merge fails, the remote reply does not match, or
     * three attempts are used up.
     */
    List<PlayerModels.Playlist> synchronize() throws IOException {
        State state = state();
        recover(state);
        for (int attempt = 0; attempt < 3; attempt++) {
            requireCurrentAccount();
            List<PlayerModels.Playlist> before = local.connections();
            PlaylistMerge.Document remoteDocument = remote.fetch();
            requireCurrentAccount();
            PlaylistMerge.Plan plan;
            try {
                plan = PlaylistMerge.plan(state.index, before, remoteDocument);
            } catch (RuntimeException impossible) {
                throw new IOException("Playlists could not be merged safely. Local data was retained.", impossible);
            }
            // The pending index is saved before the remote write, so links created by this plan
            // are kept even if the put or a later step fails.
            state.index = plan.pending;
            storage.write(state);
            requireCurrentAccount();
            PlaylistMerge.Document accepted = remoteDocument;
            if (plan.writeRequired) {
                try {
                    // For example, a fetched revision of 41 must come back as 42. Any other number
                    // aborts the sync instead of retrying.
                    long expected = remoteDocument.revision + 1L;
                    accepted = remote.put(remoteDocument.revision, plan.desired);
                    if (accepted.revision != expected) throw new IOException("Invalid playlist sharing revision.");
                } catch (Conflict conflict) {
                    // A conflict leaves the pending index saved. The next attempt re-reads both
                    // sides and plans again from it.
                    continue;
                }
            }
            requireCurrentAccount();
            // When no write was needed, accepted is the fetched document itself, so this also
            // checks that the remote already equals the desired list.
            if (!remote.accountId().equals(accepted.accountId)
                || !PlaylistMerge.encode(accepted.playlists).equals(PlaylistMerge.encode(plan.desired))) {
                throw new IOException("Playlist sharing was not confirmed. Local data was retained.");
            }
            Journal journal = new Journal();
            journal.before = plan.localBefore;
            journal.after = plan.localAfter;
            journal.acknowledged = plan.acknowledged(accepted.revision);
            journal.accepted = accepted;
            state.journal = journal;
            // The journal must be stored before local.apply. Otherwise a crash after the remote
            // accepted the change would leave nothing to reconcile the local side.
            storage.write(state);
            if (local.apply(journal.before, journal.after)) {
                state.index = journal.acknowledged;
                state.journal = null;
                storage.write(state);
                // A playlist counts as changed when it is shareable and either has an updatedAt of
                // 0 or differs from the playlist with the same id read at the start of this
                // attempt.
                Map<String, PlayerModels.Playlist> previous = new HashMap<>();
                for (PlayerModels.Playlist playlist : before) previous.put(playlist.id, playlist);
                List<PlayerModels.Playlist> changed = new ArrayList<>();
                for (PlayerModels.Playlist playlist : journal.after) {
                    if (PlaylistMerge.shareable(playlist) && (
                        playlist.updatedAt == 0L
                        || !PlaylistMerge.same(previous.get(playlist.id), playlist))) changed.add(playlist);
                }
                return changed;
            }
            // The local list changed after it was read. The journal is dropped while the pending
            // index stays, and the next attempt merges against the now-updated remote document.
            state.journal = null;
            storage.write(state);
        }
        // Reached after three attempts that each ended in a Conflict or a failed local apply.
        throw new IOException("Playlists are changing on another device. Sharing will retry shortly.");
    }
}
