/*
 * Drives the app end to end under Robolectric. It signs up, calls RecordingJobsTest.paid on the
 * account service stub, and adds the provider's M3U playlist through the form. It then stops the
 * provider so that a film fails to play. Next it sends a support report from the Account screen
 * and checks two things: the format of the reference in the thank-you dialog, and that the report
 * the stub received carries the playback error code. The provider and the service are stopped in
 * the finally block whichever step fails.
 */
package app.telvanix.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import androidx.media3.exoplayer.ExoPlayer;

import app.telvanix.stubs.AccountServiceStub;
import app.telvanix.stubs.AndroidKeyStoreStub;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The support report job: the Account screen's dialog sends a report with recent events and shows its reference. */
@RunWith(RobolectricTestRunner.class)
public class SupportReportTest {
    @Test public void reportSentAfterAPlaybackErrorCarriesItAndShowsItsReference() throws Exception {
        AndroidKeyStoreStub.install();
        AccountServiceStub service = AccountServiceStub.start(443);
        Standins standins = Standins.start();
        try {
            new EntitlementManager(RuntimeEnvironment.getApplication()).signUp("viewer@mail.example", "correct horse battery");
            RecordingJobsTest.paid(service);
            Activity activity = Screens.launch();
            Screens.waitFor(() -> Screens.showing(activity, "Start exploring"), 30_000);
            StartApp.addPlaylist(activity, standins.playlistUrl());
            // The library is read again after the refresh message; wait for its films.
            Screens.waitFor(() -> films(activity).findFirst().isPresent(), 30_000);
            // With the provider gone, a film cannot open.
            standins.close();
            // Once the provider is closed, the first film of the library is taken for a playback
            // attempt that cannot reach its stream.
            PlayerModels.Channel film = films(activity).findFirst().get();
            ((MainActivity) activity).play(film);
            // Polls the activity's player field for up to 15 seconds, until an ExoPlayer is there
            // and it has reported an error.
            Screens.waitFor(() -> AccountPanelTest.field(activity, "player") != null
                    && ((ExoPlayer) AccountPanelTest.field(activity, "player")).getPlayerError() != null, 15_000);
            // Leaves the player so that the Account entry can be clicked.
            activity.onBackPressed();

            Screens.click(activity, "Account");
            Screens.click(activity, "Send a support report");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ArrayList<View> types = new ArrayList<>();
            // The spinner is found by its content description, and index 1 picks its second
            // problem type.
            dialog.getWindow().getDecorView().findViewsWithText(types, "Problem type", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ((Spinner) types.get(0)).setSelection(1);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The send has finished once a newer dialog has replaced the one that was just
            // submitted.
            Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 15_000);
            AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
            // The reference is TPR- followed by exactly 24 lowercase hex characters, then further
            // text.
            assertTrue(shadowOf(sent).getMessage().toString().matches("Thank you\\. Your reference is TPR-[a-f0-9]{24}\\. .*"));
            String report = ((List<?>) AccountPanelTest.field(service, "reports")).get(0).toString();
            // The number 2000 in error_2000 is the value of
            // PlaybackException.ERROR_CODE_IO_UNSPECIFIED.
            assertTrue(report, report.contains("\"code\":\"error_2000\""));
        } finally {
            standins.close();
            service.stop();
        }
    }

    /**
     * Films are the snapshot channels whose kind is vod, and they stream in snapshot order.
     */
    private static Stream<PlayerModels.Channel> films(Activity activity) {
        return ((PlayerModels.Snapshot) AccountPanelTest.field(activity, "snapshot")).channels.stream()
                .filter(channel -> "vod".equals(channel.kind));
    }
}
