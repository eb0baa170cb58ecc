/*
 * Keeps an encrypted, per-account list of recording jobs and drives each job through its states.
 * Scheduling stores a job and sets an exact wake-up alarm; the alarm broadcast reaches launch,
 * which starts RecordingService, and that service reports back through begin, progress, finish or
 * fail. Every change is a read-modify-write of one sealed SharedPreferences value, done under LOCK
 * and encrypted with an AES-GCM key held in the Android Keystore. Status strings move from
 * scheduled to recording and then to completed, failed or cancelled, and a failure never
 * overwrites completed or cancelled. File deletion is limited to paths that ownedFile accepts.
 */
package app.telvanix.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class RecordingManager {
    /**
     * Action used both by the alarm broadcast sent to RecordingReceiver and by the service intent
     * that launch sends; RecordingReceiver treats any other action as a request to recover.
     */
    static final String START = "app.telvanix.player.RECORD_START";
    static final String STOP = "app.telvanix.player.RECORD_STOP";
    /**
     * Keystore alias of the key that seals the metadata; if it changes, key() creates a new key
     * and the existing sealed value can no longer be decrypted.
     */
    private static final String ALIAS = "telvanix-recordings-v1";
    /**
     * Guards every read-modify-write of the stored list. Java monitors are reentrant, so
     * reschedule can call list and fail while it already holds this lock.
     */
    private static final Object LOCK = new Object();
    private static final Gson JSON = new Gson();

    private RecordingManager() {}

    /**
     * Returns a freshly decrypted list, so changes to it are not saved. An IOException while
     * resolving the account becomes an IllegalStateException.
     */
    public static List<PlayerModels.Recording> list(Context context) {
        synchronized (LOCK) {
            List<PlayerModels.Recording> recordings = read(context);
            String scope;
            try {
                scope = AccountLibrary.currentScope(context);
            } catch (IOException error) {
                throw new IllegalStateException(
                        "Your account recordings could not be opened.", error);
            }
            // A job with a null ownerScope counts as "", so it appears only when currentScope also
            // returns "". Jobs of other accounts stay stored but are hidden.
            recordings.removeIf(
                    recording ->
                            !scope.equals(recording.ownerScope == null ? "" : recording.ownerScope));
            // Newest start first; for example, starts of 100 and 200 come back as 200, 100.
            recordings.sort((left, right) -> Long.compare(right.start, left.start));
            return recordings;
        }
    }

    /**
     * Seven days is 604,800,000 ms, so 500 ms or 8 days is rejected. addExact throws
     * ArithmeticException instead of wrapping when now plus the duration overflows.
     */
    public static PlayerModels.Recording startNow(
            Context context, PlayerModels.Channel channel, long durationMillis, String title) {
        long now = System.currentTimeMillis();
        if (durationMillis < 1_000L || durationMillis > 7L * 24L * 60L * 60L * 1_000L) {
            throw new IllegalArgumentException(
                    "Choose a recording duration from 1 second to 7 days.");
        }
        PlayerModels.Recording recording =
                create(context, channel, now, Math.addExact(now, durationMillis), title);
        // launch only acts on a scheduled job; if the service cannot start, it marks the job
        // failed and throws, so nothing is returned.
        launch(context, recording.id);
        // Re-reads the job so the caller sees the state saved after launch, not the copy built by
        // create.
        return find(context, recording.id);
    }

    public static PlayerModels.Recording schedule(
            Context context, PlayerModels.Channel channel, long start, long end, String title) {
        validateWindow(start, end, System.currentTimeMillis());
        return scheduleValidated(context, channel, start, end, title);
    }

    public static PlayerModels.Recording scheduleProgramme(
            Context context,
            PlayerModels.Channel channel,
            long programmeStart,
            long startPadding,
            long end,
            String title) {
        long now = System.currentTimeMillis();
        // Both the padding and the window check use the same now, so a start clamped to now still
        // passes the start < now test.
        long paddedStart = paddedStart(programmeStart, startPadding, now);
        validateWindow(paddedStart, end, now);
        return scheduleValidated(context, channel, paddedStart, end, title);
    }

    /**
     * Example: a programme 10 minutes away with 2 minutes of padding starts 8 minutes from now.
     * With 15 minutes of padding the result would be 5 minutes ago, so it is clamped to now.
     */
    static long paddedStart(long programmeStart, long startPadding, long now) {
        if (programmeStart <= now) {
            throw new IllegalArgumentException(
                    "Choose a programme that starts in the future.");
        }
        if (startPadding < 0L || startPadding > 7L * 24L * 60L * 60L * 1_000L) {
            throw new IllegalArgumentException("Choose valid recording padding.");
        }
        // The promise is: never start later than the advertised programme time, and carry the
        // requested early-start margin when that would not be in the past.
        return Math.max(now, Math.subtractExact(programmeStart, startPadding));
    }

    private static PlayerModels.Recording scheduleValidated(
            Context context, PlayerModels.Channel channel, long start, long end, String title) {
        // Prove this device will deliver an exact alarm before the recording becomes durable.
        requireExactAlarms(context);
        PlayerModels.Recording recording = create(context, channel, start, end, title);
        try {
            // If the alarm cannot be set, the stored job stays visible but marked failed, and the
            // original exception still reaches the caller.
            setAlarm(context, recording);
        } catch (RuntimeException error) {
            fail(
                    context,
                    recording.id,
                    "The recording alarm could not be scheduled. Allow exact alarms in Android settings.");
            throw error;
        }
        return recording;
    }

    /**
     * A start equal to now is accepted. The duration must lie between 1,000 ms and 7 days
     * inclusive: end = start + 500 fails, and end <= start fails before any duration is computed.
     */
    static void validateWindow(long start, long end, long now) {
        if (start < now) {
            throw new IllegalArgumentException("Choose a programme that starts in the future.");
        }
        if (end > start) {
            long duration = end - start;
            if (duration >= 1_000L && duration <= 7L * 24L * 60L * 60L * 1_000L) {
                return;
            }
        }
        throw new IllegalArgumentException(
                "The recording must last between 1 second and 7 days.");
    }

    private static PlayerModels.Recording create(
            Context context, PlayerModels.Channel channel, long start, long end, String title) {
        if (channel == null
                || channel.url == null
                || (!channel.url.startsWith("http://") && !channel.url.startsWith("https://"))) {
            throw new IllegalArgumentException(
                    "Resolve a channel with an HTTP MPEG-TS or HLS URL before recording.");
        }
        PlayerModels.Recording recording = new PlayerModels.Recording();
        // Store a value copy so later edits cannot change this job.
        recording.channel = JSON.fromJson(JSON.toJson(channel), PlayerModels.Channel.class);
        try {
            recording.ownerScope = AccountLibrary.currentScope(context);
        } catch (IOException error) {
            throw new IllegalStateException(
                    "Your recording account could not be verified.", error);
        }
        recording.start = start;
        recording.end = end;
        // A blank or whitespace-only title falls back to the channel's title; otherwise the title
        // is stored trimmed.
        recording.title = title == null || title.trim().isEmpty() ? channel.title : title.trim();
        // The scratch path comes from the job id; finish may later replace it with the final file
        // path. directory() throws if storage cannot be created, and then nothing is stored.
        recording.path =
                new File(directory(context), recording.id + ".part").getAbsolutePath();
        synchronized (LOCK) {
            List<PlayerModels.Recording> recordings = read(context);
            recordings.add(recording);
            write(context, recordings);
        }
        return recording;
    }

    /**
     * The alarm is cancelled first and outside the lock. Only scheduled or recording entries
     * become cancelled, and the list is rewritten even when none match. finish later keeps the
     * cancelled status even if the service does not report a cancellation.
     */
    public static void cancel(Context context, String id) {
        cancelAlarm(context, id);
        synchronized (LOCK) {
            List<PlayerModels.Recording> recordings = read(context);
            for (PlayerModels.Recording recording : recordings) {
                if (recording.id.equals(id)
                        && ("scheduled".equals(recording.status)
                                || "recording".equals(recording.status))) {
                    recording.status = "cancelled";
                    recording.error = "Stopped by you.";
                }
            }
            write(context, recordings);
        }
        RecordingService.cancelActive(id);
    }

    /**
     * This check runs before the alarm is cancelled; the second check inside the lock covers a
     * recorder that became active in between.
     */
    public static void delete(Context context, String id) {
        if (RecordingService.isActive(id)) {
            throw new IllegalStateException(
                    "Stop this recording before deleting it. Wait until the recorder has closed the file.");
        }
        cancelAlarm(context, id);
        synchronized (LOCK) {
            if (RecordingService.isActive(id)) {
                throw new IllegalStateException(
                        "Stop this recording before deleting it. Wait until the recorder has closed the file.");
            }
            List<PlayerModels.Recording> recordings = read(context);
            // Never remove metadata unless its exact owned media can be deleted (or is absent).
            Iterator<PlayerModels.Recording> iterator = recordings.iterator();
            while (iterator.hasNext()) {
                PlayerModels.Recording recording = iterator.next();
                if (!recording.id.equals(id)) {
                    continue;
                }
                // Scratch is found from the id, not from recording.path, because finish may have
                // replaced the path with the finished file.
                cleanRecordingScratch(context, recording);
                File file = ownedFile(context, recording.path);
                // A SecurityException from ownedFile or a failed delete leaves this method before
                // write, so the stored list stays unchanged. Every entry with the matching id is
                // removed.
                if (file != null && file.exists() && !file.delete()) {
                    throw new IllegalStateException("The recording file could not be deleted.");
                }
                iterator.remove();
            }
            write(context, recordings);
        }
    }

    /**
     * Builds the id-based .part path and hands it to RecordingProtocol only after ownedFile has
     * accepted it.
     */
    private static void cleanRecordingScratch(Context context, PlayerModels.Recording recording) {
        File scratch = ownedFile(
                context, new File(directory(context), recording.id + ".part").getAbsolutePath());
        if (scratch != null) {
            RecordingProtocol.cleanupScratch(scratch);
        }
    }

    /**
     * Only the current account's jobs are handled, because list filters by scope. The loop reads
     * status from that snapshot, while fail reads the store again and applies its own
     * terminal-state check.
     */
    public static void reschedule(Context context) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            List<PlayerModels.Recording> recordings = list(context);
            for (PlayerModels.Recording recording : recordings) {
                // A job stored as recording with no live service was cut off, so it is failed with
                // the bytes written so far and its scratch is cleaned.
                if ("recording".equals(recording.status) && !RecordingService.isActive(recording.id)) {
                    fail(
                            context,
                            recording.id,
                            "Recording was interrupted when Android stopped the app or the device restarted.");
                    cleanRecordingScratch(context, recording);
                } else if ("scheduled".equals(recording.status)) {
                    // A job whose end has passed cannot record any part of its window, so it is
                    // failed instead of being given a new alarm.
                    if (recording.end <= now) {
                        fail(
                                context,
                                recording.id,
                                "The scheduled recording was missed while the device was unavailable.");
                    } else {
                        try {
                            requireExactAlarms(context);
                            setAlarm(context, recording);
                        } catch (RuntimeException ignored) {
                            // Keep the recording visible with a clear recovery instruction.
                            fail(
                                    context,
                                    recording.id,
                                    "Exact alarms are disabled. Allow alarms for TelvaNix and schedule this recording again.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a decrypted copy, or null when no entry has the id; edits to it are not saved unless
     * written back.
     */
    static PlayerModels.Recording find(Context context, String id) {
        synchronized (LOCK) {
            for (PlayerModels.Recording recording : read(context)) {
                if (recording.id.equals(id)) {
                    return recording;
                }
            }
            return null;
        }
    }

    /**
     * Returns true only for the transition from scheduled to recording. It returns false, and
     * stores nothing, when the id is missing or the job is in any other status.
     */
    static boolean begin(Context context, String id) {
        synchronized (LOCK) {
            List<PlayerModels.Recording> recordings = read(context);
            for (PlayerModels.Recording recording : recordings) {
                if (recording.id.equals(id) && "scheduled".equals(recording.status)) {
                    // A start that arrives after the stop time fails instead of recording.
                    if (recording.end <= System.currentTimeMillis()) {
                        recording.status = "failed";
                        recording.error = "The recording stop time has passed.";
                        write(context, recordings);
                        return false;
                    }
                    recording.status = "recording";
                    recording.error = "";
                    write(context, recordings);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Writes the list even when no entry matches the id.
     */
    static void progress(Context context, String id, long bytes) {
        synchronized (LOCK) {
            List<PlayerModels.Recording> recordings = read(context);
            for (PlayerModels.Recording recording : recordings) {
                if (recording.id.equals(id)) {
                    recording.bytes = bytes;
                }
            }
            write(context, recordings);
        }
    }

    /**
     * Example: with no cancellation, 0 bytes gives failed with "The provider returned no video
     * data.", and 1,024 bytes gives completed with an empty error. A job that cancel already
     * marked stays cancelled whatever the service reports.
     */
    static void finish(
            Context context, String id, String path, long bytes, boolean cancelled) {
        synchronized (LOCK) {
            List<PlayerModels.Recording> recordings = read(context);
            for (PlayerModels.Recording recording : recordings) {
                if (recording.id.equals(id)) {
                    recording.path = path;
                    recording.bytes = bytes;
                    boolean effectiveCancel =
                            cancelled || "cancelled".equals(recording.status);
                    recording.status =
                            effectiveCancel ? "cancelled" : bytes > 0 ? "completed" : "failed";
                    recording.error =
                            effectiveCancel
                                    ? "Stopped by you."
                                    : bytes > 0 ? "" : "The provider returned no video data.";
                }
            }
            write(context, recordings);
        }
    }

    /**
     * completed and cancelled are final. Scheduled, recording and already-failed jobs are set to
     * failed, and an earlier failure message is replaced.
     */
    static boolean markFailed(PlayerModels.Recording recording, String message) {
        if ("cancelled".equals(recording.status) || "completed".equals(recording.status)) {
            return false;
        }
        recording.status = "failed";
        recording.error = safeError(message);
        return true;
    }

    static void fail(Context context, String id, String message) {
        synchronized (LOCK) {
            List<PlayerModels.Recording> recordings = read(context);
            for (PlayerModels.Recording recording : recordings) {
                if (recording.id.equals(id) && markFailed(recording, message)) {
                    // ownedFile throws SecurityException for a path outside the folder.
                    // File.length() gives 0 for a missing file, so bytes reflect what is on disk
                    // now.
                    File file = ownedFile(context, recording.path);
                    if (file != null) {
                        recording.bytes = file.length();
                    }
                }
            }
            write(context, recordings);
        }
    }

    /**
     * The status check comes first, so only a scheduled job starts a service.
     */
    static void launch(Context context, String id) {
        PlayerModels.Recording recording = find(context, id);
        if (recording == null || !"scheduled".equals(recording.status)) {
            // A late, stale, or duplicate trigger must never overwrite a completed/running job.
            return;
        }
        try {
            Intent intent =
                    new Intent(context, RecordingService.class).setAction(START).putExtra("id", id);
            // From API 26 a background start must use startForegroundService; earlier versions use
            // startService.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException error) {
            fail(context, id, "Android could not start recording. Open TelvaNix, allow its permissions, and try again.");
            throw new IllegalStateException("Android could not start the recording service.", error);
        }
    }

    /**
     * From API 31 exact alarms need the user's permission, which canScheduleExactAlarms reports. A
     * missing AlarmManager is treated the same way.
     */
    private static void requireExactAlarms(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Do not fall back to inexact delivery.
        if (alarms == null
                || (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms())) {
            throw new IllegalStateException(
                    "Allow exact alarms for TelvaNix in Android Settings > Apps > Special app access > Alarms and reminders, then schedule again.");
        }
    }

    private static void setAlarm(Context context, PlayerModels.Recording recording) {
        requireExactAlarms(context);
        // A raced or already-due alarm starts the bounded job soon instead of silently missing it.
        long triggerAt = Math.max(System.currentTimeMillis() + 250L, recording.start);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent(context, recording.id));
    }

    /**
     * All jobs share request code 0, but the per-id data URI makes each PendingIntent distinct, so
     * jobs do not replace each other. FLAG_UPDATE_CURRENT refreshes the extras when the same job
     * is scheduled again.
     */
    private static PendingIntent alarmIntent(Context context, String id) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, RecordingReceiver.class)
                        .setAction(START)
                        .setData(Uri.parse("telvanix://recording/" + id))
                        .putExtra("id", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * cancel matches because alarmIntent rebuilds an equal PendingIntent for the same id.
     */
    private static void cancelAlarm(Context context, String id) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.cancel(alarmIntent(context, id));
        }
    }

    /**
     * Prefers the app's external Movies folder and falls back to files/movies in internal storage;
     * the recordings subfolder is created on demand.
     */
    static File directory(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) {
            base = new File(context.getFilesDir(), "movies");
        }
        File directory = new File(base, "recordings");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Recording storage is unavailable.");
        }
        return directory;
    }

    static File ownedFile(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            // Canonical form resolves ".." and symlinks, so a stored path such as
            // recordings/../x.mp4 resolves outside the folder and is refused.
            File file = new File(path).getCanonicalFile();
            // Restrict destructive actions to files TelvaNix itself creates, never to arbitrary
            // metadata. Recording ids are UUIDs; .part, .ts and .mp4 are the only app-owned suffixes.
            if (!directory(context).getCanonicalFile().equals(file.getParentFile())
                    || !file.getName().matches("[0-9a-fA-F-]{36}\\.(part|ts|mp4)")) {
                throw new SecurityException("This file is outside TelvaNix's recording folder.");
            }
            return file;
        } catch (IOException error) {
            throw new IllegalStateException("Recording storage could not be accessed.", error);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("recordings-v1", Context.MODE_PRIVATE);
    }

    /**
     * Stored form is Base64(IV) ":" Base64(ciphertext); a missing value gives an empty list.
     */
    private static List<PlayerModels.Recording> read(Context context) {
        String value = prefs(context).getString("sealed", "");
        if (value.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // Limit 2 splits only at the first colon; a value without a colon is rejected.
            String[] parts = value.split(":", 2);
            if (parts.length != 2) {
                throw new IOException("Invalid encrypted recording metadata.");
            }
            // GCM uses a 128-bit tag; doFinal throws if the data or IV were altered, so tampering
            // fails instead of yielding JSON.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            String json =
                    new String(
                            cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                            StandardCharsets.UTF_8);
            java.lang.reflect.Type type =
                    new TypeToken<ArrayList<PlayerModels.Recording>>() {}.getType();
            List<PlayerModels.Recording> recordings =
                    JSON.fromJson(json, type);
            if (recordings == null) {
                throw new IOException("Invalid recording metadata.");
            }
            // Older or modified local data must become a controlled error, not a later null
            // dereference.
            for (PlayerModels.Recording recording : recordings) {
                if (recording == null
                        || recording.id == null
                        || !recording.id.matches("[0-9a-fA-F-]{36}")) {
                    throw new IOException("Invalid recording metadata.");
                }
            }
            return recordings;
        } catch (Exception error) {
            throw new IllegalStateException(
                    "Saved recording metadata could not be unlocked. It has been preserved.", error);
        }
    }

    private static void write(Context context, List<PlayerModels.Recording> recordings) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Encrypt mode with no IV given lets the cipher generate a fresh IV, which is stored
            // next to the ciphertext for read.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            String value =
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                            + ":"
                            + Base64.encodeToString(
                                    cipher.doFinal(
                                            JSON.toJson(recordings).getBytes(StandardCharsets.UTF_8)),
                                    Base64.NO_WRAP);
            // commit writes synchronously and returns false on failure, so a lost write becomes an
            // exception instead of silent data loss.
            if (!prefs(context).edit().putString("sealed", value).commit()) {
                throw new IOException("Recording metadata could not be saved.");
            }
        } catch (Exception error) {
            throw new IllegalStateException("Recording metadata could not be securely saved.", error);
        }
    }

    /**
     * Creates the AES-GCM key on first use and reuses it afterwards. AndroidKeyStore needs
     * load(null) before any lookup.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(
                                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
        return generator.generateKey();
    }

    private static String safeError(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "The provider could not be recorded.";
        }
        return value.replaceAll("https?://[^\\s]+", "[provider URL]")
                .substring(0, Math.min(400, value.replaceAll("https?://[^\\s]+", "[provider URL]").length()));
    }
}
