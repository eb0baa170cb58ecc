/*
 * Stores programme reminders as one JSON list in private shared preferences and arms one exact
 * wake-up alarm per reminder, whose broadcast returns to onReceive to post a notification.
 * schedule, cancel and update each read, change and save the whole list while holding the static
 * LOCK, and list returns it sorted by start. reschedule drops reminders whose start has passed and
 * re-arms the rest, marking them blocked when permissions are missing. onReceive removes a
 * reminder once its notification is posted; one that cannot be shown stays stored as missed.
 */
package app.telvanix.player;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Persists reminders and delivers them with an exact local alarm. */
public final class ReminderReceiver extends BroadcastReceiver {
  private static final String PREFERENCES = "reminders-v1";
  private static final String CHANNEL = "reminders";
  private static final Gson JSON = new Gson();
  /**
   * Guards every read-modify-write of the stored list. Java monitors are reentrant, so list can
   * lock again inside these blocks.
   */
  private static final Object LOCK = new Object();

  public static final class Reminder {
    public String id = UUID.randomUUID().toString(), title = "", channelId = "",
        channelTitle = "", status = "scheduled", error = "";
    public long start;
  }

  public static Reminder schedule(Context context, PlayerModels.Channel channel,
      PlayerModels.Programme programme) {
    // Rejects a missing channel or programme, and any start at or before now.
    if (channel == null || programme == null || programme.start <= System.currentTimeMillis())
      throw new IllegalArgumentException("Choose a future programme for a reminder.");
    // Runs before anything is stored, so a refused reminder leaves the list unchanged.
    requirePermissions(context);
    Reminder reminder = new Reminder();
    reminder.title = programme.title;
    reminder.channelId = channel.id;
    reminder.channelTitle = channel.title;
    reminder.start = programme.start;
    synchronized (LOCK) {
      List<Reminder> all = list(context);
      for (Reminder existing : all) {
        // The same channel and start time counts as a duplicate. The existing reminder is
        // re-armed, reset to scheduled and returned, and the new one is discarded.
        if (existing.channelId.equals(reminder.channelId) && existing.start == reminder.start) {
          setAlarm(context, existing);
          existing.status = "scheduled";
          existing.error = "";
          save(context, all);
          return existing;
        }
      }
      all.add(reminder);
      // Saved before arming. If setAlarm throws, the entry is removed and saved again before the
      // error is rethrown, so the list keeps no reminder without an alarm.
      save(context, all);
      try { setAlarm(context, reminder); }
      catch (RuntimeException error) { all.remove(reminder); save(context, all); throw error; }
    }
    return reminder;
  }

  public static List<Reminder> list(Context context) {
    synchronized (LOCK) {
      // A missing key defaults to "[]", which parses to an empty list. The null check covers a
      // stored JSON null.
      List<Reminder> result = JSON.fromJson(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
          .getString("items", "[]"), new TypeToken<ArrayList<Reminder>>() {}.getType());
      if (result == null) result = new ArrayList<>();
      result.sort(Comparator.comparingLong(reminder -> reminder.start));
      return result;
    }
  }

  public static void cancel(Context context, String id) {
    synchronized (LOCK) {
      List<Reminder> all = list(context);
      all.removeIf(reminder -> reminder.id.equals(id));
      save(context, all);
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Matching uses intent(), whose data URI carries the id, so only this reminder's alarm is
      // cancelled.
      if (alarms != null) alarms.cancel(intent(context, id));
    }
  }

  /**
   * Holds no lock over the loop; each cancel and update takes LOCK separately.
   */
  static void reschedule(Context context) {
    for (Reminder reminder : list(context)) {
      if (reminder.start <= System.currentTimeMillis()) { cancel(context, reminder.id); continue; }
      try { requirePermissions(context); setAlarm(context, reminder); update(context, reminder.id, "scheduled", ""); }
      catch (RuntimeException error) { update(context, reminder.id, "blocked", error.getMessage()); }
    }
  }

  @Override public void onReceive(Context context, Intent alarmIntent) {
    try {
      String id = alarmIntent == null ? null : alarmIntent.getStringExtra("id");
      if (id == null) return;
      Reminder reminder = null;
      for (Reminder item : list(context)) if (item.id.equals(id)) { reminder = item; break; }
      if (reminder == null) return;
      NotificationManager notifications = context.getSystemService(NotificationManager.class);
      // && binds tighter than ||, so the SDK check guards only areNotificationsEnabled.
      if (notifications == null || !notificationAllowed(context)
          || Build.VERSION.SDK_INT >= 24 && !notifications.areNotificationsEnabled()) {
        update(context, id, "missed", "Android notifications were disabled when this programme started.");
        return;
      }
      if (Build.VERSION.SDK_INT >= 26) {
        // Re-creating an existing channel keeps the user's importance setting, so reading it back
        // detects a channel the user turned off.
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Programme reminders",
            NotificationManager.IMPORTANCE_HIGH));
        if (notifications.getNotificationChannel(CHANNEL).getImportance()
            == NotificationManager.IMPORTANCE_NONE) {
          update(context, id, "missed", "The programme reminder notification channel is disabled.");
          return;
        }
      }
      Notification.Builder notification = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launch != null) {
        // The per-id data URI keeps each reminder's launch PendingIntent distinct despite the
        // shared request code 0.
        launch.setData(Uri.parse("telvanix://reminder/" + id));
        launch.putExtra("reminderChannelId", reminder.channelId);
        notification.setContentIntent(PendingIntent.getActivity(context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
      notification.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(reminder.title)
          .setContentText("Starting now on " + reminder.channelTitle).setAutoCancel(true)
          .setCategory(Notification.CATEGORY_REMINDER);
      // The tag plus the fixed id 8200 gives each reminder its own notification slot.
      notifications.notify("reminder:" + id, 8200, notification.build());
      // Reached only after posting; the earlier returns leave the reminder stored as missed.
      cancel(context, id);
    } catch (RuntimeException error) {
      Log.w("TelvaNixBackground", "Reminder delivery failed: " + error.getClass().getSimpleName());
    }
  }

  /**
   * Throws IllegalStateException with a user-facing message at the first unmet requirement. In
   * order, these are the notification permission on API 33+, app notifications enabled, the
   * reminder channel not disabled, and exact-alarm access on API 31+.
   */
  private static void requirePermissions(Context context) {
    if (!notificationAllowed(context)) {
      throw new IllegalStateException("Allow TelvaNix notifications before creating reminders.");
    }
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 24 && notifications != null && !notifications.areNotificationsEnabled()) {
      throw new IllegalStateException("Turn on TelvaNix notifications in Android settings.");
    }
    if (Build.VERSION.SDK_INT >= 26 && notifications != null) {
      notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Programme reminders",
          NotificationManager.IMPORTANCE_HIGH));
      if (notifications.getNotificationChannel(CHANNEL).getImportance()
          == NotificationManager.IMPORTANCE_NONE) {
        throw new IllegalStateException("Turn on the Programme reminders notification channel in Android settings.");
      }
    }
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null || Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
      throw new IllegalStateException("Allow exact alarms for TelvaNix in Android's Alarms and reminders settings.");
    }
  }

  private static boolean notificationAllowed(Context context) {
    // Below API 33 there is no runtime notification permission to check.
    return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  private static void setAlarm(Context context, Reminder reminder) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP takes wall-clock ms, so start is used directly, and the alarm may fire during
    // idle.
    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.start, intent(context, reminder.id));
  }

  private static PendingIntent intent(Context context, String id) {
    // Request code 0 is shared by all reminders; uniqueness comes from the data URI, which also
    // lets cancel find the same PendingIntent.
    return PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class)
        .setData(Uri.parse("telvanix://reminder-alarm/" + id)).putExtra("id", id),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void save(Context context, List<Reminder> all) {
    // commit writes synchronously and reports success; false becomes an exception.
    if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString("items", JSON.toJson(all)).commit()) {
      throw new IllegalStateException("Reminder could not be saved.");
    }
  }

  private static void update(Context context, String id, String status, String error) {
    synchronized (LOCK) {
      List<Reminder> all = list(context);
      for (Reminder reminder : all) if (reminder.id.equals(id)) {
        reminder.status = status;
        // A null message, as from an exception without one, is replaced with generic text.
        reminder.error = error == null ? "Reminder unavailable." : error;
      }
      save(context, all);
    }
  }
}
