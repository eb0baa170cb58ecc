/*
 * Runs one app update from start to finish, driven by a release passed in the launching intent.
 * onCreate decodes that release and quits unless it reports AVAILABLE for this build and SDK
 * level, then builds the screen in code and starts download at once. A single worker thread clears
 * cached files older than a day, fetches the package while posting progress to the main thread,
 * and checks it against the installed app before posting install(). install() either sends the
 * user to the install-permission settings screen, which onResume checks again on return, or hands
 * the file to the system installer. onActivityResult finishes on success, and onDestroy stops the
 * worker and drops queued posts.
 */
package app.telvanix.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads, verifies and launches the in-place TelvaNix package update. */
public class AppUpdateActivity extends Activity {
    /**
     * Key shared by intent() and onCreate, so the encoded release written by one is the one read
     * back by the other.
     */
    private static final String EXTRA_RELEASE = "release";
    /**
     * Request code that onActivityResult matches to tell the installer's reply apart from other
     * results.
     */
    private static final int INSTALL = 701;

    /**
     * One thread, so download work runs in order off the main thread; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppUpdateManifest.Release release;
    private TextView status;
    private ProgressBar progress;
    private Button action;
    /**
     * Set only after verifyPackage passes, so install() does nothing while this is null.
     */
    private File apk;
    /**
     * Starts at -1 so the first reported percentage, even 0, is posted; only the worker thread
     * reads and writes it.
     */
    private int lastPercent = -1;

    /**
     * True while the settings screen opened by install() is expected; it stops repeat launches and
     * tells onResume to check again once.
     */
    private boolean permissionPending;
    /**
     * Keeps install() from running between the start of download and the main-thread post that
     * ends it.
     */
    private boolean downloading;

    static Intent intent(Context context, AppUpdateManifest.Release release) {
        return new Intent(context, AppUpdateActivity.class)
                .putExtra(EXTRA_RELEASE, AppUpdateManifest.encode(release));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            release = AppUpdateManifest.parse(getIntent().getStringExtra(EXTRA_RELEASE));
            // A release that is not AVAILABLE for this version code and SDK is turned into the
            // same IOException as a parse failure, so both leave through one finish path.
            if (release.status(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)
                    != AppUpdateManifest.Status.AVAILABLE) {
                throw new IOException();
            }
        } catch (IOException failure) {
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 32 dp to pixels; at a density of 2.0 this gives 64 px.
        int padding = (int) (32 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.rgb(13, 22, 40));

        TextView title = new TextView(this);
        title.setText("Update TelvaNix to " + release.version);
        title.setTextSize(26);
        title.setTextColor(Color.WHITE);
        root.addView(title);

        status = new TextView(this);
        status.setTextSize(19);
        status.setTextColor(Color.WHITE);
        status.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(status);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress);

        action = new Button(this);
        action.setText("Install update");
        action.setVisibility(View.GONE);
        action.setOnClickListener(v -> install());
        root.addView(action);

        Button close = new Button(this);
        close.setText("Back to TelvaNix");
        close.setOnClickListener(v -> finish());
        root.addView(close);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        // Pads the scroll view by the system window insets so content sits clear of the system
        // bars; requestApplyInsets below asks for the first pass.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(scroll);
        scroll.requestApplyInsets();
        // Focus starts on the back button; install() moves it to the action button once a verified
        // file exists.
        close.requestFocus();
        download();
    }

    void download() {
        downloading = true;
        status.setText("Downloading update... Your playlists and settings will stay saved.");
        File updateDirectory = new File(getCacheDir(), "app-updates");
        worker.execute(() -> {
            try {
                // Deletes files in the update folder older than 86,400,000 ms (24 hours) before
                // fetching, so stale downloads do not pile up in the cache.
                File[] olderFiles = updateDirectory.listFiles();
                if (olderFiles != null) {
                    for (File older : olderFiles) {
                        if (older.lastModified() < System.currentTimeMillis() - 86_400_000L) {
                            older.delete();
                        }
                    }
                }
                File downloaded = AppUpdateDownload.fetch(release, updateDirectory, bytes -> {
                    // Whole percent of the expected size, for example 5,242,880 of 10,485,760
                    // bytes gives 50; only a change from lastPercent is posted, which keeps the
                    // main-thread queue short.
                    int percentage = (int) (bytes * 100 / release.sizeBytes);
                    if (percentage != lastPercent) {
                        lastPercent = percentage;
                        handler.post(() -> {
                            if (!isFinishing()) {
                                progress.setProgress(percentage);
                            }
                        });
                    }
                });
                // A package that fails any check is deleted before the failure is rethrown to the
                // shared handler below, so a rejected file is not left in the cache.
                try {
                    verifyPackage(downloaded, release);
                } catch (Exception verificationFailure) {
                    downloaded.delete();
                    throw verificationFailure;
                }
                // Results come back on the main thread, and both posts skip their work once the
                // activity is finishing or destroyed, because the views may be gone.
                handler.post(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    downloading = false;
                    apk = downloaded;
                    install();
                });
            } catch (Exception failure) {
                // Any failure, including verification, hides the progress bar and leaves the
                // install button hidden, so only going back remains.
                handler.post(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    downloading = false;
                    status.setText("The update could not be downloaded and verified. "
                            + "Your current app is unchanged. Go back and try again.\n\n"
                            + "You can also download the phone update at "
                            + "app-vendor.example/install/#android-phone.");
                    progress.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Reads the archive and the installed app with signer flags and rejects an unreadable archive,
     * a different package name, a version code other than the release's, one not above the
     * installed app's, or a different signer set. For example, installed 42 with release 43 passes
     * only an archive at 43. A missing installed package becomes an IOException.
     */
    void verifyPackage(File file, AppUpdateManifest.Release release) throws IOException {
        PackageManager manager = getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        try {
            PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
            @SuppressWarnings("deprecation")
            PackageInfo installed = manager.getPackageInfo(getPackageName(), flags);
            //noinspection deprecation
            if (candidate == null
                    || !getPackageName().equals(candidate.packageName)
                    || candidate.versionCode != release.versionCode
                    || candidate.versionCode <= installed.versionCode
                    || !signatures(candidate).equals(signatures(installed))) {
                throw new IOException("Unexpected update package.");
            }
        } catch (PackageManager.NameNotFoundException failure) {
            throw new IOException("Installed app could not be verified.", failure);
        }
    }

    /**
     * On Android P and later with signingInfo present, the content signers are used, else the
     * older signatures array; an empty or null result throws, and the set makes the comparison
     * ignore order.
     */
    private static Set<Signature> signatures(@SuppressWarnings("deprecation") PackageInfo info)
            throws IOException {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                //noinspection deprecation
                : info.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new IOException("Unsigned update.");
        }
        return new HashSet<>(Arrays.asList(signatures));
    }

    /**
     * Reached from the button, from a finished download and from onResume; the guard makes early
     * or repeat calls do nothing.
     */
    private void install() {
        if (apk == null || downloading || isFinishing()) {
            return;
        }
        progress.setVisibility(View.GONE);
        action.setVisibility(View.VISIBLE);
        action.requestFocus();
        // From Android O the app needs its own permission to request installs; without it the
        // settings screen is opened once and, if it cannot open, the flag is cleared and manual
        // steps are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            status.setText("Allow TelvaNix to install this update. Switch on the permission for "
                    + "TelvaNix in the next screen, then press Back. Your playlists will stay saved.");
            action.setText("Allow updates");
            if (!permissionPending) {
                permissionPending = true;
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException | SecurityException failure) {
                    permissionPending = false;
                    status.setText("Open Android Settings > Apps > Special app access > Install "
                            + "unknown apps and allow TelvaNix. Return here and choose Install "
                            + "update. Menu names may vary on your phone.");
                }
            }
            return;
        }
        // The permission is present, so no return from settings is expected any more.
        permissionPending = false;
        status.setText("Update verified. Choose Install on the next screen. "
                + "Do not uninstall TelvaNix.");
        action.setText("Install update");
        try {
            // The authority must match a FileProvider configured to share this cache file;
            // otherwise getUriForFile fails.
            Uri packageUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".updates", apk);
            Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(packageUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // Putting the URI in ClipData as well lets the read-permission flag apply through the
            // clip; EXTRA_RETURN_RESULT asks the installer to answer through onActivityResult.
            installer.setClipData(ClipData.newRawUri("TelvaNix update", packageUri));
            startActivityForResult(installer, INSTALL);
        } catch (ActivityNotFoundException | SecurityException failure) {
            status.setText("This device could not open its installer. Your current app is "
                    + "unchanged. Download the phone update at "
                    + "app-vendor.example/install/#android-phone.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the settings screen was opened; if the permission is still missing, the
        // button stays as "Allow updates" for another try.
        if (permissionPending) {
            permissionPending = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getPackageManager().canRequestPackageInstalls()) {
                status.setText("Update downloaded. Allow TelvaNix to install updates, or go back to "
                        + "keep using your current version.");
                action.setText("Allow updates");
            } else {
                install();
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Success closes the screen; any other result keeps the verified file and button so the
        // user can start the installer again.
        if (request == INSTALL) {
            status.setText(result == RESULT_OK
                    ? "Update installed. You can return to TelvaNix."
                    : "Installation was cancelled or did not complete. You can try Install "
                    + "update again.");
            if (result == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the worker, and removing all callbacks drops queued progress and
        // result posts so none reach views after destroy.
        worker.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
