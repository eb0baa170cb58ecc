/*
 * Drives MainActivity through its screens on a 1280 by 720 television configuration. Before each
 * test AndroidKeyStoreStub is installed, Standins is started and the activity is launched through
 * Screens; setup then waits up to 30 seconds for the home text Start exploring. Standins is closed
 * after each test. The tests cover back navigation, adding a playlist and filtering Live TV by
 * group, the add-playlist form's checks, and the film grid folding versions together until All
 * versions is chosen.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-television-mdpi")
public class MainActivityTest {
    private Standins standins;
    private Activity activity;

    @Before
    public void start() throws Exception {
        app.telvanix.stubs.AndroidKeyStoreStub.install();
        standins = Standins.start();
        activity = Screens.launch();
        Screens.waitFor(() -> Screens.showing(activity, "Start exploring"), 30_000);
    }

    @After
    public void stop() {
        standins.close();
    }

    @Test
    public void startsAtHomeAndBackReturnsToThePreviousScreen() {
        Screens.click(activity, "Live TV");
        assertFalse(Screens.showing(activity, "Start exploring"));
        // The first back press returns from Live TV to home, and a second press at home finishes
        // the activity.
        activity.onBackPressed();
        assertTrue(Screens.showing(activity, "Start exploring"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addedPlaylistIsRefreshedAndLiveTvListsItsChannelsByGroup() throws Exception {
        // Adds the playlist that Standins serves and refreshes it; the status text only needs to
        // start with the up-to-date message.
        StartApp.addPlaylist(activity, standins.playlistUrl());
        assertTrue(Screens.texts(activity).stream().anyMatch(text -> text.startsWith("Your playlist is up to date")));
        Screens.click(activity, "Live TV");
        Screens.waitFor(() -> Screens.showing(activity, "Channel groups"), 30_000);
        assertTrue(Screens.texts(activity).containsAll(Arrays.asList("UK | News", "UK | Kids", "US | News")));
        ListView groups = Screens.first(activity, ListView.class);
        // Scans the group adapter for US | News and keeps its position, which stays -1 if the
        // group is absent.
        int news = -1;
        for (int i = 0; i < groups.getAdapter().getCount(); i++) if ("US | News".equals(groups.getAdapter().getItem(i))) news = i;
        // Clicks with no view and uses the position as the row id.
        groups.performItemClick(null, news, news);
        Screens.waitFor(() -> Screens.showing(activity, "Coastline Weather"), 5_000);
        // After choosing US | News only that group's channels show, so a UK channel must be
        // absent.
        assertFalse(Screens.showing(activity, "Northgate News"));
    }

    @Test
    public void emptySourceAddressMarksTheSourceField() throws Exception {
        Screens.click(activity, "Playlists");
        Screens.click(activity, "Add playlist");
        // Saving an empty form must leave the form open and put the error on the address field.
        Screens.click(activity, "Save and refresh");
        EditText source = Screens.find(activity, EditText.class, "Playlist address");
        assertEquals("Enter the complete playlist address, starting with http:// or https://.", String.valueOf(source.getError()));
        assertTrue(Screens.showing(activity, "Add playlist"));
        // Selects Xtream by the enum's ordinal, which relies on the spinner listing types in enum
        // order.
        Screens.first(activity, Spinner.class).setSelection(PlaylistSetup.Type.XTREAM.ordinal());
        Screens.waitFor(() -> Screens.showing(activity, "Password"), 5_000);
        // The password field that Xtream reveals must mask its input.
        assertTrue(Screens.find(activity, EditText.class, "Password").getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void filmsShowAPosterGridWithVersionsGroupedUntilAllVersionsIsChosen() throws Exception {
        StartApp.addPlaylist(activity, standins.playlistUrl());
        Screens.click(activity, "Films");
        Screens.waitFor(() -> Screens.showing(activity, "Iron Harbour"), 30_000);
        GridView grid = Screens.first(activity, GridView.class);
        // The count is taken while film versions are still folded together.
        int titles = grid.getAdapter().getCount();
        assertTrue(Screens.showing(activity, "The Long Road (2019)"));
        Screens.click(activity, "All versions");
        // All versions shows each version separately, which adds exactly one entry for the
        // playlist's second Long Road.
        assertEquals(titles + 1, Screens.first(activity, GridView.class).getAdapter().getCount());
    }
}
