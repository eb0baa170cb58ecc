/*
 * Drives the TV Guide under Robolectric on a television-sized configuration, from launching the
 * app and adding an Xtream source to clicking programme rows. It checks which actions each
 * programme's menu offers and what choosing them does. Every test starts from the state start()
 * builds: an installed key store, the account service on port 443, Standins, a device prepared by
 * RecordingJobsTest.host, and the guide showing the current hour's row. The expected row texts are
 * computed from the clock, so the tests rely on NORTHGATE matching the title the guide shows for
 * each hour.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import app.telvanix.stubs.AccountServiceStub;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The TV Guide, its programme menu, the Recordings screen and a reminder's tap, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-television-mdpi")
public class ProgrammeJobsTest {
    /**
     * One hour in milliseconds. Guide slots are hour-aligned, so slot arithmetic below divides and
     * multiplies by it.
     */
    private static final long HOUR = 3_600_000L;
    /** The provider stand-in's hourly titles for UK: Northgate News, in turn. */
    private static final List<String> NORTHGATE = Arrays.asList("Morning Briefing", "World at Ten", "Business Hour", "Northgate Tonight");
    private AccountServiceStub service;
    private Standins standins;
    private Application context;
    private ShadowAlarmManager alarms;
    private Activity activity;
    /**
     * current and next hold the full row texts of the running and the following hour, and
     * nextStart is the epoch millis at which the following one begins.
     */
    private String current;
    private String next;
    private long nextStart;

    @Before public void start() throws Exception {
        app.telvanix.stubs.AndroidKeyStoreStub.install();
        service = AccountServiceStub.start(443);
        standins = Standins.start();
        context = RuntimeEnvironment.getApplication();
        // host() grants permissions and signs up the account before the first screen is launched.
        alarms = RecordingJobsTest.host(context);
        activity = Screens.launch();
        Screens.waitFor(() -> Screens.showing(activity, "Start exploring"), 30_000);
        StartApp.addXtream(activity, standins);
        // Rounds the clock down to the hour. For example, a time of 7,250,000 ms gives a slot of
        // 7,200,000 and a nextStart of 10,800,000.
        long slot = System.currentTimeMillis() / HOUR * HOUR;
        nextStart = slot + HOUR;
        // A row reads start time, two spaces, then title, and the title index is the hour count
        // modulo 4. Slot 7,200,000 is hour 2, giving "Business Hour"; the next hour is 3, giving
        // "Northgate Tonight".
        current = TvUi.time(slot) + "  " + NORTHGATE.get((int) (slot / HOUR % 4));
        next = TvUi.time(nextStart) + "  " + NORTHGATE.get((int) (nextStart / HOUR % 4));
        Screens.click(activity, "TV Guide");
        // The guide fills in after background loading, so this waits until the current row
        // appears.
        Screens.waitFor(() -> Screens.showing(activity, current), 30_000);
    }

    @After public void stop() {
        standins.close();
        service.stop();
    }

    @Test public void guideShowsNowAndNextAndARunningProgrammeRecordsNow() throws Exception {
        assertTrue(Screens.showing(activity, next));

        AlertDialog menu = menu(current);
        assertTrue(has(menu, "Watch live"));
        // A running programme offers live viewing and immediate recording, but not scheduling or a
        // reminder.
        assertFalse(has(menu, "Schedule recording"));
        assertFalse(has(menu, "Remind me"));
        choose(menu, "Record now");
        Screens.waitFor(() -> Screens.texts(activity).stream().anyMatch(text -> text.startsWith("Recording ")), 10_000);
        Intent started = shadowOf(context).getNextStartedService();
        // The service started must be RecordingService, carrying the id of the first listed
        // recording, which is the only one in this test.
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        assertEquals(RecordingManager.list(context).get(0).id, started.getStringExtra("id"));
    }

    @Test public void futureProgrammeIsScheduledAndRemindedThenRecordingsListsStopsAndCancelsThem() throws Exception {
        AlertDialog unpaid = menu(next);
        // Before the account is paid, a future programme's menu has no recording action at all.
        assertFalse(has(unpaid, "Schedule recording"));
        assertFalse(has(unpaid, "Record now"));
        // Dismissing lets the next menu() call see a newly created dialog.
        unpaid.dismiss();
        // The menu is opened again after paid() so it reads the changed account state.
        RecordingJobsTest.paid(service);
        choose(menu(next), "Schedule recording");
        Screens.waitFor(() -> Screens.texts(activity).stream().anyMatch(text -> text.startsWith("Recording scheduled")), 10_000);
        // A recording scheduled from the guide is armed at the programme start itself.
        assertEquals(nextStart, alarms.peekNextScheduledAlarm().triggerAtTime);
        choose(menu(next), "Remind me");
        Screens.waitFor(() -> Screens.texts(activity).stream().anyMatch(text -> text.startsWith("Reminder set")), 10_000);
        assertEquals(1, ReminderReceiver.list(context).size());

        // Cutting seven characters drops the time and the two spaces, which assumes TvUi.time
        // gives five characters such as "11:00".
        String title = next.substring(7);
        Screens.click(activity, "Recordings");
        Screens.waitFor(() -> Screens.showing(activity, "Reminders"), 10_000);
        // The recording and the reminder each list the programme title once, so it appears twice.
        assertEquals(2, Screens.texts(activity).stream().filter(title::equals).count());
        // The first Stop button in layout order is hit. It cancels the scheduled recording, whose
        // row then offers Delete.
        Screens.click(activity, "Stop");
        Screens.waitFor(() -> Screens.showing(activity, "Delete"), 10_000);
        assertEquals("cancelled", RecordingManager.list(context).get(0).status);
        // Only the reminder's alarm is left, recognised by the host of its intent data.
        assertEquals("reminder-alarm", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getData().getHost());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Cancelling the last reminder removes the Reminders section, which the wait below relies
        // on.
        Screens.click(activity, "Cancel");
        Screens.waitFor(() -> !Screens.showing(activity, "Reminders"), 10_000);
        assertTrue(ReminderReceiver.list(context).isEmpty());
    }

    @Test public void reminderTapOpensItsChannel() throws Exception {
        // Takes the first channel in the guide's adapter and passes its id in a launch intent, as
        // a reminder tap does.
        PlayerModels.Channel channel = (PlayerModels.Channel) Screens.first(activity, TvGuideView.class).itemsView.getAdapter().getItem(0);
        Intent tap = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("reminderChannelId", channel.id);
        // A fresh MainActivity built from that intent is expected to open the channel directly,
        // showing Back and the channel name.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Screens.waitFor(() -> Screens.showing(opened, "Back") && Screens.showing(opened, "Northgate News"), 30_000);
    }

    /** Selects a programme in the guide and waits for its menu. */
    private AlertDialog menu(String programme) throws InterruptedException {
        // Remembers the newest dialog so the wait can tell a newly opened menu from an earlier
        // one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Screens.click(activity, programme);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10_000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean has(AlertDialog menu, String action) {
        // True only if the menu shows a button whose text is exactly the action.
        return Screens.find(menu.getWindow().getDecorView(), Button.class, action) != null;
    }

    private static void choose(AlertDialog menu, String action) {
        View button = Screens.find(menu.getWindow().getDecorView(), Button.class, action);
        button.performClick();
        // Choosing an action is expected to close the menu at once.
        assertFalse(menu.isShowing());
    }
}
