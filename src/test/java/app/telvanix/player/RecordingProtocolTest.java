/*
 * Runs RecordingProtocol.record as plain JUnit against the JDK's HttpServer on a free loopback
 * port, without Robolectric. serve() registers four kinds of response: a live transport stream
 * sending four 188-byte packets every 50 ms for 2.5 s, a live HLS playlist without an end tag, a
 * master playlist pointing to a finished two-segment variant, and the segment files. Every
 * generated packet holds 0x47 at its start followed by zeros, so the tests check sizes and the
 * first byte rather than content.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The recorder against live MPEG-TS and HLS streams served on loopback. */
public class RecordingProtocolTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 picks a free port, which is read back into base once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live.ts", exchange -> {
            // A length of 0 makes HttpServer send a chunked body of unknown length, as a live
            // stream would.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // The server keeps sending for 2.5 s, longer than the one-second recording, so it
                // is the recorder that ends the transfer.
                long end = System.currentTimeMillis() + 2_500;
                while (System.currentTimeMillis() < end) {
                    body.write(packets(4));
                    body.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException stopped) {
                // The recorder hung up at its stop time.
            }
        });
        // Without #EXT-X-ENDLIST this playlist reads as live. Only the stop test uses it.
        text("/variant/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:8\n"
                + "#EXTINF:2.0,\nseg8.ts\n");
        // The variant path is relative to the master's location, so it resolves to
        // /variant/index.m3u8.
        text("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nvariant/index.m3u8\n");
        // Media sequence 7 with two segments and an end tag, so the recording stops after seg7 and
        // seg8.
        text("/variant/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXTINF:2.0,\nseg7.ts\n#EXTINF:2.0,\nseg8.ts\n#EXT-X-ENDLIST\n");
        for (String name : new String[] {"/variant/seg7.ts", "/variant/seg8.ts"}) {
            server.createContext(name, exchange -> {
                byte[] body = packets(3);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
        }
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void liveTransportStreamIsRecordedUntilTheStopTime() throws Exception {
        File output = folder.newFile("live.ts");
        // A one-second stop time against a 2.5 s stream. At least one write of four packets (752
        // bytes) must land, and the returned count must match the file.
        RecordingProtocol.Result result = RecordingProtocol.record(base + "/live.ts",
                Collections.emptyMap(), output, 1_000, new RecordingProtocol.Session(), bytes -> {});
        assertEquals(".ts", result.extension);
        assertTrue(result.bytes >= 188 * 4);
        assertEquals(result.bytes, output.length());
        assertEquals(0x47, Files.readAllBytes(output.toPath())[0]);
    }

    @Test
    public void hlsVariantSegmentsAreJoinedInOrder() throws Exception {
        File output = folder.newFile("hls.ts");
        // The 30 s limit is never reached because the end tag finishes the playlist. Two segments
        // of three packets each give 2 × 3 × 188 = 1128 bytes.
        RecordingProtocol.Result result = RecordingProtocol.record(base + "/master.m3u8",
                Collections.emptyMap(), output, 30_000, new RecordingProtocol.Session(), bytes -> {});
        assertEquals(".ts", result.extension);
        assertEquals(2 * 3 * 188, result.bytes);
        assertEquals(result.bytes, output.length());
        // The .hls-input file beside the output must be gone once the segments are joined.
        assertTrue(!new File(output.getPath() + ".hls-input").exists());
    }

    @Test
    public void stoppingARecordingRaisesTheStopInsteadOfAResult() throws Exception {
        // Stopped once media is written: a transport stream between reads, live HLS between polls.
        for (String path : new String[] {"/live.ts", "/variant/live.m3u8"}) {
            // A new session for each path. The progress callback cancels it on the first write, so
            // record must throw InterruptedIOException instead of returning a result.
            RecordingProtocol.Session session = new RecordingProtocol.Session();
            assertThrows(path, InterruptedIOException.class, () -> RecordingProtocol.record(base + path,
                    Collections.emptyMap(), folder.newFile(), 30_000, session, bytes -> session.cancel()));
        }
    }

    private void text(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
    }

    private static byte[] packets(int count) {
        // count × 188 bytes, so 4 packets give 752 bytes, with 0x47 at offsets 0, 188, 376 and
        // 564.
        byte[] data = new byte[188 * count];
        for (int i = 0; i < count; i++) data[i * 188] = 0x47;
        return data;
    }
}
