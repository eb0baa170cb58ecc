/*
 * Turns M3U and extended M3U playlist text into channel records for one playlist, and fills in the
 * playlist's EPG url if it has none. All three parse overloads end in the Reader version, which
 * walks the lines once. It keeps three things as it goes: playlist-wide default headers, the
 * current #EXTGRP group, and a pending channel. The pending channel is built from #EXTINF and
 * option lines and is completed by the next URL line. Each finished channel gets a SHA-256 derived
 * id that drops duplicates. Size limits apply at the byte, character, line and entry level, and a
 * bad timezone, correction or URL aborts the whole parse with IOException.
 */
package app.telvanix.player;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {
    /**
     * The same limit is used three ways: in bytes by LimitedInputStream, in chars by the String
     * overload, and as a running character total in the Reader loop.
     */
    public static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Matches a name of word characters or hyphens, then a value that is double-quoted (group 2),
     * single-quoted (group 3) or bare up to whitespace or a comma (group 4); tvg-id="a b" yields
     * group 2 "a b".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))");
    /**
     * Built once at class load, so validTimezone checks membership instead of relying on
     * TimeZone.getTimeZone, which falls back to GMT for unknown ids.
     */
    private static final Set<String> TIME_ZONES = new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()));

    private PlaylistParser() {}

    public static List<PlayerModels.Channel> parse(InputStream input, PlayerModels.Playlist playlist) throws IOException {
        // Bytes are capped before decoding, so an oversized stream fails even when its decoded
        // text would be shorter.
        return parse(new InputStreamReader(new LimitedInputStream(input, MAX_BYTES), StandardCharsets.UTF_8), playlist);
    }

    public static List<PlayerModels.Channel> parse(String text, PlayerModels.Playlist playlist) throws IOException {
        if (text.length() > MAX_BYTES)
            throw new IOException("Playlist is too large");
        return parse(new StringReader(text), playlist);
    }

    public static List<PlayerModels.Channel> parse(Reader input, PlayerModels.Playlist playlist) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        List<PlayerModels.Channel> channels = new ArrayList<>();
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        Set<String> ids = new HashSet<>();
        String group = "";
        PlayerModels.Channel pending = null;
        // Counts characters without line terminators, so it is a little lower than the raw size.
        int bytes = 0;
        // Becomes true on #EXTM3U or #EXTINF; a URL line seen before either is rejected as not a
        // playlist.
        boolean headerSeen = false;
        for (String line; (line = reader.readLine()) != null;) {
            bytes += line.length();
            if (bytes > MAX_BYTES || line.length() > 256 * 1024)
                throw new IOException("Playlist is too large");
            String value = line.trim();
            // trim does not remove a byte-order mark, so it is stripped here so the first
            // directive still matches.
            if (value.startsWith("\uFEFF"))
                value = value.substring(1);
            if (value.startsWith("#EXTM3U")) {
                headerSeen = true;
                Map<String, String> attributes = attributes(value);
                String epg = first(attributes, "url-tvg", "x-tvg-url", "tvg-url");
                // Only the first of a comma-separated list is kept, and only if the playlist has
                // no EPG url yet; "a.xml, b.xml" gives "a.xml".
                if (playlist.epgUrl.isEmpty() && !epg.isEmpty())
                    playlist.epgUrl = epg.split(",")[0].trim();
                addHeaders(headers, attributes);
            } else if (value.startsWith("#EXTINF:")) {
                pending = new PlayerModels.Channel();
                pending.playlistId = playlist.id;
                // Defaults are copied when the channel is created; header lines between here and
                // the URL affect only this channel.
                pending.headers.putAll(headers);
                // The title starts after the first unquoted comma, so group-title="News, Sports"
                // does not split it; for #EXTINF:-1 tvg-id="x",My TV the title is "My TV".
                int comma = outsideQuotesComma(value);
                Map<String, String> attributes = attributes(comma < 0 ? value : value.substring(0, comma));
                // With no comma, the whole line is scanned for attributes and the title falls back
                // to tvg-name.
                pending.title = comma < 0 ? first(attributes, "tvg-name") : value.substring(comma + 1).trim();
                if (pending.title.isEmpty())
                    pending.title = first(attributes, "tvg-name", "tvg-id");
                pending.epgId = first(attributes, "tvg-id");
                pending.group = first(attributes, "group-title");
                if (pending.group.isEmpty())
                    pending.group = group;
                pending.logo = first(attributes, "tvg-logo");
                pending.catchupType = first(attributes, "catchup", "catchup-type");
                pending.catchupSource = first(attributes, "catchup-source");
                // Missing or non-numeric values become 0 days.
                pending.catchupDays = integer(first(attributes, "catchup-days", "timeshift"), 0);
                String timezone = first(attributes, "catchup-timezone");
                if (!timezone.isEmpty()) {
                    if (!validTimezone(timezone))
                        throw new IOException("Invalid catch-up timezone");
                    pending.catchupTimezone = timezone;
                }
                String correction = first(attributes, "catchup-correction");
                try {
                    if (!correction.isEmpty()) {
                        pending.catchupCorrectionHours = Double.parseDouble(correction);
                        // Out-of-range values are turned into the same exception as unparseable
                        // ones, so both end in one IOException.
                        if (!validCorrection(pending.catchupCorrectionHours))
                            throw new NumberFormatException();
                    }
                } catch (NumberFormatException error) {
                    throw new IOException("Invalid catch-up correction");
                }
                String type = first(attributes, "type", "media-type").toLowerCase(Locale.ROOT);
                // series takes priority, so "vod-series" becomes series; anything unrecognised is
                // live.
                pending.kind = type.contains("series") ? "series"
                        : type.contains("vod") || type.contains("movie") ? "vod" : "live";
                addHeaders(pending.headers, attributes);
                // An #EXTINF alone counts as a header, so playlists without #EXTM3U are still
                // accepted.
                headerSeen = true;
            } else if (value.startsWith("#EXTGRP:")) {
                // Eight is the length of "#EXTGRP:". The group stays in force for later entries
                // that lack group-title, and it overrides the pending channel's group.
                group = value.substring(8).trim();
                if (pending != null)
                    pending.group = group;
            } else if (value.startsWith("#EXTVLCOPT:")) {
                // The search starts after the 11-character prefix; only the four keys below are
                // mapped and any other key is ignored.
                int index = value.indexOf('=', 11);
                if (index > 0) {
                    String key = value.substring(11, index).trim().toLowerCase(Locale.ROOT);
                    String property = value.substring(index + 1).trim();
                    // Options seen before any #EXTINF become playlist-wide defaults.
                    Map<String, String> target = pending == null ? headers : pending.headers;
                    if (key.equals("http-user-agent"))
                        header(target, "User-Agent", property);
                    else if (key.equals("http-referrer") || key.equals("http-referer"))
                        header(target, "Referer", property);
                    else if (key.equals("http-cookie"))
                        header(target, "Cookie", property);
                    else if (key.equals("http-origin"))
                        header(target, "Origin", property);
                }
            } else if (value.startsWith("#KODIPROP:")) {
                int index = value.indexOf('=');
                // Any property name ending in stream_headers qualifies, for example
                // inputstream.adaptive.stream_headers; its value is read as URL-encoded pairs.
                if (index > 0 && value.substring(0, index).endsWith("stream_headers")) {
                    addUrlHeaders(pending == null ? headers : pending.headers, value.substring(index + 1));
                }
            } else if (!value.isEmpty() && !value.startsWith("#")) {
                // A bare URL with no #EXTINF still becomes a channel once a header has been seen.
                if (pending == null) {
                    if (!headerSeen)
                        throw new IOException("Response is not an M3U playlist");
                    pending = new PlayerModels.Channel();
                    pending.playlistId = playlist.id;
                    pending.headers.putAll(headers);
                }
                // Headers may follow the URL after a '|' separator
                int pipe = value.indexOf('|');
                pending.url = pipe < 0 ? value : value.substring(0, pipe);
                if (pipe >= 0)
                    addUrlHeaders(pending.headers, value.substring(pipe + 1));
                if (!playableUrl(pending.url))
                    throw new IOException("Unsupported or invalid playlist stream URL");
                if (pending.title.isEmpty())
                    pending.title = "Channel " + (channels.size() + 1);
                if (pending.kind.equals("live")) {
                    // The query string is dropped before the extension check, so
                    // "film.mp4?token=1" counts as vod.
                    String path = pending.url.toLowerCase(Locale.ROOT).split("\\?")[0];
                    String groupName = pending.group.toLowerCase(Locale.ROOT);
                    if (path.matches(".*\\.(mp4|mkv|avi|mov|m4v|webm)$") || groupName.contains("movie")
                            || groupName.contains("vod")) {
                        pending.kind = "vod";
                    }
                }
                // Identical epg id, title, url and kind within one playlist give the same id; only
                // the first such entry is kept, in its original position.
                pending.id = stableId(playlist.id, pending.kind, pending.epgId + "\n" + pending.title + "\n" + pending.url);
                if (ids.add(pending.id))
                    channels.add(pending);
                // Clearing it means #EXTINF attributes apply to exactly one URL, and later option
                // lines go back to the playlist defaults.
                pending = null;
                // The check runs after adding, so 100,000 entries pass and the next one throws.
                if (channels.size() > 100_000)
                    throw new IOException("Playlist has too many entries");
            }
        }
        // A file made only of directives fails here too.
        if (channels.isEmpty())
            throw new IOException("Playlist contains no playable streams");
        return channels;
    }

    static Map<String, String> attributes(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            // Keys are lowercased; a repeated key overwrites the earlier value but keeps its first
            // position.
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3) != null ? matcher.group(3)
                    : matcher.group(4);
            map.put(matcher.group(1).toLowerCase(Locale.ROOT), value);
        }
        return map;
    }

    // Index of the first comma not enclosed in single or double quotes, or -1
    private static int outsideQuotesComma(String text) {
        // Zero means not inside quotes; an unterminated quote hides all later commas, so the
        // result is -1.
        char quote = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (quote != 0 && character == quote)
                quote = 0;
            else if (quote == 0 && (character == '"' || character == '\''))
                quote = character;
            else if (quote == 0 && character == ',')
                return index;
        }
        return -1;
    }

    /**
     * Only these three headers come from attributes; Cookie arrives only through #EXTVLCOPT or URL
     * pairs.
     */
    private static void addHeaders(Map<String, String> headers, Map<String, String> values) {
        header(headers, "User-Agent", first(values, "user-agent", "http-user-agent"));
        header(headers, "Referer", first(values, "referer", "referrer"));
        header(headers, "Origin", first(values, "origin"));
    }

    /**
     * A malformed percent escape skips just that pair; URLDecoder also turns '+' into a space.
     */
    static void addUrlHeaders(Map<String, String> headers, String text) {
        for (String pair : text.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                try {
                    String name = URLDecoder.decode(pair.substring(0, index), "UTF-8");
                    String value = URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                    header(headers, name, value);
                } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
                }
            }
        }
    }

    private static void header(Map<String, String> headers, String name, String value) {
        // Names are limited to letters, digits and hyphens up to 80 characters, and values to 8192
        // characters with no CR or LF. An empty value is dropped rather than clearing an existing
        // header.
        if (!value.isEmpty() && name.matches("[A-Za-z0-9-]{1,80}") && value.length() <= 8192
                && !value.contains("\r") && !value.contains("\n"))
            headers.put(name, value);
    }

    /**
     * The order of names sets priority; a key that is present with an empty value still wins and
     * returns "".
     */
    static String first(Map<String, String> values, String... names) {
        for (String name : names)
            if (values.containsKey(name))
                return values.get(name);
        return "";
    }

    static int integer(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    static boolean validTimezone(String value) {
        // null returns false; UTC and GMT are accepted explicitly.
        return value != null && (value.equals("UTC") || value.equals("GMT") || TIME_ZONES.contains(value));
    }

    static boolean validCorrection(double hours) {
        // The bounds are inclusive: 24 passes and 24.5 fails.
        return !Double.isInfinite(hours) && !Double.isNaN(hours) && hours >= -24 && hours <= 24;
    }

    public static String stableId(String playlistId, String kind, String body) {
        try {
            // The fields are joined with newlines before hashing, and only the first 16 bytes are
            // used, so the id is "c-" plus 32 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((playlistId + "\n" + kind + "\n" + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("c-");
            for (int index = 0; index < 16; index++) {
                int value = hash[index] & 0xff;
                result.append("0123456789abcdef".charAt(value >>> 4)).append("0123456789abcdef".charAt(value & 15));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is required on every Java platform, so this path is not expected to be
            // reached.
            throw new AssertionError(error);
        }
    }

    static boolean playableUrl(String value) {
        return value != null && value.matches("(?i)^(https?|rtsp|rtmp|udp|rtp|file|content|smb)://[^\\s]+$");
    }

    static final class LimitedInputStream extends FilterInputStream {
        /**
         * Counts the bytes still allowed; going below zero means the limit was passed.
         */
        private long remaining;

        LimitedInputStream(InputStream input, long remaining) {
            super(input);
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            // The throw comes on the first byte past the limit, so exactly the initial remaining
            // count can be read.
            if (value >= 0 && --remaining < 0)
                throw new IOException("Response size limit exceeded");
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // At most remaining+1 bytes are requested, and never fewer than one, so an overrun is
            // caught with one extra byte instead of a large over-read.
            int read = in.read(buffer, offset, (int) Math.min(length, Math.max(1, remaining + 1)));
            if (read > 0 && (remaining -= read) < 0)
                throw new IOException("Response size limit exceeded");
            return read;
        }
    }
}
