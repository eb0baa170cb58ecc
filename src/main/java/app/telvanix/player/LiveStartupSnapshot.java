/*
 * Builds a copy of a snapshot limited to channels whose kind is "live", keeping the version and
 * playlists. Favourites, hidden ids, history and positions are kept only for those channel ids, in
 * source order. supports returns true only for the names "Live TV" and "Multi-view".
 */
package app.telvanix.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class LiveStartupSnapshot {
    private LiveStartupSnapshot() {}
    static PlayerModels.Snapshot from(PlayerModels.Snapshot source) {
        PlayerModels.Snapshot live = new PlayerModels.Snapshot();
        live.version = source.version;
        // Playlists are copied into a new list without filtering.
        live.playlists = new ArrayList<>(source.playlists);
        Set<String> ids = new HashSet<>();
        for (PlayerModels.Channel channel : source.channels) if ("live".equals(channel.kind)) {
            live.channels.add(channel); ids.add(channel.id);
        }
        for (String id : source.favourites) if (ids.contains(id)) live.favourites.add(id);
        for (String id : source.hidden) if (ids.contains(id)) live.hidden.add(id);
        for (String id : source.history) if (ids.contains(id)) live.history.add(id);
        // Saved positions are kept only for live channel ids.
        for (Map.Entry<String, Long> item : source.positions.entrySet()) if (ids.contains(item.getKey())) live.positions.put(item.getKey(), item.getValue());
        return live;
    }
    static boolean supports(String name) { return "Live TV".equals(name) || "Multi-view".equals(name); }
}
