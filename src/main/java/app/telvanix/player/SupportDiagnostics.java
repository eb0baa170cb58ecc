/*
 * Keeps a bounded, in-memory log of short diagnostic events and turns it, with device, access and
 * player state, into either a readable text report or a JSON snapshot. Events come in through
 * event, or through timing, which puts a clamped duration into the code. Each one is stored as a
 * single string "<seconds>s <area> <code>", timed from when this object was created. report and
 * snapshot read the same deque that event writes, all under this object's monitor. snapshot starts
 * from SupportReportPayload.basic and splits each stored string back into fields.
 */
package app.telvanix.player;

import android.os.Build;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.List;

final class SupportDiagnostics {
    /**
     * Holds at most 40 formatted entries, oldest first.
     */
    private final ArrayDeque<String> events = new ArrayDeque<>();
    /**
     * elapsedRealtime is monotonic and ignores wall-clock changes, so event ages stay consistent.
     */
    private final long started = SystemClock.elapsedRealtime();

    void timing(String name, long durationMs) {
        // Clamps to 0..3,600,000 ms, so -5 gives duration_ms_0 and 5,000,000 gives
        // duration_ms_3600000; the resulting code always fits the 80-character pattern in event.
        event(name, "duration_ms_" + Math.max(0L, Math.min(3_600_000L, durationMs)));
    }

    synchronized void event(String area, String code) {
        // Input that is not 1–40 or 1–80 letters, digits or underscores is dropped silently.
        // Forbidding spaces keeps the three-part split in snapshot unambiguous.
        if (!area.matches("[A-Za-z0-9_]{1,40}") || !code.matches("[A-Za-z0-9_]{1,80}")) return;
        // Removes the oldest entry before adding a new one once 40 are held.
        if (events.size() == 40) events.removeFirst();
        // Whole seconds since construction, truncated: 65,900 ms becomes "65s".
        events.addLast(((SystemClock.elapsedRealtime() - started) / 1000) + "s " + area + " " + code);
    }

    synchronized String report(EntitlementManager.Access access, List<ExoPlayer> players, int bufferMs) {
        StringBuilder report = new StringBuilder();
        report.append("TelvaNix support report\n");
        report.append("Build: ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
        report.append("Private debug: ").append(false).append('\n');
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        report.append("Android API: ").append(Build.VERSION.SDK_INT).append('\n');
        report.append("Access: ").append(access == null ? "pending" : access.accessKind).append('\n');
        // Integer division truncates, so 2,500 ms is shown as 2 seconds.
        report.append("Buffer setting: ").append(bufferMs / 1000).append(" seconds\n");
        // Unlike snapshot, this lists every player and does not clamp its values.
        for (int i = 0; i < players.size(); i++) {
            ExoPlayer player = players.get(i);
            report.append("Screen ").append(i + 1)
                    .append(": state=").append(player.getPlaybackState())
                    .append(" playing=").append(player.isPlaying())
                    .append(" bufferMs=").append(player.getTotalBufferedDuration())
                    .append(" picture=").append(player.getVideoSize().width).append('x')
                    .append(player.getVideoSize().height).append('\n');
        }
        report.append("Recent events (this app session):\n");
        for (String event : events) report.append(event).append('\n');
        report.append("Local report. No automatic upload. Playlist credentials and addresses are excluded.");
        return report.toString();
    }

    synchronized JsonObject snapshot(EntitlementManager.Access access, List<ExoPlayer> players, int bufferMs) {
        JsonObject object = SupportReportPayload.basic(
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
        object.addProperty("manufacturer", safeDevice(Build.MANUFACTURER));
        object.addProperty("model", safeDevice(Build.MODEL));
        object.addProperty("androidApi", Build.VERSION.SDK_INT);
        // Clamped to 0..3,600,000 so an out-of-range setting cannot reach the payload.
        object.addProperty("bufferMs", Math.max(0, Math.min(3_600_000, bufferMs)));
        object.addProperty("accessKind", access == null ? "pending" : access.accessKind);
        JsonArray screens = new JsonArray();
        // At most four screens are sent, and each numeric field is clamped to a fixed range.
        for (int i = 0; i < Math.min(4, players.size()); i++) {
            ExoPlayer player = players.get(i);
            JsonObject screen = new JsonObject();
            screen.addProperty("state", player.getPlaybackState());
            screen.addProperty("playing", player.isPlaying());
            screen.addProperty("bufferMs", Math.max(0L, Math.min(3_600_000L, player.getTotalBufferedDuration())));
            screen.addProperty("width", Math.max(0, Math.min(16_384, player.getVideoSize().width)));
            screen.addProperty("height", Math.max(0, Math.min(16_384, player.getVideoSize().height)));
            screens.add(screen);
        }
        object.add("screens", screens);
        JsonArray eventArray = new JsonArray();
        for (String value : events) {
            // "12s live STALL" splits into "12s", "live" and "STALL"; an entry that does not give
            // three parts or a numeric prefix is skipped rather than failing the whole snapshot.
            String[] parts = value.split(" ", 3);
            if (parts.length != 3) continue;
            JsonObject event = new JsonObject();
            try {
                event.addProperty("elapsedSeconds",
                        Math.min(2_592_000L, Long.parseLong(parts[0].replace("s", ""))));
            } catch (NumberFormatException ignored) {
                continue;
            }
            event.addProperty("area", parts[1]);
            event.addProperty("code", parts[2]);
            eventArray.add(event);
        }
        object.add("events", eventArray);
        return object;
    }

    /**
     * Keeps only letters, digits, space and ._()+- and truncates to 80 characters; null becomes an
     * empty string.
     */
    private static String safeDevice(String value) {
        String cleaned = (value == null ? "" : value).replaceAll("[^A-Za-z0-9 ._()+-]", "");
        return cleaned.substring(0, Math.min(80, cleaned.length()));
    }
}
