/*
 * Runs a real ExoPlayer under Robolectric against a loopback HTTP server to check
 * LivePlaybackRecovery. In the first test a live stream that ends is reopened after a one-second
 * wait, and in the second a source that cannot be opened is left failed. serve builds the server
 * and the player before each test, and stop releases both afterwards. await polls a condition
 * while idling the main looper, since the player's callbacks and the recovery's delayed posts run
 * there only when the looper is driven.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LivePlaybackRecoveryTest {
    /**
     * Counts hits on /live. The server handles requests on its own threads, which is why the
     * counter is atomic.
     */
    private final AtomicInteger liveRequests = new AtomicInteger();
    private HttpServer server;
    private ExoPlayer player;

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request gets a short burst of stream, then the connection ends as a dropped live feed does.
        server.createContext("/live", exchange -> {
            liveRequests.incrementAndGet();
            // A length of 0 makes HttpServer send a chunked body, so the player learns the
            // stream's end only when the connection closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[32 * 1024]);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // The buffer budget is sized for a 256 MiB heap, since 256 shifted left by 20 is 256 MiB.
        BudgetedLoadControl control = new BudgetedLoadControl(PlaybackBufferBudget.forMaxHeap(256L << 20), 2_000, 10_000, 500, 1_000);
        // Every load goes through NetworkDataSource wrapping a default HTTP factory, which is the
        // path the recovery is meant to see.
        player = new ExoPlayer.Builder(context).setLoadControl(control)
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(
                        () -> new NetworkDataSource(context, new DefaultHttpDataSource.Factory(), "", "")))
                .build();
    }

    @After public void stop() {
        player.release();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls every 10 ms for up to 10 seconds and fails with "timed out" after that, idling the
     * main looper on each pass so queued player events run.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void reconnectsWhenTheLiveStreamEnds() throws Exception {
        AtomicInteger exhausted = new AtomicInteger();
        // The supplier always answers true, and the last callback counts how often recovery gives
        // up, which this test expects to stay at zero.
        LivePlaybackRecovery.install(player, new Handler(Looper.getMainLooper()), () -> true, exhausted::incrementAndGet);
        player.setMediaItem(MediaItem.fromUri(url("/live")));
        player.prepare();
        player.play();

        await(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // One request so far shows that the retry has not run before the clock moves.
        assertEquals(1, liveRequests.get());
        // The first attempt waits a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        // The second request proves the posted retry fired and reopened the URL.
        await(() -> liveRequests.get() == 2);
        // Either state is accepted, because the second 32 KiB burst may already have ended by the
        // time this is checked.
        await(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(0, exhausted.get());
    }

    @Test public void aSourceThatCannotOpenIsNotRetried() throws Exception {
        // A one-slot array lets the anonymous listener store the error for the test thread.
        PlaybackException[] failure = new PlaybackException[1];
        LivePlaybackRecovery recovery = LivePlaybackRecovery.install(player, new Handler(Looper.getMainLooper()), () -> true, () -> { });
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                failure[0] = error;
            }
        });
        // No context serves /missing, so HttpServer answers 404 and the source fails to open.
        player.setMediaItem(MediaItem.fromUri(url("/missing")));
        player.prepare();
        player.play();

        await(() -> failure[0] != null);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // The recovery must not claim this error as its own, which keeps it out of the retry path.
        assertFalse(recovery.ownsRecovery(failure[0]));
        // Fifteen seconds of looper time would run any delayed retry, and the player must still be
        // idle afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
