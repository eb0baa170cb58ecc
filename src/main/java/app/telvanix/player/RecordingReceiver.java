/*
 * Receives broadcasts for recordings. A START broadcast that carries an id launches that
 * recording. Any other action runs recovery on a worker thread, for recordings first and reminders
 * second, with goAsync keeping the broadcast alive until both are done.
 */
package app.telvanix.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class RecordingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (!RecordingManager.START.equals(intent.getAction())) {
            // Any other broadcast triggers recovery: an interrupted recording becomes failed and
            // future schedules get a fresh alarm.
            PendingResult pending = goAsync();
            // Recovery works with encrypted storage and alarms, so it runs off the main thread.
            // Each step has its own try, so a recording failure does not stop reminder recovery,
            // and only the exception class is logged.
            new Thread(
                            () -> {
                                try {
                                    try {
                                        RecordingManager.reschedule(context);
                                    } catch (RuntimeException error) {
                                        Log.w(
                                                "TelvaNixBackground",
                                                "Recording recovery failed: "
                                                        + error.getClass().getSimpleName());
                                    }
                                    try {
                                        ReminderReceiver.reschedule(context);
                                    } catch (RuntimeException error) {
                                        Log.w(
                                                "TelvaNixBackground",
                                                "Reminder recovery failed: "
                                                        + error.getClass().getSimpleName());
                                    }
                                } finally {
                                    // finish runs in every case, which releases the broadcast even
                                    // if recovery throws.
                                    pending.finish();
                                }
                            },
                            "TelvaNix-reschedule")
                    .start();
            return;
        }
        String id = intent.getStringExtra("id");
        if (id != null) {
            try {
                // launch ignores jobs that are not scheduled. If the service cannot start, launch
                // has already failed the job, and this replaces the message; a save that also
                // fails is only logged.
                RecordingManager.launch(context, id);
            } catch (RuntimeException error) {
                try {
                    RecordingManager.fail(
                            context,
                            id,
                            "Android blocked the scheduled recording service. Open TelvaNix to check permissions.");
                } catch (RuntimeException persistError) {
                    Log.w(
                            "TelvaNixBackground",
                            "Recording start failure could not be saved: "
                                    + persistError.getClass().getSimpleName());
                }
            }
        }
    }
}
