/*
 * Records a live HTTP stream into a file until a stop time, accepting either raw MPEG-TS or an HLS
 * playlist. record() probes the start of the first response: an #EXTM3U body goes to hls(), which
 * follows variant playlists, polls the media playlist and appends each new segment, decrypting
 * AES-128 and writing a fragmented-MP4 init map first when present; any other body is copied
 * straight through if it looks like MPEG-TS. A Session is shared with other threads: cancel() and
 * the scheduled expire() set flags and disconnect whatever connection connect() last stored in
 * Session.active, so blocked reads return. Every request goes through connect() and
 * deadlineInput(), which shrink timeouts to the time left and turn failures at or after the stop
 * time into StopTimeReached. HLS segments pass through scratch files beside the output, which are
 * checked before being appended and removed by cleanupScratch.
 */
package app.telvanix.player;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The recorder limits by recording-stop time. All map, key and segment downloads
 * receive this absolute deadline and cap their connection timeout to the time
 * remaining when their request is made.
 */
final class RecordingProtocol {
    /**
     * Holds only static methods and is never instantiated.
     */
    private RecordingProtocol() {}

    /**
     * Shared between the recording thread and whichever thread stops it; the fields are volatile
     * so flag changes reach the loops and the blocking reads.
     */
    static final class Session {
        volatile boolean cancelled;
        volatile boolean expired;
        /**
         * The connection currently in use; connect() stores it and the request helpers clear it
         * afterwards, so cancel() and expire() can abort a read that is blocked on a silent
         * server.
         */
        volatile HttpURLConnection active;

        /**
         * The flag is set before disconnecting so the read failure the disconnect causes is
         * reported by stoppedOrError as a user stop rather than a network error.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection connection = active;
            if (connection != null) connection.disconnect();
        }

        /**
         * Run by record's scheduler at the stop time; setting the flag first makes checkStopTime
         * and stoppedOrError treat the resulting failure as StopTimeReached.
         */
        void expire() {
            expired = true;
            HttpURLConnection connection = active;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Bytes written to the output and the extension matching the container actually recorded:
     * ".ts" for MPEG-TS, ".mp4" for fragmented MP4.
     */
    static final class Result {
        final long bytes;
        final String extension;
        Result(long bytes, String extension) {
            this.bytes = bytes;
            this.extension = extension;
        }
    }

    /**
     * Receives the running byte total; the direct MPEG-TS path calls it at most about once a
     * second, the HLS path after each appended segment.
     */
    interface Progress { void update(long bytes); }

    /**
     * The output file is truncated when opened, and a user stop surfaces as
     * InterruptedIOException("Recording was stopped.").
     */
    static Result record(String rawUrl, Map<String, String> headers, File output,
            long recordingMillis, Session session, Progress progress) throws Exception {
        if (recordingMillis <= 0) {
            throw new IOException("Recording duration has already elapsed.");
        }
        URI uri = checkedUri(rawUrl);
        // The duration is capped at seven days before converting to nanoseconds so the
        // multiplication cannot overflow a long; for example 30 days becomes 604,800,000 ms, or
        // 6.048e14 ns.
        long deadlineNanos = System.nanoTime() + Math.min(
                recordingMillis, TimeUnit.DAYS.toMillis(7)) * 1_000_000L;
        // Reset so a Session reused from an earlier recording does not stop the new one straight
        // away.
        session.expired = false;
        // A daemon thread, so a pending stop task does not keep the JVM running.
        ScheduledExecutorService stopScheduler =
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "TelvaNix-recording-stop");
                    thread.setDaemon(true);
                    return thread;
                });
        // Fires expire() at the deadline; its disconnect is what wakes a read blocked longer than
        // the remaining time.
        ScheduledFuture<?> stopFuture = stopScheduler.schedule(session::expire,
                Math.max(0L, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
        try (OutputStream sink = new BufferedOutputStream(new FileOutputStream(output))) {
            // The first request has no byte range; its body decides between HLS and MPEG-TS.
            HttpURLConnection first = connect(uri, headers, session, -1, -1, deadlineNanos);
            try (InputStream firstInput = deadlineInput(first, session, deadlineNanos);
                    PushbackInputStream in = new PushbackInputStream(firstInput, 1024)) {
                byte[] probe = new byte[1024];
                // Reads until at least 564 bytes (three TS packets) arrive, or end of stream,
                // cancel or the deadline.
                int count = readPrefix(in, probe, session, deadlineNanos);
                if (count <= 0) {
                    throw new IOException("The provider returned an empty stream.");
                }
                // The probed bytes go back into the stream so the TS copy loop and readText both
                // see the stream from its first byte; without this the first packets would be
                // lost.
                in.unread(probe, 0, count);
                // A byte order mark and surrounding whitespace are removed only for the #EXTM3U
                // check; the bytes written are untouched.
                String text = new String(probe, 0, count,
                        StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
                // The URL after redirects is used, so relative playlist entries resolve against
                // where the playlist was actually served.
                URI responseUri = first.getURL().toURI();
                if (text.startsWith("#EXTM3U")) {
                    // Reads the whole playlist, probe bytes included, up to 2 MiB.
                    String master = readText(in, session, 2 * 1024 * 1024);
                    first.disconnect();
                    return hls(responseUri, master, headers,
                            sink, deadlineNanos, session, progress, output);
                }
                // MPEG-TS is recognised by the sync byte 0x47 at offsets 0 and 188, which needs at
                // least 376 probed bytes.
                if (!isTs(probe, count)) {
                    throw new IOException(
                            "Only HTTP MPEG-TS and HLS streams can be recorded. This response is not MPEG-TS.");
                }
                byte[] buffer = new byte[64 * 1024];
                long bytes = 0;
                long lastUpdate = 0;
                while (!session.cancelled && System.nanoTime() < deadlineNanos) {
                    first.setReadTimeout((int) Math.max(1_000L,
                            Math.min(10_000L, (deadlineNanos - System.nanoTime()) / 1_000_000L)));
                    int read;
                    try {
                        read = in.read(buffer);
                    } catch (IOException error) {
                        // At the stop time a read fails because expire() disconnected it or the
                        // deadline check fired. That is the normal end, not an error. A read that
                        // cancel() stopped ends the loop too, and the stop is raised after it.
                        if (session.cancelled || System.nanoTime() >= deadlineNanos) break;
                        throw error;
                    }
                    if (read < 0) {
                        // An end of stream within one second of the stop time counts as a normal
                        // finish; earlier it means the live stream ended.
                        if (System.nanoTime() + TimeUnit.SECONDS.toNanos(1) >= deadlineNanos) break;
                        throw new IOException("The live stream ended before the recording's stop time.");
                    }
                    sink.write(buffer, 0, read);
                    bytes += read;
                    // Throttles progress reports to roughly one per second of wall time.
                    if (System.nanoTime() - lastUpdate > TimeUnit.SECONDS.toNanos(1)) {
                        progress.update(bytes);
                        lastUpdate = System.nanoTime();
                    }
                }
                // Flush and the final update happen before the cancel check, so the caller sees
                // the final count even when the recording was stopped.
                sink.flush();
                progress.update(bytes);
                if (session.cancelled) throw new InterruptedIOException("Recording was stopped.");
                // An empty result is an error even when the stop time was reached.
                if (bytes == 0) throw new IOException("No video data was recorded.");
                return new Result(bytes, ".ts");
            } finally {
                first.disconnect();
                // Cleared so a later cancel() does not disconnect a connection that is already
                // finished.
                session.active = null;
            }
        } finally {
            // Runs whether record returns or throws, so the scheduled stop cannot fire into a
            // later recording on the same Session.
            stopFuture.cancel(false);
            stopScheduler.shutdownNow();
        }
    }

    /**
     * Resolves the media playlist, then alternates between appending each segment not yet written
     * and sleeping before reloading the playlist, until the playlist ends, the user cancels or the
     * stop time arrives.
     */
    private static Result hls(URI masterUri, String master, Map<String, String> headers,
            OutputStream sink, long deadlineNanos, Session session, Progress progress,
            File output) throws Exception {
        Playlist playlist = parse(masterUri, master);
        Set<URI> visited = new HashSet<>();
        URI playlistUri = masterUri;
        while (playlist.variant != null) {
            // Every playlist visited while following variants is remembered; a repeated URI, or a
            // sixth playlist that still points to a variant, is treated as a loop.
            if (!visited.add(playlistUri) || visited.size() > 5) {
                throw new IOException("HLS variant playlists contain a loop.");
            }
            playlistUri = playlist.variant;
            playlist = loadPlaylist(playlistUri, headers, session, deadlineNanos);
        }
        // The scratch names derive from the output path, so two recordings into the same output
        // would overwrite each other's scratch files.
        File scratch = new File(output.getAbsolutePath() + ".hls-input");
        File plain = new File(output.getAbsolutePath() + ".hls-plain");
        File map = new File(output.getAbsolutePath() + ".hls-map");
        byte[] buffer = new byte[64 * 1024];
        long bytes = 0;
        long segments = 0;
        // A live playlist starts at its last listed segment, so recording begins at the live edge:
        // with segments 100 to 105 listed, next is 105 and only 105 is taken first. An ended or
        // empty playlist uses Long.MIN_VALUE, meaning every segment is taken.
        long next = playlist.ended || playlist.segments.isEmpty()
                ? Long.MIN_VALUE : playlist.segments.get(playlist.segments.size() - 1).sequence;
        // Key has no equals or hashCode, so the cache matches only segments sharing one parsed
        // #EXT-X-KEY tag; it is cleared before each reload.
        Map<Key, byte[]> keys = new HashMap<>();
        boolean fragmented = false;
        URI currentMap = null;
        File mapReady = null;
        long mapStart = -1;
        long mapLength = -1;
        // Removes scratch files left behind at these paths before any are written.
        cleanupScratch(output);
        try {
            while (!session.cancelled && System.nanoTime() < deadlineNanos) {
                if (playlist.segments.isEmpty() && playlist.ended) {
                    throw new IOException("The HLS playlist has no segments.");
                }
                // If the oldest listed segment is past next, segments were dropped before being
                // fetched: with next 106 and a playlist now starting at 108, segments 106 and 107
                // are lost, so recording fails rather than writing a gap.
                if (next != Long.MIN_VALUE && !playlist.segments.isEmpty()
                        && playlist.segments.get(0).sequence > next) {
                    throw new IOException("The provider removed HLS segments before they could be recorded.");
                }
                for (Segment segment : playlist.segments) {
                    if (session.cancelled || System.nanoTime() >= deadlineNanos) break;
                    // Segments already appended on an earlier pass over the playlist are skipped.
                    if (next != Long.MIN_VALUE && segment.sequence < next) continue;
                    if (segment.map != null) {
                        // The first init map may only appear before any media was written, because
                        // an MPEG-TS file cannot turn into fragmented MP4 part way through.
                        if (currentMap == null) {
                            if (bytes > 0) throw new IOException(
                                    "HLS changed from MPEG-TS to fragmented MP4 during recording.");
                            if (segment.key != null) throw new IOException(
                                    "Encrypted HLS initialisation maps are not supported for recording.");
                            fetchResource(segment.map, headers, session, segment.mapStart, segment.mapLength,
                                    map, buffer, deadlineNanos);
                            validateMedia(map, true);
                            currentMap = segment.map;
                            mapStart = segment.mapStart;
                            mapLength = segment.mapLength;
                            fragmented = true;
                            // Kept until the first media segment is validated, then written
                            // directly before it.
                            mapReady = map;
                        } else if (!currentMap.equals(segment.map) || mapStart != segment.mapStart
                                || mapLength != segment.mapLength || segment.discontinuity) {
                            throw new IOException("HLS fragmented MP4 map changes or discontinuities require remuxing, which is not supported.");
                        } else {
                            mapReady = null;
                        }
                    } else if (fragmented) {
                        throw new IOException("HLS removed its fragmented MP4 initialisation map.");
                    }
                    // A rangeStart and rangeLength of -1 request the whole resource.
                    fetchResource(segment.uri, headers, session, segment.rangeStart, segment.rangeLength,
                            scratch, buffer, deadlineNanos);
                    File media = scratch;
                    if (segment.key != null) {
                        byte[] key = keys.get(segment.key);
                        if (key == null) {
                            // The key body may hold up to 32 bytes, but AES-128 accepts exactly
                            // 16.
                            key = fetchBytes(segment.key.uri, headers, session, -1, -1, 32, deadlineNanos);
                            if (key.length != 16) throw new IOException("An HLS AES-128 key must contain 16 bytes.");
                            keys.put(segment.key, key);
                        }
                        // The IV comes from the key tag's IV attribute, or else from the segment's
                        // sequence number.
                        decryptResource(scratch, plain, key, iv(segment.key.iv, segment.sequence),
                                buffer, session, deadlineNanos);
                        media = plain;
                    }
                    // Only the first 1 KiB of the plain media is checked, before anything is
                    // appended, so a bad segment ends the recording without writing garbage.
                    validateMedia(media, fragmented);
                    // A segment that finished downloading after the stop time is dropped here
                    // rather than appended.
                    checkStopTime(session, deadlineNanos);
                    if (mapReady != null) {
                        bytes += appendResource(mapReady, sink, buffer);
                        map.delete();
                        mapReady = null;
                    }
                    bytes += appendResource(media, sink, buffer);
                    // next advances only after the segment was written, so a failed segment is
                    // never counted as recorded.
                    next = segment.sequence + 1;
                    segments++;
                    scratch.delete();
                    plain.delete();
                    sink.flush();
                    progress.update(bytes);
                }
                if (playlist.ended) break;
                // Waits half the target duration, clamped to 250 to 10,000 ms: a 6 s target waits
                // 3,000 ms and a 30 s target waits 10,000 ms.
                long wait = Math.min(10_000, Math.max(250, playlist.targetSeconds * 500));
                long resumeNanos = Math.min(
                        deadlineNanos, System.nanoTime() + wait * 1_000_000L);
                while (!session.cancelled && System.nanoTime() < resumeNanos) Thread.sleep(100);
                if (session.cancelled || System.nanoTime() >= deadlineNanos) break;
                // A reload parses new Key objects, so keys cached from the old ones could never
                // match again.
                keys.clear();
                playlist = loadPlaylist(playlistUri, headers, session, deadlineNanos);
            }
        } catch (StopTimeReached stopTime) {
            // The stop time ends the recording; the media written so far is kept.
        } finally {
            // Scratch files are removed whether the loop ends normally, reaches the stop time or
            // fails.
            cleanupScratch(output);
        }
        if (session.cancelled) throw new InterruptedIOException("Recording was stopped.");
        // Reaching the stop time before any segment was appended still fails.
        if (segments == 0) throw new IOException("No HLS media segments were recorded.");
        return new Result(bytes, fragmented ? ".mp4" : ".ts");
    }

    /**
     * Deletes the three HLS scratch files for an output; missing files are ignored, so this can
     * run before, after or instead of a recording.
     */
    static void cleanupScratch(File output) {
        for (String suffix : new String[] {".hls-map", ".hls-input", ".hls-plain"}) {
            new File(output.getAbsolutePath() + suffix).delete();
        }
    }

    /**
     * Downloads one resource, optionally a byte range, into a file, capped at 32 MiB both by the
     * declared range and by the bytes actually received.
     */
    private static void fetchResource(URI uri, Map<String, String> headers, Session session,
            long start, long length, File file, byte[] buffer, long deadlineNanos) throws IOException {
        if (length > 32 * 1024 * 1024) {
            throw new IOException("HLS resource exceeds the recording size limit.");
        }
        HttpURLConnection connection = connect(uri, headers, session, start, length, deadlineNanos);
        try (InputStream in = deadlineInput(connection, session, deadlineNanos);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            long bytes = 0;
            for (int read; (read = in.read(buffer)) >= 0;) {
                bytes += read;
                if (bytes > 32 * 1024 * 1024) throw new IOException(
                        "HLS resource exceeds the recording size limit.");
                out.write(buffer, 0, read);
            }
            // A download that completed only after the stop time raises StopTimeReached instead of
            // being used.
            checkStopTime(session, deadlineNanos);
            // An empty body is always rejected; for a byte range the body must match the requested
            // length exactly.
            if (bytes == 0 || (length > 0 && bytes != length)) {
                throw new IOException("An HLS resource was empty or truncated.");
            }
        } finally {
            connection.disconnect();
            // Cleared only if no newer connection has replaced it.
            if (session.active == connection) session.active = null;
        }
    }

    /**
     * Decrypts AES-128-CBC with PKCS5 padding from one file into another; a wrong key or corrupt
     * data can make doFinal throw a padding exception.
     */
    private static void decryptResource(File input, File output, byte[] key, byte[] iv,
            byte[] buffer, Session session, long deadlineNanos) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // With padding, a decrypting update may release a block held back from the previous call
        // as well as the current input, so the output buffer is made 32 bytes larger than the
        // input buffer.
        byte[] outputBuffer = new byte[buffer.length + 32];
        try (InputStream in = new FileInputStream(input);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
            for (int read; (read = in.read(buffer)) >= 0;) {
                // Checked per chunk so a large segment stops decrypting as soon as the user stops
                // or the stop time passes.
                checkStopTime(session, deadlineNanos);
                int written = cipher.update(buffer, 0, read, outputBuffer);
                if (written > 0) out.write(outputBuffer, 0, written);
            }
            checkStopTime(session, deadlineNanos);
            int written = cipher.doFinal(outputBuffer, 0);
            if (written > 0) out.write(outputBuffer, 0, written);
        }
    }

    /**
     * Reads up to the first 1 KiB of a file and checks that it starts as MPEG-TS, or as an MP4 box
     * when the recording is fragmented.
     */
    private static void validateMedia(File file, boolean fragmented) throws IOException {
        byte[] probe = new byte[1024];
        int count;
        try (InputStream in = new FileInputStream(file)) {
            count = 0;
            while (count < probe.length) {
                int read = in.read(probe, count, probe.length - count);
                if (read <= 0) break;
                count += read;
            }
        }
        // isMp4 checks the array length, which is always 1024 here, so count < 8 separately
        // rejects files too short to hold a box header.
        if (fragmented ? !isMp4(probe) || count < 8 : !isTs(probe, count)) {
            throw new IOException("An HLS segment contains unsupported or invalid video data.");
        }
    }

    /**
     * Copies a whole file into the output and returns the number of bytes copied, which feeds the
     * Result total.
     */
    private static long appendResource(File file, OutputStream sink, byte[] buffer) throws IOException {
        long bytes = 0;
        try (InputStream in = new FileInputStream(file)) {
            for (int read; (read = in.read(buffer)) >= 0;) {
                sink.write(buffer, 0, read);
                bytes += read;
            }
        }
        return bytes;
    }

    /**
     * variant is set only for a master playlist; targetSeconds stays 6 when the playlist has no
     * #EXT-X-TARGETDURATION tag.
     */
    static final class Playlist {
        final List<Segment> segments = new ArrayList<>();
        URI variant;
        boolean ended;
        long targetSeconds = 6;
    }

    /**
     * A range start or length of -1 means the whole resource, for the segment and for its map
     * alike.
     */
    static final class Segment {
        final long sequence;
        final URI uri;
        final Key key;
        final URI map;
        final long rangeStart;
        final long rangeLength;
        final long mapStart;
        final long mapLength;
        final boolean discontinuity;
        Segment(long sequence, URI uri, Key key, URI map, long rangeStart, long rangeLength,
                long mapStart, long mapLength, boolean discontinuity) {
            this.sequence = sequence;
            this.uri = uri;
            this.key = key;
            this.map = map;
            this.rangeStart = rangeStart;
            this.rangeLength = rangeLength;
            this.mapStart = mapStart;
            this.mapLength = mapLength;
            this.discontinuity = discontinuity;
        }
    }

    /**
     * iv holds the raw IV attribute text, or null when the tag had none.
     */
    static final class Key {
        final URI uri;
        final String iv;
        Key(URI uri, String iv) {
            this.uri = uri;
            this.iv = iv;
        }
    }

    /**
     * Parses in one pass: key and map tags apply to every following segment, while byte range and
     * discontinuity apply only to the next URI line; segment numbers start at
     * #EXT-X-MEDIA-SEQUENCE and increase by one per URI.
     */
    static Playlist parse(URI base, String text) throws IOException {
        text = text.replace("\uFEFF", "");
        if (!text.trim().startsWith("#EXTM3U")) throw new IOException("Invalid HLS playlist.");
        Playlist playlist = new Playlist();
        Set<String> audioGroups = new HashSet<>();
        List<Map<String, String>> variantAttributes = new ArrayList<>();
        List<URI> variantUris = new ArrayList<>();
        Map<String, String> pendingVariant = null;
        long sequence = 0;
        Key key = null;
        URI map = null;
        URI previousSegment = null;
        long nextByteOffset = 0;
        long pendingOffset = -1;
        long pendingLength = -1;
        long pendingMapStart = -1;
        long pendingMapLength = -1;
        boolean pendingDiscontinuity = false;
        // Accepts both LF and CRLF line endings.
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // The substring offsets equal the lengths of the tag prefixes.
                sequence = number(line.substring(22), "media sequence");
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                playlist.targetSeconds = Math.max(1,
                        number(line.substring(22), "target duration"));
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // A #EXT-X-STREAM-INF tag applies to the next URI line, which becomes a variant
                // rather than a segment.
                pendingVariant = attributes(line.substring(18));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line.substring(13));
                // Audio groups that have their own URI carry audio separately; variants using them
                // are skipped below because their video would be silent.
                if ("AUDIO".equals(media.get("TYPE")) && media.containsKey("URI")) {
                    audioGroups.add(media.get("GROUP-ID"));
                }
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> value = attributes(line.substring(11));
                String method = value.get("METHOD");
                // METHOD=NONE ends encryption for following segments; any method other than NONE
                // or identity-format AES-128, including a missing METHOD, is rejected.
                if ("NONE".equals(method)) {
                    key = null;
                } else if ("AES-128".equals(method)
                        && (!value.containsKey("KEYFORMAT") || "identity".equals(value.get("KEYFORMAT")))) {
                    key = new Key(resolve(base, required(value, "URI")), value.get("IV"));
                } else {
                    throw new IOException("Unsupported HLS recording encryption: " + method);
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> value = attributes(line.substring(11));
                map = resolve(base, required(value, "URI"));
                if (value.containsKey("BYTERANGE")) {
                    long[] range = range(value.get("BYTERANGE"), 0);
                    // Without "@" the map range starts at offset 0.
                    pendingMapLength = range[1];
                    pendingMapStart = range[0];
                } else { pendingMapStart = -1; pendingMapLength = -1; }
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String rawRange = line.substring(17);
                // Without "@" a segment range continues where the previous ranged segment ended,
                // and its offset is stored as -2 - offset to mark it implicit: offset 1000 becomes
                // -1002, and offset 0 becomes -2.
                long[] range = range(rawRange, nextByteOffset);
                pendingOffset = range[0];
                pendingLength = range[1];
                if (!rawRange.contains("@")) pendingOffset = -2 - pendingOffset;
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                pendingDiscontinuity = true;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                playlist.ended = true;
            } else if (line.startsWith("#EXT-X-GAP")) {
                throw new IOException("The provider reports missing HLS media.");
            } else if (line.startsWith("#")) {
                // Ignore optional tags without recording semantics.
            } else {
                URI resolved = resolve(base, line);
                if (pendingVariant != null) {
                    variantAttributes.add(pendingVariant);
                    variantUris.add(resolved);
                    pendingVariant = null;
                } else {
                    // An implicit range continues the previous segment's resource, so it must name
                    // the same URI; the encoded offset is then restored.
                    if (pendingOffset <= -2) {
                        if (!resolved.equals(previousSegment)) {
                            throw new IOException("Implicit HLS byte range changed its resource.");
                        }
                        pendingOffset = -2 - pendingOffset;
                    }
                    playlist.segments.add(new Segment(sequence++, resolved, key, map,
                            pendingOffset, pendingLength, pendingMapStart, pendingMapLength,
                            pendingDiscontinuity));
                    previousSegment = resolved;
                    // Only ranged segments move the running offset: "500@1000" sets it to 1500, so
                    // a following "#EXT-X-BYTERANGE:300" reads bytes 1500 to 1799.
                    if (pendingLength > 0) {
                        nextByteOffset = Math.addExact(pendingOffset, pendingLength);
                    }
                    pendingOffset = -1;
                    pendingLength = -1;
                    pendingDiscontinuity = false;
                }
            }
        }
        long selectedBandwidth = -1;
        for (int i = 0; i < variantUris.size(); i++) {
            Map<String, String> attributes = variantAttributes.get(i);
            // Picks the highest BANDWIDTH among variants without a separate audio group; a missing
            // BANDWIDTH counts as 0, and on a tie the earlier variant wins.
            if (audioGroups.contains(attributes.get("AUDIO"))) continue;
            long bandwidth = attributes.containsKey("BANDWIDTH")
                    ? number(attributes.get("BANDWIDTH"), "variant bandwidth") : 0;
            if (bandwidth > selectedBandwidth) {
                selectedBandwidth = bandwidth;
                playlist.variant = variantUris.get(i);
            }
        }
        // Every variant depends on separate audio, so nothing can be recorded with sound.
        if (!variantUris.isEmpty() && playlist.variant == null) {
            throw new IOException(
                    "This HLS stream uses separate audio tracks. Recording requires a multiplexed variant.");
        }
        if (!variantUris.isEmpty() && !playlist.segments.isEmpty()) {
            throw new IOException("An HLS playlist cannot mix variants with media segments.");
        }
        return playlist;
    }

    /**
     * Parses NAME=VALUE pairs separated by commas; quoted values are kept verbatim and may contain
     * commas, unquoted values are trimmed. For example METHOD=AES-128,URI="k?a=1,b=2" gives two
     * entries, and a repeated name keeps its last value.
     */
    static Map<String, String> attributes(String raw) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        int index = 0;
        while (index < raw.length()) {
            int equals = raw.indexOf('=', index);
            if (equals < 0) throw new IOException("Invalid HLS attribute.");
            String name = raw.substring(index, equals).trim();
            index = equals + 1;
            String stringValue;
            if (index < raw.length() && raw.charAt(index) == '"') {
                index++;
                int closing = raw.indexOf('"', index);
                if (closing < 0) throw new IOException("Unclosed HLS attribute.");
                stringValue = raw.substring(index, closing);
                index = closing + 1;
            } else {
                int comma = raw.indexOf(',', index);
                if (comma < 0) comma = raw.length();
                stringValue = raw.substring(index, comma).trim();
                index = comma;
            }
            result.put(name, stringValue);
            if (index < raw.length()) {
                // After a quoted value the next character must be a comma or the end of the text.
                if (raw.charAt(index) != ',') throw new IOException("Invalid HLS attribute separator.");
                index++;
            }
        }
        return result;
    }

    private static long[] range(String raw, long previousEnd) throws IOException {
        String[] parts = raw.split("@", -1);
        if (parts.length > 2) throw new IOException("Invalid HLS byte range.");
        long length = number(parts[0], "byte range");
        long start = parts.length == 2 ? number(parts[1], "byte offset") : previousEnd;
        if (length <= 0) throw new IOException("Empty HLS byte range.");
        return new long[] {start, length};
    }

    /**
     * Without an IV attribute, the sequence number fills the last eight bytes big-endian: sequence
     * 258 gives 0x01 and 0x02 in the final two bytes and zeros elsewhere.
     */
    static byte[] iv(String attribute, long sequence) throws IOException {
        byte[] data = new byte[16];
        if (attribute == null) {
            for (int index = 15; index >= 8; index--) {
                data[index] = (byte) sequence;
                sequence >>>= 8;
            }
            return data;
        }
        // An explicit IV is 0x followed by 1 to 32 hex digits, right-aligned in 16 bytes; an odd
        // digit count gets a leading zero, so 0xABC becomes bytes 0x0A and 0xBC at the end.
        if (!attribute.matches("0[xX][0-9a-fA-F]{1,32}")) {
            throw new IOException("Invalid HLS AES initialisation vector.");
        }
        String hex = attribute.substring(2);
        if (hex.length() % 2 != 0) hex = "0" + hex;
        for (int index = 0; index < hex.length() / 2; index++) {
            data[16 - hex.length() / 2 + index] = (byte)
                    Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
        }
        return data;
    }

    /**
     * A user stop takes priority over the stop time, so cancelling is reported as
     * InterruptedIOException rather than StopTimeReached.
     */
    private static void checkStopTime(Session session, long deadlineNanos) throws IOException {
        if (session.cancelled) throw new InterruptedIOException("Recording was stopped.");
        if (session.expired || System.nanoTime() >= deadlineNanos) throw new StopTimeReached();
    }

    /**
     * Returns the remaining time in milliseconds, rounded up and clamped to between 1 and the
     * given maximum: 2.5 ms left gives 3, and 20 s left with a 10,000 maximum gives 10,000.
     */
    private static int remainingTimeout(Session session, long deadlineNanos, int maximumMillis) throws IOException {
        checkStopTime(session, deadlineNanos);
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) throw new StopTimeReached();
        return (int) Math.max(1L, Math.min(maximumMillis, (remaining + 999_999L) / 1_000_000L));
    }

    /**
     * Returns rather than throws, so callers write "throw stoppedOrError(...)"; a failure that
     * coincides with a cancel or the stop time is reported as that stop instead of as the network
     * error.
     */
    private static IOException stoppedOrError(IOException error, Session session, long deadlineNanos) {
        if (session.cancelled) return new InterruptedIOException("Recording was stopped.");
        if (session.expired || System.nanoTime() >= deadlineNanos) return new StopTimeReached();
        return error;
    }

    private static InputStream deadlineInput(HttpURLConnection connection, Session session, long deadlineNanos)
            throws IOException {
        checkStopTime(session, deadlineNanos);
        // Each read reapplies the timeout so no single read can outlast the stop time by more than
        // rounding.
        connection.setReadTimeout(remainingTimeout(session, deadlineNanos, 10_000));
        InputStream delegate;
        try {
            delegate = connection.getInputStream();
        } catch (IOException error) {
            throw stoppedOrError(error, session, deadlineNanos);
        }
        // The single-byte read delegates to the array read so both paths get the same timeout and
        // stop checks.
        return new FilterInputStream(delegate) {
            @Override public int read() throws IOException {
                byte[] value = new byte[1];
                int count = read(value, 0, 1);
                return count < 0 ? -1 : value[0] & 0xff;
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                connection.setReadTimeout(
                        remainingTimeout(session, deadlineNanos, 10_000));
                try {
                    int count = in.read(buffer, offset, length);
                    // Bytes that arrive at or after the stop time are not returned; the read
                    // raises StopTimeReached instead.
                    checkStopTime(session, deadlineNanos);
                    return count;
                } catch (IOException error) {
                    throw stoppedOrError(error, session, deadlineNanos);
                }
            }
        };
    }

    /**
     * Opens a request with timeouts bounded by the remaining time, applies the caller's headers
     * and an optional byte range, and returns only after a 2xx status, or 206 when a range was
     * asked for.
     */
    private static HttpURLConnection connect(URI uri, Map<String, String> headers,
            Session session, long rangeStart, long rangeLength, long deadlineNanos) throws IOException {
        checkStopTime(session, deadlineNanos);
        // The URI is checked again before opening, so only http and https URLs with a host are
        // requested.
        HttpURLConnection connection =
                (HttpURLConnection) checkedUri(uri.toString()).toURL().openConnection();
        // Stored before connecting so cancel() or expire() can abort even the connect and the
        // response wait.
        session.active = connection;
        connection.setConnectTimeout(remainingTimeout(session, deadlineNanos, 15_000));
        connection.setReadTimeout(remainingTimeout(session, deadlineNanos, 10_000));
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "TelvaNix/0.1");
        // Identity encoding keeps byte ranges and received lengths in raw bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (headers != null) for (Map.Entry<String, String> header : headers.entrySet()) {
            String name = header.getKey();
            String value = header.getValue();
            // Caller headers whose name or value contains CR or LF are dropped, and so is Range,
            // which only the byte-range logic below may set.
            if (name != null && value != null && !name.contains("\n") && !name.contains("\r")
                    && !value.contains("\n") && !value.contains("\r")
                    && !"Range".equalsIgnoreCase(name)) {
                connection.setRequestProperty(name, value);
            }
        }
        if (rangeStart >= 0 && rangeLength > 0) {
            // The end is inclusive: start 1000 and length 500 give "bytes=1000-1499".
            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-"
                    + (rangeStart + rangeLength - 1));
        }
        try {
            int status = connection.getResponseCode();
            checkStopTime(session, deadlineNanos);
            if (status < 200 || status >= 300) {
                throw new IOException("Provider returned HTTP " + status + ".");
            }
            // A 200 reply to a ranged request would carry the whole resource instead of the slice,
            // so it is rejected.
            if (rangeStart >= 0 && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("The provider ignored an HLS byte-range request.");
            }
        } catch (IOException error) {
            connection.disconnect();
            if (session.active == connection) session.active = null;
            throw stoppedOrError(error, session, deadlineNanos);
        }
        return connection;
    }

    /**
     * Downloads a small resource into memory, up to maximumBytes; HLS keys use a 32-byte limit.
     */
    private static byte[] fetchBytes(URI uri, Map<String, String> headers, Session session,
            long start, long length, int maximumBytes, long deadlineNanos) throws IOException {
        HttpURLConnection connection = connect(uri, headers, session, start, length, deadlineNanos);
        try (InputStream input = deadlineInput(connection, session, deadlineNanos);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            while (!session.cancelled) {
                int read = input.read(buffer);
                if (read < 0) break;
                if (output.size() + read > maximumBytes) {
                    throw new IOException("HLS resource exceeds the recording memory limit.");
                }
                output.write(buffer, 0, read);
            }
            if (session.cancelled) throw new InterruptedIOException("Recording was stopped.");
            byte[] result = output.toByteArray();
            if (result.length == 0 || (length > 0 && result.length != length)) {
                throw new IOException("An HLS resource was empty or truncated.");
            }
            return result;
        } finally {
            connection.disconnect();
            session.active = null;
        }
    }

    /**
     * Fetches and parses a playlist, resolving its entries against the URL after redirects.
     */
    private static Playlist loadPlaylist(URI uri, Map<String, String> headers,
            Session session, long deadlineNanos) throws IOException {
        HttpURLConnection connection = connect(uri, headers, session, -1, -1, deadlineNanos);
        try (InputStream input = deadlineInput(connection, session, deadlineNanos)) {
            String text = readText(input, session, 2 * 1024 * 1024);
            try {
                return parse(connection.getURL().toURI(), text);
            } catch (URISyntaxException error) {
                throw new IOException("Invalid redirected HLS URL.", error);
            }
        } finally {
            connection.disconnect();
            session.active = null;
        }
    }

    /**
     * Reads the whole stream as UTF-8, failing once the text would pass maximumBytes.
     */
    private static String readText(InputStream input, Session session, int maximumBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!session.cancelled) {
            int read = input.read(buffer);
            if (read < 0) break;
            if (output.size() + read > maximumBytes) {
                throw new IOException("HLS playlist is too large.");
            }
            output.write(buffer, 0, read);
        }
        if (session.cancelled) throw new InterruptedIOException("Recording was stopped.");
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Collects at least 564 bytes, three TS packets, but may fill up to the buffer's length in the
     * last read; returns fewer on end of stream, cancel or the deadline.
     */
    private static int readPrefix(InputStream input, byte[] buffer, Session session, long deadlineNanos) throws IOException {
        int count = 0;
        while (count < 188 * 3 && !session.cancelled && System.nanoTime() < deadlineNanos) {
            int read = input.read(buffer, count, buffer.length - count);
            if (read < 0) break;
            count += read;
        }
        return count;
    }

    /**
     * 0x47 is the MPEG-TS sync byte and 188 the packet size, so two packets must start in step.
     */
    private static boolean isTs(byte[] data, int length) {
        return length >= 188 * 2 && data[0] == 0x47 && data[188] == 0x47;
    }

    /**
     * Bytes 4 to 7 of an MP4 file hold the type of its first box, which must be one of these.
     */
    private static boolean isMp4(byte[] data) {
        if (data.length < 8) return false;
        String brand = new String(data, 4, 4, StandardCharsets.US_ASCII);
        return Arrays.asList("ftyp", "styp", "moof", "sidx", "free", "emsg").contains(brand);
    }

    /**
     * Accepts only absolute http or https URIs that have a host.
     */
    private static URI checkedUri(String raw) throws IOException {
        try {
            URI uri = new URI(raw);
            if (!("http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null) {
                throw new IOException("Recording requires an HTTP or HTTPS stream URL.");
            }
            return uri;
        } catch (URISyntaxException error) {
            throw new IOException("Invalid recording URL.", error);
        }
    }

    /**
     * URI.resolve reports bad syntax with IllegalArgumentException, which is turned into
     * IOException so the parser raises only IOException here.
     */
    private static URI resolve(URI base, String value) throws IOException {
        try {
            return checkedUri(base.resolve(value).toString());
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid HLS resource URL.", error);
        }
    }

    /**
     * Parses a non-negative long, trimming spaces; negative or malformed text gives an IOException
     * naming the field.
     */
    private static long number(String value, String name) throws IOException {
        try {
            long number = Long.parseLong(value.trim());
            if (number < 0) throw new NumberFormatException();
            return number;
        } catch (NumberFormatException error) {
            throw new IOException("Invalid HLS " + name + ".", error);
        }
    }

    /**
     * A present but empty attribute counts as missing.
     */
    private static String required(Map<String, String> attributes, String key) throws IOException {
        String value = attributes.get(key);
        if (value == null || value.isEmpty()) throw new IOException("HLS attribute " + key + " is missing.");
        return value;
    }

    /**
     * Marks a normal end at the stop time; hls catches it and keeps what was written, and where it
     * is not caught it still surfaces as an InterruptedIOException.
     */
    private static final class StopTimeReached extends InterruptedIOException {
        StopTimeReached() {
            super("The recording stop time was reached before more video data arrived.");
        }
    }
}
