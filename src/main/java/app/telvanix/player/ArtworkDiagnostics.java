/*
 * Builds diagnostic text for artwork loading: failureKind maps an exception chain to a short
 * category label, and coverage counts how film and series entries supply their logo.
 */
package app.telvanix.player;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ArtworkDiagnostics {
    private static final Pattern HTTP = Pattern.compile(
            "^Provider request failed \\(HTTP ([1-5][0-9]{2})\\)$");

    private ArtworkDiagnostics() {}

    static String failureKind(Throwable error) {
        // Walk at most eight levels of the cause chain.
        for (int depth = 0; error != null && depth < 8; depth++, error = error.getCause()) {
            // Each level is tested in order from the outermost, so an SSLException wrapping a
            // timeout reports TLS.
            if (error instanceof javax.net.ssl.SSLException) return "TLS";
            if (error instanceof java.net.UnknownHostException) return "DNS";
            if (error instanceof java.net.SocketTimeoutException) return "TIMEOUT";
            String message = error.getMessage();
            if (message != null) {
                Matcher matcher = HTTP.matcher(message);
                // The whole message must match, e.g. "Provider request failed (HTTP 404)" gives
                // HTTP_404.
                if (matcher.matches()) return "HTTP_" + matcher.group(1);
                if (message.equals("Invalid artwork")) return "IMAGE_DECODE";
                if (message.equals("Artwork too large")
                        || message.equals("Provider response is too large"))
                    return "IMAGE_SIZE";
                if (message.equals("Invalid source URL")) return "INVALID_ADDRESS";
            }
        }
        // Also returned for a null error, a chain deeper than eight levels, or unrecognised
        // messages.
        return "NETWORK_OR_OTHER";
    }

    static String coverage(List<PlayerModels.Channel> channels) {
        // Per group (films, series): titles, web, missing, unsupported.
        int[][] counts = new int[2][4];
        for (PlayerModels.Channel channel : channels) {
            // Kinds other than vod and series are skipped.
            int group = "vod".equals(channel.kind) ? 0
                    : "series".equals(channel.kind) ? 1 : -1;
            if (group < 0) continue;
            counts[group][0]++;
            String logo = channel.logo;
            // Only http and https logos count as web; any other non-blank value counts as
            // unsupported.
            if (logo == null || logo.trim().isEmpty()) counts[group][2]++;
            else if (logo.startsWith("https://") || logo.startsWith("http://"))
                counts[group][1]++;
            else counts[group][3]++;
        }
        // Produces lines like "Film artwork: titles=3, web=2, missing=1, unsupported=0".
        return line("Film artwork", counts[0]) + "\n"
                + line("Series artwork", counts[1]);
    }

    private static String line(String label, int[] values) {
        return label + ": titles=" + values[0] + ", web=" + values[1]
                + ", missing=" + values[2] + ", unsupported=" + values[3];
    }
}
