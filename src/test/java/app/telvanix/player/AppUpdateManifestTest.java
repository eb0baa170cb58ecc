/*
 * AppUpdateManifest is checked from both sides. An encoded release parses back with its download
 * URL and checksum, and is rated against an installed version code and Android API level.
 * Manifests that point to another host, or that break the expected JSON shape, make parse throw
 * IOException.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import org.junit.Test;

/** The update manifest: what the update check trusts and how it rates a release. */
public class AppUpdateManifestTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String SHA = "ab".repeat(32);

    @Test
    public void encodedReleaseParsesBackAndIsRatedAgainstTheInstalledBuild() throws IOException {
        String url = "https://updates.example/downloads/phone-preview/TelvaNix-0.3.50-phone-preview.apk";
        // The checksum goes in upper case and is asserted in lower case after the round trip, so
        // encode or parse normalises its case.
        AppUpdateManifest.Release release = AppUpdateManifest.parse(AppUpdateManifest.encode(
                new AppUpdateManifest.Release("0.3.50-phone-preview", 70, url, SHA.toUpperCase(), 2_000_000L, 26)));
        assertEquals(url, release.downloadUrl);
        assertEquals(SHA, release.sha256);
        assertEquals(AppUpdateManifest.Status.AVAILABLE, release.status(BuildConfig.VERSION_CODE, 34));
        assertEquals(AppUpdateManifest.Status.UNSUPPORTED_ANDROID, release.status(BuildConfig.VERSION_CODE, 25));
        // Version code 70 rates as up to date even on API 25, which is below the release minimum
        // of 26. The version comparison therefore decides before the API check.
        assertEquals(AppUpdateManifest.Status.UP_TO_DATE, release.status(70, 25));
    }

    @Test
    public void foreignDownloadsAndMalformedManifestsAreRefused() {
        String base = "{\"versionName\":\"0.3.50-phone-preview\",\"versionCode\":70,\"sha256\":\"" + SHA
                + "\",\"sizeBytes\":2000000,\"minimumAndroidApi\":26,\"channel\":\"phone-preview\","
                + "\"packageName\":\"app.telvanix.player\",\"apkUrl\":";
        String good = "\"https://updates.example/downloads/phone-preview/TelvaNix-0.3.50-phone-preview.apk\"}";
        assertThrows(IOException.class, () -> AppUpdateManifest.parse(base + "\"https://evil.example/x.apk\"}"));
        // String.replace swaps every "70" in base, and only the versionCode value contains it, so
        // the code arrives in exponent form.
        assertThrows(IOException.class, () -> AppUpdateManifest.parse(base.replace("70", "1e3") + good));
        assertThrows(IOException.class, () -> AppUpdateManifest.parse(base + good + "{}"));
        // Renaming the sizeBytes key gives the object two versionCode keys, which parse must
        // refuse.
        assertThrows(IOException.class, () -> AppUpdateManifest.parse(base.replace("\"sizeBytes\"", "\"versionCode\"") + good));
    }
}
