/*
 * Wraps an ExoPlayer so that, until the gateway reports unrestricted access, the real player runs
 * only while a time-limited trial lease is valid. The `controls` player forwards every call except
 * play, pause and setPlayWhenReady, which go to `requestPlay`; it records the wanted state, and
 * `reconcile` decides whether the real player may actually play. Gateway calls run on the network
 * executor one at a time, with at most one further action queued, and their answers are applied
 * back on the handler. The handler also runs a 250 ms tick that enforces expiry, sends a play
 * heartbeat every three seconds and publishes the countdown, until `close` stops it and sends a
 * final stop.
 */
package app.telvanix.player;

import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

final class TrialPlayerSession implements AutoCloseable {
    /**
     * Called on the network executor; its result is posted back to the handler before any session
     * state is touched.
     */
    interface Gateway {
        EntitlementManager.Access request(String session, String action);
    }

    interface Events {
        void access(EntitlementManager.Access access);
        void denied(String message);
        void countdown(String text);
    }

    /**
     * Player to hand to the UI. Its getPlayWhenReady reports `desired`, so the UI shows the wanted
     * state while the real player is held paused for a lease check.
     */
    final Player controls;

    private final ExoPlayer player;
    private final Handler handler;
    private final ExecutorService network;
    private final Gateway gateway;
    private final Events events;
    private final TrialLease lease = new TrialLease();
    private final String id;
    private final Runnable tick;

    private boolean closed;
    /**
     * What the user last asked for. `reconcile` does nothing while it is false, and `fail` and
     * `close` clear it.
     */
    private boolean desired;
    /**
     * Only one gateway request runs at a time. Later actions overwrite `queued`, so only the
     * newest one waits.
     */
    private boolean inFlight;
    /**
     * Countdown text is published only after the first trial lease has been accepted.
     */
    private boolean observedGrant;
    /**
     * Set once an allowed, non-trial access arrives and never cleared. From then on, requests,
     * lease checks and the countdown all stop.
     */
    private boolean unrestricted;
    /**
     * Starts at zero, so the first tick that sees playback sends a heartbeat straight away.
     */
    private long lastHeartbeat;
    private String queued;

    TrialPlayerSession(ExoPlayer player, Handler handler, ExecutorService network, Gateway g, Events e) {
        this.player = player;
        this.id = UUID.randomUUID().toString();
        this.tick = this::tick;
        this.handler = handler;
        this.network = network;
        this.gateway = g;
        this.events = e;
        this.controls = new ForwardingPlayer(player) {
            @Override public boolean getPlayWhenReady() {
                return desired;
            }

            @Override public void play() {
                requestPlay(true);
            }

            @Override public void pause() {
                requestPlay(false);
            }

            @Override public void setPlayWhenReady(boolean value) {
                requestPlay(value);
            }
        };
        player.addListener(listener);
        // Starts the tick loop, which reposts itself every 250 ms until the session is closed.
        handler.post(tick);
    }

    void requestPlay(boolean value) {
        if (closed) return;
        desired = value;
        // A pause takes effect locally and freezes the lease clock before the server is told.
        if (!value) {
            player.pause();
            lease.pause(SystemClock.elapsedRealtime());
            request("pause");
            return;
        }
        // An ended player is rewound and prepared. Its state is then no longer READY, so
        // `reconcile` pauses it until onPlaybackStateChanged reports READY again.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekToDefaultPosition();
            player.prepare();
        }
        reconcile();
    }

    boolean isUnrestricted() {
        return unrestricted;
    }

    boolean owns(ExoPlayer candidate) {
        return player == candidate;
    }

    private void reconcile() {
        if (closed || !desired) return;
        if (unrestricted) {
            player.play();
            return;
        }
        // Only a READY player may play. While buffering or idle, the lease clock is frozen and the
        // server is told "pause".
        int state = player.getPlaybackState();
        if (state == Player.STATE_READY) {
            if (lease.valid(SystemClock.elapsedRealtime())) player.play();
            else {
                player.pause();
                events.countdown("Checking free preview...");
                request("play");
            }
        } else {
            player.pause();
            lease.pause(SystemClock.elapsedRealtime());
            request("pause");
        }
    }

    private void request(String action) {
        if (closed || unrestricted) return;
        if (inFlight) {
            queued = action;
            return;
        }
        inFlight = true;
        // Taken before the call and passed to lease.accept together with the receive time, so both
        // ends of the round trip are known.
        long sent = SystemClock.elapsedRealtime();
        network.execute(() -> {
            EntitlementManager.Access access = gateway.request(id, action);
            handler.post(() -> {
                inFlight = false;
                if (closed) return;
                if (!access.allowed) {
                    fail(access.message);
                    return;
                }
                events.access(access);
                // Non-trial access lifts the limit for the rest of the session: the lease is
                // frozen and the countdown cleared.
                if (!access.isTrial()) {
                    unrestricted = true;
                    lease.pause(SystemClock.elapsedRealtime());
                    events.countdown("");
                } else {
                    // A lease that lease.accept rejects with IllegalArgumentException is handled
                    // like a denial.
                    try {
                        lease.accept(
                                access.serverNow,
                                access.trialLeaseExpiresAt,
                                access.trialRemainingMs,
                                access.trialPlaying,
                                sent,
                                SystemClock.elapsedRealtime());
                    } catch (IllegalArgumentException exception) {
                        fail("Free preview could not be verified.");
                        return;
                    }
                    observedGrant = true;
                    // A play response only lets playback continue while the lease is still current.
                    long now = SystemClock.elapsedRealtime();
                    if ("play".equals(action) && desired && player.getPlaybackState() == Player.STATE_READY &&
                            !lease.valid(now)) {
                        fail(expiryReason(lease, now));
                        return;
                    }
                }
                String next = queued;
                queued = null;
                // A queued action equal to the one just answered, or any once access is unrestricted,
                // is dropped. Otherwise a ready player that is still wanted is checked again.
                if (next != null && !next.equals(action) && !unrestricted) request(next);
                else if (desired && player.getPlaybackState() == Player.STATE_READY) reconcile();
            });
        });
    }

    /**
     * Every state change re-runs `reconcile`, so a player that reaches READY resumes as soon as
     * the lease allows it.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
            reconcile();
        }

        @Override public void onIsPlayingChanged(boolean playing) {
            if (closed || unrestricted || playing) return;
            // A stop while READY with an expired lease is the pause that `reconcile` itself made
            // to wait for a check, so `desired` is kept.
            if (player.getPlaybackState() == Player.STATE_READY &&
                    !lease.valid(SystemClock.elapsedRealtime())) return;
            // Any other stop while READY counts as a user pause and clears `desired`. A stop from
            // buffering or ending keeps it, so playback can resume.
            if (player.getPlaybackState() == Player.STATE_READY) desired = false;
            player.pause();
            lease.pause(SystemClock.elapsedRealtime());
            request("pause");
        }
    };

    private void tick() {
        if (closed) return;
        long now = SystemClock.elapsedRealtime();
        if (unrestricted) {
            handler.postDelayed(tick, 250);
            return;
        }
        if (player.isPlaying()) {
            if (!lease.valid(now)) {
                player.pause();
                fail(expiryReason(lease, now));
                return;
            }
            // The heartbeat goes through `request`, so if a call is already running it is only
            // queued.
            if (now - lastHeartbeat >= 3_000) {
                lastHeartbeat = now;
                request("play");
            }
        }
        // Rounds up to whole seconds: 61,001 ms gives 62 s, shown as "1:02".
        long remaining = (lease.remaining(now) + 999) / 1000;
        if (observedGrant) events.countdown(String.format(Locale.UK, "Free preview: %d:%02d",
                remaining / 60, remaining % 60));
        handler.postDelayed(tick, 250);
    }

    /**
     * Zero remaining means the trial time is used up. Otherwise the lease lapsed before the time
     * did, and a verification message is chosen.
     */
    static String expiryReason(TrialLease lease, long now) {
        return lease.remaining(now) == 0 ?
                "Your thirty-minute viewing trial has finished. Create an account or sign in and subscribe to continue." :
                "Free preview verification expired. Check your connection or subscribe.";
    }

    /**
     * Every denial path pauses, drops the wish to play and freezes the lease before telling the
     * UI.
     */
    private void fail(String message) {
        if (closed) return;
        player.pause();
        desired = false;
        lease.pause(SystemClock.elapsedRealtime());
        events.denied(message);
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        desired = false;
        handler.removeCallbacks(tick);
        player.removeListener(listener);
        lease.pause(SystemClock.elapsedRealtime());
        // The stop request is sent even though the session is closed, and its result is ignored.
        network.execute(() -> gateway.request(id, "stop"));
    }
}
