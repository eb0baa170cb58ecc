/*
 * Plain mutable data holders for playlists, channels, guide programmes, on-demand details, a saved
 * snapshot and recordings, with no behaviour of their own. Most fields start with a non-null
 * default, so a new object, or one Gson reads from JSON that omits a field, has usable values.
 * Channel.replayOrigin and Recording.channel start as null. Fields marked transient are skipped by
 * Gson, which PlaylistMerge also uses to copy Playlist objects and convert them to its shared
 * records by field name.
 */
package app.telvanix.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayerModels {
    private PlayerModels() {
    }

    public static final class Playlist {
        // Stable local identity.
        public String id = UUID.randomUUID().toString();
        public String name = "Playlist";
        /**
         * PlaylistMerge only shares kinds m3u, xtream and stalker, with an http or https url. It
         * compares every connection field here except id and updatedAt.
         */
        public String kind = "m3u";
        public String url = "";
        public String username = "";
        public String password = "";
        public String mac = "";
        public String epgUrl = "";
        public String guideRegions = "uk_us";
        /**
         * The shared-playlist check accepts values from -1440 to 1440.
         */
        public int epgOffsetMinutes = 0;
        public long updatedAt = 0;
    }

    public static final class Channel {
        public String id = "";
        public String playlistId = "";
        public String title = "";
        public String group = "";
        public String url = "";
        public String logo = "";
        public String epgId = "";
        public String kind = "live";
        public String description = "";
        public String providerId = "";
        public String catchupType = "";
        public String catchupSource = "";
        public int catchupDays = 0;
        public String catchupTimezone = "UTC";
        public double catchupCorrectionHours = 0;
        /**
         * Insertion-ordered and never null by default, so callers can add headers without a null
         * check.
         */
        public Map<String, String> headers = new LinkedHashMap<>();

        /**
         * Gson leaves both replay fields out when writing and reading, so they are lost on any
         * JSON copy.
         */
        public transient String replayKey = "";
        public transient Channel replayOrigin;
    }

    public static final class Programme {
        public String channelId = "";
        public String title = "";
        public String description = "";
        public long start = 0;
        public long end = 0;
    }

    public static final class VodDetails {
        public String title = "";
        public String plot = "";
        public String genre = "";
        public String year = "";
        public String duration = "";
        public String rating = "";
        public String cast = "";
        public String director = "";
        public String trailer = "";
        public String poster = "";
    }

    public static final class Snapshot {
        public int version = 1;
        public List<Playlist> playlists = new ArrayList<>();
        public List<Channel> channels = new ArrayList<>();
        public List<Programme> programmes = new ArrayList<>();
        public List<String> favourites = new ArrayList<>();
        public List<String> hidden = new ArrayList<>();
        public List<String> history = new ArrayList<>();
        /**
         * Keys keep their insertion order, and values are boxed Long.
         */
        public Map<String, Long> positions = new LinkedHashMap<>();

        // Not serialized; marks a compact snapshot used only at startup.
        transient boolean startupOnly;
    }

    /**
     * Each new object gets its own random id; status starts as "scheduled".
     */
    public static final class Recording {
        public String ownerScope = "";
        public String id = UUID.randomUUID().toString();
        public String title = "";
        public String path = "";
        public String status = "scheduled";
        public String error = "";
        public long start = 0;
        public long end = 0;
        public long bytes = 0;
        // Source channel of the recording; may be null.
        public Channel channel;
    }
}
