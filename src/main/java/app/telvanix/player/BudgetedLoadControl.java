/*
 * Wraps Media3's DefaultLoadControl and adds a veto from a shared PlaybackBufferBudget over both
 * loading and playback start. The delegate is built on this class's own allocator. That
 * allocator's byte count is what the budget slot reads, and the slot's callback shrinks the
 * allocator's target size and trims it. The slot is registered on the first onPrepared, kept
 * through stop and prepare cycles, and released in onReleased. Until prepare and registration have
 * happened, both decision methods answer false.
 */
package app.telvanix.player;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

final class BudgetedLoadControl implements LoadControl {
    private final PlaybackBufferBudget budget;
    /**
     * Passed to the delegate in the constructor, so the bytes the budget measures are the bytes
     * the delegate buffers.
     */
    private final DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
    private final DefaultLoadControl delegate;
    /**
     * Null until the first onPrepared, and null again after onReleased.
     */
    private PlaybackBufferBudget.Slot slot;
    private boolean prepared;

    BudgetedLoadControl(PlaybackBufferBudget budget, int minimumMs, int maximumMs, int startMs, int rebufferMs) {
        this.budget = budget;
        delegate = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(minimumMs, maximumMs, startMs, rebufferMs)
                .build();
    }

    @Override public void onPrepared() {
        delegate.onPrepared();
        prepared = true;
        // Registers only once per player lifetime. A re-prepare after onStopped reuses the slot
        // and only asks it for a fresh decision.
        if (slot == null) {
            slot = budget.register(allocator::getTotalBytesAllocated,
                    bytes -> {
                        allocator.setTargetBufferSize(bytes);
                        allocator.trim();
                    });
        } else {
            slot.decision();
        }
    }

    @Override public void onTracksSelected(Timeline timeline,
                                           MediaSource.MediaPeriodId period,
                                           Renderer[] renderers,
                                           TrackGroupArray tracks,
                                           ExoTrackSelection[] selections) {
        // The delegate sizes its buffer for the new tracks first, then the slot is consulted.
        delegate.onTracksSelected(timeline, period, renderers, tracks, selections);
        if (slot != null) slot.decision();
    }

    @Override public void onStopped() {
        // Makes loading and start return false until the next onPrepared. The slot is kept.
        prepared = false;
        delegate.onStopped();
    }

    @Override public void onReleased() {
        prepared = false;
        try {
            delegate.onReleased();
        } finally {
            if (slot != null) {
                slot.release();
                slot = null;
            }
        }
    }

    @Override public Allocator getAllocator() { return allocator; }
    @Override public long getBackBufferDurationUs() { return delegate.getBackBufferDurationUs(); }
    @Override public boolean retainBackBufferFromKeyframe() { return delegate.retainBackBufferFromKeyframe(); }

    @Override public boolean shouldContinueLoading(long playbackPositionUs,
                                                   long bufferedDurationUs,
                                                   float playbackSpeed) {
        if (!prepared || slot == null) return false;
        // The delegate is asked first and on every call, even when the budget will refuse. Loading
        // continues only if both agree.
        boolean delegateContinues = delegate.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
        return slot.decision().canLoad && delegateContinues;
    }

    @Override public boolean shouldStartPlayback(Timeline timeline,
                                                 MediaSource.MediaPeriodId period,
                                                 long bufferedDurationUs,
                                                 float playbackSpeed,
                                                 boolean rebuffering,
                                                 long targetLiveOffsetUs) {
        if (!prepared || slot == null) return false;
        boolean delegateStarts = delegate.shouldStartPlayback(timeline, period, bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
        // Hands the delegate's answer and the buffered duration to the budget decision, which
        // makes the final choice.
        return slot.decision().canStart(bufferedDurationUs, delegateStarts);
    }
}
