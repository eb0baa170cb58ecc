/*
 * Turns user-entered provider details into a Playlist and checks them, throwing Problem tagged
 * with the form field to blame. prepare keeps the id, update time and guide regions from the
 * existing playlist, tidies each input according to the provider type, and may drop an inherited
 * Xtream guide address. It then checks, in order, the guide offset, the connection details and the
 * guide address. validateConnection can also be called on its own for a stored playlist.
 */
package app.telvanix.player;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Validates user-entered provider details and turns them into a playlist. */
final class PlaylistSetup {
  private PlaylistSetup() {}

  /**
   * kind is the stored string. needsLogin and needsMac decide which credentials are kept and which
   * are required.
   */
  enum Type {
    XTREAM(
        "xtream",
        "Xtream Codes",
        "Server address",
        "Server address, username and password from your provider.",
        true,
        false),
    M3U(
        "m3u",
        "M3U playlist",
        "Playlist address",
        "Paste the complete M3U playlist address supplied by your provider.",
        false,
        false),
    STALKER(
        "stalker",
        "Stalker portal",
        "Portal address",
        "Use this only if your provider supplied a Stalker portal and a MAC address.",
        false,
        true);

    final String kind;
    final String title;
    final String sourceLabel;
    final String help;
    final boolean needsLogin;
    final boolean needsMac;

    Type(
        String kind,
        String title,
        String sourceLabel,
        String help,
        boolean needsLogin,
        boolean needsMac) {
      this.kind = kind;
      this.title = title;
      this.sourceLabel = sourceLabel;
      this.help = help;
      this.needsLogin = needsLogin;
      this.needsMac = needsMac;
    }

    /**
     * Unknown or null kinds fall back to M3U.
     */
    static Type fromKind(String kind) {
      for (Type type : values()) if (type.kind.equals(kind)) return type;
      return M3U;
    }

    @Override
    public String toString() {
      return title;
    }
  }

  enum Field {
    SOURCE,
    USERNAME,
    PASSWORD,
    MAC,
    GUIDE_URL,
    GUIDE_OFFSET
  }

  /**
   * field tells the caller which input to highlight along with the message.
   */
  static final class Problem extends IllegalArgumentException {
    final Field field;

    Problem(Field field, String message) {
      super(message);
      this.field = field;
    }
  }

  static PlayerModels.Playlist prepare(
      PlayerModels.Playlist original,
      Type type,
      String name,
      String source,
      String username,
      String password,
      String mac,
      String guideUrl,
      String guideOffset) {
    // A fresh object is built; fields not set here keep the defaults of a new Playlist.
    PlayerModels.Playlist playlist = new PlayerModels.Playlist();
    playlist.id = original.id;
    playlist.updatedAt = original.updatedAt;
    playlist.guideRegions = original.guideRegions;
    playlist.kind = type.kind;
    playlist.name = clean(name).isEmpty() ? "My playlist" : clean(name);
    playlist.url = cleanAddress(source);
    // Credentials are blanked for types that do not use them. The password is kept as typed,
    // without trimming.
    playlist.username = type.needsLogin ? clean(username) : "";
    playlist.password = type.needsLogin && password != null ? password : "";
    playlist.mac = type.needsMac ? clean(mac).toUpperCase(Locale.ROOT) : "";
    playlist.epgUrl = cleanAddress(guideUrl);
    // When an Xtream playlist's server or login changes but its guide address is left unchanged,
    // the address is cleared if it equals the default guide built from the old details. If that
    // default cannot be built, the address is kept.
    if ("xtream".equals(original.kind)
        && !playlist.epgUrl.isEmpty()
        && playlist.epgUrl.equals(original.epgUrl)
        && (!playlist.url.equals(original.url)
            || !playlist.username.equals(original.username)
            || !playlist.password.equals(original.password))) {
      try {
        if (playlist.epgUrl.equals(ProviderClient.defaultXtreamGuide(original)))
          playlist.epgUrl = "";
      } catch (IOException ignored) {
      }
    }

    // A blank offset means 0. Only whole numbers from -1440 to 1440 are accepted: "-60" passes,
    // "90.5" throws.
    String offset = clean(guideOffset);
    try {
      playlist.epgOffsetMinutes = offset.isEmpty() ? 0 : Integer.parseInt(offset);
    } catch (NumberFormatException invalid) {
      throw new Problem(
          Field.GUIDE_OFFSET, "Enter a whole number of minutes, for example 0 or -60.");
    }
    if (playlist.epgOffsetMinutes < -1440 || playlist.epgOffsetMinutes > 1440) {
      throw new Problem(
          Field.GUIDE_OFFSET, "Guide adjustment must be between -1440 and 1440 minutes.");
    }
    // The first failing check throws, so at most one Problem is reported per call.
    validateConnection(playlist);
    if (!playlist.epgUrl.isEmpty()) {
      validateAddress(
          playlist.epgUrl,
          true,
          Field.GUIDE_URL,
          "Enter a complete TV guide address, starting with http:// or https://.");
    }
    return playlist;
  }

  static void validateConnection(PlayerModels.Playlist playlist) {
    Type type = Type.fromKind(playlist.kind);
    validateAddress(
        clean(playlist.url),
        type == Type.M3U,
        Field.SOURCE,
        "Enter the complete " + type.sourceLabel.toLowerCase(Locale.ROOT) + ", starting with http:// or https://.");
    if (type.needsLogin && clean(playlist.username).isEmpty()) {
      throw new Problem(Field.USERNAME, "Enter the Xtream username supplied by your provider.");
    }
    if (type.needsLogin && (playlist.password == null || playlist.password.isEmpty())) {
      throw new Problem(Field.PASSWORD, "Enter the Xtream password supplied by your provider.");
    }
    // Six colon-separated hex pairs, in either case. prepare stores the MAC in upper case.
    if (type.needsMac && !clean(playlist.mac).matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) {
      throw new Problem(
          Field.MAC, "Enter the MAC address supplied by your Stalker provider, for example 00:1A:79:12:34:56.");
    }
  }

  /**
   * A web address needs http or https plus a host. Document addresses (content with an authority,
   * or file with a non-empty path) count only when allowDocument is set: for M3U sources and guide
   * addresses.
   */
  private static void validateAddress(
      String value, boolean allowDocument, Field field, String message) {
    try {
      URI uri = new URI(value);
      String scheme = uri.getScheme();
      boolean web =
          ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
              && uri.getHost() != null;
      boolean document =
          allowDocument
              && (("content".equals(scheme) && uri.getAuthority() != null)
                  || ("file".equals(scheme) && uri.getPath() != null && !uri.getPath().isEmpty()));
      if (!web && !document) throw new Problem(field, message);
    } catch (URISyntaxException invalid) {
      throw new Problem(field, message);
    }
  }

  /**
   * After trim, this also strips leading and trailing Unicode space characters that trim leaves in
   * place, such as no-break spaces.
   */
  private static String cleanAddress(String value) {
    String cleaned = clean(value);
    int start = 0;
    int end = cleaned.length();
    while (start < end && Character.isSpaceChar(cleaned.charAt(start))) start++;
    while (end > start && Character.isSpaceChar(cleaned.charAt(end - 1))) end--;
    return cleaned.substring(start, end).trim();
  }

  /**
   * Null becomes an empty string, so callers can test isEmpty without a null check.
   */
  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }
}
