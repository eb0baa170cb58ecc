/*
 * Builds and shows a problem-report dialog that checks the user's input, assembles a payload and
 * sends it off the main thread. The positive button's click handler is attached in the show
 * listener, so a failed check can keep the dialog open instead of letting it dismiss
 * automatically. On a valid click, SupportReportPayload.description cleans the text. The JSON body
 * comes either from the supplied snapshot supplier or from SupportReportPayload.basic. The
 * controls are then disabled, Sender.send runs on the given executor, and the outcome is posted
 * back to the main looper. Success replaces the dialog with a confirmation that can copy the
 * reference; failure re-enables the controls and keeps what the user entered.
 */
package app.telvanix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

final class SupportReportDialog {
    /**
     * Runs on the executor's thread. Only a return value of TPR- followed by 24 lowercase hex
     * digits counts as success; any other value or a thrown exception is shown as a failure.
     */
    interface Sender { String send(String description, JsonObject report) throws Exception; }

    /**
     * Position 0 is a placeholder that the click handler rejects, and the last entry is treated as
     * "Other", which requires details; reordering must keep both positions meaningful.
     */
    static final String[] TYPES = {"Choose a problem", "Live TV: picture or sound stops",
            "Playlist or TV guide", "Films or series", "Sign-in or subscription",
            "App controls or navigation", "Other"};

    static AlertDialog show(Activity activity, Executor executor, Sender sender,
                            Supplier<JsonObject> snapshot) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, so a density of 2.0 gives 40 px.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView intro = new TextView(activity);
        intro.setText("Choose the problem and add any useful details. Do not include passwords, playlist links or personal information.");
        layout.addView(intro);
        Spinner types = new Spinner(activity);
        types.setContentDescription("Problem type");
        types.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, TYPES));
        layout.addView(types);
        EditText description = new EditText(activity);
        description.setHint("Extra details (optional)");
        description.setContentDescription("Problem details");
        description.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setMinLines(2);
        description.setMaxLines(4);
        // The longest type label is 31 characters; adding ": " and 940 characters gives 973, under
        // the 1000-character cap in SupportReportPayload.description before any redaction changes
        // the length.
        description.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(940)
        });
        layout.addView(description);
        CheckBox diagnostics = new CheckBox(activity);
        diagnostics.setText("Include device and playback details");
        diagnostics.setChecked(true);
        layout.addView(diagnostics);
        TextView explanation = new TextView(activity);
        explanation.setText("App version is always included. Optional details contain device model, playback state and recent error codes. "
                + "No playlist addresses or passwords are attached. Reports expire after 30 days.");
        layout.addView(explanation);
        TextView status = new TextView(activity);
        // A polite live region lets accessibility services announce status text such as sending or
        // failure.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);
        // Scrolling keeps every control reachable when the screen is too short for the whole form.
        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        scroller.addView(layout);
        // A null listener still creates the button; the real handler is installed once the dialog
        // is shown, because its buttons can be fetched only then.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Report a problem")
                .setView(scroller).setPositiveButton("Send report", null)
                .setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    int type = types.getSelectedItemPosition();
                    if (type == 0) {
                        status.setText("Choose the type of problem first.");
                        types.requestFocus();
                        return;
                    }
                    // The last type needs non-blank details; whitespace alone is rejected.
                    if (type == TYPES.length - 1
                            && description.getText().toString().trim().isEmpty()) {
                        description.setError("Please describe the problem.");
                        description.requestFocus();
                        return;
                    }
                    String text = SupportReportPayload.description(TYPES[type],
                            description.getText().toString());
                    // The snapshot is taken on the main thread at click time, before the
                    // background send starts.
                    JsonObject report = diagnostics.isChecked()
                            ? snapshot.get()
                            : SupportReportPayload.basic(
                                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
                    // Disabling every input prevents duplicate submissions and edits while the
                    // request is in flight.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    types.setEnabled(false);
                    description.setEnabled(false);
                    diagnostics.setEnabled(false);
                    status.setText("Sending your report...");
                    // The handler is bound to the main looper, so results from the executor thread
                    // update views on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    try {
                        executor.execute(() -> {
                            try {
                                String reference = sender.send(text, report);
                                // Rejecting a malformed reference sends control to the failure
                                // branch below.
                                if (reference == null
                                        || !reference.matches("TPR-[a-f0-9]{24}")) {
                                    throw new IllegalStateException("Invalid support response");
                                }
                                handler.post(() -> {
                                    // Nothing is shown once the activity is finishing or
                                    // destroyed, which avoids attaching a window to a dead
                                    // activity.
                                    if (activity.isFinishing() || activity.isDestroyed()) return;
                                    // If the user cancelled while sending, the reference still
                                    // appears, as a long toast.
                                    if (!dialog.isShowing()) {
                                        Toast.makeText(activity, "Report sent: " + reference,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    dialog.dismiss();
                                    new AlertDialog.Builder(activity).setTitle("Report sent")
                                            .setMessage("Thank you. Your reference is "
                                                    + reference + ". Keep it if you contact "
                                                    + "help@player-support.example. Sending a report "
                                                    + "does not change your playlist or subscription.")
                                            .setPositiveButton("Close", null)
                                            .setNeutralButton("Copy reference",
                                                    (copyDialog, which) -> {
                                                        ((ClipboardManager) activity
                                                                .getSystemService(
                                                                        Context.CLIPBOARD_SERVICE))
                                                                .setPrimaryClip(ClipData
                                                                        .newPlainText(
                                                                                "TelvaNix "
                                                                                        + "report "
                                                                                        + "reference",
                                                                                reference));
                                                        Toast.makeText(activity, "Reference copied.",
                                                                Toast.LENGTH_SHORT).show();
                                                    })
                                            .show();
                                });
                            } catch (Exception error) {
                                handler.post(() -> {
                                    // Failures that arrive after the dialog closed are dropped
                                    // without any message.
                                    if (!dialog.isShowing() || activity.isFinishing()
                                            || activity.isDestroyed()) return;
                                    status.setText("Your report could not be sent. Please try again later, or email help@player-support.example. Your details are still here.");
                                    // Re-enabling the inputs allows a retry with the same text and
                                    // options.
                                    types.setEnabled(true);
                                    description.setEnabled(true);
                                    diagnostics.setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                });
                            }
                        });
                    } catch (RejectedExecutionException error) {
                        // The executor refused the task, so the inputs stay disabled and the user
                        // must reopen the dialog.
                        status.setText("Please reopen this screen and try again.");
                    }
                }));
        // Showing fires the show listener that installs the click handler.
        dialog.show();
        return dialog;
    }
}
