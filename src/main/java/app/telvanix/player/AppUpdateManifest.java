/*
 * Parses and builds the JSON update manifest describing one release. parse streams the text with a
 * strict Gson JsonReader and keeps known keys as text. It then checks channel, package, version
 * format, the exact download URL derived from the version, the digest, and numeric ranges before
 * building a Release. Any problem becomes one generic IOException. encode writes the same key
 * names with the fixed channel and package values. Release.status then compares a parsed release
 * against the installed version code and Android API level.
 */
package app.telvanix.player;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AppUpdateManifest {
    /**
     * 16384, applied both to the character count and to the UTF-8 byte count.
     */
    static final int MAX_BYTES = 16 * 1024;

    static final class Release {
        final String version;
        final int versionCode;
        final String downloadUrl;
        final String sha256;
        final long sizeBytes;
        final int minimumAndroidApi;

        Release(String version, int versionCode, String downloadUrl, String sha256,
                long sizeBytes, int minimumAndroidApi) {
            this.version = version;
            this.versionCode = versionCode;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.minimumAndroidApi = minimumAndroidApi;
        }

        /**
         * The version code is checked first, so an older or equal release is UP_TO_DATE even on
         * too low an API. For example, release 12 needing API 26, with installed 11 on API 24,
         * gives UNSUPPORTED_ANDROID.
         */
        Status status(int currentVersionCode, int androidApi) {
            if (versionCode <= currentVersionCode) return Status.UP_TO_DATE;
            if (androidApi < minimumAndroidApi) return Status.UNSUPPORTED_ANDROID;
            return Status.AVAILABLE;
        }
    }

    enum Status { UP_TO_DATE, AVAILABLE, UNSUPPORTED_ANDROID }

    static String encode(Release release) {
        JsonObject object = new JsonObject();
        object.addProperty("versionName", release.version);
        object.addProperty("versionCode", release.versionCode);
        object.addProperty("apkUrl", release.downloadUrl);
        object.addProperty("sha256", release.sha256);
        object.addProperty("sizeBytes", release.sizeBytes);
        object.addProperty("minimumAndroidApi", release.minimumAndroidApi);
        object.addProperty("channel", "phone-preview");
        object.addProperty("packageName", "app.telvanix.player");
        return object.toString();
    }

    static Release parse(String json) throws java.io.IOException {
        // The character check is cheap and runs first; the byte check catches multi-byte text,
        // e.g. 6000 three-byte characters are 18000 bytes and fail.
        if (json == null || json.length() > MAX_BYTES
                || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw invalid();
        Map<String, String> values = new HashMap<>();
        Set<String> seen = new HashSet<>();
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(com.google.gson.Strictness.STRICT);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Duplicate keys and oversized objects are rejected outright.
                if (!seen.add(name) || seen.size() > 32) throw invalid();
                if (Arrays.asList("versionName", "apkUrl", "sha256", "channel", "packageName")
                        .contains(name)) {
                    // The token type is checked first because nextString would also read a number
                    // token.
                    if (reader.peek() != com.google.gson.stream.JsonToken.STRING)
                        throw invalid();
                    values.put(name, reader.nextString());
                } else if (Arrays.asList("versionCode", "sizeBytes", "minimumAndroidApi")
                        .contains(name)) {
                    if (reader.peek() != com.google.gson.stream.JsonToken.NUMBER)
                        throw invalid();
                    // Numbers are kept as their literal text so integer() can reject signs,
                    // fractions and exponents by pattern.
                    values.put(name, reader.nextString());
                } else {
                    // Unknown keys are ignored, including nested values.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Rejects anything after the top-level object.
            if (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT)
                throw invalid();
        } catch (IOException | IllegalStateException | IllegalArgumentException error) {
            // Malformed JSON and reader state errors all map to the same invalid() result.
            throw invalid();
        }
        if (!"phone-preview".equals(values.get("channel"))
                || !"app.telvanix.player".equals(values.get("packageName")))
            throw invalid();
        String version = values.get("versionName");
        String sha256 = values.get("sha256");
        // Each part is 0 or up to four digits without a leading zero, so 1.20.3-phone-preview
        // passes and 01.2.3-phone-preview fails.
        if (version == null || !version.matches(
                "(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})"
                        + "-phone-preview")) throw invalid();
        String expectedUrl = "https://updates.example/downloads/phone-preview/TelvaNix-"
                + version + ".apk";
        // apkUrl must equal the derived string exactly; the stored URL is that derived value.
        if (!expectedUrl.equals(values.get("apkUrl")) || sha256 == null
                || !sha256.matches("[0-9a-fA-F]{64}")) throw invalid();
        // The versionCode bound fits in an int; the sizeBytes range matches the check in
        // AppUpdateDownload.
        return new Release(version,
                (int) integer(values, "versionCode", 1L, 2_100_000_000L),
                expectedUrl, sha256.toLowerCase(Locale.ROOT),
                integer(values, "sizeBytes", 1_048_576L, 268_435_456L),
                (int) integer(values, "minimumAndroidApi", 1L, 100L));
    }

    private static long integer(Map<String, String> values, String key, long min, long max)
            throws java.io.IOException {
        String value = values.get(key);
        // At most ten digits keeps parseLong in range (9999999999 at most) and rejects signs; a
        // missing key fails.
        if (value == null || !value.matches("[0-9]{1,10}")) throw invalid();
        long parsed = Long.parseLong(value);
        if (parsed < min || parsed > max) throw invalid();
        return parsed;
    }

    private static java.io.IOException invalid() {
        return new java.io.IOException("App update information was invalid. Please try again later.");
    }
}
