// Stand-in for androidx.media3.exoplayer.source.MediaSource: an item and the source its bytes come from.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public interface MediaSource {
    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    /** Identifies the period being loaded (the stand-in player has one per prepared item). */
    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    MediaItem getMediaItem();

    /** The stand-in player's loading path: a new source to read the item's bytes from. */
    DataSource createDataSource();
}
