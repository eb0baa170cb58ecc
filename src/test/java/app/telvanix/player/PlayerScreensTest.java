/*
 * Drives MainActivity's player and Multi-view screens behind the account gate that
 * AccountServiceStub answers, on a television-sized window unless a test says otherwise. Before
 * each test AndroidKeyStoreStub is installed, the account service and Standins are started, and a
 * user is signed up; the activity is launched only after that and waits for home. The tests reach
 * the activity's private player, snapshot, repository and budget fields through field or plain
 * reflection. Together they check refusal while unpaid, playback once paid, live reconnect and
 * Next, film resume on a phone window, and Multi-view refusing a screen under a tiny buffer
 * budget.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.telvanix.stubs.AccountServiceStub;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The player and Multi-view screens, behind the access gate of the account stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-television-mdpi")
public class PlayerScreensTest {
    private static final String MAIL = "viewer@mail.example";
    private AccountServiceStub service;
    private Standins standins;
    private Activity activity;

    @Before public void start() throws Exception {
        app.telvanix.stubs.AndroidKeyStoreStub.install();
        // The account service is started on port 443.
        service = AccountServiceStub.start(443);
        standins = Standins.start();
        // The user is signed up before launch, so the activity starts with an account but, until
        // paid is called, no subscription.
        new EntitlementManager(RuntimeEnvironment.getApplication()).signUp(MAIL, "correct horse battery");
        activity = Screens.launch();
        Screens.waitFor(() -> Screens.showing(activity, "Start exploring"), 30_000);
    }

    @After public void stop() {
        // The activity is finished before the services it talks to are stopped.
        activity.finish();
        standins.close();
        service.stop();
    }

    @Test public void liveChannelIsRefusedUnpaidPlaysOncePaidReconnectsAndNextSwitchesChannel() throws Exception {
        StartApp.addPlaylist(activity, standins.playlistUrl());
        Screens.click(activity, "Live TV");
        Screens.waitFor(() -> Screens.showing(activity, "Northgate News"), 30_000);
        // Clicks the first row of the catalogue's own item view, which is Northgate News.
        AbsListView items = Screens.first(activity, TvCatalogueView.class).itemsView;
        items.performItemClick(null, 0, 0);
        Screens.waitFor(() -> Screens.showing(activity, "Free preview is not available from this service."), 10_000);
        // The player created for the refused channel is kept so the next play can be told apart by
        // identity.
        ExoPlayer refused = field("player");
        assertFalse(refused.isPlaying());

        // Once paid, the channel chosen again plays; its short live body ends and the recovery on
        // the gated controls reconnects it a second later.
        RecordingJobsTest.paid(service);
        activity.onBackPressed();
        items.performItemClick(null, 0, 0);
        // Playing again must create a new player instance, so the wait compares by reference.
        Screens.waitFor(() -> field("player") != null && field("player") != refused, 10_000);
        ExoPlayer first = field("player");
        Screens.waitFor(() -> Screens.showing(activity, "Subscription active."), 10_000);
        // Only a stream that played reaches its end; the recovery on the gated controls reconnects
        // it a second later and it plays again.
        Screens.waitFor(() -> first.getPlaybackState() == Player.STATE_ENDED && first.getPlayWhenReady(), 10_000);
        // Advancing the looper a second lets the recovery's delayed reconnect run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        // The reconnect is confirmed through the TelvaNixPlayback log tag rather than through
        // player state.
        Screens.waitFor(() -> ShadowLog.getLogsForTag("TelvaNixPlayback").stream()
                .anyMatch(line -> line.msg.contains("live_reconnect_ready")), 10_000);

        // Next is pressed on the player's controls and must replace the player with a new one.
        controller("Next");
        Screens.waitFor(() -> field("player") != null && field("player") != first, 10_000);
        ExoPlayer second = field("player");
        assertNotSame(first, second);
        // The next channel's stream is expected to end in 102.ts.
        assertEquals("102.ts", second.getCurrentMediaItem().localConfiguration.uri.getLastPathSegment());

        // Back from the player must drop the Picture control and return to the group list.
        activity.onBackPressed();
        assertFalse(Screens.showing(activity, "Picture: Fit"));
        assertTrue(Screens.showing(activity, "Channel groups"));
    }

    /**
     * A phone-sized window overrides the class's television qualifiers for this test.
     */
    @Config(qualifiers = "w411dp-h860dp-xhdpi")
    @Test public void filmPositionIsSavedOnLeavingAndHomeResumesFromIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A one-entry M3U that lists Long Voyage in the Movies group, pointing at a file on the
        // same server.
        server.createContext("/films.m3u", exchange -> {
            byte[] list = ("#EXTM3U\n#EXTINF:-1 group-title=\"Movies\",Long Voyage\n" + base + "/voyage.mp4\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream body = exchange.getResponseBody()) { body.write(list); }
        });
        // Sixteen seconds at the stand-in player's nominal rate.
        server.createContext("/voyage.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 4 << 20);
            try (OutputStream body = exchange.getResponseBody()) { body.write(new byte[4 << 20]); }
        });
        server.start();
        try {
            RecordingJobsTest.paid(service);
            StartApp.addPlaylist(activity, base + "/films.m3u");
            // Waits until the refreshed snapshot holds exactly the one film.
            Screens.waitFor(() -> this.<PlayerModels.Snapshot>field("snapshot").channels.size() == 1, 10_000);
            PlayerModels.Channel film = this.<PlayerModels.Snapshot>field("snapshot").channels.get(0);
            ((MainActivity) activity).play(film);
            // Waits until playback passes 1.5 seconds, so the position saved on leaving is a real
            // one.
            Screens.waitFor(() -> field("player") != null && this.<ExoPlayer>field("player").getCurrentPosition() > 1_500, 15_000);
            // A phone's window takes no Fill: Picture goes from Fit height on to Zoom.
            for (String mode : new String[]{"Fit", "Fit width", "Fit height"}) Screens.click(activity, "Picture: " + mode);
            assertTrue(Screens.showing(activity, "Picture: Zoom"));

            activity.onBackPressed();
            Screens.click(activity, "Home");
            Screens.waitFor(() -> Screens.showing(activity, "Continue watching"), 10_000);
            // The saved position is read from the repository, and the assertion message shows its
            // value.
            long saved = this.<PlayerRepository>field("repository").position(film.id);
            assertTrue(String.valueOf(saved), saved > 1_500);

            Screens.click(activity, "Continue watching");
            Screens.waitFor(() -> field("player") != null && this.<ExoPlayer>field("player").isPlaying(), 10_000);
            // Resuming must start at or after the saved position.
            assertTrue(this.<ExoPlayer>field("player").getCurrentPosition() >= saved);
        } finally {
            // The film server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test public void multiViewRefusesAnotherScreenWhenTheBudgetHasNoShareLeft() throws Exception {
        StartApp.addPlaylist(activity, standins.playlistUrl());
        // One buffer segment in all: the first screen's buffered stream fills more than its half.
        Field budget = MainActivity.class.getDeclaredField("budget");
        budget.setAccessible(true);
        budget.set(activity, new PlaybackBufferBudget(C.DEFAULT_BUFFER_SEGMENT_SIZE));
        Screens.click(activity, "Multi-view");
        Screens.click(activity, "Add screen");
        // Add screen opens a dialog whose list is the standard android.R.id.list.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView channels = picker.findViewById(android.R.id.list);
        Screens.waitFor(() -> channels.getAdapter() != null, 10_000);
        assertEquals("Northgate News", channels.getAdapter().getItem(0));
        channels.performItemClick(null, 0, 0);

        // After the pick, the refusal message must show and Add screen must disappear while
        // Northgate News stays on screen.
        Screens.waitFor(() -> Screens.showing(activity, "Free preview is not available from this service."), 10_000);
        Screens.waitFor(() -> !Screens.showing(activity, "Add screen"), 10_000);
        assertTrue(Screens.showing(activity, "Northgate News"));
    }

    private void controller(String button) throws InterruptedException {
        // The controller is shown first so its buttons are on screen and can be clicked by their
        // text.
        Screens.first(activity, PlayerView.class).showController();
        Screens.waitFor(() -> Screens.showing(activity, button), 10_000);
        Screens.click(activity, button);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        // The cast is unchecked: the caller's type parameter decides what the reflected field is
        // returned as.
        return (T) AccountPanelTest.field(activity, name);
    }
}
