// Stand-in for androidx.media3.exoplayer.DefaultLoadControl: loads while the buffer is under its
// minimum duration, stops at its maximum duration or at the target byte size, and starts playback
// once the start (or after-rebuffer) duration is buffered.
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_MIN_BUFFER_MS = 50_000;
    public static final int DEFAULT_MAX_BUFFER_MS = 50_000;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2_500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;
    /** With no renderers to size it by, the target is 200 default segments. */
    private static final int TARGET_BUFFER_BYTES = 200 * C.DEFAULT_BUFFER_SEGMENT_SIZE;

    public static final class Builder {
        private DefaultAllocator allocator;
        private int minBufferMs = DEFAULT_MIN_BUFFER_MS;
        private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;
        private int bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        private int bufferForPlaybackAfterRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;

        public Builder setAllocator(DefaultAllocator allocator) {
            this.allocator = allocator;
            return this;
        }

        /**
         * This setter stores whatever it gets, unlike media3, which rejects inconsistent durations
         * (say a maximum below the minimum) with IllegalArgumentException.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(allocator != null ? allocator : new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                    minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        }
    }

    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private boolean loading;

    private DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                               int bufferForPlaybackAfterRebufferMs) {
        this.allocator = allocator;
        this.minBufferUs = minBufferMs * 1000L;
        this.maxBufferUs = maxBufferMs * 1000L;
        this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
    }

    /**
     * The allocator is reset here too, while media3 keeps its segments when prepared and resets it
     * only on stop and release.
     */
    @Override public void onPrepared() {
        reset();
    }

    @Override public void onTracksSelected(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, Renderer[] renderers,
                                           TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        allocator.setTargetBufferSize(TARGET_BUFFER_BYTES);
    }

    @Override public void onStopped() {
        reset();
    }

    @Override public void onReleased() {
        reset();
    }

    private void reset() {
        loading = false;
        allocator.reset();
    }

    @Override public Allocator getAllocator() {
        return allocator;
    }

    @Override public long getBackBufferDurationUs() {
        return 0;
    }

    @Override public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    /**
     * playbackSpeed is ignored here, whereas media3 scales the minimum buffer for speeds above 1.
     */
    @Override public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        boolean full = allocator.getTotalBytesAllocated() >= TARGET_BUFFER_BYTES;
        // Under the minimum (never below half a second) loading goes on until the bytes run out;
        // between minimum and maximum the last decision holds.
        if (bufferedDurationUs < Math.max(minBufferUs, 500_000)) loading = !full;
        else if (bufferedDurationUs >= maxBufferUs || full) loading = false;
        return loading;
    }

    /**
     * playbackSpeed is ignored here, while media3 first converts the buffered duration to playout
     * time at that speed.
     */
    @Override public boolean shouldStartPlayback(Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs,
                                                 float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        long needed = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        if (targetLiveOffsetUs != C.TIME_UNSET) needed = Math.min(targetLiveOffsetUs / 2, needed);
        return needed <= 0 || bufferedDurationUs >= needed || allocator.getTotalBytesAllocated() >= TARGET_BUFFER_BYTES;
    }
}
