/*
 * Saves favourites, history and resume positions with a playlist epoch, and restores them into a
 * snapshot only when the epoch still matches. capture copies the lists from a snapshot and keeps
 * the episode channels they refer to, so those episodes can be recreated after a playlist reload.
 * merge validates the saved data, re-adds saved episodes whose playlist still exists, and then
 * drops any id that no longer names a channel.
 */
package app.telvanix.player;

import java.io.IOException;

/** Favourites, history and resume positions.  Saved state is only merged
 * back when its playlist epoch matches the current one. */
final class PersonalState {
    int version = 1;
    String epoch = "";
    java.util.List<String> favourites = new java.util.ArrayList<>();
    java.util.List<String> history = new java.util.ArrayList<>();
    java.util.Map<String, Long> positions = new java.util.LinkedHashMap<>();
    /** Episodes referenced by favourites, history or resume positions. */
    java.util.List<PlayerModels.Channel> episodes = new java.util.ArrayList<>();

    /**
     * Ids in ephemeral are still kept in the lists; only their episode channels are left out of
     * the saved copy.
     */
    static PersonalState capture(PlayerModels.Snapshot s, String epoch,
            java.util.Set<String> ephemeral) {
        PersonalState p = new PersonalState();
        p.epoch = epoch;
        p.favourites.addAll(s.favourites);
        p.history.addAll(s.history);
        p.positions.putAll(s.positions);
        java.util.Set<String> wanted = new java.util.HashSet<>(p.favourites);
        wanted.addAll(p.history);
        wanted.addAll(p.positions.keySet());
        for (PlayerModels.Channel c : s.channels)
            if ("episode".equals(c.kind) && wanted.contains(c.id) && !ephemeral.contains(c.id))
                p.episodes.add(c);
        return p;
    }

    // Validates the saved state and merges it into the snapshot; returns false
    // when the saved epoch differs from the current one.
    boolean merge(PlayerModels.Snapshot s, String currentEpoch) throws IOException {
        // Objects.equals also matches when both epochs are null; on a mismatch the snapshot is
        // left unchanged.
        if (!java.util.Objects.equals(epoch, currentEpoch)) return false;
        // Bounds checks run before any per-item validation, so oversized saved lists are rejected
        // without being scanned.
        if (version != 1 || favourites == null || history == null || positions == null
                || episodes == null || favourites.size() > 200_000 || history.size() > 300
                || positions.size() > 200_000 || episodes.size() > 200_000)
            throw new IOException("Invalid saved personal state");
        for (String id : favourites) validId(id);
        for (String id : history) validId(id);
        for (java.util.Map.Entry<String, Long> entry : positions.entrySet()) {
            validId(entry.getKey());
            if (entry.getValue() == null || entry.getValue() < 0)
                throw new IOException("Invalid saved resume position");
        }
        // known starts as the snapshot's channel ids and grows with each restored episode, so
        // later filtering keeps ids that only exist through a saved episode.
        java.util.Set<String> known = new java.util.HashSet<>();
        java.util.Set<String> playlists = new java.util.HashSet<>();
        java.util.Set<String> targets = new java.util.HashSet<>(favourites);
        for (PlayerModels.Channel c : s.channels) known.add(c.id);
        for (PlayerModels.Playlist p : s.playlists) playlists.add(p.id);
        targets.addAll(history); targets.addAll(positions.keySet());
        for (PlayerModels.Channel episode : episodes) {
            if (episode == null || !"episode".equals(episode.kind))
                throw new IOException("Invalid saved episode");
            validId(episode.id); validId(episode.playlistId);
            // An episode is restored only when its playlist is present, something still refers to
            // it, and add returns true, which skips ids already known or repeated.
            if (playlists.contains(episode.playlistId)
                    && targets.contains(episode.id) && known.add(episode.id))
                s.channels.add(episode);
        }
        // Replacing the lists drops ids whose channel vanished from the reloaded playlists.
        s.favourites = retain(favourites, known);
        s.history = retain(history, known);
        s.positions = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, Long> e : positions.entrySet())
            if (known.contains(e.getKey())) s.positions.put(e.getKey(), e.getValue());
        return true;
    }

    /**
     * Keeps first occurrences in order and removes duplicates, e.g. ["a","b","a","x"] with known
     * {a,b} gives ["a","b"].
     */
    private static java.util.List<String> retain(java.util.List<String> ids, java.util.Set<String> known) {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (String id : ids) if (known.contains(id)) out.add(id);
        return new java.util.ArrayList<>(out);
    }
    private static void validId(String id) throws IOException {
        // Ids must be 1 to 128 characters from letters, digits and . _ : -.
        if (id == null || !id.matches("[A-Za-z0-9._:-]{1,128}"))
            throw new IOException("Invalid saved personal identity");
    }
}
