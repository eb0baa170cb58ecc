/*
 * Runs one offline download at a time as a foreground service. A START intent claims jobId and
 * queues the download on a single worker thread, and a CANCEL intent cancels the flight for its
 * id. The download pins itself to the current unmetered Wi-Fi network, holds a partial wake lock
 * and fetches into a ".part" file through OfflineTransfer. A guard stops it on cancel, destroy,
 * interruption, account change, Wi-Fi loss or a changed entitlement. Progress goes to
 * OfflineDownloads and to the notification at most once a second. The finished and destroyed flags
 * decide whether the worker or onDestroy calls OfflineDownloads.release.
 */
package app.telvanix.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OfflineDownloadService extends Service {
    static final String START = "app.telvanix.player.OFFLINE_START";
    static final String CANCEL = "app.telvanix.player.OFFLINE_CANCEL";
    private static final String CHANNEL = "offline-downloads";
    /**
     * The same id is used by startForeground and by progress updates, so each update replaces the
     * foreground notice.
     */
    private static final int NOTICE = 8300;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile String jobId;
    /**
     * The worker sets finished, and onDestroy or onTimeout sets destroyed. Whichever of the two
     * runs second is the one that calls OfflineDownloads.release.
     */
    private volatile boolean finished, destroyed;
    private PowerManager.WakeLock wake;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26)
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(new NotificationChannel(CHANNEL,
                            "Offline downloads",
                            NotificationManager.IMPORTANCE_LOW));
        // Bytes 0 and total -1 give the "Preparing" text and an indeterminate bar. No job is
        // claimed yet, so this notice has no Cancel action.
        Notification notice = notice(0, -1);
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTICE, notice,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTICE, notice);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String id = intent == null ? null : intent.getStringExtra("id");
        // A cancel is handled before the START check. The service stops only if no job has been
        // claimed, so a running download ends through its own guard.
        if (CANCEL.equals(intent == null ? null : intent.getAction())) {
            OfflineDownloads.Flight flight = OfflineDownloads.active(id);
            if (flight != null) flight.cancel();
            if (jobId == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null || !START.equals(intent.getAction()) || id == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second START while a job is claimed is dropped, not queued.
        if (jobId != null) return START_NOT_STICKY;
        jobId = id;
        worker.execute(() -> download(id));
        return START_NOT_STICKY;
    }

    private void download(String id) {
        // Stays set unless the download completes or fails with its own message.
        String error = "Download stopped. Check your connection and try again.";
        try {
            OfflineDownloads.Item item = OfflineDownloads.begin(this, id);
            // Returning here still reaches the finally block with the default message, so the id
            // is marked failed.
            if (item == null) return;
            OfflineDownloads.Flight flight = OfflineDownloads.active(id);
            if (flight == null) throw new IOException();
            // The network is resolved once. Connections are opened on it and the guard re-checks
            // this same network, so traffic never moves to another one.
            Network network = wifi(this);
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelvaNix:OfflineDownload");
            // 7_200_000 ms is two hours, so the lock lapses even if release is never reached.
            wake.acquire(7_200_000L);
            File partial = OfflineDownloads.file(this, id, ".part");
            // One-element arrays let the lambdas below update these timestamps.
            long[] lastAccessCheck = {0}, lastNotice = {0};
            OfflineTransfer.Guard guard = () -> {
                if (destroyed || flight.cancelled || Thread.currentThread().isInterrupted() ||
                        flight.generation != EntitlementManager.accountGeneration())
                    throw new IOException();
                if (!unmeteredWifi(manager.getNetworkCapabilities(network)))
                    throw new IOException("Wi-Fi disconnected or became metered. " +
                            "Reconnect to unmetered Wi-Fi and try again.");
                long now = SystemClock.elapsedRealtime();
                // The cancel and Wi-Fi checks run on every call, but the entitlement check runs at
                // most once per 1000 ms. A zero timestamp means it has not run yet. For example,
                // calls at 5000 and 5400 ms run it only at 5000.
                if (now - lastAccessCheck[0] < 1_000L && lastAccessCheck[0] != 0) return;
                lastAccessCheck[0] = now;
                EntitlementManager.OfflineStatus status =
                        new EntitlementManager(this).currentOffline();
                // Fails if offline access is no longer allowed, if the scope or binding differs
                // from the item's, or if the reported time is not positive or has reached the
                // item's expiry.
                if (!status.allowed || !item.scope.equals(status.scope) ||
                        !item.sourceBinding.equals(status.binding) ||
                        status.now <= 0 || status.now >= item.expiresAt ||
                        flight.generation != EntitlementManager.accountGeneration())
                    throw new IOException("Your account access changed. Reconnect and check "
                            + "your account before downloading again.");
            };
            guard.check();
            OfflineTransfer.Result result = OfflineTransfer.fetch(item.channel.url,
                    item.channel.headers, partial, parsed -> {
                        guard.check();
                        // The connection is stored on the flight before cancelled is read again,
                        // so a cancel that lands after the guard still disconnects it.
                        HttpURLConnection connection = (HttpURLConnection) network.openConnection(parsed);
                        flight.connection = connection;
                        if (flight.cancelled) {
                            connection.disconnect();
                            throw new IOException();
                        }
                        return connection;
                    }, () -> partial.getParentFile().getUsableSpace(), guard,
                    (bytes, total) -> {
                        long now = SystemClock.elapsedRealtime();
                        // Updates arrive at most once per second, except that the final one (bytes
                        // equal to total) is always shown.
                        if (now - lastNotice[0] < 1_000L && bytes != total) return;
                        lastNotice[0] = now;
                        OfflineDownloads.progress(this, id, bytes, total);
                        getSystemService(NotificationManager.class)
                                .notify(NOTICE, notice(bytes, total));
                    });
            // A final check stops a cancel or access change during the last bytes from being
            // recorded as complete.
            guard.check();
            OfflineDownloads.complete(this, item, result);
            // The error is cleared only once complete has returned without throwing.
            error = null;
        } catch (IOException | RuntimeException e) {
            error = OfflineTransfer.failureMessage(e);
        } finally {
            // Errors from fail are swallowed so the wake lock, foreground state and stopSelf below
            // are still handled.
            try {
                if (error != null) OfflineDownloads.fail(this, id, error);
            } catch (IOException | RuntimeException ignored) {
            }
            if (wake != null && wake.isHeld()) wake.release();
            stopForeground(true);
            finished = true;
            // If onDestroy ran first, finished was still false and it skipped release, so the
            // worker releases here.
            if (destroyed) OfflineDownloads.release(id);
            stopSelf();
        }
    }

    static Network wifi(Context context) throws IOException {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(CONNECTIVITY_SERVICE);
        try {
            // A missing manager or no active network falls through to the Wi-Fi error below.
            Network active = manager == null ? null : manager.getActiveNetwork();
            if (active != null &&
                    unmeteredWifi(manager.getNetworkCapabilities(active))) return active;
        } catch (SecurityException e) {
            throw new IOException("Allow network access to download on Wi-Fi.");
        }
        throw new IOException("Connect to unmetered Wi-Fi to download. " +
                "Mobile data will not be used.");
    }

    private static boolean unmeteredWifi(NetworkCapabilities capabilities) {
        // All three are needed: Wi-Fi transport, not metered, and internet access.
        return capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private Notification notice(long bytes, long total) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ?
                new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("TelvaNix download")
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Sizes are whole MB. For example, 5_242_880 of 10_485_760 bytes shows "Saved 5 MB of 10
        // MB" with the bar at 50.
        builder.setContentText(bytes > 0
                ? "Saved " + bytes / 1_048_576 + " MB" +
                (total > 0 ? " of " + total / 1_048_576 + " MB" : "")
                : "Preparing offline video");
        // The bar is indeterminate when the total is unknown, and Math.min keeps it at 100 or
        // below.
        builder.setProgress(100, total > 0 ? (int) Math.min(100, bytes * 100 / total) : 0,
                total <= 0);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The Cancel action appears only once a job is claimed. Request code 1 keeps its
        // PendingIntent distinct from the content intent's 0.
        if (jobId != null) {
            Intent cancel = new Intent(this, OfflineDownloadService.class)
                    .setAction(CANCEL)
                    .putExtra("id", jobId);
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel, "Cancel",
                    PendingIntent.getService(this, 1, cancel,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        return builder.build();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Setting destroyed makes the guard throw on its next call.
        destroyed = true;
        OfflineDownloads.Flight flight = OfflineDownloads.active(jobId);
        if (flight != null) flight.cancel();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        OfflineDownloads.Flight flight = OfflineDownloads.active(jobId);
        if (flight != null) flight.cancel();
        if (finished) OfflineDownloads.release(jobId);
        // shutdownNow interrupts the worker, which the guard also detects through isInterrupted.
        worker.shutdownNow();
        super.onDestroy();
    }
}
