/*
 * Keeps an offline lease from OfflineLicencePolicy in SecretStore, together with a random permit
 * that is also written to a separate no-backup file; a saved lease counts only when both copies
 * match. issue writes a new lease, snapshot advances it against wall time, elapsed realtime and
 * boot count and saves the result, and clear wipes both copies. A static revoked flag denies every
 * check until a later issue completes. clear, enabled, issue, validUntil, trustedNow and snapshot
 * are synchronized on the class, so they never overlap.
 */
package app.telvanix.player;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/** Stores the offline permission lease together with a separate permit file. */
final class OfflineLicence {
  private static final Gson JSON = new Gson();
  private static final String NAME = "offline-grace";
  /**
   * Returned on every failure; its now of zero makes allowed() false.
   */
  private static final Snapshot DENIED = new Snapshot(0L, 0L);
  /**
   * Static, so it lasts for the process; clear and issue set it, and only a completed issue resets
   * it.
   */
  private static boolean revoked;

  /**
   * Stored form; read rejects any record without version 2, a scope, a lease, a lease binding and
   * a matching permit.
   */
  private static final class Saved {
    int version = 2;
    String scope;
    OfflineLicencePolicy.Lease lease;
    String permit;
  }

  static final class Snapshot {
    final long expiresAt;
    final long now;

    Snapshot(long expiresAt, long now) {
      this.expiresAt = expiresAt;
      this.now = now;
    }

    /**
     * Needs a positive clock and an expiry strictly after it; for example, expiresAt 5000 with now
     * 5000 is denied.
     */
    boolean allowed() {
      return now > 0L && expiresAt > now;
    }
  }

  static int boot(Context context) {
    // The device boot counter from global settings, or -1 where the setting is absent.
    return Settings.Global.getInt(
        context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
  }

  static String binding(String account, String userId, String deviceId) throws IOException {
    try {
      // Lowercase hex SHA-256 of the account, user and device ids joined with colons, 64
      // characters long.
      MessageDigest alg = MessageDigest.getInstance("SHA-256");
      byte[] value = alg.digest((account + ':' + userId + ':' + deviceId)
          .getBytes(StandardCharsets.UTF_8));
      StringBuilder text = new StringBuilder();
      for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return text.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IOException("Secure offline storage is unavailable.", error);
    }
  }

  static synchronized void clear(Context context) {
    // revoked is set first, so checks fail even if emptying the permit or deleting the record
    // throws; both failures are ignored.
    revoked = true;
    try {
      writePermit(context, "");
    } catch (IOException | RuntimeException ignored) {}
    try {
      new SecretStore(context).delete(NAME);
    } catch (IOException | RuntimeException ignored) {}
  }

  static synchronized boolean enabled(Context context, String binding, String scope) {
    // Checks only the record, scope and binding; it neither advances the lease nor checks expiry.
    Saved saved = read(context);
    return !revoked && saved != null && scope.equals(saved.scope)
        && binding.equals(saved.lease.binding);
  }

  static synchronized long issue(Context context, String binding, String scope,
      long expiresAt, long now) throws IOException {
    OfflineLicencePolicy.Lease lease = OfflineLicencePolicy.issue(binding, now, System.currentTimeMillis(),
        SystemClock.elapsedRealtime(), boot(context), expiresAt);
    // A null lease from the policy means no lease can be issued now.
    if (lease == null) throw new IOException("Offline downloads need Android 7 or later and a fresh sign-in. Connect after restarting your phone.");
    // Make an old lease impossible to use while the new one is saved.
    revoked = true;
    writePermit(context, "");
    Saved saved = new Saved();
    saved.scope = scope;
    saved.lease = lease;
    // A new UUID on each issue, so a record from an earlier issue no longer matches the permit
    // file.
    saved.permit = UUID.randomUUID().toString();
    new SecretStore(context).write(NAME, JSON.toJson(saved));
    // The permit is written after the record; if any write throws, revoked stays true and the
    // permit is not set to match, so no lease validates.
    writePermit(context, saved.permit);
    revoked = false;
    return lease.expiresAt;
  }

  static synchronized long validUntil(Context context, String binding, String scope) {
    // Each call runs a full snapshot, which advances and rewrites the stored lease.
    return snapshot(context, binding, scope).expiresAt;
  }

  static synchronized long trustedNow(Context context, String binding, String scope) {
    return snapshot(context, binding, scope).now;
  }

  static synchronized Snapshot snapshot(Context context, String binding, String scope) {
    if (revoked) return DENIED;
    try {
      Saved saved = read(context);
      // Denied when there is no valid record, the scope differs, or the policy refuses to advance
      // the lease for this binding and these clocks.
      if (saved == null || !scope.equals(saved.scope)
          || !OfflineLicencePolicy.advance(saved.lease, binding, System.currentTimeMillis(),
              SystemClock.elapsedRealtime(), boot(context))) return DENIED;
      Snapshot snapshot = new Snapshot(saved.lease.expiresAt, OfflineLicencePolicy.now(saved.lease));
      // Checked before saving, so a denied state is never written back.
      if (!snapshot.allowed()) return DENIED;
      // Save the advanced lease state.
      new SecretStore(context).write(NAME, JSON.toJson(saved));
      return snapshot;
    } catch (IOException | RuntimeException ignored) {
      return DENIED;
    }
  }

  private static File permitFile(Context context) {
    // Kept in the no-backup directory, apart from the SecretStore record.
    return new File(context.getNoBackupFilesDir(), NAME + "-permit");
  }

  private static void writePermit(Context context, String permit) throws IOException {
    // Opening the stream truncates the file; sync pushes the bytes to storage before returning.
    try (FileOutputStream output = new FileOutputStream(permitFile(context))) {
      output.write(permit.getBytes(StandardCharsets.US_ASCII));
      output.getFD().sync();
    }
  }

  private static boolean permitted(Context context, String expected) throws IOException {
    // Only a lowercase hex UUID is accepted, so the empty permit written by clear never matches.
    if (expected == null
        || !expected.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return false;
    File file = permitFile(context);
    // The length must be exactly 36, which rejects the empty file left by clear before any read.
    if (file.length() != 36) return false;
    byte[] value = new byte[36];
    try (FileInputStream input = new FileInputStream(file)) {
      int offset = 0;
      while (offset < value.length) {
        int read = input.read(value, offset, value.length - offset);
        if (read <= 0) return false;
        offset += read;
      }
      // Also requires end of file after the 36 bytes and an exact text match.
      return input.read() == -1
          && expected.equals(new String(value, StandardCharsets.US_ASCII));
    }
  }

  private static Saved read(Context context) {
    try {
      String json = new SecretStore(context).read(NAME);
      if (json == null || json.isEmpty()) return null;
      Saved saved = JSON.fromJson(json, Saved.class);
      // A wrong version, any missing field or a permit mismatch gives null, as does any read or
      // parse exception.
      return saved == null || saved.version != 2 || saved.scope == null || saved.lease == null
          || saved.lease.binding == null || !permitted(context, saved.permit) ? null : saved;
    } catch (IOException | RuntimeException ignored) {
      return null;
    }
  }
}
