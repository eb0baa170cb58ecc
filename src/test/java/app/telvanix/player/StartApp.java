package app.telvanix.player;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app from the manifest's launcher intent with the
 * stand-ins running, and writes target/start-SCREEN.png and .txt of what it shows. -Dscreen names
 * a screen to open after the provider's playlist (Xtream, or M3U with -Dplaylist=m3u) has been
 * added through the form and refreshed; -Dqualifiers picks the device (a 1280x720 TV by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w1280dp-h720dp-television-mdpi"));
        app.telvanix.stubs.AndroidKeyStoreStub.install();
        app.telvanix.stubs.AccountServiceStub account = app.telvanix.stubs.AccountServiceStub.start(443);
        try (Standins standins = Standins.start()) {
            Activity activity = Screens.launch();
            Screens.waitFor(() -> Screens.showing(activity, "Start exploring")
                    || Screens.showing(activity, "Continue watching"), 30_000);
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                if ("m3u".equals(System.getProperty("playlist"))) addPlaylist(activity, standins.playlistUrl());
                else addXtream(activity, standins);
                Screens.click(activity, "Movies".equals(screen) ? "Films" : screen);
                Screens.waitFor(() -> !Screens.showing(activity, "Loading..."), 30_000);
            }
            Screens.capture(activity, "start-" + (screen.isEmpty() ? "Home" : screen).replace(' ', '-'));
        } finally {
            account.stop();
        }
    }

    /** Adds the provider's Xtream login through the form: live channels, films and series. */
    static void addXtream(Activity activity, Standins standins) throws InterruptedException {
        Screens.click(activity, "Playlists");
        Screens.click(activity, "Add playlist");
        Screens.first(activity, Spinner.class).setSelection(PlaylistSetup.Type.XTREAM.ordinal());
        Screens.waitFor(() -> Screens.showing(activity, "Server address"), 5_000);
        Screens.find(activity, EditText.class, "Name").setText("Provider");
        Screens.find(activity, EditText.class, "Server address").setText(standins.base);
        Screens.find(activity, EditText.class, "Username").setText(standins.provider.username());
        Screens.find(activity, EditText.class, "Password").setText(standins.provider.password());
        save(activity);
    }

    /** Adds an M3U playlist through the Playlists form and waits for its refresh to finish. */
    static void addPlaylist(Activity activity, String url) throws InterruptedException {
        Screens.click(activity, "Playlists");
        Screens.click(activity, "Add playlist");
        Screens.find(activity, EditText.class, "Name").setText("Provider");
        Screens.find(activity, EditText.class, "Playlist address").setText(url);
        save(activity);
    }

    private static void save(Activity activity) throws InterruptedException {
        Screens.click(activity, "Save and refresh");
        Screens.waitFor(() -> Screens.texts(activity).stream().anyMatch(text -> text.startsWith("Your playlist is up to date")
                || text.contains("could not") || text.contains("Could not")), 60_000);
    }
}
