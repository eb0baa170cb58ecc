/*
 * Downloads one provider URL to a file over plain GET with redirects handled by hand, checking
 * storage, content type and length as bytes arrive. A timer disconnects the live connection after
 * TIMEOUT, and each loop also checks the elapsed time. Callers supply the connection factory,
 * free-space reading, a guard run before each request and chunk, and a progress sink.
 * failureMessage turns any exception from fetch into text for the user. The target file is deleted
 * unless the whole body arrives intact.
 */
package app.telvanix.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/** Bounded transfer from the user's own provider URL, following at most five redirects. */
final class OfflineTransfer {
    /**
     * Two hours in nanoseconds, matching System.nanoTime; divided by a million when scheduled on
     * the Timer, which takes milliseconds.
     */
    private static final long TIMEOUT = 2L * 60 * 60 * 1_000_000_000L;

    static final class Result {
        final long bytes;
        final String mime;

        Result(long bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    /**
     * Called repeatedly during fetch; throwing from it aborts the transfer and deletes the partial
     * file.
     */
    interface Guard {
        void check() throws IOException;
    }

    interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }

    interface Progress {
        void update(long downloaded, long total) throws IOException;
    }

    /**
     * Carries a non-200, non-redirect status so failureMessage can pick wording by status code.
     */
    static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int status) {
            super("Provider refused the download");
            this.status = status;
        }
    }

    static final class Unsupported extends IOException {
        Unsupported() {
            super("This provider stream cannot be downloaded yet. Use a direct MP4, MKV, WebM or TS film or episode.");
        }
    }

    /**
     * Typed failures are matched first, then a plain IOException message is passed through only
     * when it equals one of the known user-facing texts; anything else gets the generic retry
     * text.
     */
    static String failureMessage(Exception error) {
        if (error instanceof Unsupported) return "This stream cannot be saved offline yet. Choose a direct MP4, MKV, WebM or TS film or episode.";
        if (error instanceof HttpFailure) {
            int status = ((HttpFailure) error).status;
            if (status == 401 || status == 403) return "Your playlist provider refused this download. Check your playlist access or try another title.";
            if (status == 404 || status == 410) return "This video is no longer available from your playlist provider. Refresh the playlist or choose another title.";
            if (status == 429) return "Your playlist provider is busy or has limited connections. Stop other streams and try again shortly.";
            if (status >= 500) return "Your playlist provider could not supply this video. Try again later.";
            return "Your playlist provider did not accept the download request. Try another title.";
        }
        if (error instanceof java.net.SocketTimeoutException) return "The provider took too long to send the video. Check your Wi-Fi and try again.";
        if (error instanceof java.net.UnknownHostException || error instanceof java.net.ConnectException) return "The phone could not reach your playlist provider. Check your Wi-Fi and provider connection.";
        if (error instanceof javax.net.ssl.SSLException) return "A secure connection to your playlist provider could not be verified.";
        String message = error.getMessage();
        for (String known : new String[]{"There is not enough free space. TelvaNix keeps 512 MB free on your phone.",
                "Connect to unmetered Wi-Fi to download. Mobile data will not be used.",
                "Wi-Fi disconnected or became metered. Reconnect to unmetered Wi-Fi and try again.",
                "Your account access changed. Reconnect and check your account before downloading again.",
                "The provider sent an empty file.", "The provider file was incomplete.",
                "The provider file size changed during download.", "The provider redirected to an insecure download."}) {
            if (known.equals(message)) return known;
        }
        return "Download stopped. Check your connection and try again.";
    }

    static Result fetch(String source, Map<String, String> headers, File target,
                        Connections connections, LongSupplier available, Guard guard,
                        Progress progress) throws IOException {
        // Holds the connection currently in use so the timer thread can disconnect it and unblock
        // a stalled read.
        final AtomicReference<HttpURLConnection> live = new AtomicReference<>();
        // Created as a daemon so a pending deadline does not keep the process alive; it is
        // cancelled in finally.
        Timer deadline = new Timer("TelvaNix offline deadline", true);
        long start = System.nanoTime();
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            deadline.schedule(new TimerTask() {
                @Override
                public void run() {
                    HttpURLConnection current = live.get();
                    if (current != null) current.disconnect();
                }
            }, TIMEOUT / 1_000_000L);
            URL url = source(source);
            // Copied so that stripping headers after a cross-origin redirect does not alter the
            // caller's map.
            Map<String, String> requestHeaders = new LinkedHashMap<>(headers);
            // Each pass opens one connection; a redirect loops with the new URL and a 200 breaks
            // out with the connection still open for reading.
            for (int redirects = 0; ; redirects++) {
                guard.check();
                connection = connections.open(url);
                live.set(connection);
                // Redirects are followed manually so each hop's scheme and origin can be checked.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                connection.setRequestMethod("GET");
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    // Caller-supplied Range and Accept-Encoding are dropped so the response is a
                    // whole, uncompressed body whose length can be checked.
                    if (!header.getKey().equalsIgnoreCase("Range")
                            && !header.getKey().equalsIgnoreCase("Accept-Encoding"))
                        connection.setRequestProperty(header.getKey(), header.getValue());
                }
                connection.setRequestProperty("Accept-Encoding", "identity");
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    // Allows five redirects: the sixth 3xx response, seen when redirects is 5,
                    // throws.
                    if (redirects >= 5) throw new IOException("The provider redirected this download too many times.");
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("The provider did not supply a download.");
                    // Relative Location values are resolved against the current URL, and the
                    // result must pass the same scheme, user-info and host checks as the first
                    // URL.
                    URL next = source(new URL(url, location).toString());
                    if ("https".equals(url.getProtocol()) && !"https".equals(next.getProtocol()))
                        throw new IOException("The provider redirected to an insecure download.");
                    // Only the User-Agent header is carried to a different origin.
                    if (!url.getHost().equalsIgnoreCase(next.getHost()) || url.getPort() != next.getPort()
                            || !url.getProtocol().equals(next.getProtocol()))
                        requestHeaders.entrySet().removeIf(header -> !header.getKey().equalsIgnoreCase("User-Agent"));
                    // The old connection is released before moving on; the next pass replaces the
                    // live reference.
                    connection.disconnect();
                    url = next;
                    continue;
                }
                if (status != 200) throw new HttpFailure(status);
                break;
            }
            // A compressed body is refused because its byte count would not match the stored
            // file's contents.
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && !contentEncoding.isEmpty()
                    && !"identity".equalsIgnoreCase(contentEncoding))
                throw new Unsupported();
            String mime = mediaType(connection.getContentType(), url.getPath());
            // -1 means no length header, in which case size checks happen only per chunk and the
            // final check only requires a non-empty body.
            long total = contentLength(connection);
            if (total == 0) throw new IOException("The provider sent an empty file.");
            // A known length is checked against free space before any bytes are written.
            if (total > 0) OfflineStoragePolicy.check(0, total, available.getAsLong());
            long written = 0;
            boolean sniff = true;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[32768];
                int read;
                while (true) {
                    guard.check();
                    // Catches the deadline even when reads keep returning data, which the timer
                    // alone would only notice through a disconnect.
                    if (System.nanoTime() - start > TIMEOUT)
                        throw new java.net.SocketTimeoutException("Download timed out.");
                    read = in.read(buffer);
                    if (read == -1) break;
                    if (read == 0) continue;
                    guard.check();
                    // Each chunk is checked against the current free space, so space used
                    // elsewhere during the copy still stops it.
                    OfflineStoragePolicy.check(written, read, available.getAsLong());
                    // Only the first non-empty chunk is inspected, taking at most 32 bytes.
                    if (sniff) {
                        // Reject playlists, HTML and JSON served in place of a video.
                        String head = new String(buffer, 0, Math.min(read, 32),
                                java.nio.charset.StandardCharsets.US_ASCII).trim().toLowerCase(Locale.ROOT);
                        if (head.startsWith("<") || head.startsWith("#extm3u")
                                || head.startsWith("{\"")) throw new Unsupported();
                        sniff = false;
                    }
                    // Written this way to avoid overflow; e.g. total 100, written 90 and a 20-byte
                    // read gives 20 > 10 and throws.
                    if (total >= 0 && (written > total || read > total - written))
                        throw new IOException("The provider file size changed during download.");
                    out.write(buffer, 0, read);
                    written += read;
                    progress.update(written, total);
                }
                // Forces the bytes to the device before the download is reported complete.
                out.getFD().sync();
            }
            guard.check();
            // With an unknown length any non-zero count passes; with a known length the count must
            // match exactly.
            if (written == 0 || total >= 0 && written != total)
                throw new IOException("The provider file was incomplete.");
            complete = true;
            return new Result(written, mime);
        } finally {
            deadline.cancel();
            if (connection != null) connection.disconnect();
            // Runs on every failure path, including guard and progress exceptions, so no partial
            // file is left at the target.
            if (!complete) target.delete();
        }
    }

    private static URL source(String value) throws IOException {
        URL url = new URL(value);
        // Only http and https with a host and no user-info are accepted; anything else is reported
        // as an unsupported stream.
        if (!Arrays.asList("http", "https").contains(url.getProtocol()) || url.getUserInfo() != null
                || url.getHost().isEmpty()) throw new Unsupported();
        return url;
    }

    private static long contentLength(HttpURLConnection connection) throws IOException {
        String value = connection.getHeaderField("Content-Length");
        if (value == null) return -1;
        // The pattern allows up to 19 digits, so values above Long.MAX_VALUE pass it and are
        // caught by the parse below.
        if (!value.matches("[0-9]{1,19}")) throw new IOException("The provider file size was invalid.");
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            throw new IOException("The provider file is too large.");
        }
    }

    /**
     * Parameters after a semicolon are dropped and case is folded before comparing, e.g.
     * "Video/MP4; codecs=x" becomes video/mp4.
     */
    private static String mediaType(String contentType, String path) throws IOException {
        String type = contentType == null ? "" : contentType.split(";", 2)[0].trim()
                .toLowerCase(Locale.ROOT);
        if (Arrays.asList("video/mp4", "video/x-matroska", "video/webm", "video/mp2t").contains(type))
            return type;
        // A specific non-video type is refused outright; only a missing type or
        // application/octet-stream falls back to the path's extension.
        if (!type.isEmpty() && !"application/octet-stream".equals(type)) throw new Unsupported();
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mkv")) return "video/x-matroska";
        if (name.endsWith(".webm")) return "video/webm";
        if (name.endsWith(".ts")) return "video/mp2t";
        throw new Unsupported();
    }
}
