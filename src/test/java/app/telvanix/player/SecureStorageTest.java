/*
 * Checks that SecretStore keeps a value across instances without the value appearing in clear text
 * in any app file, and that a lease from OfflineLicence holds only for the binding and scope it
 * was issued with. Before each test the keystore stub is installed and the global boot count is
 * set to 3.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import app.telvanix.stubs.AndroidKeyStoreStub;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SecretStore through the keystore, and the offline lease kept in it. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void keystore() {
        AndroidKeyStoreStub.install();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
    }

    @Test
    public void secretsAreWrittenEncryptedAndReadBack() throws Exception {
        SecretStore store = new SecretStore(context);
        store.write("session", "token-for-telvanix");
        // A new SecretStore reads the value back, so the value outlives the instance that wrote
        // it.
        assertEquals("token-for-telvanix", new SecretStore(context).read("session"));
        // Every regular file under the parent of the files directory is searched for the token in
        // clear text.
        File root = context.getFilesDir().getParentFile();
        try (var files = Files.walk(root.toPath())) {
            assertFalse(files.filter(Files::isRegularFile).anyMatch(path -> {
                try {
                    // ISO-8859-1 maps each byte to one character, so the plain token is found at
                    // any offset; a file that cannot be read counts as not containing it.
                    return new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1).contains("token-for-telvanix");
                } catch (Exception error) {
                    return false;
                }
            }));
        }
        store.delete("session");
        assertEquals(null, store.read("session"));
    }

    @Test
    public void issuedOfflineLeaseIsValidForItsBindingAndScopeOnly() throws Exception {
        String binding = OfflineLicence.binding("account", "user-1", "device-1");
        long now = System.currentTimeMillis();
        // The expiry asked for is now plus three days (3 × 86,400,000 ms), and issue returns that
        // value unchanged.
        long expires = OfflineLicence.issue(context, binding, "films", now + 3 * 86_400_000L, now);
        assertEquals(now + 3 * 86_400_000L, expires);
        OfflineLicence.Snapshot snapshot = OfflineLicence.snapshot(context, binding, "films");
        assertTrue(snapshot.allowed());
        assertEquals(expires, snapshot.expiresAt);
        assertTrue(OfflineLicence.enabled(context, binding, "films"));
        // Another scope, or a binding that differs from the issued one only in the user, is not
        // allowed.
        assertFalse(OfflineLicence.snapshot(context, binding, "series").allowed());
        assertFalse(OfflineLicence.snapshot(context, OfflineLicence.binding("account", "user-2", "device-1"), "films").allowed());
    }
}
