/*
 * Decides which channels belong in the programme guide for a playlist. Only live channels qualify.
 * A playlist whose guideRegions is "all" takes every live channel; otherwise a channel needs a UK
 * or US word in its group or title, and neither may start with a word naming another country.
 * channels applies includes to each source entry and keeps the input order.
 */
package app.telvanix.player;

import app.telvanix.player.PlayerModels.Channel;
import app.telvanix.player.PlayerModels.Playlist;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class GuideScope {
  static final String ALL = "all";
  static final String UK_US = "uk_us";

  /**
   * Matches a UK term only as a whole word, ignoring case: the term must sit at a string edge or
   * next to a character that is neither letter nor digit. So "UK Sports" matches but "Ukraine"
   * does not.
   */
  private static final Pattern UK = Pattern.compile("(?iu)(?:^|[^\\p{L}\\p{N}])(?:uk|gb|gbr|united kingdom|great britain|british|england|scotland|wales|northern ireland)(?:$|[^\\p{L}\\p{N}])");
  /**
   * Uses the same word bounds for US terms, so "US News" matches while "Music" and "Bus" do not.
   */
  private static final Pattern US = Pattern.compile("(?iu)(?:^|[^\\p{L}\\p{N}])(?:us|usa|united states(?: of america)?|american)(?:$|[^\\p{L}\\p{N}])");
  private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
  /**
   * Holds the two-letter ISO country codes known to the JVM, such as "FR" or "DE"; they are
   * compared with the upper-cased first word.
   */
  private static final Set<String> COUNTRY_CODES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
  private static final Set<String> OTHER_COUNTRIES = new HashSet<>(Arrays.asList(
      "BRA", "BRASIL", "BRAZIL", "BRAZILIAN", "CANADA", "CANADIAN", "AUSTRALIA", "AUSTRALIAN",
      "FRANCE", "FRENCH", "GERMANY", "GERMAN", "SPAIN", "SPANISH", "PORTUGAL", "PORTUGUESE",
      "ITALY", "ITALIAN", "INDIA", "INDIAN", "PAKISTAN", "PAKISTANI", "TURKEY", "TURKISH",
      "ARABIC", "RUSSIA", "RUSSIAN", "POLAND", "POLISH", "MEXICO", "MEXICAN", "ARGENTINA",
      "IRELAND", "IRISH", "CHINA", "CHINESE", "JAPAN", "JAPANESE"));

  private GuideScope() {
  }

  /**
   * Accepts exactly the two scope constants; null, other values and other letter cases give false.
   */
  static boolean valid(String value) {
    return UK_US.equals(value) || ALL.equals(value);
  }

  static boolean includes(Playlist playlist, Channel channel) {
    // Non-live kinds never reach the guide, even when the playlist scope is "all".
    if (!"live".equals(channel.kind)) return false;
    // A null playlist falls through to the region test, so it behaves like the UK and US scope.
    if (playlist != null && ALL.equals(playlist.guideRegions)) return true;
    String group = Objects.toString(channel.group, "");
    String title = Objects.toString(channel.title, "");
    // Exclusion runs before matching. "CA | US Sports" normalizes to "CA US SPORTS" with first
    // word "CA", an ISO code, so the channel is dropped despite containing "US".
    if (otherCountryPrefix(group) || otherCountryPrefix(title)) return false;
    return UK.matcher(group).find() || UK.matcher(title).find()
        || US.matcher(group).find() || US.matcher(title).find();
  }

  static List<Channel> channels(Playlist playlist, List<Channel> source) {
    List<Channel> out = new ArrayList<>();
    for (Channel channel : source) {
      if (includes(playlist, channel)) out.add(channel);
    }
    return out;
  }

  // True when the first word of the name marks a country other than the UK or US.
  private static boolean otherCountryPrefix(String value) {
    // Upper-casing with Locale.ROOT and turning each run of non-letters and non-digits into one
    // space makes "fr: News" into "FR NEWS", whose first word is "FR".
    String normalized = SEPARATORS.matcher(value.toUpperCase(Locale.ROOT)).replaceAll(" ").trim();
    int separator = normalized.indexOf(' ');
    String prefix = separator < 0 ? normalized : normalized.substring(0, separator);
    // An explicit UK or US first word wins, even though "GB" and "US" are also in the ISO code
    // set.
    if (Arrays.asList("UK", "GB", "GBR", "US", "USA").contains(prefix)) return false;
    // "TV" is in the ISO list too, so it is exempted; otherwise names like "TV Guide" would be
    // excluded.
    if (!"TV".equals(prefix) && COUNTRY_CODES.contains(prefix)) return true;
    if (OTHER_COUNTRIES.contains(prefix)) return true;
    // Multi-word country names are tested against the start of the whole normalized string,
    // because their first word alone ("NEW", "SOUTH") would be ambiguous.
    return normalized.startsWith("UNITED ARAB EMIRATES")
        || normalized.startsWith("NEW ZEALAND")
        || normalized.startsWith("SOUTH AFRICA")
        || normalized.startsWith("SAUDI ARABIA")
        || normalized.startsWith("SOUTH KOREA")
        || normalized.startsWith("NORTH KOREA");
  }
}
