/*
 * Runs stream recordings in a foreground service. A start intent registers a cancellable session
 * in the static ACTIVE map, and capture then records on a two-thread pool while the main thread
 * keeps one shared notification in step. Stop actions in that notification come back as STOP
 * intents and go to RecordingManager.cancel. ACTIVE is read and written from several threads, and
 * refreshNotification uses it both to build the notification and to decide when to release the
 * wake lock and stop. onTimeout and onDestroy cancel every session, and onDestroy also marks each
 * one failed with the current shutdownReason.
 */
package app.telvanix.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Foreground service that runs up to two recordings and shows their stop controls. */
public final class RecordingService extends Service {
  private static final String CHANNEL = "recordings";
  private static final int NOTICE = 8100;
  /**
   * Keyed by recording id. It is static so isActive and cancelActive work without a service
   * instance, and concurrent because capture threads remove entries while the main thread iterates
   * it.
   */
  private static final Map<String, RecordingProtocol.Session> ACTIVE = new ConcurrentHashMap<>();
  /**
   * Two threads match the two-recording limit in onStartCommand, so an accepted capture never
   * queues behind another.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(2);
  private final Handler main = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wakeLock;
  /**
   * Set by onDestroy and read from capture threads, hence volatile. Once it is true,
   * refreshNotification does nothing and capture reports a finished recording as failed.
   */
  private volatile boolean destroyed;
  /**
   * onTimeout overwrites this before stopSelf so that onDestroy stores the more specific reason.
   */
  private volatile String shutdownReason = "Recording was interrupted when Android stopped its service.";

  public static boolean isActive(String id) { return ACTIVE.containsKey(id); }
  /**
   * Only flags the session; the capture thread notices the flag and does the cleanup itself.
   */
  static void cancelActive(String id) {
    RecordingProtocol.Session session = ACTIVE.get(id);
    if (session != null) session.cancel();
  }

  @Override public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Recordings", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("Shows active recordings and their stop controls.");
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    if (power != null) {
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelvaNix:recording");
      // Not reference counted, so one release frees it however many times it was acquired.
      wakeLock.setReferenceCounted(false);
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // There is nothing to start without an intent, so the service stops.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    String id = intent.getStringExtra("id");
    if (RecordingManager.STOP.equals(intent.getAction())) {
      if (id != null) {
        try { RecordingManager.cancel(this, id); }
        catch (RuntimeException error) { Log.w("TelvaNixRecording", "Recording cancellation failed: " + error.getClass().getSimpleName()); }
      }
      // Cancelling does not remove the entry from ACTIVE; the capture thread's finally block does
      // that, then posts another refresh.
      refreshNotification(); return START_NOT_STICKY;
    }
    Notification notification = notification("Preparing recording", Collections.emptyList());
    RecordingProtocol.Session session = null;
    try {
      // Foreground state is entered before any check. Every rejected request below still reaches
      // refreshNotification, which removes the notification and stops the service when ACTIVE is
      // empty.
      if (Build.VERSION.SDK_INT >= 29) startForeground(NOTICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else startForeground(NOTICE, notification);
      if (id == null) { refreshNotification(); return START_NOT_STICKY; }
      if (ACTIVE.containsKey(id)) { refreshNotification(); return START_NOT_STICKY; }
      // For example, with ids a and b running, a request for c is marked failed and the
      // notification keeps showing a and b.
      if (ACTIVE.size() >= 2) {
        RecordingManager.fail(this, id, "Two recordings are already running. Stop one before recording another channel.");
        refreshNotification(); return START_NOT_STICKY;
      }
      session = new RecordingProtocol.Session();
      // Registered before RecordingManager.begin. The two-argument remove on failure drops only
      // this session instance.
      ACTIVE.put(id, session);
      if (!RecordingManager.begin(this, id)) { ACTIVE.remove(id, session); refreshNotification(); return START_NOT_STICKY; }
      // The timeout is 7×24×60×60×1000 = 604,800,000 ms plus 60,000, giving 604,860,000 ms. The
      // lock is acquired only when not held, so a second concurrent recording shares the first
      // one's lock.
      if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(7 * 24L * 60L * 60L * 1000L + 60_000L);
      refreshNotification();
      RecordingProtocol.Session current = session;
      executor.execute(() -> capture(id, current));
    } catch (RuntimeException error) {
      // Cancels only if this call's session is still the one registered under the id.
      if (session != null && ACTIVE.remove(id, session)) session.cancel();
      Log.w("TelvaNixRecording", "Recording could not start: " + error.getClass().getSimpleName());
      refreshNotification();
    }
    return START_NOT_STICKY;
  }

  /**
   * Runs on an executor thread. It checks account scope and entitlement, records into the owned
   * partial file, then renames that file to id plus extension and finishes it. Exceptions become
   * either a cancelled finish or a failure, and the finally block removes the session and
   * refreshes on the main thread.
   */
  private void capture(String id, RecordingProtocol.Session session) {
    try {
      PlayerModels.Recording recording = RecordingManager.find(this, id);
      if (recording == null) return;
      // A missing owner scope is checked as the empty string.
      String scope = recording.ownerScope != null ? recording.ownerScope : "";
      if (!AccountLibrary.ownsScope(getApplicationContext(), scope))
        throw new IllegalStateException("Sign in to the account that scheduled this recording.");
      // The captured generation lets the progress callback skip the scope check until the account
      // generation changes.
      long generation = EntitlementManager.accountGeneration();
      EntitlementManager.Access access = new EntitlementManager(this).check();
      if (!access.canRecord()) { RecordingManager.fail(this, id, "Recording access denied: " + access.message); return; }
      // A cancellation that arrived during the entitlement check ends here without any status
      // write.
      if (session.cancelled) return;
      File partial = RecordingManager.ownedFile(this, recording.path);
      // Refuses to overwrite an existing file. A null from ownedFile is refused the same way.
      if (partial == null || partial.exists()) throw new IllegalStateException("The recording output already exists. Schedule a new recording.");
      // One-element arrays let the lambda update these timestamps.
      long[] lastProgress = {0};
      long[] lastAccessCheck = {SystemClock.elapsedRealtime()};
      // The duration is recording.end minus now in ms; an end 30 minutes ahead gives 1,800,000.
      // The progress callback throws IllegalStateException to abort when the account or access
      // checks fail.
      RecordingProtocol.Result result = RecordingProtocol.record(recording.channel.url, recording.channel.headers,
          partial, recording.end - System.currentTimeMillis(), session, progress -> {
            long now = System.currentTimeMillis();
            if (generation != EntitlementManager.accountGeneration()
                && !AccountLibrary.ownsScope(getApplicationContext(), scope))
              throw new IllegalStateException("Recording stopped because its account changed.");
            // Access is rechecked at most once per 60 s of elapsed realtime, which wall-clock
            // changes do not affect.
            if (SystemClock.elapsedRealtime() - lastAccessCheck[0] >= 60_000L) {
              lastAccessCheck[0] = SystemClock.elapsedRealtime();
              if (!new EntitlementManager(this).check().canRecord())
                throw new IllegalStateException("Recording stopped because access could not be verified.");
            }
            // Progress is stored at most every five seconds. Because lastProgress starts at 0, the
            // first callback always writes.
            if (now - lastProgress[0] > 5_000L) {
              RecordingManager.progress(this, id, progress);
              lastProgress[0] = now;
            }
          });
      // onDestroy has already marked this recording failed. The partial file is not finalised.
      if (destroyed) {
        RecordingManager.fail(this, id, "Android stopped the recording service.");
        return;
      }
      File finalFile = new File(RecordingManager.directory(this), id + result.extension);
      // Renames only when the target is absent. session.cancelled is passed through, so a stopped
      // recording is finished as cancelled with whatever it captured.
      if (!finalFile.exists() && partial.renameTo(finalFile))
        RecordingManager.finish(this, id, finalFile.getAbsolutePath(), result.bytes, session.cancelled);
      else throw new IllegalStateException("The recording file could not be finalised.");
    } catch (Exception error) {
      try {
        PlayerModels.Recording current = RecordingManager.find(this, id);
        // A recording whose stored status is cancelled is finished with the partial file's length
        // rather than reported as failed. The length is 0 when the file cannot be resolved.
        if (current != null && "cancelled".equals(current.status)) {
          File output = RecordingManager.ownedFile(this, current.path);
          RecordingManager.finish(this, id, current.path, output == null ? 0 : output.length(), true);
        } else {
          RecordingManager.fail(this, id, error.getMessage());
        }
      } catch (RuntimeException storeProblem) { Log.w("TelvaNixRecording", "Recording status could not be saved: " + storeProblem.getClass().getSimpleName()); }
    } finally {
      // Removes only this session instance. The refresh is posted so that notification updates and
      // stopSelf run on the main thread.
      ACTIVE.remove(id, session);
      main.post(this::refreshNotification);
    }
  }

  /**
   * Rebuilds the single notification from ACTIVE. When ACTIVE is empty, it releases the wake lock
   * and stops the service, which is how the service ends after its last recording.
   */
  private void refreshNotification() {
    if (destroyed) return;
    try {
      List<PlayerModels.Recording> active = new ArrayList<>();
      for (String id : ACTIVE.keySet()) {
        PlayerModels.Recording recording;
        try { recording = RecordingManager.find(this, id); }
        catch (RuntimeException problem) { recording = null; Log.w("TelvaNixRecording", "Recording title unavailable: " + problem.getClass().getSimpleName()); }
        // A placeholder entry keeps the stop action available when the lookup fails.
        if (recording == null) { recording = new PlayerModels.Recording(); recording.id = id; recording.title = "Recording in progress"; }
        active.add(recording);
      }
      if (active.isEmpty()) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE); else stopForeground(true);
        stopSelf();
      } else {
        // One recording shows its own title; several show a count, such as "2 recordings in
        // progress".
        getSystemService(NotificationManager.class).notify(NOTICE, notification(
            active.size() == 1 ? active.get(0).title : active.size() + " recordings in progress", active));
      }
    } catch (RuntimeException error) {
      Log.w("TelvaNixRecording", "Recording notification could not be updated: " + error.getClass().getSimpleName());
      // Even when the notification fails, an empty ACTIVE still releases the lock and stops the
      // service.
      if (ACTIVE.isEmpty()) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopSelf();
      }
    }
  }

  private Notification notification(String title, List<PlayerModels.Recording> recordings) {
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    builder.setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("TelvaNix recording").setContentText(title)
        .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE);
    for (PlayerModels.Recording recording : recordings) {
      // The id in the data URI keeps each stop PendingIntent distinct. With request code 0 and
      // FLAG_UPDATE_CURRENT, intents differing only in extras would share one PendingIntent, and
      // the last id would win.
      Intent stop = new Intent(this, RecordingService.class).setAction(RecordingManager.STOP)
          .setData(Uri.parse("telvanix://stop/" + recording.id)).putExtra("id", recording.id);
      PendingIntent pending = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(android.R.drawable.ic_media_pause, recordings.size() == 1 ? "Stop recording" : "Stop " + recording.title, pending);
    }
    return builder.build();
  }

  /**
   * Called when the foreground service type's time limit is reached.
   */
  @Override public void onTimeout(int startId, int fgsType) {
    shutdownReason = "Android reached its background recording time limit. Open TelvaNix before recording again.";
    for (RecordingProtocol.Session session : ACTIVE.values()) session.cancel();
    if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE); else stopForeground(true);
    stopSelf();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onDestroy() {
    destroyed = true;
    // Each still-active recording is marked failed and then cancelled; its capture thread
    // afterwards sees destroyed.
    for (java.util.Map.Entry<String, RecordingProtocol.Session> active : ACTIVE.entrySet()) {
      try { RecordingManager.fail(this, active.getKey(), shutdownReason); }
      catch (RuntimeException error) { Log.w("TelvaNixRecording", "Interrupted recording status could not be saved: " + error.getClass().getSimpleName()); }
      active.getValue().cancel();
    }
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    // shutdown lets running captures complete their cleanup rather than interrupting them.
    executor.shutdown(); super.onDestroy();
  }
}
