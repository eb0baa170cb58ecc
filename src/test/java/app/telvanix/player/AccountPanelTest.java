/*
 * Robolectric tests that drive MainActivity through the Screens helpers and servers started on
 * port 443, checking sign-in, the start-up update prompt, playlist sharing across devices and
 * offline downloads. Each test starts only the servers it needs; tearDown stops whichever were
 * started and closes the Standins started in setUp. A second device is simulated by a Context with
 * its own no-backup folder, so two EntitlementManager and PlayerRepository instances keep separate
 * sessions and libraries in one process. Asynchronous results are awaited by polling with
 * Screens.waitFor and a timeout rather than by fixed sleeps.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import app.telvanix.stubs.AccountServiceStub;
import app.telvanix.stubs.AndroidKeyStoreStub;
import app.telvanix.stubs.UpdateServerStub;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** MainActivity's account panel, start-up update check, offline download and playlist sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
public class AccountPanelTest {
    private static final String MAIL = "viewer@mail.example";
    /**
     * Long enough for the 12 to 128 character rule shown in the password field's hint.
     */
    private static final String PASSWORD = "correct horse battery";
    /**
     * Gives otherDevice a fresh folder per call; JUnit deletes them after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AccountServiceStub service;
    private UpdateServerStub updates;
    private Standins standins;

    @Before public void setUp() throws Exception {
        // Installed first, before any app code in the test runs.
        AndroidKeyStoreStub.install();
        // Puts a fixed boot count into global settings before the app is launched.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        standins = Standins.start();
    }

    @After public void tearDown() {
        // Null checks are needed because each test starts only one of these servers, or neither.
        if (service != null) service.stop();
        if (updates != null) updates.stop();
        standins.close();
    }

    @Test public void signingInOnTheAccountScreenShowsTheAccountAndItsDevice() throws Exception {
        service = AccountServiceStub.start(443);
        // The account is created from a separate device so this device starts signed out and must
        // sign in through the panel.
        new EntitlementManager(otherDevice()).signUp(MAIL, PASSWORD);
        Activity activity = accountScreen();
        signIn(activity, PASSWORD);
        Screens.waitFor(() -> Screens.showing(activity, MAIL), 20_000);
        // The device line shows an eight-character lowercase hex id followed by a last-used time.
        Screens.waitFor(() -> Screens.texts(activity).stream().anyMatch(text -> text.matches("Device [0-9a-f]{8}\\. Last used .*")), 20_000);
        assertTrue(Screens.showing(activity, "Sign out"));
    }

    @Test public void wrongPasswordShowsTheServiceMessage() throws Exception {
        service = AccountServiceStub.start(443);
        new EntitlementManager(otherDevice()).signUp(MAIL, PASSWORD);
        Activity activity = accountScreen();
        signIn(activity, PASSWORD + "!");
        Screens.waitFor(() -> Screens.showing(activity, "The email or password is incorrect."), 20_000);
        // An empty library account confirms the failed sign-in left no session behind.
        assertEquals("", new EntitlementManager(activity).resolveLibraryAccount());
    }

    @Test public void startUpCheckPromptsForANewerReleaseAndOpensTheUpdate() throws Exception {
        // The payload is a 1 MiB zero-filled array (1 << 20 bytes).
        updates = UpdateServerStub.start(443, "0.3.50-phone-preview", 70, new byte[1 << 20]);
        Activity activity = Screens.launch();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20_000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running queued main-looper work lets the click's handling start the activity before it
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void playlistAddedOnOneDeviceAppearsOnASecondSignedInToTheSameAccount() throws Exception {
        service = AccountServiceStub.start(443);
        Context second = otherDevice();
        new EntitlementManager(second).signUp(MAIL, PASSWORD);
        PlayerRepository secondLibrary = new PlayerRepository(second);
        Activity activity = accountScreen();
        signIn(activity, PASSWORD);
        // The signed-in account's library has opened once its sharing state is kept.
        EntitlementManager first = new EntitlementManager(activity);
        // The predicate cannot throw, so an IOException counts as not ready yet and polling goes
        // on.
        Screens.waitFor(() -> {
            try {
                return !first.resolveLibraryAccount().isEmpty() && first.playlists().read() != null;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 20_000);
        StartApp.addPlaylist(activity, standins.playlistUrl());

        List<PlayerModels.Playlist> changed = null;
        // Up to 50 rounds of 100 ms, about 5 s; only the first call passes true. changed keeps the
        // last round's result, which must hold the one shared playlist.
        for (int round = 0; round < 50 && secondLibrary.playlists().isEmpty(); round++) {
            changed = MainActivity.sharePlaylists(second, secondLibrary, round == 0);
            Thread.sleep(100);
        }
        assertEquals(1, secondLibrary.playlists().size());
        assertEquals(standins.playlistUrl(), secondLibrary.playlists().get(0).url);
        assertEquals(1, changed.size());
    }

    @Test public void offlineDownloadIsRefusedWhileUnpaid() throws Exception {
        service = AccountServiceStub.start(443);
        new EntitlementManager(RuntimeEnvironment.getApplication()).signUp(MAIL, PASSWORD);
        MainActivity activity = downloadQuietOrbit();
        Screens.waitFor(() -> Screens.showing(activity, "Offline downloads come with a subscription."), 20_000);
        assertTrue(OfflineDownloads.list(activity, new EntitlementManager(activity).currentOffline()).isEmpty());
    }

    /** The JVM host has no per-network name lookup (libcore's InetAddress.getAllByNameOnNet). */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        /**
         * Resolves through the host JVM's ordinary lookup, ignoring which network was asked.
         */
        @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    /**
     * Applies the HostNetwork shadow to this test only.
     */
    @Config(shadows = HostNetwork.class)
    @Test public void paidAccountDownloadsAFilmThatThenPlaysOffline() throws Exception {
        service = AccountServiceStub.start(443);
        Context context = RuntimeEnvironment.getApplication();
        new EntitlementManager(context).signUp(MAIL, PASSWORD);
        RecordingJobsTest.paid(service);
        // The device is on validated, unmetered Wi-Fi (a network made under this test's host).
        ShadowConnectivityManager network = shadowOf(context.getSystemService(ConnectivityManager.class));
        // Arguments: detailed state, type, subtype 0, available true, then state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network active = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        network.addNetwork(active, info);
        network.setActiveNetworkInfo(info);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Internet, validated and not-metered capabilities are added to the Wi-Fi network in turn.
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED})
            shadowOf(wifi).addCapability(capability);
        network.setNetworkCapabilities(active, wifi);
        MainActivity activity = downloadQuietOrbit();
        Screens.waitFor(() -> Screens.showing(activity, "Quiet Orbit is downloading. Open Downloads to follow it."), 20_000);
        EntitlementManager.OfflineStatus offline = new EntitlementManager(context).currentOffline();
        String id = OfflineDownloads.list(context, offline).get(0).id;
        // The host's media extractor parses no file; it is told the saved film's video track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(OfflineDownloads.file(context, id, ".part").getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG2, 320, 240), new byte[188]);
        // Robolectric records started services instead of running them, so the test builds the
        // service from that intent and delivers startCommand with flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OfflineDownloadService.class.getName(), started.getComponent().getClassName());
        ServiceController<OfflineDownloadService> download =
                Robolectric.buildService(OfflineDownloadService.class, started).create().startCommand(0, 1);
        // The system ends the service once it has stopped itself.
        Screens.waitFor(() -> shadowOf(download.get()).isStoppedBySelf(), 20_000);
        download.destroy();
        OfflineDownloads.Item saved = OfflineDownloads.list(context, offline).get(0);
        // saved.error is the failure message, so a failed download reports why.
        assertEquals(saved.error, "complete", saved.status);

        Screens.click(activity, "Downloads");
        // The started activity is likewise only recorded; it is built from the recorded intent.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        Activity downloads = Robolectric.buildActivity(OfflineDownloadsActivity.class, screen).setup().get();
        Screens.waitFor(() -> Screens.showing(downloads, "Play offline"), 20_000);
        assertTrue(Screens.texts(downloads).stream().anyMatch(text -> text.startsWith("Ready • ")));
        Screens.click(downloads, "Play offline");
        // Read by reflection, since no view exposes the player.
        ExoPlayer player = (ExoPlayer) field(downloads, "player");
        Screens.waitFor(() -> player.getCurrentPosition() > 0, 10_000);
        // Only the paths are compared, so the scheme of the played URI does not matter.
        assertEquals(OfflineDownloads.playable(context, id, offline).getPath(),
                player.getCurrentMediaItem().localConfiguration.uri.getPath());
    }

    /** A private field of the owner, for what no screen shows. */
    static Object field(Object owner, String name) {
        // getDeclaredField looks only at the runtime class itself, not at inherited fields.
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Rethrown as AssertionError so a missing field fails the test instead of needing a
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** Starts the app, adds the provider's playlist and presses Download on a film's details. */
    private MainActivity downloadQuietOrbit() throws Exception {
        MainActivity activity = (MainActivity) Screens.launch();
        // The launch is complete once the home screen's "Start exploring" text appears.
        Screens.waitFor(() -> Screens.showing(activity, "Start exploring"), 30_000);
        StartApp.addXtream(activity, standins);
        Screens.click(activity, "Search");
        Screens.find(activity, EditText.class, "Search your library").setText("Quiet Orbit");
        Screens.waitFor(() -> Screens.showing(activity, "1 result"), 20_000);
        Screens.click(activity, "Quiet Orbit");
        Screens.waitFor(() -> Screens.showing(activity, "Download"), 20_000);
        Screens.click(activity, "Download");
        return activity;
    }

    /** Another device: its own private storage, so its own session and library. */
    private Context otherDevice() throws Exception {
        // A new folder per call, so each device from otherDevice starts empty.
        File storage = folder.newFolder();
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public File getNoBackupFilesDir() { return storage; }
            // Returning the wrapper keeps code that asks for the application context on this
            // device's storage instead of the shared application.
            @Override public Context getApplicationContext() { return this; }
        };
    }

    private static Activity accountScreen() throws Exception {
        Activity activity = Screens.launch();
        Screens.waitFor(() -> Screens.showing(activity, "Start exploring"), 30_000);
        Screens.click(activity, "Account");
        // Waiting for the signed-out prompt ensures the fields used by signIn exist.
        Screens.waitFor(() -> Screens.showing(activity, "Sign in or create an account, then subscribe on the website."), 20_000);
        return activity;
    }

    private static void signIn(Activity activity, String password) {
        // Fields are found by their hint text, so a change of hint breaks these lookups.
        Screens.find(activity, EditText.class, "Account email").setText(MAIL);
        Screens.find(activity, EditText.class, "Account password (12 to 128 characters)").setText(password);
        Screens.find(activity, Button.class, "Sign in").performClick();
    }
}
