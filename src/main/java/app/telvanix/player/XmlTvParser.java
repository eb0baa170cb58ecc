/*
 * Streams an XMLTV guide once and turns each programme element into one Programme per channel that
 * shares its channel id. Guide channels are first indexed by trimmed epgId; the pull loop then
 * reads times at each programme start tag, keeps the first title and desc inside it, and emits
 * entries at its end tag. The targets variable carries the state between those events: it is
 * non-null only inside a programme with a known channel. Times that cannot be read become 0, and
 * such programmes are dropped rather than failing the whole guide.
 */
package app.telvanix.player;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Reads an XMLTV guide (plain or gzip) into programmes for the guide channels. A programme's
 * channel attribute is matched to the channels' epgId; each matching channel gets its own entry
 * with channelId set to the channel's id. Times such as "20240101120000 +0100" become epoch
 * milliseconds shifted by the playlist's offset, as ProviderClient.shortEpg shifts them.
 */
final class XmlTvParser {
  /** YYYYMMDDhhmm with optional seconds, then an optional UTC offset; no offset means UTC. */
  private static final Pattern TIME =
      Pattern.compile("\\s*(\\d{12})(\\d{2})?\\s*(?:([+-])(\\d{2}):?(\\d{2}))?.*");

  private XmlTvParser() {
  }

  static List<PlayerModels.Programme> parse(InputStream input,
      List<PlayerModels.Channel> guideChannels, int epgOffsetMinutes) throws IOException {
    // Several channels may share an epgId; each is kept under that key so all of them receive
    // copies. Channels with a blank epgId are left out and can never match.
    Map<String, List<PlayerModels.Channel>> channels = new HashMap<>();
    for (PlayerModels.Channel channel : guideChannels) {
      if (!channel.epgId.trim().isEmpty()) {
        channels.computeIfAbsent(channel.epgId.trim(), ignored -> new ArrayList<>()).add(channel);
      }
    }
    List<PlayerModels.Programme> result = new ArrayList<>();
    InputStream source = new BufferedInputStream(input);
    // Marking two bytes lets the gzip sniff be undone: reset rewinds, so the parser or
    // GZIPInputStream still sees the first bytes. The && stops after one read when the first byte
    // is not 0x1f.
    source.mark(2);
    // Guides are often served as .xml.gz without a gzip content encoding.
    boolean gzip = source.read() == 0x1f && source.read() == 0x8b;
    source.reset();
    if (gzip) source = new GZIPInputStream(source);
    try {
      XmlPullParser parser = Xml.newPullParser();
      // A null encoding lets the pull parser take the encoding from the XML declaration or the
      // byte order.
      parser.setInput(source, null);
      // These hold the programme being read between its start and end tags; they are reset at each
      // programme start tag.
      List<PlayerModels.Channel> targets = null;
      long start = 0;
      long end = 0;
      String title = null;
      String description = null;
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if ("programme".equals(name)) {
            String channel = parser.getAttributeValue(null, "channel");
            // The attribute is trimmed like the index keys, so surrounding spaces still match.
            targets = channel == null ? null : channels.get(channel.trim());
            start = time(parser.getAttributeValue(null, "start"));
            end = time(parser.getAttributeValue(null, "stop"));
            title = null;
            description = null;
          } else if (targets != null && "title".equals(name) && title == null) {
            // nextText consumes up to the matching end tag, so the loop's next() resumes after the
            // title element.
            title = parser.nextText().trim();
          } else if (targets != null && "desc".equals(name) && description == null) {
            description = parser.nextText().trim();
          }
        } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
          // Drops programmes whose times could not be read (0) or that end before or at their
          // start.
          if (targets != null && start > 0 && end > start) {
            // Computed in long arithmetic; an offset of 60 minutes adds 3,600,000 ms to both start
            // and end.
            long shift = epgOffsetMinutes * 60_000L;
            for (PlayerModels.Channel channel : targets) {
              PlayerModels.Programme programme = new PlayerModels.Programme();
              programme.channelId = channel.id;
              programme.title = title == null ? "" : title;
              programme.description = description == null ? "" : description;
              programme.start = start + shift;
              programme.end = end + shift;
              result.add(programme);
            }
          }
          // Clearing targets makes any title or desc outside a programme element be ignored.
          targets = null;
        }
      }
    } catch (XmlPullParserException e) {
      // Wrapped so callers handle parse failures and stream failures as one IOException type.
      throw new IOException("TV guide is not valid XMLTV", e);
    }
    return result;
  }

  /** Epoch milliseconds of an XMLTV time, or 0 when it cannot be read. */
  private static long time(String value) {
    if (value == null) return 0;
    Matcher match = TIME.matcher(value);
    if (!match.matches()) return 0;
    try {
      // Missing seconds default to "00". Example "20240101120000 +0100": group 1 is
      // "202401011200", group 2 "00", sign "+", hours "01", minutes "00", giving 2024-01-01
      // 12:00:00 at +01:00, which is 11:00 UTC.
      String digits = match.group(1) + (match.group(2) == null ? "00" : match.group(2));
      LocalDateTime local = LocalDateTime.of(
          Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)),
          Integer.parseInt(digits.substring(6, 8)), Integer.parseInt(digits.substring(8, 10)),
          Integer.parseInt(digits.substring(10, 12)), Integer.parseInt(digits.substring(12, 14)));
      // The sign is prefixed to both hours and minutes, so "-0130" gives -1 and -30, which
      // ofHoursMinutes needs to share a sign; an out-of-range offset throws DateTimeException.
      ZoneOffset offset = match.group(3) == null ? ZoneOffset.UTC
          : ZoneOffset.ofHoursMinutes(
              Integer.parseInt(match.group(3) + match.group(4)),
              Integer.parseInt(match.group(3) + match.group(5)));
      return local.toInstant(offset).toEpochMilli();
    } catch (DateTimeException | NumberFormatException e) {
      // Impossible dates such as month 13 also land here, and the 0 makes parse drop the
      // programme.
      return 0;
    }
  }
}
