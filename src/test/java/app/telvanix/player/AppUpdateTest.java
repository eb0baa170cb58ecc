/*
 * The full update path runs under Robolectric: fetch the release from UpdateServerStub, rate it,
 * prompt, download into the app cache, and check the archive's checksum and signer. A verified
 * package goes to the system installer through a content URI, after a detour to the
 * unknown-sources settings screen. SignedArchives and setUp give the archive and the installed app
 * the same signer. Without that shared signer, the signature check could not match, because
 * Robolectric reads no APK signature. A second case shows that a package failing its checksum is
 * deleted and never offered for install.
 */
package app.telvanix.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.telvanix.stubs.UpdateServerStub;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** The update job: check, prompt, download with its checksum, verify and hand to the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdateTest.SignedArchives.class)
public class AppUpdateTest {
    private static final String VERSION = "0.3.50-phone-preview";
    /**
     * One signer shared by the installed app in setUp and every archive SignedArchives reports;
     * the bytes are used as given.
     */
    private static final Signature SIGNER = new Signature("7e1a9c3f");

    /**
     * Robolectric parses an archive's manifest but reads no APK signature: the archives here are
     * taken as signed with the app's key.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SignedArchives extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The manifest is parsed with flags 0 because the shadow cannot read signatures
            // anyway. Any archive that parses is then given SIGNER, whatever the caller asked for.
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info != null) info.signatures = new Signature[] {SIGNER};
            return info;
        }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServerStub server;
    private Activity home;

    @Before public void setUp() {
        home = Robolectric.buildActivity(Activity.class).setup().get();
        // The installed package's info is changed in place, so the app's own signature lookup
        // returns SIGNER and matches the downloaded archive.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).signatures =
                new Signature[] {SIGNER};
    }

    @After public void tearDown() {
        if (server != null) server.stop();
    }

    @Test public void newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        byte[] apk = apk(70);
        server = UpdateServerStub.start(443, VERSION, 70, apk);
        AppUpdateManifest.Release release = AppUpdateClient.fetch();
        assertEquals(AppUpdateManifest.Status.AVAILABLE, release.status(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT));

        // The callback passed to the dialog starts AppUpdateActivity for the release. The positive
        // button click below is what sets the download going.
        AlertDialog prompt = AppUpdateDialog.show(home, release, () -> home.startActivity(AppUpdateActivity.intent(home, release)));
        assertEquals("Update now", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it must be idled before the started
        // intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<AppUpdateActivity> screen =
                Robolectric.buildActivity(AppUpdateActivity.class, shadowOf(home).getNextStartedActivity()).setup();

        // Without the install permission the settings screen opens; coming back with it installs.
        await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        // This first intent comes from the missing install permission. Robolectric's package
        // manager starts with setCanRequestPackageInstalls false, so the screen sends the user to
        // settings for this package.
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.telvanix.player", settings.getDataString());
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands in for the user returning from settings. Having now been
        // granted the permission, the screen goes on to the installer.
        screen.pause().resume();
        Intent installer = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The installer reads the APK through this app's content provider rather than a file path,
        // with a read grant on the URI.
        assertEquals("app.telvanix.player.updates", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes read through the URI must equal the built archive exactly, proving the file
        // handed over is the one downloaded and verified.
        try (InputStream input = home.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    @Test public void packageNotMatchingItsChecksumIsRefusedAndRemoved() throws Exception {
        // The extra argument makes the server advertise a checksum the package does not have, so
        // verification after download must fail.
        server = UpdateServerStub.start(443, VERSION, 70, apk(70), "0".repeat(64));
        AppUpdateManifest.Release release = AppUpdateClient.fetch();
        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class, AppUpdateActivity.intent(home, release)).setup().get();

        await(() -> shows(screen, "could not be downloaded and verified"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The failed download leaves no file behind in the app-updates cache folder.
        assertEquals(0, new File(home.getCacheDir(), "app-updates").listFiles().length);
    }

    /** A package with a real binary manifest (made by aapt) and 1 MiB of assets, the least a release may weigh. */
    private byte[] apk(int versionCode) throws Exception {
        File dir = folder.newFolder();
        File assets = new File(dir, "assets");
        assertTrue(assets.mkdir());
        // 1 << 20 is 1,048,576 bytes, one mebibyte of padding.
        byte[] padding = new byte[1 << 20];
        // Seeding Random with the version code makes the padding the same on each call for a given
        // code.
        new Random(versionCode).nextBytes(padding);
        Files.write(new File(assets, "padding").toPath(), padding);
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"app.telvanix.player\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + VERSION + "\"/>");
        File apk = new File(dir, "update.apk");
        // The build needs aapt on the PATH and the framework resources at that path. Its output is
        // inherited so failures show in the test log, and exit code 0 is asserted.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the phrase, so a fragment of a
        // longer message is enough.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Runs the main looper until the background work has posted what is awaited. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 30,000 ms, idling the main looper each round so results
        // posted from the download thread are run; the assertion fails the test once the deadline
        // passes.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
