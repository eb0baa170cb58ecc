/*
 * Downloads a release APK into a given directory and returns the file only after its size and
 * SHA-256 digest match the release record. The release fields are checked again first. The body is
 * then streamed into a temporary .part file, and progress is reported as a running byte total.
 * Only a verified file is renamed to .apk. The two-minute overall deadline is enforced in two
 * ways: a daemon timer disconnects the connection, and remaining() runs between blocking steps and
 * narrows each read timeout. On failure both files are removed, and validation failures surface as
 * one generic IOException.
 */
package app.telvanix.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

final class AppUpdateDownload {
    /**
     * Overall budget of 120 seconds in nanoseconds, measured with the injected clock; it matches
     * the 120_000 ms watchdog delay.
     */
    private static final long DEADLINE_NANOS = 120_000_000_000L;
    /**
     * Cap in milliseconds for connect and read timeouts; remaining() never returns more than this.
     */
    private static final int TIMEOUT_MS = 15_000;

    /**
     * Lets the caller supply how a connection is opened; the three-argument overload uses
     * URL.openConnection.
     */
    interface ConnectionFactory { HttpURLConnection open(URL url) throws java.io.IOException; }

    static File fetch(AppUpdateManifest.Release release, File directory,
                      LongConsumer progress) throws java.io.IOException {
        return fetch(release, directory, url -> (HttpURLConnection) url.openConnection(),
                System::nanoTime, progress);
    }

    /**
     * The clock must give nanoseconds from a common origin; progress receives the cumulative byte
     * count after each chunk, on the calling thread.
     */
    static File fetch(AppUpdateManifest.Release release, File directory,
                      ConnectionFactory factory, LongSupplier clock,
                      LongConsumer progress) throws java.io.IOException {
        String expectedUrl = "https://updates.example/downloads/phone-preview/TelvaNix-"
                + release.version + ".apk";
        // The release is re-validated here even though parse checks the same fields, because
        // Release can also be built directly: exact URL derived from the version, size from 1 MiB
        // to 256 MiB, and a 64-digit hex digest.
        if (!expectedUrl.equals(release.downloadUrl)
                || !release.version.matches("[0-9]+\\.[0-9]+\\.[0-9]+-phone-preview")
                || release.sizeBytes < 1048576L || release.sizeBytes > 268435456L
                || !release.sha256.matches("[0-9a-fA-F]{64}")) throw failure();
        if (!directory.isDirectory() && !directory.mkdirs()) throw failure();
        File partial = File.createTempFile("update-", ".part", directory);
        // The unique temp name is reused for the result, e.g. update-123.part becomes
        // update-123.apk, so two downloads into one directory don't share a target.
        File verifiedApk = new File(directory, partial.getName().replace(".part", ".apk"));
        Timer watchdog = new Timer("TelvaNix APK deadline", true);
        // One-element array so the anonymous TimerTask can reach the connection, and finally can
        // tell whether one was opened.
        HttpURLConnection[] active = new HttpURLConnection[1];
        long start = clock.getAsLong();
        // Set only after the rename succeeds; until then finally deletes both files.
        boolean verified = false;
        try {
            HttpURLConnection connection = factory.open(new URL(expectedUrl));
            active[0] = connection;
            // Hard deadline: drop the connection even if a blocking call never returns.
            watchdog.schedule(new TimerTask() {
                @Override public void run() { active[0].disconnect(); }
            }, 120_000L);
            // A redirect returns 3xx, not 200, and fails below, so bytes can only come from the
            // expected URL.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // Identity encoding keeps Content-Length and the digest tied to the raw APK bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "TelvaNix app update");
            remaining(clock, start);
            if (connection.getResponseCode() != 200) throw failure();
            remaining(clock, start);
            long contentLength = connection.getContentLength();
            // A missing length (-1) is accepted; the byte total is compared again after the stream
            // ends.
            if (contentLength >= 0L && contentLength != release.sizeBytes) throw failure();
            String encoding = connection.getContentEncoding();
            String contentType = connection.getContentType();
            if (encoding != null && !encoding.trim().isEmpty()
                    && !"identity".equalsIgnoreCase(encoding.trim())) throw failure();
            // Only the media type before any ';' parameters is compared, lowercased, so
            // "Application/Octet-Stream; x=y" passes; a missing Content-Type is allowed.
            if (contentType != null && !java.util.Arrays.asList(
                    "application/vnd.android.package-archive",
                    "application/octet-stream")
                    .contains(contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)))
                throw failure();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0L;
            byte[] buffer = new byte[32768];
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                while (true) {
                    // Each read may only use what is left of the overall deadline.
                    connection.setReadTimeout(remaining(clock, start));
                    int read = input.read(buffer);
                    // Checked again after the read, so a read that finishes past the deadline
                    // still fails.
                    remaining(clock, start);
                    if (read == -1) break;
                    received += read;
                    // Stops once the body exceeds the expected size, before the extra bytes are
                    // written.
                    if (received > release.sizeBytes) throw failure();
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    progress.accept(received);
                }
                // Forces the written bytes to storage before the file is renamed.
                output.getFD().sync();
            }
            // The digest's case is ignored because hex() emits lowercase and the release value may
            // not.
            if (received != release.sizeBytes
                    || !hex(digest.digest()).equalsIgnoreCase(release.sha256)) throw failure();
            remaining(clock, start);
            if (!partial.renameTo(verifiedApk)) throw failure();
            verified = true;
            return verifiedApk;
        } catch (NoSuchAlgorithmException error) {
            throw new java.io.IOException("APK verification unavailable.", error);
        } finally {
            // Runs on every exit: it stops the watchdog, closes the connection, and removes
            // leftovers unless verification succeeded.
            watchdog.cancel();
            if (active[0] != null) active[0].disconnect();
            if (!verified) {
                partial.delete();
                verifiedApk.delete();
            }
        }
    }

    /**
     * Two lowercase hex characters per byte; value & 0xff turns byte -1 into 255 and so gives
     * "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes)
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Returns the read timeout for the time left, clamped to 1..15000 ms, after checking for
     * interruption and expiry. For example, 119.9995 s elapsed leaves 500000 ns, which divides to
     * 0 ms and is raised to 1.
     */
    private static int remaining(LongSupplier clock, long start) throws java.io.IOException {
        if (Thread.currentThread().isInterrupted())
            throw new java.io.InterruptedIOException("Update cancelled.");
        long elapsed = clock.getAsLong() - start;
        long remaining = DEADLINE_NANOS - elapsed;
        if (remaining <= 0L) throw new java.net.SocketTimeoutException("Update download timed out.");
        return (int) Math.max(1L, Math.min(TIMEOUT_MS, remaining / 1_000_000L));
    }

    /**
     * Every validation failure gets the same user-facing message, so callers can't tell which
     * check failed.
     */
    private static java.io.IOException failure() {
        return new java.io.IOException(
                "The update could not be downloaded and verified. Please try again.");
    }
}
