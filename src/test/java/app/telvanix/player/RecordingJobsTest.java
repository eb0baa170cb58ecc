/*
 * Exercises recordings and reminders without the UI. RecordingManager and ReminderReceiver
 * schedule jobs and arm alarms. The test then sends each alarm's PendingIntent itself, runs the
 * RecordingService the receiver started, and reads the stored job back. Each test gets a new
 * account service on port 443 and a ProviderStub on a free port, whose credentials form the
 * channel URL. host() and paid() are shared with ProgrammeJobsTest: host() prepares the device and
 * signs up the account, and paid() sets that account's paid flag by reflection. The recorder works
 * on other threads against real sockets, so waits use real-time polling loops as well as idling
 * the main looper.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import app.telvanix.stubs.AccountServiceStub;
import app.telvanix.stubs.AndroidKeyStoreStub;
import app.telvanix.stubs.ProviderStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Recordings and reminders from their alarms, through the receivers and the recording service. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {
    /**
     * host() signs up under this key and paid() looks the account up by the same key, so the two
     * must agree.
     */
    private static final String MAIL = "viewer@mail.example";
    private AccountServiceStub service;
    private ProviderStub provider;
    private String base;
    private Application context;
    private ShadowAlarmManager alarms;
    private PlayerModels.Channel channel;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        service = AccountServiceStub.start(443);
        provider = new ProviderStub();
        // Port 0 takes a free port, and the returned base URL is used to build the channel URL.
        base = provider.start(0);
        context = RuntimeEnvironment.getApplication();
        alarms = host(context);
        channel = new PlayerModels.Channel();
        channel.id = "101";
        channel.title = "UK: Northgate News";
        // The URL follows the /live/user/pass/id layout with the provider's own credentials.
        channel.url = base + "/live/" + provider.username() + "/" + provider.password() + "/101.m3u8";
    }

    @After public void tearDown() {
        service.stop();
        provider.stop();
    }

    @Test public void scheduledRecordingIsRefusedUnpaidAndRecordsTheLiveStreamOncePaid() throws Exception {
        // Without payment, the alarm still runs the job, but it closes as failed with an
        // access-denied error.
        PlayerModels.Recording refused = recordFromAlarm("Morning Briefing");
        assertEquals("failed", refused.status);
        // The error text is passed as the assertion message, so a failure shows why.
        assertTrue(refused.error, refused.error.startsWith("Recording access denied: No active subscription."));

        paid(service);
        PlayerModels.Recording recorded = recordFromAlarm("World at Ten");
        // Once paid, the same path completes. The error is shown if it does not.
        assertEquals(recorded.error, "completed", recorded.status);
        File file = new File(recorded.path);
        // The file is named after the job id plus .ts, and its size on disk matches the recorded
        // byte count.
        assertEquals(recorded.id + ".ts", file.getName());
        assertEquals(file.length(), recorded.bytes);
        // 0x47 is the MPEG transport stream sync byte, so the file must begin on a packet
        // boundary.
        try (InputStream in = new FileInputStream(file)) { assertEquals(0x47, in.read()); }

        // The failed job is kept alongside the completed one.
        assertEquals(2, RecordingManager.list(context).size());
        RecordingManager.delete(context, recorded.id);
        assertFalse(file.exists());
        // Deleting the completed job removes its file and its entry, leaving the failed job first
        // and only.
        assertEquals(refused.id, RecordingManager.list(context).get(0).id);
    }

    @Test public void bootCompletedReArmsScheduledRecordingsButNotCancelledOnes() throws Exception {
        // One hour ahead, so both alarms are still in the future when boot re-arms them.
        long start = System.currentTimeMillis() + 3_600_000L;
        // Arguments are channel, start, padding, end and title. With zero padding, the alarm sits
        // exactly at start.
        PlayerModels.Recording kept = RecordingManager.scheduleProgramme(context, channel, start, 0, start + 60_000L, "Business Hour");
        PlayerModels.Recording cancelled = RecordingManager.scheduleProgramme(context, channel, start + 60_000L, 0, start + 120_000L, "Northgate Tonight");
        RecordingManager.cancel(context, cancelled.id);
        // A restart loses every alarm.
        context.getSystemService(AlarmManager.class).cancel(alarms.getNextScheduledAlarm().operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The looper idle delivers the boot broadcast, and the loop then allows up to ten seconds
        // for an alarm to appear.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (long until = System.currentTimeMillis() + 10_000; alarms.getScheduledAlarms().isEmpty()
                && System.currentTimeMillis() < until; ) Thread.sleep(20);
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // Exactly one alarm is re-armed, at the kept job's start, carrying the kept job's id. The
        // cancelled job stays cancelled and gets none.
        assertEquals(1, armed.size());
        assertEquals(start, armed.get(0).triggerAtTime);
        assertEquals(kept.id, shadowOf(armed.get(0).operation).getSavedIntent().getStringExtra("id"));
        assertEquals("cancelled", RecordingManager.find(context, cancelled.id).status);
    }

    @Test public void reminderAlarmPostsANotificationThatOpensTheChannel() throws Exception {
        ComponentName launcher = new ComponentName(context, "app.telvanix.player.MainActivity");
        // Registers MainActivity as the launcher activity in the shadow package manager, so the
        // reminder's tap intent can name a launch component.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        PlayerModels.Programme programme = new PlayerModels.Programme();
        programme.channelId = channel.id;
        programme.title = "Northgate Tonight";
        programme.start = System.currentTimeMillis() + 60_000L;
        programme.end = programme.start + 3_600_000L;

        // The same programme object is scheduled twice, a minute apart, by changing its start in
        // place. Both are stored, so reminders for one programme are not merged.
        ReminderReceiver.Reminder dropped = ReminderReceiver.schedule(context, channel, programme);
        programme.start += 60_000L;
        ReminderReceiver.Reminder reminder = ReminderReceiver.schedule(context, channel, programme);
        assertEquals(2, ReminderReceiver.list(context).size());
        // Cancelling the first reminder removes its alarm, leaving only the second one's.
        ReminderReceiver.cancel(context, dropped.id);
        assertEquals(1, alarms.getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(programme.start, alarm.triggerAtTime);
        // Sending the alarm's PendingIntent and idling the looper delivers it to the reminder
        // receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Northgate Tonight", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The tap intent is explicit to this package and to the launcher activity, and it carries
        // the channel id.
        assertEquals(context.getPackageName(), tap.getPackage());
        assertEquals(launcher, tap.getComponent());
        assertEquals(channel.id, tap.getStringExtra("reminderChannelId"));
        // A fired reminder is removed from the list, and its id is the last path segment of the
        // tap intent's data.
        assertTrue(ReminderReceiver.list(context).isEmpty());
        assertEquals(reminder.id, tap.getData().getLastPathSegment());
    }

    /**
     * Schedules a programme with half a second of padding, starting two seconds from now, fires its
     * alarm to RecordingReceiver, runs the service it starts and waits until the recorder has
     * closed the job.
     */
    private PlayerModels.Recording recordFromAlarm(String title) throws Exception {
        // The job is scheduled at start+500 with 500 ms padding, so the alarm falls at start and
        // the job ends at start+1500, covering about one and a half seconds of stream.
        long start = System.currentTimeMillis() + 2_000L;
        PlayerModels.Recording recording =
                RecordingManager.scheduleProgramme(context, channel, start + 500L, 500L, start + 1_500L, title);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(start, alarm.triggerAtTime);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds it and runs
        // onStartCommand with the received intent.
        Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        // Polls every 50 ms for up to 20 s until the status has left scheduled and recording and
        // the service no longer reports the job active. On timeout, the last state read is
        // returned and the caller's assertions fail on it.
        for (long until = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            recording = RecordingManager.find(context, recording.id);
            if (!"scheduled".equals(recording.status) && !"recording".equals(recording.status)
                    && !RecordingService.isActive(recording.id)) break;
        }
        return recording;
    }

    /**
     * The device as recording and reminders need it (exact alarms, notifications allowed) with an
     * account signed up that holds the library, as the app's start leaves it; the account
     * stand-in must be running.
     */
    static ShadowAlarmManager host(Application context) throws Exception {
        // Gives the device a fixed ANDROID_ID before the account is created.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c1e0b7d4a36");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        EntitlementManager account = new EntitlementManager(context);
        account.signUp(MAIL, "correct horse battery");
        // Claims the resolved library account as authenticated, the state the app's start leaves
        // behind.
        AccountLibrary.claimAuthenticated(context, account.resolveLibraryAccount());
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /** Sets the signed-up account paid in the account stand-in (tests only), so it may play, record and download. */
    static void paid(AccountServiceStub service) throws Exception {
        // Reads the service's private accounts map by reflection and sets the paid field on the
        // entry for MAIL. If no account was signed up, the lookup yields null and getClass throws.
        Field accounts = AccountServiceStub.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Object account = ((Map<?, ?>) accounts.get(service)).get(MAIL);
        Field paid = account.getClass().getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(account, true);
    }
}
