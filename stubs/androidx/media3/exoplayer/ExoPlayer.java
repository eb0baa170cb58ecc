// Stand-in for androidx.media3.exoplayer.ExoPlayer: a player built with a LoadControl and a media
// source factory. It reads its item's bytes but decodes and renders nothing (see ExoPlayerImpl).
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

public interface ExoPlayer extends Player {
    final class Builder {
        private final Context context;
        private LoadControl loadControl;
        private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            // With no factory set, this stub falls back to a progressive source only, unlike
            // media3, whose default is DefaultMediaSourceFactory, which also handles adaptive
            // formats.
            return new ExoPlayerImpl(context,
                    loadControl != null ? loadControl : new DefaultLoadControl.Builder().build(),
                    mediaSourceFactory != null ? mediaSourceFactory : new ProgressiveMediaSource.Factory(
                            new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory())));
        }
    }

    void setMediaSource(MediaSource mediaSource);
}
