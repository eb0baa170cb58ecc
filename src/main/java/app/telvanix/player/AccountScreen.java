/*
 * Builds the account panel inside a given parent and runs every account action on one background
 * worker. render creates a Panel, whose constructor lays out a status line, a spinner, a sign-in
 * form and an info column, and start then loads the account overview. Each action goes through
 * run. run marks the panel busy, disables every tracked button and both credential fields, does
 * the work off the main thread and hands the result back on the UI thread, so only one operation
 * is in flight at a time. Actions that change the account use runMutation, which tells the host
 * first and, if the action fails, re-checks access. When the panel's view is detached, the clock
 * and the worker stop.
 */
package app.telvanix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Account panel used by both the mobile and television layouts. */
public final class AccountScreen {
    /**
     * Host hooks. Panel calls all of them on the UI thread, from button handlers or from run's
     * completion.
     */
    public interface Callbacks {
        void onOpenUrl(String url);
        void onExport(String data);
        void onMessage(String message);
        void onAccessChanged(EntitlementManager.Access access);
        default void onAccountMutationStarted() { }
        /**
         * Receives the access that run re-checks after a failed mutation. By default it is treated
         * like any other access change.
         */
        default void onAccountOperationFailed(EntitlementManager.Access access) {
            onAccessChanged(access);
        }
    }

    private AccountScreen() { }

    public static void render(Activity activity, LinearLayout parent, EntitlementManager manager, Callbacks callbacks) {
        new Panel(activity, parent, manager, callbacks).start();
    }

    /**
     * Holds all view and operation state for one rendered panel.
     */
    private static final class Panel {
        private static final int PANEL = 0xff172535;

        Panel(Activity activity, LinearLayout parent, EntitlementManager manager, Callbacks callbacks) {
            this.activity = activity;
            this.manager = manager;
            this.callbacks = callbacks;
            // On television the panel gets side padding, a ScrollView, longer sign-in wording and
            // no keyboard handling.
            this.television = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) ==
                    Configuration.UI_MODE_TYPE_TELEVISION;
            contents = new LinearLayout(activity);
            contents.setOrientation(LinearLayout.VERTICAL);
            int horizontal = television ? 12 : 0;
            contents.setPadding(dp(horizontal), dp(12), dp(horizontal), dp(24));
            if (television) {
                ScrollView scroll = new ScrollView(activity);
                scroll.setFillViewport(false);
                scroll.addView(contents);
                parent.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            } else {
                parent.addView(contents, new LinearLayout.LayoutParams(-1, -2));
            }
            contents.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { }
                // Setting disposed blocks new work and drops late results. shutdownNow interrupts
                // a running call and discards any queued ones.
                @Override public void onViewDetachedFromWindow(View v) {
                    disposed = true;
                    main.removeCallbacks(clock);
                    worker.shutdownNow();
                }
            });
            contents.addView(text("Account", 24, 0xffffffff, true));
            contents.addView(text("£2.49 monthly or £19.99 yearly, for three devices. Your provider sets its own stream allowance.", 15, 0xffa7b6c4, false));
            status = text("Checking account", 15, 0xff70dbc7, false);
            contents.addView(status);
            progress = new ProgressBar(activity);
            progress.setIndeterminate(true);
            contents.addView(progress, new LinearLayout.LayoutParams(dp(36), dp(36)));
            info = column();
            contents.addView(info);
            signInForm = column();
            contents.addView(signInForm);
            signInForm.addView(text(television ? "Sign in or create an account" : "Sign in", 19, 0xffffffff, true));
            signInForm.addView(text(television
                    ? "Your TelvaNix account is separate from your playlist provider. Sign up here after trying your playlist, then subscribe on our website to keep watching. If you subscribe online first, sign in here with that same TelvaNix account."
                    : "Use the same TelvaNix account as our website. Your playlist provider login is separate.", 15, 0xffa7b6c4, false));
            email = input("Account email", false);
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            signInForm.addView(email);
            password = input("Account password (12 to 128 characters)", true);
            signInForm.addView(password);
            formError = text("", 15, 0xffffb4ab, false);
            formError.setVisibility(View.GONE);
            signInForm.addView(formError);
            // On phones the Done key submits a sign-in, and a shorter hint replaces the length
            // rule shown on television.
            if (!television) {
                password.setHint("Account password");
                password.setTypeface(Typeface.DEFAULT);
                password.setImeOptions(EditorInfo.IME_ACTION_DONE);
                password.setOnEditorActionListener((v, action, event) -> {
                    if (action != EditorInfo.IME_ACTION_DONE) return false;
                    authenticate(false);
                    return true;
                });
            }
            button(signInForm, "Sign in", () -> authenticate(false));
            button(signInForm, "Create TelvaNix account", () -> authenticate(true));
            button(signInForm, "Forgot password?", this::recovery);
            button(signInForm, "Open password recovery website", () -> run("Opening account website",
                    manager::accountWebsiteUrl, callbacks::onOpenUrl));
            button(contents, "Open subscription website", () -> run("Opening subscription website",
                    manager::accountWebsiteUrl, callbacks::onOpenUrl));
            trialNote = text("Your free thirty minutes are shared across all channels, films and series. Changing channels or reopening the app does not restart the trial. Adding a playlist and browsing do not use it. After subscribing on the website, return here and check your access.", 15, 0xffa7b6c4, false);
            trialNote.setVisibility(View.GONE);
            contents.addView(trialNote);
            // Passes notify true, so the host also hears the new access. The reload at start stays
            // silent.
            button(contents, "I have subscribed / check access", () -> reload(true));
        }

        private interface Result<T> { void accept(T value); }

        final Activity activity;
        final EntitlementManager manager;
        final Callbacks callbacks;
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * One daemon thread runs tasks in order, and busy keeps it to one task at a time.
         */
        final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "telvanix-account");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * Every button made by button(), so run can disable and re-enable them all together.
         */
        final List<Button> buttons = new ArrayList<>();
        final boolean television;
        final LinearLayout contents;
        final TextView status;
        final ProgressBar progress;
        final LinearLayout info;
        final LinearLayout signInForm;
        final EditText email;
        final EditText password;
        final TextView formError;
        final TextView trialNote;
        /**
         * started, operation, busy and disposed are read and written only on the main thread. The
         * worker task touches none of them.
         */
        long started;
        String operation = "";
        boolean busy;
        boolean disposed;
        /**
         * Ticks once a second while busy. For example, 3400 ms into "Signing in" the status reads
         * "Signing in  3s elapsed". It stops posting itself once busy clears or the panel is
         * disposed.
         */
        final Runnable clock = new Runnable() {
            @Override public void run() {
                if (!busy || disposed) return;
                status.setText(operation + "  " + ((SystemClock.elapsedRealtime() - started) / 1000) + "s elapsed");
                main.postDelayed(this, 1000);
            }
        };

        void start() { reload(false); }

        /**
         * Credentials are checked locally first, so a bad email or password shows an error without
         * a network call or a busy state.
         */
        void authenticate(boolean create) {
            if (busy || disposed) return;
            String mail = email.getText().toString().trim();
            String value = password.getText().toString();
            try {
                EntitlementManager.validateCredentials(mail, value);
            } catch (Exception e) {
                showError(e.getMessage());
                return;
            }
            if (!television) {
                InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(password.getWindowToken(), 0);
            }
            // After signing up or in, check() gives the success handler the access that resulted.
            runMutation(create ? "Creating account" : "Signing in", () -> {
                if (create) manager.signUp(mail, value);
                else manager.signIn(mail, value);
                return manager.check();
            }, access -> {
                // reload runs after run has already cleared busy, so its own guard does not drop
                // it.
                password.setText("");
                callbacks.onAccessChanged(access);
                reload(false);
            });
        }

        void recovery() {
            String mail = email.getText().toString().trim();
            run("Requesting recovery instructions", () -> manager.requestPasswordRecovery(mail), message -> {
                status.setText(message);
                callbacks.onMessage(message);
            });
        }

        /**
         * Fetches the overview and redraws the info column. notify decides whether the host is
         * also told the access.
         */
        void reload(boolean notify) {
            run("Loading account and registered devices", manager::overview, overview -> {
                renderInfo(overview);
                status.setText(overview.access.message);
                if (notify) callbacks.onAccessChanged(overview.access);
            });
        }

        void renderInfo(EntitlementManager.Overview overview) {
            trialNote.setVisibility(overview.access.isTrial() ? View.VISIBLE : View.GONE);
            // Removes info's buttons from the tracked list before removeAllViews, while getParent
            // still returns info. Walking backwards keeps the indices valid as entries are
            // removed.
            for (int i = buttons.size() - 1; i >= 0; i--) if (buttons.get(i).getParent() == info) buttons.remove(i);
            info.removeAllViews();
            // When signed out only the sign-in form shows, plus an explanatory line on television.
            signInForm.setVisibility(overview.signedIn ? View.GONE : View.VISIBLE);
            if (!overview.signedIn) {
                if (television) {
                    info.addView(text(overview.access.testing ? "Private developer access is enabled. A hosted account service is needed for account management."
                            : "Sign in to manage verification, devices and subscriptions.", 15, 0xffa7b6c4, false));
                }
                return;
            }
            EntitlementManager.AccountSummary account = overview.account;
            // Fills in the account email only when the field is empty, so typed text is kept.
            if (email.getText().toString().trim().isEmpty()) email.setText(account.email);
            info.addView(text(account.email, 19, 0xffffffff, true));
            info.addView(text(account.emailVerified ? "Email verified" : "Email has not been verified", 15, account.emailVerified ? 0xff70dbc7 : 0xffa7b6c4, false));
            if (account.deletionPending) info.addView(text("Account deletion is pending. Retry deletion to finish cancellation and removal.", 15, 0xffffff00, false));
            if (!account.emailVerified) button(info, "Send verification email again", () -> run("Requesting verification email",
                    manager::resendVerification, message -> { callbacks.onMessage(message); reload(false); }));
            button(info, "Choose a web subscription", () -> new AlertDialog.Builder(activity)
                    .setTitle("Subscription plan")
                    .setItems(new String[]{"Monthly: £2.49", "Yearly: £19.99"}, (d, which) ->
                            run("Preparing secure checkout", () -> manager.checkoutUrl(which == 0 ? "monthly" : "yearly"), callbacks::onOpenUrl))
                    .setNegativeButton("Cancel", null).show());
            button(info, "Manage web subscription", () -> run("Preparing subscription management", manager::subscriptionPortalUrl, callbacks::onOpenUrl));
            info.addView(text("Registered devices", 19, 0xffffffff, true));
            if (overview.devices.isEmpty()) info.addView(text("No registered devices.", 15, 0xffa7b6c4, false));
            for (EntitlementManager.Device device : overview.devices) {
                // Last use is formatted with UK date-time style. Only the first eight characters
                // of each device key are shown, so keys must be at least that long.
                String last = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.UK).format(new Date(device.lastSeen));
                info.addView(text("Device " + device.key.substring(0, 8) + ". Last used " + last, 15, 0xffa7b6c4, false));
                // Asks for confirmation first. The removal then runs as a mutation and re-checks
                // access.
                button(info, "Remove device " + device.key.substring(0, 8), () -> new AlertDialog.Builder(activity)
                        .setTitle("Remove this device?")
                        .setMessage("This device's bound sessions will be revoked. It will need to sign in again.")
                        .setPositiveButton("Remove", (d, which) -> runMutation("Removing registered device", () -> {
                            manager.removeDevice(device.key);
                            return manager.check();
                        }, access -> { callbacks.onAccessChanged(access); reload(false); }))
                        .setNegativeButton("Cancel", null).show());
            }
            button(info, "Export account data", () -> run("Preparing account data export", manager::exportAccount, callbacks::onExport));
            button(info, "Sign out", () -> runMutation("Signing out", () -> { manager.signOut(); return manager.check(); }, access -> {
                password.setText("");
                callbacks.onAccessChanged(access);
                reload(false);
            }));
            button(info, "Delete account", this::deleteDialog);
        }

        /**
         * Deletion needs the current password and the exact word DELETE.
         */
        void deleteDialog() {
            LinearLayout layout = column();
            layout.setPadding(dp(16), dp(8), dp(16), dp(8));
            layout.addView(text("This cancels your web subscription and removes account data from the service. Your provider account and local playlists are kept.", 15, 0xffffffff, false));
            EditText currentPassword = input("Current account password", true);
            EditText confirmation = input("Type DELETE to confirm", false);
            layout.addView(currentPassword); layout.addView(confirmation);
            // The positive button gets no listener here. Its real listener, set in onShow, can
            // leave the dialog open on bad input; a builder listener would always dismiss it.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Delete account permanently")
                    .setView(layout)
                    .setPositiveButton("Delete", null)
                    .setNegativeButton("Cancel", (d, which) -> currentPassword.setText(""))
                    .create();
            // Any dismissal clears the password field, not only Cancel.
            dialog.setOnDismissListener(d -> currentPassword.setText(""));
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String password = currentPassword.getText().toString();
                String typed = confirmation.getText().toString();
                // Needs exactly "DELETE" and a password of 12 to 128 characters. A failed check
                // marks that field and keeps the dialog open.
                if (!"DELETE".equals(typed)) { confirmation.setError("Type DELETE to confirm"); return; }
                if (password.length() < 12 || password.length() > 128) { currentPassword.setError("Enter your current account password"); return; }
                // The password was already copied into a local, so the field can be cleared before
                // the request runs.
                currentPassword.setText("");
                dialog.dismiss();
                runMutation("Cancelling subscription and deleting account", () -> {
                    manager.deleteAccount(password, typed);
                    return manager.check();
                }, access -> {
                    callbacks.onAccessChanged(access);
                    callbacks.onMessage("Account deletion confirmed. Local playlists were kept.");
                    reload(false);
                });
            }));
            dialog.show();
        }

        <T> void runMutation(String operation, Callable<T> work, Result<T> result) {
            // The host hears about the mutation before it starts, and run re-checks access if it
            // fails.
            callbacks.onAccountMutationStarted();
            run(operation, work, result, true);
        }

        <T> void run(String label, Callable<T> work, Result<T> result) {
            run(label, work, result, false);
        }

        <T> void run(String label, Callable<T> work, Result<T> result, boolean reconcileAfterFailure) {
            // Calls are ignored while another operation runs or after disposal, so taps during
            // busy time do nothing.
            if (busy || disposed) return;
            busy = true;
            started = SystemClock.elapsedRealtime();
            operation = label;
            formError.setVisibility(View.GONE);
            status.setTextColor(0xff70dbc7);
            progress.setVisibility(View.VISIBLE);
            for (Button button : buttons) button.setEnabled(false);
            email.setEnabled(false); password.setEnabled(false);
            // Shows the first elapsed line at once, and that call schedules the ticks that follow.
            clock.run();
            worker.execute(() -> {
                T value = null; Exception error = null;
                // An exception from the work is kept and shown on the UI thread, not thrown on the
                // worker.
                try { value = work.call(); } catch (Exception e) { error = e; }
                Exception failure = error;
                EntitlementManager.Access finishingAccess = null;
                // After a failed mutation, access is re-checked on the worker so the host learns
                // the state that followed the failure.
                if (failure != null && reconcileAfterFailure) finishingAccess = manager.check();
                EntitlementManager.Access reconciledAccess = finishingAccess;
                // Effectively final copies let the UI-thread lambda capture the outcome.
                Object completed = value;
                activity.runOnUiThread(() -> {
                    // If the activity is finishing or destroyed, or the panel is disposed, the
                    // outcome is dropped and no view is touched.
                    if (activity.isFinishing() || activity.isDestroyed() || disposed) return;
                    busy = false; main.removeCallbacks(clock); progress.setVisibility(View.GONE);
                    for (Button button : buttons) button.setEnabled(true);
                    email.setEnabled(true); password.setEnabled(true);
                    if (failure != null) {
                        // A failure always clears the password. A null exception message is
                        // replaced by a generic one.
                        password.setText("");
                        String message = failure.getMessage() == null ? "Account operation failed. Try again." : failure.getMessage();
                        showError(message);
                        callbacks.onMessage(message);
                        if (reconciledAccess != null) callbacks.onAccountOperationFailed(reconciledAccess);
                        return;
                    }
                    // Success shows "Done" before the handler runs, which may overwrite it.
                    status.setText("Done");
                    result.accept((T) completed);
                });
            });
        }

        /**
         * Shows the message in red on the status line. On phones with the sign-in form visible it
         * also appears under the form, and that view gets the focus. The chosen view is announced
         * for accessibility and scrolled into view after layout.
         */
        void showError(String message) {
            status.setTextColor(0xffffb4ab);
            status.setText(message);
            TextView target = status;
            if (!television && signInForm.getVisibility() == View.VISIBLE) {
                formError.setText(message);
                formError.setVisibility(View.VISIBLE);
                target = formError;
            }
            target.announceForAccessibility(message);
            TextView visibleTarget = target;
            target.post(() -> visibleTarget.requestRectangleOnScreen(new Rect(
                    0, 0, visibleTarget.getWidth(), visibleTarget.getHeight()), true));
        }
        LinearLayout column() { LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.VERTICAL); return item; }
        TextView text(String value, int size, int color, boolean bold) {
            TextView item = new TextView(activity); item.setText(value); item.setTextSize(size); item.setTextColor(color);
            item.setPadding(0, dp(8), 0, dp(8));
            if (bold) item.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            return item;
        }
        EditText input(String label, boolean secret) {
            EditText field = new EditText(activity); field.setHint(label); field.setContentDescription(label); field.setTextColor(0xffffffff); field.setHintTextColor(0xffa7b6c4); field.setSingleLine(true);
            // The field's text is kept out of saved view state, so typed credentials are not
            // restored when the activity is recreated.
            field.setSaveEnabled(false);
            field.setMinHeight(dp(48));
            field.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0)); return field;
        }
        void button(LinearLayout parent, String label, Runnable action) {
            Button item = new Button(activity); item.setText(label); item.setTextColor(0xffffffff); item.setAllCaps(false); item.setMinHeight(dp(48));
            item.setPadding(dp(14), dp(8), dp(14), dp(8)); item.setBackground(background());
            item.setOnClickListener(view -> action.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(0, dp(5), 0, dp(5));
            // A button added during an operation starts disabled and is re-enabled with the rest
            // when the operation ends.
            parent.addView(item, params); buttons.add(item); item.setEnabled(!busy);
        }
        StateListDrawable background() {
            StateListDrawable drawable = new StateListDrawable();
            // Focused and pressed states share the highlighted outline. Every other state uses the
            // plain panel look.
            drawable.addState(new int[]{android.R.attr.state_focused}, shape(0xff263b49, 0xff70dbc7));
            drawable.addState(new int[]{android.R.attr.state_pressed}, shape(0xff263b49, 0xff70dbc7));
            drawable.addState(new int[0], shape(PANEL, 0xff33485a));
            return drawable;
        }
        GradientDrawable shape(int fill, int stroke) {
            GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(8)); drawable.setStroke(dp(2), stroke); return drawable;
        }
        /**
         * Converts dp to pixels, rounding to the nearest pixel. For example, 48 at density 2.75
         * gives 132.
         */
        int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    }
}
