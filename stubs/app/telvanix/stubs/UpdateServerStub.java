// Stand-in for the app's update service, which cannot be had here: the manifest the update check
// reads at https://app-vendor.example/downloads/phone-preview/latest.json and the package it
// downloads from https://updates.example/downloads/phone-preview/TelvaNix-<version>.apk, for the one
// release it is given (version, version code and package bytes; the size and SHA-256 are taken from
// the bytes unless another checksum is given to announce). Both host names are served by one loopback
// HTTPS server (see LoopbackHttps), told apart by the request's Host header.
package app.telvanix.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public final class UpdateServerStub {
    private static final String FOLDER = "/downloads/phone-preview/";
    private final HttpsServer server;

    private UpdateServerStub(int port, String version, int versionCode, byte[] apk, String sha256) throws Exception {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("versionName", version);
        manifest.addProperty("versionCode", versionCode);
        manifest.addProperty("apkUrl", "https://updates.example" + FOLDER + "TelvaNix-" + version + ".apk");
        manifest.addProperty("sha256", sha256);
        manifest.addProperty("sizeBytes", apk.length);
        manifest.addProperty("minimumAndroidApi", 21);
        manifest.addProperty("channel", "phone-preview");
        manifest.addProperty("packageName", "app.telvanix.player");
        byte[] latest = manifest.toString().getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> files = Map.of("app-vendor.example" + FOLDER + "latest.json", latest,
                "updates.example" + FOLDER + "TelvaNix-" + version + ".apk", apk);
        server = LoopbackHttps.create(port);
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            byte[] body = "GET".equals(exchange.getRequestMethod())
                    ? files.get(host + exchange.getRequestURI().getPath()) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    body == apk ? "application/vnd.android.package-archive" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    /** Serves the release on 127.0.0.1 at the given port (443 for the app's fixed addresses). */
    public static UpdateServerStub start(int port, String version, int versionCode, byte[] apk) throws Exception {
        StringBuilder sha256 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", value & 0xff));
        return start(port, version, versionCode, apk, sha256.toString());
    }

    /** As above, announcing the given checksum instead of the package's own. */
    public static UpdateServerStub start(int port, String version, int versionCode, byte[] apk, String sha256) throws Exception {
        return new UpdateServerStub(port, version, versionCode, apk, sha256);
    }

    public void stop() {
        server.stop(0);
    }
}
