// Stand-in for the player that media3's ExoPlayer.Builder builds. Nothing is decoded or rendered:
// prepare opens the item's DataSource on a loader thread, which reads it into the LoadControl's
// allocator for as long as the LoadControl asks for more. A playback thread counts media time
// against what is buffered and moves IDLE, BUFFERING, READY and ENDED; a source that fails to open
// or read ends in onPlayerError, and a buffer that the LoadControl neither fills nor starts fails
// as media3 does when playback is stuck. Listeners hear of it on the application looper.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocation;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ExoPlayerImpl implements ExoPlayer {
    /** No decoder measures the stream, so media time is counted at a nominal 2 Mbit/s. */
    private static final long BYTES_PER_SECOND = 256 * 1024;
    private static final long STUCK_BUFFERING_NS = 4_000_000_000L;
    private static final long TICK_MS = 10;
    /**
     * A fixed set, unlike media3's, which offers more commands, such as seeking within the item,
     * and updates them with the playlist and state.
     */
    private static final Commands COMMANDS = new Commands.Builder()
            .add(COMMAND_PLAY_PAUSE).add(COMMAND_PREPARE).add(COMMAND_SEEK_TO_DEFAULT_POSITION)
            .add(COMMAND_SEEK_TO_PREVIOUS).add(COMMAND_GET_CURRENT_MEDIA_ITEM).add(COMMAND_SET_MEDIA_ITEM)
            .add(COMMAND_RELEASE).build();

    private final Handler application;
    private final LoadControl loadControl;
    private final MediaSource.Factory mediaSourceFactory;
    private final ScheduledExecutorService playback = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "ExoPlayer:Playback");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private Run run;
    /** Where the next pass starts, in media time. */
    private long startUs;
    private int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private boolean playing;
    private PlaybackException error;
    private boolean released;

    ExoPlayerImpl(Context context, LoadControl loadControl, MediaSource.Factory mediaSourceFactory) {
        Looper looper = Looper.myLooper();
        application = new Handler(looper != null ? looper : context.getMainLooper());
        this.loadControl = loadControl;
        this.mediaSourceFactory = mediaSourceFactory;
    }

    @Override public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override public void setMediaItem(MediaItem mediaItem) {
        // No onMediaItemTransition or onTimelineChanged follows here, unlike media3.
        setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
    }

    @Override public void setMediaSource(MediaSource mediaSource) {
        source = mediaSource;
        startUs = 0;
        restart();
    }

    @Override public MediaItem getCurrentMediaItem() {
        return source == null ? null : source.getMediaItem();
    }

    @Override public void prepare() {
        if (released || state != STATE_IDLE) return;
        error = null;
        playback.execute(loadControl::onPrepared);
        if (source == null) {
            setState(STATE_ENDED);
            return;
        }
        startRun();
        setState(STATE_BUFFERING);
    }

    /** A new item or a seek starts reading again from its start position, unless the player is idle. */
    private void restart() {
        if (run != null) run.finish();
        run = null;
        if (released || state == STATE_IDLE) return;
        if (source == null) {
            setState(STATE_ENDED);
            return;
        }
        startRun();
        setState(STATE_BUFFERING);
    }

    private void startRun() {
        if (run != null) run.finish();
        run = new Run(source, startUs);
        playback.execute(run::start);
    }

    @Override public void play() {
        setPlayWhenReady(true);
    }

    @Override public void pause() {
        setPlayWhenReady(false);
    }

    @Override public void setPlayWhenReady(boolean value) {
        if (released || playWhenReady == value) return;
        playWhenReady = value;
        for (Listener listener : listeners) listener.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        updatePlaying();
    }

    @Override public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override public int getPlaybackState() {
        return state;
    }

    @Override public PlaybackException getPlayerError() {
        return error;
    }

    @Override public boolean isPlaying() {
        return playing;
    }

    @Override public long getCurrentPosition() {
        return run == null ? 0 : run.positionUs / 1000;
    }

    @Override public long getTotalBufferedDuration() {
        return run == null ? 0 : run.bufferedUs / 1000;
    }

    /**
     * Always UNKNOWN here, as nothing is decoded; media3 reports the size of the decoded video
     * once known.
     */
    @Override public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override public boolean isCommandAvailable(int command) {
        return getAvailableCommands().contains(command);
    }

    @Override public Commands getAvailableCommands() {
        return COMMANDS;
    }

    /** The playlist holds one item: there is nothing before or after it. */
    @Override public boolean hasNextMediaItem() {
        return false;
    }

    @Override public boolean hasPreviousMediaItem() {
        return false;
    }

    @Override public void seekToDefaultPosition() {
        seekTo(0);
    }

    /** Reading starts again at the byte that the nominal rate puts at that time. */
    @Override public void seekTo(long positionMs) {
        // No onPositionDiscontinuity is sent here, unlike media3, which reports a seek to its
        // listeners.
        startUs = Math.max(0, positionMs) * 1000;
        restart();
    }

    @Override public void seekToNext() {
    }

    @Override public void seekToNextMediaItem() {
    }

    /** With no previous item, previous goes back to the start of this one. */
    @Override public void seekToPrevious() {
        seekToDefaultPosition();
    }

    @Override public void seekToPreviousMediaItem() {
    }

    @Override public void release() {
        if (released) return;
        released = true;
        if (run != null) run.finish();
        run = null;
        state = STATE_IDLE;
        playing = false;
        listeners.clear();
        playback.execute(loadControl::onReleased);
        playback.shutdown();
    }

    private void setState(int value) {
        if (state == value) return;
        state = value;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(value);
        updatePlaying();
    }

    private void updatePlaying() {
        boolean value = playWhenReady && state == STATE_READY;
        if (playing == value) return;
        playing = value;
        for (Listener listener : listeners) listener.onIsPlayingChanged(value);
    }

    private record Chunk(Allocation allocation, int size) {
    }

    /** One pass over the current item, from prepare, a new item or a seek until it ends or fails. */
    private final class Run implements Runnable {
        private final MediaSource source;
        private final long startUs;
        private final Timeline timeline = new Timeline();
        private final MediaSource.MediaPeriodId period = new MediaSource.MediaPeriodId(new Object());
        private final Allocator allocator = loadControl.getAllocator();
        // Shared by the loader and playback threads, guarded by this.
        private final ArrayDeque<Chunk> chunks = new ArrayDeque<>();
        private long loadedBytes;
        private long releasedBytes;
        private boolean inputEnded;
        private boolean wantLoad;
        private boolean finished;
        private Exception failure;
        // Playback thread only.
        private long position;
        private boolean ready;
        private boolean rebuffering;
        private long lastNs;
        private long stuckSinceNs = -1;
        volatile long positionUs;
        volatile long bufferedUs;

        Run(MediaSource source, long startUs) {
            this.source = source;
            this.startUs = startUs;
            position = startUs;
            positionUs = startUs;
        }

        void start() {
            synchronized (this) {
                if (finished) return;
            }
            loadControl.onTracksSelected(timeline, period, new Renderer[0], TrackGroupArray.EMPTY, new ExoTrackSelection[0]);
            Thread loader = new Thread(this::load, "ExoPlayer:Loader");
            loader.setDaemon(true);
            loader.start();
            lastNs = System.nanoTime();
            playback.schedule(this, TICK_MS, TimeUnit.MILLISECONDS);
        }

        private void load() {
            DataSource data = source.createDataSource();
            try {
                data.open(new DataSpec(source.getMediaItem().localConfiguration.uri,
                        startUs * BYTES_PER_SECOND / 1_000_000, C.LENGTH_UNSET));
                while (true) {
                    synchronized (this) {
                        while (!wantLoad && !finished) wait();
                        if (finished) return;
                    }
                    Allocation allocation = allocator.allocate();
                    int read = data.read(allocation.data, allocation.offset, allocator.getIndividualAllocationLength());
                    synchronized (this) {
                        if (finished || read == C.RESULT_END_OF_INPUT) {
                            allocator.release(allocation);
                            inputEnded = true;
                            return;
                        }
                        chunks.add(new Chunk(allocation, read));
                        loadedBytes += read;
                    }
                }
            } catch (IOException | RuntimeException | InterruptedException failed) {
                synchronized (this) {
                    failure = failed;
                }
            } finally {
                try {
                    data.close();
                } catch (IOException ignored) {
                    // The source is dropped either way.
                }
            }
        }

        /** Runs on the playback thread every tick until the pass ends. */
        @Override public void run() {
            long now = System.nanoTime();
            long loaded;
            boolean ended;
            synchronized (this) {
                if (finished) return;
                if (failure != null) {
                    // Every IOException maps to ERROR_CODE_IO_UNSPECIFIED here, while media3 takes
                    // the code carried by a DataSourceException, such as a missing file or a bad
                    // HTTP status.
                    fail(failure instanceof IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                            : PlaybackException.ERROR_CODE_UNSPECIFIED, "Source error", failure);
                    return;
                }
                loaded = loadedBytes;
                ended = inputEnded;
                long loadedUs = startUs + loaded * 1_000_000 / BYTES_PER_SECOND;
                if (ready && playWhenReady) position = Math.min(loadedUs, position + (now - lastNs) / 1000);
                // Played segments go back to the allocator.
                long played = (position - startUs) * BYTES_PER_SECOND / 1_000_000;
                // Played bytes go back at once, ignoring getBackBufferDurationUs and
                // retainBackBufferFromKeyframe, which media3 uses to keep data behind the playback
                // position.
                while (!chunks.isEmpty() && releasedBytes + chunks.peek().size <= played) {
                    Chunk chunk = chunks.poll();
                    releasedBytes += chunk.size;
                    allocator.release(chunk.allocation);
                }
            }
            lastNs = now;
            long buffered = startUs + loaded * 1_000_000 / BYTES_PER_SECOND - position;
            positionUs = position;
            bufferedUs = buffered;
            boolean load = !ended && loadControl.shouldContinueLoading(position, buffered, 1f);
            synchronized (this) {
                wantLoad = load;
                notifyAll();
            }
            if (ready) {
                if (buffered <= 0 && ended) {
                    finish();
                    post(STATE_ENDED);
                    return;
                }
                if (buffered <= 0) {
                    ready = false;
                    rebuffering = true;
                    post(STATE_BUFFERING);
                }
            } else if (ended || loadControl.shouldStartPlayback(timeline, period, buffered, 1f, rebuffering, C.TIME_UNSET)) {
                ready = true;
                stuckSinceNs = -1;
                post(STATE_READY);
            } else if (load || !playWhenReady) {
                stuckSinceNs = -1;
            } else if (stuckSinceNs < 0) {
                stuckSinceNs = now;
            } else if (now - stuckSinceNs >= STUCK_BUFFERING_NS) {
                fail(PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, "Unexpected runtime error",
                        new IllegalStateException("Playback stuck buffering and not loading"));
                return;
            }
            playback.schedule(this, TICK_MS, TimeUnit.MILLISECONDS);
        }

        private void post(int value) {
            application.post(() -> {
                if (run == this) setState(value);
            });
        }

        private void fail(int code, String message, Exception cause) {
            finish();
            loadControl.onStopped();
            PlaybackException failed = new PlaybackException(message, cause, code);
            // Only onPlayerError and onPlaybackStateChanged are sent here; media3 also calls
            // onPlayerErrorChanged.
            application.post(() -> {
                if (run != this) return;
                error = failed;
                state = STATE_IDLE;
                for (Listener listener : listeners) listener.onPlayerError(failed);
                for (Listener listener : listeners) listener.onPlaybackStateChanged(STATE_IDLE);
                updatePlaying();
            });
        }

        /** Stops the loader and hands every buffered segment back. */
        synchronized void finish() {
            finished = true;
            notifyAll();
            for (Chunk chunk : chunks) allocator.release(chunk.allocation);
            chunks.clear();
            bufferedUs = 0;
        }
    }
}
