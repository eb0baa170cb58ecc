/*
 * Reconnects a live stream when playback ends, stalls while buffering, or fails with the
 * stuck-buffering runtime check, by setting the same media item again and preparing it after a
 * backoff delay. Player callbacks feed LiveRecoveryPolicy, which counts attempts and picks delays,
 * and LiveStallPolicy, which times buffering without progress, while a one-second watchdog posted
 * on the handler polls for stalls. At most one reconnect task is pending, and canReconnect is
 * checked both when scheduling and when the task runs, so a changed item, a pause or an inactive
 * flag drops it. When the policy runs out of delays, the exhausted callback runs once for ended or
 * stalled playback, until playback is ready again or a reconnect is scheduled.
 */
package app.telvanix.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.function.BooleanSupplier;

final class LivePlaybackRecovery implements Player.Listener {
    private enum Reason { ENDED, STALLED, ERROR }
    private final Player player;
    private final Handler handler;
    private final BooleanSupplier active;
    private final Runnable exhausted;
    private final LiveRecoveryPolicy policy = new LiveRecoveryPolicy();
    private final LiveStallPolicy stall = new LiveStallPolicy();
    /**
     * A random id per instance, written into every log line so that events from one recovery
     * instance can be grouped.
     */
    private final String session = UUID.randomUUID().toString();
    /**
     * Held as a single Runnable so removeCallbacks cancels exactly the instance that was posted.
     */
    private final Runnable watchdog = this::checkStall;
    /**
     * The posted reconnect task; pendingReason and pendingItem are read when it runs, so a later
     * schedule call can change the reason without posting again.
     */
    private Runnable pending;
    private Reason lastReason = Reason.ENDED;
    private Reason pendingReason;
    private MediaItem pendingItem;
    private boolean awaitingReady;
    /**
     * Stall detection only runs after playback has been ready once, so the initial load is never
     * treated as a stall.
     */
    private boolean hadReady;
    /**
     * Keeps the limit log and the exhausted callback from firing on every later attempt once the
     * delays are used up.
     */
    private boolean reportedExhaustion;

    private LivePlaybackRecovery(Player player, Handler handler, BooleanSupplier active, Runnable exhausted) {
        this.player = player;
        this.handler = handler;
        this.active = active;
        this.exhausted = exhausted;
    }

    /**
     * Registers the new instance as a player listener and returns it so the caller can query
     * ownsRecovery.
     */
    static LivePlaybackRecovery install(Player player, Handler handler, BooleanSupplier active, Runnable exhausted) {
        LivePlaybackRecovery recovery = new LivePlaybackRecovery(player, handler, active, exhausted);
        player.addListener(recovery);
        return recovery;
    }

    static boolean recoverable(PlaybackException error) {
        return error != null && recoverable(error.errorCode, error.getCause());
    }

    static boolean recoverable(int code, Throwable cause) {
        // Only the runtime check failure the player raises when it gets stuck buffering
        if (code != PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK) return false;
        // The cause chain is followed at most eight levels, so a cyclic or very deep chain still
        // ends the loop.
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            if (cause instanceof IllegalStateException && "Playback stuck buffering and not loading".equals(cause.getMessage())) return true;
        }
        return false;
    }

    /**
     * True only when a recoverable error already has an ERROR reconnect pending that is still
     * valid, telling the caller this listener will handle it.
     */
    boolean ownsRecovery(PlaybackException error) {
        return recoverable(error) && pending != null && pendingReason == Reason.ERROR && canReconnect(pendingReason, pendingItem);
    }

    @Override public void onPlaybackStateChanged(int state) {
        long now = SystemClock.elapsedRealtime();
        // Ready counts only while playWhenReady is set; it clears all pending work and starts the
        // policy's ready span.
        if (state == Player.STATE_READY && player.getPlayWhenReady()) {
            cancelPending(); cancelWatchdog(); stall.reset();
            hadReady = true; reportedExhaustion = false; policy.ready(now);
            if (awaitingReady) { awaitingReady = false; log("live_reconnect_ready", lastReason); }
            return;
        }
        // Any other state ends the ready span, and a span of at least 30 s lets the policy reset
        // its attempt count.
        policy.notReady(now);
        if (state == Player.STATE_ENDED) { cancelWatchdog(); stall.reset(); schedule(Reason.ENDED); return; }
        if (state == Player.STATE_BUFFERING) {
            // An ENDED or ERROR reconnect cannot hold in the buffering state, so it is dropped
            // here, and so is a STALLED one whose stall has cleared.
            if (pending != null && !canReconnect(pendingReason, pendingItem)) cancelPending();
            startWatchdog(); return;
        }
        // Idle, or ready while paused, stops stall timing; only the stuck-buffering error leads to
        // a reconnect.
        cancelWatchdog(); stall.reset();
        if (recoverable(player.getPlayerError())) schedule(Reason.ERROR); else cancelPending();
    }

    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Pausing cancels everything, and resuming replays the current state through
        // onPlaybackStateChanged.
        if (!player.getPlayWhenReady()) { cancelPending(); cancelWatchdog(); stall.reset(); policy.notReady(SystemClock.elapsedRealtime()); }
        else onPlaybackStateChanged(player.getPlaybackState());
    }

    @Override public void onPlayerError(PlaybackException error) {
        cancelWatchdog(); stall.reset(); policy.notReady(SystemClock.elapsedRealtime());
        // An error while awaitingReady means the reconnect attempt itself failed.
        if (awaitingReady) { awaitingReady = false; log("live_reconnect_failed", lastReason); }
        if (recoverable(error)) schedule(Reason.ERROR); else cancelPending();
    }

    private void startWatchdog() {
        cancelWatchdog(); if (!hadReady || !active.getAsBoolean() || !player.getPlayWhenReady()) { stall.reset(); return; }
        // This first call starts the no-progress timer that checkStall later tests.
        stall.stalled(SystemClock.elapsedRealtime(), player.getCurrentPosition(), player.getTotalBufferedDuration(), true, true);
        handler.postDelayed(watchdog, 1_000);
    }

    private void checkStall() {
        if (!hadReady || !active.getAsBoolean() || !player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_BUFFERING) { stall.reset(); return; }
        if (stall.stalled(SystemClock.elapsedRealtime(), player.getCurrentPosition(), player.getTotalBufferedDuration(), true, true)) schedule(Reason.STALLED);
        // Polling continues every second while buffering and stops once exhaustion has been
        // reported.
        if (!reportedExhaustion) handler.postDelayed(watchdog, 1_000);
    }

    private boolean canReconnect(Reason reason, MediaItem item) {
        // Every reason needs the scheduled item to still be the current item, with the player
        // active and set to play.
        if (reason == null || item == null || !active.getAsBoolean() || !player.getPlayWhenReady() || !item.equals(player.getCurrentMediaItem())) return false;
        int state = player.getPlaybackState();
        if (reason == Reason.ERROR) return state == Player.STATE_IDLE && recoverable(player.getPlayerError());
        if (player.getPlayerError() != null) return false;
        if (reason == Reason.ENDED) return state == Player.STATE_ENDED;
        // Calling stall.stalled here also updates the stall timer as a side effect.
        return state == Player.STATE_BUFFERING && hadReady && stall.stalled(SystemClock.elapsedRealtime(), player.getCurrentPosition(), player.getTotalBufferedDuration(), true, true);
    }

    private void schedule(Reason reason) {
        MediaItem item = player.getCurrentMediaItem();
        if (!canReconnect(reason, item)) return;
        // With a reconnect already posted, only its reason changes; the item and delay stay, and
        // no attempt is used.
        if (pending != null) { pendingReason = reason; return; }
        // Each call uses one attempt, giving 1000, 3000 and 10000 ms and then -1.
        long delay = policy.ended(SystemClock.elapsedRealtime());
        if (delay < 0) {
            if (!reportedExhaustion) {
                reportedExhaustion = true;
                log("live_reconnect_limit", reason);
                // For errors exhaustion is only logged; the exhausted callback runs only for ENDED
                // or STALLED.
                if (reason != Reason.ERROR) exhausted.run();
            }
            return;
        }
        reportedExhaustion = false; pendingItem = item; pendingReason = reason;
        log(reason == Reason.ENDED ? "live_end_reconnect_scheduled" : reason == Reason.STALLED ? "live_stall_reconnect_scheduled" : "live_error_reconnect_scheduled", reason);
        pending = () -> {
            // The fields are read at run time because schedule may have changed the reason, and
            // they are cleared before the check so that a new schedule can post again.
            Reason currentReason = pendingReason; MediaItem currentItem = pendingItem;
            pending = null; pendingReason = null; pendingItem = null;
            if (!canReconnect(currentReason, currentItem)) return;
            cancelWatchdog(); stall.reset(); awaitingReady = true; lastReason = currentReason;
            log("live_reconnect_started", currentReason); player.setMediaItem(currentItem); player.prepare(); player.play();
        };
        handler.postDelayed(pending, delay);
    }

    private void cancelPending() {
        // Only removeCallbacks depends on pending being set; the three fields are always cleared.
        if (pending != null) handler.removeCallbacks(pending); pending = null; pendingReason = null; pendingItem = null;
    }

    private void cancelWatchdog() { handler.removeCallbacks(watchdog); }

    private void log(String event, Reason reason) {
        JsonObject line = new JsonObject();
        line.addProperty("event", event);
        line.addProperty("entryPoint", reason == Reason.ENDED ? "player_end" : reason == Reason.STALLED ? "player_stall" : "player_error");
        // attempt is the number of delays used so far in the current backoff run.
        line.addProperty("session", session); line.addProperty("attempt", policy.attempts());
        line.addProperty("state", player.getPlaybackState()); line.addProperty("bufferMs", player.getTotalBufferedDuration());
        Log.i("TelvaNixPlayback", line.toString());
    }
}
