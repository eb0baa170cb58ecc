/*
 * These tests drive the library screens as a user would on a 1280 by 720 television layout, with
 * Standins started and the app launched for each test. Screens finds, clicks and waits on views.
 * The private helpers walk the view tree to long-press or select catalogue rows, fill fields in
 * the latest dialog, press its buttons, and answer document pickers. Most steps end in waitFor,
 * which polls with the main looper clock moving so posted and delayed work comes due before the
 * next assertion.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Search, favourites, hiding with the parental PIN, backup and restore, details and episodes, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-television-mdpi")
public class LibraryJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Standins standins;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Installed before launch so the app finds a key store when it starts.
        app.telvanix.stubs.AndroidKeyStoreStub.install();
        standins = Standins.start();
        activity = Screens.launch();
        // Each test begins from the first-run home screen, reached within 30 seconds.
        Screens.waitFor(() -> Screens.showing(activity, "Start exploring"), 30_000);
    }

    @After
    public void stop() {
        standins.close();
    }

    @Test
    public void searchFindsPartOfATitleSuggestsForATypoAndFiltersCatalogues() throws Exception {
        StartApp.addXtream(activity, standins);
        Screens.click(activity, "Search");
        EditText field = Screens.find(activity, EditText.class, "Search your library");
        // "coast" matches only part of the title "Coastline Weather" and leaves other channels out
        // of the results.
        field.setText("coast");
        waitFor(() -> Screens.showing(activity, "Coastline Weather"));
        assertFalse(Screens.showing(activity, "Northgate News"));
        // The misspelt query matches nothing directly, so the screen offers a suggestion; clicking
        // it runs the corrected search.
        field.setText("Nortgate");
        waitFor(() -> Screens.showing(activity, "Did you mean northgate?"));
        Screens.click(activity, "Did you mean northgate?");
        waitFor(() -> Screens.showing(activity, "Northgate News"));

        Screens.click(activity, "Films");
        waitFor(() -> Screens.showing(activity, "Iron Harbour"));
        // Each catalogue has its own search button that opens a dialog; the query filters only
        // that catalogue's list.
        catalogueSearchButton().performClick();
        type("Search Films", "orbit");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Screens.showing(activity, "Quiet Orbit") && !Screens.showing(activity, "Iron Harbour"));

        Screens.click(activity, "Live TV");
        waitFor(() -> Screens.showing(activity, "Northgate News"));
        catalogueSearchButton().performClick();
        type("Search Live TV", "sport");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Screens.showing(activity, "Riverside Sport HD") && !Screens.showing(activity, "Northgate News"));
    }

    @Test
    public void favouriteShowsOnFavouritesAndHomeAndSurvivesReopening() throws Exception {
        StartApp.addPlaylist(activity, standins.playlistUrl());
        Screens.click(activity, "Live TV");
        waitFor(() -> Screens.showing(activity, "Northgate News"));
        // The long press opens an action dialog; item 0 adds the channel to favourites.
        holdOk("Northgate News");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.click(activity, "Favourites");
        waitFor(() -> Screens.showing(activity, "Northgate News"));
        Screens.click(activity, "Home");
        waitFor(() -> Screens.showing(activity, "Your favourites") && Screens.showing(activity, "Northgate News"));

        // Finishing and relaunching checks that favourites persist rather than living only in the
        // first activity.
        activity.finish();
        activity = Screens.launch();
        waitFor(() -> Screens.showing(activity, "Your favourites"));
        Screens.click(activity, "Favourites");
        waitFor(() -> Screens.showing(activity, "Northgate News"));
    }

    @Test
    public void hiddenChannelLeavesLiveTvAndReturnsOnlyWithTheRightPin() throws Exception {
        StartApp.addPlaylist(activity, standins.playlistUrl());
        Screens.click(activity, "TV Guide");
        // Visiting the TV Guide first puts the channel on the guide before it is hidden, so the
        // later check shows hiding removes it there too.
        waitFor(() -> Screens.showing(activity, "Northgate News"));
        Screens.click(activity, "Live TV");
        waitFor(() -> Screens.showing(activity, "Northgate News"));
        holdOk("Northgate News");
        // Item 1 of the same action dialog hides the channel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> !Screens.showing(activity, "Northgate News") && Screens.showing(activity, "Meadow Kids"));
        Screens.click(activity, "TV Guide");
        waitFor(() -> Screens.showing(activity, "Meadow Kids"));
        assertFalse(Screens.showing(activity, "Northgate News"));
        Screens.click(activity, "Search");
        Screens.find(activity, EditText.class, "Search your library").setText("Nortgate");
        // The hidden channel is not found even by its misspelt name.
        waitFor(() -> Screens.showing(activity, "Nothing found for \"Nortgate\""));
        // The pause and idle give any pending suggestion time to post, so the next assertion shows
        // that none names the hidden channel.
        Thread.sleep(1_000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(Screens.showing(activity, "Did you mean northgate?"));

        Screens.click(activity, "Playlists");
        Screens.click(activity, "Set parental PIN");
        type("New PIN", "2468");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Screens.showing(activity, "Parental PIN saved."));
        Screens.click(activity, "Show hidden channels");
        // 1357 is not the saved PIN 2468, so the hidden channel must stay hidden.
        type("PIN", "1357");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Screens.showing(activity, "Wrong PIN. Hidden channels stay hidden."));
        Screens.click(activity, "Live TV");
        waitFor(() -> Screens.showing(activity, "Meadow Kids"));
        assertFalse(Screens.showing(activity, "Northgate News"));

        Screens.click(activity, "Playlists");
        Screens.click(activity, "Show hidden channels");
        // With the right PIN the hidden channel comes back to Live TV.
        type("PIN", "2468");
        press(DialogInterface.BUTTON_POSITIVE);
        Screens.click(activity, "Live TV");
        waitFor(() -> Screens.showing(activity, "Northgate News"));
    }

    @Test
    public void backupThenRestoreKeepsTheChannels() throws Exception {
        StartApp.addPlaylist(activity, standins.playlistUrl());
        File file = folder.newFile("library.json");
        Uri document = Uri.parse("content://app.telvanix.documents/library.json");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Both suppliers map the same content URI to one temporary file. The backup writes to it
        // and the restore reads back exactly those bytes.
        resolver.registerOutputStreamSupplier(document, () -> {
            try { return new FileOutputStream(file); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
        });
        resolver.registerInputStreamSupplier(document, () -> {
            try { return new FileInputStream(file); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
        });

        Screens.click(activity, "Back up library");
        // Answers the create-document picker the backup button opened with the registered URI.
        pick(Intent.ACTION_CREATE_DOCUMENT, document);
        waitFor(() -> Screens.texts(activity).stream().anyMatch(text -> text.startsWith("Library backed up.")));
        // Removing the only playlist empties the library, so what shows after restore can only
        // come from the backup.
        Screens.click(activity, "Remove");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Screens.showing(activity, "No playlists yet. Add the playlist your provider gave you."));

        Screens.click(activity, "Restore library");
        pick(Intent.ACTION_OPEN_DOCUMENT, document);
        // The restored library reports that playlists must be reconnected, yet its channels still
        // appear on Live TV.
        waitFor(() -> Screens.texts(activity).stream().anyMatch(text -> text.startsWith("Library restored. Playlists need reconnecting")));
        Screens.click(activity, "Live TV");
        waitFor(() -> Screens.showing(activity, "Northgate News"));
    }

    @Test
    public void filmDetailsShowTheProvidersPlotAndASeriesListsItsEpisodes() throws Exception {
        StartApp.addXtream(activity, standins);
        Screens.click(activity, "Films");
        waitFor(() -> Screens.showing(activity, "Quiet Orbit"));
        select("Quiet Orbit");
        // The details screen shows the provider's cast and plot, and a Play button for a film.
        waitFor(() -> Screens.showing(activity, "Cast: Noor Haddad"));
        assertTrue(Screens.showing(activity, "The last crew of a research station waits for a ship that may never come."));
        assertTrue(Screens.showing(activity, "Play"));

        Screens.click(activity, "Series");
        waitFor(() -> Screens.showing(activity, "Harbour Lights"));
        select("Harbour Lights");
        waitFor(() -> Screens.showing(activity, "Season 2"));
        // A series lists its seasons and episode titles. It has no Play button until an episode is
        // chosen.
        assertTrue(Screens.texts(activity).containsAll(java.util.Arrays.asList("Season 1", "The Lamp", "Low Tide", "Fog", "Winter Again", "Wreckage")));
        assertFalse(Screens.showing(activity, "Play"));
        Screens.click(activity, "Low Tide");
        waitFor(() -> Screens.showing(activity, "The search moves to the caves.") && Screens.showing(activity, "Play"));
    }

    /** Runs the main looper with its clock moving, so delayed work comes due. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        Screens.waitFor(() -> {
            // Each poll moves the looper clock by 100 ms, unlike a plain idle, so delayed work
            // becomes due. Screens.waitFor stops after 30,000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 30_000);
    }

    private Button catalogueSearchButton() {
        Button found = null;
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            // Only a Button whose text is exactly "Search" counts. The loop keeps the last one in
            // touchables order, and null is returned when none matches.
            if (view instanceof Button && "Search".equals(((Button) view).getText().toString())) found = (Button) view;
        }
        return found;
    }

    /** Hold OK on an item of the shown catalogue. */
    private void holdOk(String title) {
        // row with inList false skips any match outside a list or grid, so a same-named text
        // elsewhere on screen is not taken.
        View row = row(activity.getWindow().getDecorView(), title, false);
        AbsListView list = list(row);
        int position = list.getPositionForView(row);
        // The listener is called directly with the position also passed as the row id, just as a
        // held OK key would report it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(String title) {
        View row = row(activity.getWindow().getDecorView(), title, false);
        AbsListView list = list(row);
        int position = list.getPositionForView(row);
        // performItemClick goes through the list's item click listener, then the looper is idled
        // so the screen it opens is shown.
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A shown text of that title inside a list or grid. */
    private static View row(View view, String title, boolean inList) {
        // Hidden subtrees are skipped, so rows of a catalogue not on screen are never matched.
        if (!view.isShown()) return null;
        // A TextView counts only once an AbsListView has been passed on the way down, and its text
        // must equal the title exactly.
        if (inList && view instanceof android.widget.TextView && title.equals(((android.widget.TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                // inList turns true once an ancestor is an AbsListView and stays true for
                // everything below it.
                View found = row(((android.view.ViewGroup) view).getChildAt(i), title, inList || view instanceof AbsListView);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AbsListView list(View view) {
        // The view must sit inside an AbsListView, which row guarantees for any view it returns.
        // The loop climbs until the parent is that list and returns the list.
        View child = view;
        while (!(child.getParent() instanceof AbsListView)) child = (View) child.getParent();
        return (AbsListView) child.getParent();
    }

    private void type(String field, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The field is matched by its content description in the newest dialog. find returns null
        // when no EditText carries that description.
        find(dialog.getWindow().getDecorView(), field).setText(text);
    }

    private static EditText find(View view, String description) {
        // String.valueOf turns a missing description into "null", so it never matches a real field
        // name.
        if (view instanceof EditText && description.equals(String.valueOf(view.getContentDescription()))) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((android.view.ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void press(int button) {
        // The dialog button's click is handled, then the main looper is idled so work it posts
        // runs before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The document picker answers with the given document. */
    private void pick(String action, Uri document) {
        // The screen must have started a picker for a result. Its action is checked before the
        // picker is answered with RESULT_OK and the document URI as data.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    }
}
