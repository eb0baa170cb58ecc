/*
 * Turns a parental PIN into a stored "salt:key" string and checks a PIN against one. create() and
 * matches() both run derive(), so its algorithm, iteration count and key length must stay as they
 * are, or existing stored values stop matching.
 */
package app.telvanix.player;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PinCode {

    private PinCode() {
    }

    /**
     * A new random salt on each call means the same PIN gives a different string every time. Any
     * failure surfaces as IllegalStateException.
     */
    public static String create(String pin) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] key = derive(pin, salt);
            // Base64 never produces ':', so matches() can split the value back into exactly salt
            // and key.
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save parental PIN", e);
        }
    }

    /**
     * A malformed, null or undecodable stored value ends in false rather than an exception.
     */
    public static boolean matches(String pin, String stored) {
        try {
            String[] parts = stored.split(":");
            if (parts.length != 2) return false;
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
            return MessageDigest.isEqual(expected, derive(pin, salt));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] derive(String pin, byte[] salt) throws Exception {
        // Uses 120,000 iterations and a 256-bit (32-byte) key. clearPassword() in the finally
        // block wipes the spec's copy of the PIN even when derivation throws.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
