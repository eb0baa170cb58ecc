package app.telvanix.player;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The stand-ins a run of the app needs, started together and stopped together. */
final class Standins implements AutoCloseable {
    private final HttpServer server;

    private Standins(HttpServer server) { this.server = server; }

    static Standins start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/playlist.m3u", exchange -> {
            byte[] body = ("#EXTM3U\n"
                    + "#EXTINF:-1 tvg-id=\"news.uk\" group-title=\"UK: News\",UK: News One\nhttp://127.0.0.1/live/1.ts\n"
                    + "#EXTINF:-1 tvg-id=\"sport.uk\" group-title=\"UK: Sport\",UK: Sport Two\nhttp://127.0.0.1/live/2.ts\n"
                    + "#EXTINF:-1 group-title=\"Kids\",Cartoons\nhttp://127.0.0.1/live/3.ts\n"
                    + "#EXTINF:-1 type=\"movie\" group-title=\"Films\",The Long Road (2020)\nhttp://127.0.0.1/movie/1.mp4\n"
                    + "#EXTINF:-1 type=\"movie\" group-title=\"Films\",The Long Road (2020) 4K\nhttp://127.0.0.1/movie/2.mp4\n"
                    + "#EXTINF:-1 type=\"movie\" group-title=\"Films\",Harbour Lights\nhttp://127.0.0.1/movie/3.mp4\n"
                    + "#EXTINF:-1 type=\"series\" group-title=\"Drama\",Hill Farm S01E01\nhttp://127.0.0.1/series/1.mp4\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return new Standins(server);
    }

    String playlistUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/playlist.m3u";
    }

    @Override public void close() { server.stop(0); }
}
