/*
 * Downloads the update manifest in one GET with redirects and caching turned off and plain
 * encoding requested, then parses it into a release. A 10-second overall deadline is enforced two
 * ways: a daemon timer that disconnects, and remaining() checks between steps that also shrink
 * each read timeout. Responses are rejected for a status other than 200, a declared or actual body
 * over 16 KiB, a non-plain encoding, a non-JSON type or invalid UTF-8. The connection factory and
 * clock can be swapped by callers.
 */
package app.telvanix.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.LongSupplier;

/** Fetches the app-update manifest with size and time limits. */
final class AppUpdateClient {
    static final String MANIFEST_URL =
            "https://app-vendor.example/downloads/phone-preview/latest.json";

    /**
     * Body cap of 16,384 bytes, checked against the declared length and again while reading.
     */
    private static final int MANIFEST_LIMIT_BYTES = 16 * 1024;
    private static final int TIMEOUT_MS = 5_000;
    /**
     * Overall deadline of 10 s in nanoseconds; dividing by 1,000,000 gives the timer's 10,000 ms
     * delay.
     */
    private static final long REQUEST_NANOS = 10_000_000_000L;

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Uses the real URL connection and System.nanoTime.
     */
    static AppUpdateManifest.Release fetch() throws IOException {
        return fetch(url -> (HttpURLConnection) url.openConnection(), System::nanoTime);
    }

    static AppUpdateManifest.Release fetch(ConnectionFactory connections, LongSupplier clock)
            throws IOException {
        long start = clock.getAsLong();
        HttpURLConnection connection = connections.open(new URL(MANIFEST_URL));
        Timer deadline = new Timer("TelvaNix update deadline", true);
        try {
            // Disconnects once the whole request exceeds its overall deadline.
            deadline.schedule(new TimerTask() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }, REQUEST_NANOS / 1_000_000);
            // With redirects off, a 3xx reply fails the 200 check below instead of being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "TelvaNix update check");

            // Called for its checks only: it throws on interrupt or a passed deadline, and the
            // returned value is unused here.
            remaining(clock, start);
            int status = connection.getResponseCode();
            remaining(clock, start);
            // An unknown length is reported as -1 and passes here; the read loop still enforces
            // the cap.
            if (status != HttpURLConnection.HTTP_OK
                    || connection.getContentLength() > MANIFEST_LIMIT_BYTES) {
                throw unavailable();
            }
            String encoding = connection.getContentEncoding();
            String type = connection.getContentType();
            // && binds tighter than ||, so this rejects either a non-blank encoding other than
            // identity, or a type whose part before ';' is not application/json;
            // "application/json; charset=utf-8" passes and a missing type is accepted.
            if (encoding != null && !encoding.trim().isEmpty()
                    && !"identity".equalsIgnoreCase(encoding.trim())
                    || type != null && !"application/json".equalsIgnoreCase(
                    type.split(";", 2)[0].trim())) {
                throw unavailable();
            }

            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while (true) {
                    // Each read gets only the time left of the overall deadline.
                    connection.setReadTimeout(remaining(clock, start));
                    read = input.read(chunk);
                    remaining(clock, start);
                    if (read == -1) {
                        break;
                    }
                    // Checked before writing so the buffer never passes the cap; 14,000 buffered
                    // plus a 4,096-byte read is rejected.
                    if (output.size() + read > MANIFEST_LIMIT_BYTES) {
                        throw unavailable();
                    }
                    output.write(chunk, 0, read);
                }
                // REPORT makes bad bytes throw a CharacterCodingException, an IOException, instead
                // of being replaced.
                CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                String json = utf8.decode(ByteBuffer.wrap(output.toByteArray())).toString();
                AppUpdateManifest.Release release = AppUpdateManifest.parse(json);
                remaining(clock, start);
                return release;
            }
        } finally {
            // Stops the timer thread and closes the connection on every exit, success or failure.
            deadline.cancel();
            connection.disconnect();
        }
    }

    /**
     * Checks for interrupt first, then returns the time left in milliseconds, clamped to 1 to
     * 5,000. The floor of 1 matters because a read timeout of 0 means wait forever; 300,000 ns
     * left gives 0 ms, raised to 1.
     */
    private static int remaining(LongSupplier clock, long start) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("App update check was cancelled.");
        }
        long left = REQUEST_NANOS - (clock.getAsLong() - start);
        if (left <= 0) {
            throw new SocketTimeoutException("App update check timed out. Please try again.");
        }
        return (int) Math.max(1L, Math.min(TIMEOUT_MS, left / 1_000_000L));
    }

    /**
     * One shared message for every rejected response, so callers see the same text whatever check
     * failed.
     */
    private static IOException unavailable() {
        return new IOException("App update service is unavailable. Please try again later.");
    }
}
