// Stand-in for androidx.media3.common.MediaItem: an item is the URI it plays.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) {
        localConfiguration = new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }

    /**
     * Items are equal when their URIs are equal; media3 also compares the media id, the metadata
     * and the other configurations.
     */
    @Override public boolean equals(Object other) {
        return other instanceof MediaItem
                && localConfiguration.uri.equals(((MediaItem) other).localConfiguration.uri);
    }

    @Override public int hashCode() {
        return localConfiguration.uri.hashCode();
    }
}
