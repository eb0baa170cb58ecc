/*
 * Gathers static one-line wrappers around Android calls that exist only from newer API levels:
 * starting and stopping foreground services with a type or behavior flag, building notifications
 * and notification channels, and getting an activity's back-gesture dispatcher. Callers must check
 * the SDK version before using the non-empty methods, because older releases lack these platform
 * methods. The two empty methods do nothing.
 */
package app.telvanix.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

public final class ApiModelHelper {
    /**
     * The three-argument startForeground needs API 29, and foregroundServiceType must match a type
     * declared for the service in the manifest.
     */
    public static void startOfflineDownloadForeground(OfflineDownloadService service, int notificationId, Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }

    public static void startRecordingForeground(RecordingService service, int notificationId, Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }

    public static void stopRecordingForeground(RecordingService service, int behavior) {
        service.stopForeground(behavior);
    }

    public static void noOp() {
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void noOpAlternate() {
    }

    public static OnBackInvokedDispatcher getOfflineDownloadsBackInvokedDispatcher(OfflineDownloadsActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedDispatcher getMainBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
