/*
 * Turns a live channel and a past guide programme into a replay channel whose URL points at the
 * provider's catch-up stream. resolveAt checks the programme against the current time and the
 * channel's advertised window, then shifts the times by the correction hours. It then builds the
 * URL for the catch-up type: query parameters, an expanded template, or an Xtream timeshift path.
 * The result is checked again as an HTTP or HTTPS URL and wrapped in a new channel that copies the
 * live channel's metadata and keeps it as the origin.
 */
package app.telvanix.player;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a playable catch-up URL from advertised provider metadata.
 */
public final class CatchupResolver {
    private CatchupResolver() {}

    public static PlayerModels.Channel resolve(
            PlayerModels.Channel channel,
            PlayerModels.Programme programme) {
        return resolveAt(channel, programme, System.currentTimeMillis());
    }

    static PlayerModels.Channel resolveAt(
            PlayerModels.Channel channel,
            PlayerModels.Programme programme,
            long nowMillis) {
        if (channel == null || programme == null) {
            throw new IllegalArgumentException("Choose a channel and programme.");
        }
        // Rejects zero or negative starts and programmes whose end is not strictly after the
        // start, so every duration worked out below is positive.
        if (programme.start <= 0L || programme.end <= programme.start) {
            throw new IllegalArgumentException("Programme times are invalid.");
        }
        // A programme that starts exactly now counts as not started.
        if (programme.start >= nowMillis) {
            throw new IllegalArgumentException("This programme has not started yet.");
        }
        if (channel.catchupDays <= 0) {
            throw new IllegalArgumentException("This channel does not advertise catch-up availability.");
        }
        // multiplyExact throws ArithmeticException rather than wrapping on a huge day count; 7
        // days gives 604,800,000 ms, and the programme must have started no earlier than that
        // before now.
        long windowMillis = Math.multiplyExact(channel.catchupDays, 24L * 60L * 60L * 1000L);
        if (programme.start < nowMillis - windowMillis) {
            throw new IllegalArgumentException("This programme is outside the provider's catch-up window.");
        }
        // A programme still on air is clipped to now, so the replay covers only what has been
        // broadcast. The duration rounds up to whole seconds with a minimum of one: 1,800,500 ms
        // gives (1,800,500 + 999) / 1000 = 1801 s.
        long end = Math.min(programme.end, nowMillis);
        long duration = Math.max(1L, (end - programme.start + 999L) / 1000L);
        // NaN, infinite values and corrections beyond 48 hours either way are refused before
        // converting to milliseconds.
        if (!Double.isFinite(channel.catchupCorrectionHours) || Math.abs(channel.catchupCorrectionHours) > 48D) {
            throw new IllegalArgumentException("The provider's catch-up time correction is invalid.");
        }
        // Hours become milliseconds, so -1.5 gives -5,400,000. Start, end and now all shift by the
        // same amount, and addExact throws on overflow.
        long correction = Math.round(channel.catchupCorrectionHours * 3_600_000D);
        long startMillis = Math.addExact(programme.start, correction);
        long endMillis = Math.addExact(end, correction);
        long offsetNow = Math.addExact(nowMillis, correction);
        ZoneId zone;
        try {
            // An absent or empty timezone falls back to UTC, and an unknown zone id is reported as
            // an IllegalArgumentException like the other checks.
            zone = ZoneId.of(safe(channel.catchupTimezone).isEmpty() ? "UTC" : channel.catchupTimezone);
        } catch (DateTimeException error) {
            throw new IllegalArgumentException("The provider's catch-up timezone is invalid.", error);
        }

        String type = safe(channel.catchupType).toLowerCase(Locale.ROOT);
        String source = safe(channel.catchupSource);
        // Checking the live URL here gives every branch an absolute HTTP or HTTPS base with a
        // host.
        URI sourceUri = httpUri(channel.url);
        String url;
        switch (type) {
            case "shift":
                if (source.isEmpty()) {
                    // With no template, the shift type appends utc and lutc as epoch seconds of
                    // the corrected start and end, joined with & when the URL already has a query.
                    String joiner = channel.url.contains("?") ? "&" : "?";
                    url = channel.url + joiner + "utc=" + startMillis / 1000L
                            + "&lutc=" + endMillis / 1000L;
                    break;
                }
                url = expand(source, startMillis, endMillis, offsetNow, zone);
                // Template output may be relative, and resolving it against the live URL makes it
                // absolute.
                url = sourceUri.resolve(url).toString();
                break;
            case "default":
            case "append":
                if (source.isEmpty()) {
                    throw new IllegalArgumentException("The provider did not supply a catch-up URL template.");
                }
                url = expand(source, startMillis, endMillis, offsetNow, zone);
                // append glues the expanded template onto the live URL, while default resolves it
                // against the live URL.
                if ("append".equals(type)) {
                    url = channel.url + url;
                } else {
                    url = sourceUri.resolve(url).toString();
                }
                break;
            case "xc":
            case "xtream":
                // The raw path must be /live/a/b/id.ext: splitting on / gives an empty first
                // element plus four segments. The second and third segments are copied into the
                // timeshift path unchanged.
                String[] parts = sourceUri.getRawPath().split("/");
                if (parts.length != 5 || !"live".equals(parts[1])) {
                    throw new IllegalArgumentException("This Xtream channel has no usable live stream ID.");
                }
                // Strips one trailing extension such as .ts, leaving what must be a purely numeric
                // id.
                String streamId = parts[4].replaceFirst("\\.[A-Za-z0-9]+$", "");
                if (!streamId.matches("[0-9]+")) {
                    throw new IllegalArgumentException("Invalid Xtream stream ID.");
                }
                String time = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.ROOT)
                        .withZone(zone)
                        .format(Instant.ofEpochMilli(startMillis));
                // The timeshift path takes whole minutes, rounded up: 1801 s gives (1801 + 59) /
                // 60 = 31.
                long durationMinutes = Math.max(1L, (duration + 59L) / 60L);
                url = sourceUri.getScheme() + "://" + sourceUri.getRawAuthority()
                        + "/timeshift/" + parts[2] + "/" + parts[3] + "/"
                        + durationMinutes + "/" + time + "/" + streamId + ".ts";
                // Any raw query on the live URL is carried over to the timeshift URL.
                String query = sourceUri.getRawQuery();
                if (query != null) url += "?" + query;
                break;
            default:
                throw new IllegalArgumentException("Unsupported catch-up type: "
                        + (type.isEmpty() ? "not supplied" : type));
        }
        // Checks the finished URL in every branch, including append, where plain concatenation
        // builds it.
        httpUri(url);

        PlayerModels.Channel replay = new PlayerModels.Channel();
        replay.id = channel.id;
        replay.playlistId = channel.playlistId;
        replay.title = programme.title;
        replay.group = channel.group;
        replay.url = url;
        replay.logo = channel.logo;
        replay.epgId = channel.epgId;
        replay.kind = "catchup";
        // Keep the live channel this replay was derived from, plus a key for the programme.
        replay.replayOrigin = channel;
        replay.replayKey = ProgrammeActions.replayKey(channel, programme);
        replay.description = programme.description;
        replay.providerId = channel.providerId;
        replay.catchupType = channel.catchupType;
        replay.catchupSource = channel.catchupSource;
        replay.catchupDays = channel.catchupDays;
        replay.catchupTimezone = channel.catchupTimezone;
        replay.catchupCorrectionHours = channel.catchupCorrectionHours;
        // The replay gets its own header map, so later edits to it leave the live channel's
        // headers unchanged.
        replay.headers = new LinkedHashMap<>(channel.headers);
        return replay;
    }

    /**
     * Replaces numeric placeholders with epoch seconds, then start and end patterns with formatted
     * times, and refuses any brace left over. ${start} and ${end} are replaced before {start} and
     * {end}; in the other order a stray dollar sign would be left in front of the number.
     */
    private static String expand(String template, long startMillis, long endMillis, long nowMillis, ZoneId zone) {
        long duration = Math.max(1L, (endMillis - startMillis + 999L) / 1000L);
        // {lutc} is the corrected now, and {offset} is how many seconds before it the programme
        // started, never negative.
        String value = template
                .replace("${start}", Long.toString(startMillis / 1000L))
                .replace("${end}", Long.toString(endMillis / 1000L))
                .replace("{utc}", Long.toString(startMillis / 1000L))
                .replace("{start}", Long.toString(startMillis / 1000L))
                .replace("{utcend}", Long.toString(endMillis / 1000L))
                .replace("{end}", Long.toString(endMillis / 1000L))
                .replace("{duration}", Long.toString(duration))
                .replace("{lutc}", Long.toString(nowMillis / 1000L))
                .replace("{offset}", Long.toString(Math.max(0L, (nowMillis - startMillis) / 1000L)));

        // Supports common datetime tokens, including {start:yyyyMMddHHmmss|Europe/London}.
        Pattern pattern = Pattern.compile("\\{(start|end):([^{}]+)\\}");
        Matcher matcher = pattern.matcher(value);
        StringBuffer formatted = new StringBuffer();
        while (matcher.find()) {
            long millis = "start".equals(matcher.group(1)) ? startMillis : endMillis;
            String[] bits = matcher.group(2).split("\\|", 2);
            // A pattern may name its own zone after a pipe; otherwise the channel's catch-up zone,
            // or UTC, applies.
            ZoneId formatZone = bits.length == 2 ? ZoneId.of(bits[1]) : zone;
            String replacement = DateTimeFormatter.ofPattern(bits[0], Locale.ROOT)
                    .withZone(formatZone)
                    .format(Instant.ofEpochMilli(millis));
            // quoteReplacement stops dollar signs or backslashes in the formatted text from being
            // read as group references.
            matcher.appendReplacement(formatted, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(formatted);
        value = formatted.toString();
        // A brace still present means a placeholder this method does not handle, so the template
        // is refused.
        if (value.contains("{") || value.contains("}")) {
            throw new IllegalArgumentException("Unsupported catch-up template placeholder.");
        }
        return value;
    }

    /**
     * Used for both the live URL and the finished URL. Parse errors, non-HTTP schemes and missing
     * hosts all become IllegalArgumentException, and null is parsed as an empty string, which has
     * no scheme and so is refused.
     */
    private static URI httpUri(String value) {
        try {
            URI uri = new URI(safe(value));
            String scheme = uri.getScheme();
            if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                    || uri.getHost() == null) {
                throw new IllegalArgumentException("Catch-up requires a valid HTTP or HTTPS URL.");
            }
            return uri;
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid provider URL.", error);
        }
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
