/*
 * Turns an Android ID into a stable preview identifier by hashing it with SHA-256 behind a fixed
 * prefix. The result is "preview_" followed by 64 lowercase hex digits. A null ID, a blank ID, or
 * one specifically excluded value gives null instead.
 */
package app.telvanix.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PreviewIdentity {
    private PreviewIdentity() {
    }

    static String forAndroidId(String androidId) {
        if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("app.telvanix.player/preview/" + androidId).getBytes(StandardCharsets.UTF_8));
            char[] hex = "0123456789abcdef".toCharArray();
            StringBuilder builder = new StringBuilder("preview_");
            for (byte value : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255 before it is split into
                // two hex digits.
                int unsigned = value & 0xff;
                builder.append(hex[unsigned >>> 4]).append(hex[unsigned & 0x0f]);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required", impossible);
        }
    }
}
