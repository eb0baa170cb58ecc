// Stand-in for androidx.media3.exoplayer.LoadControl, in the form of media3 1.1 to 1.3: the player
// asks it whether to keep loading and when to start playing.
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

public interface LoadControl {
    void onPrepared();
    void onTracksSelected(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, Renderer[] renderers,
                          TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections);
    void onStopped();
    void onReleased();
    Allocator getAllocator();
    long getBackBufferDurationUs();
    boolean retainBackBufferFromKeyframe();
    boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed);
    boolean shouldStartPlayback(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs,
                                float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs);
}
