/*
 * Shows a confirmation dialog naming the offered release's version and explaining that the update
 * installs over the current app. "Update now" runs the callback passed in, while "Later" has no
 * listener and only closes the dialog. The shown dialog is returned to the caller.
 */
package app.telvanix.player;

import android.app.Activity;
import android.app.AlertDialog;

final class AppUpdateDialog {
    static AlertDialog show(Activity activity,
            AppUpdateManifest.Release release, Runnable update) {
        return new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("TelvaNix " + release.version + " is available. You are using "
                        + "0.3.42-phone-preview.\n\n"
                        + "The update will download inside TelvaNix. Then choose Install to update "
                        + "your existing app. Do not uninstall first, so your saved playlists and "
                        + "settings remain.\n\n"
                        + "Android may ask you to allow updates from TelvaNix once. "
                        + "Installation needs your approval on the phone.")
                .setPositiveButton("Update now", (dialog, button) -> update.run())
                .setNegativeButton("Later", null)
                .show();
    }
}
