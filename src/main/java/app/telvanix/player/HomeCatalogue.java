/*
 * Builds the personal rows of the home screen from a snapshot. Items in history go to the live or
 * watching row by kind, and favourites go to their own row. Each row follows the order of its id
 * list, skips duplicates and stops at ROW_LIMIT. snapshot and sectionSnapshot cut a Snapshot down,
 * the first to the items in those rows with hidden ones removed, the second to one kind, and both
 * filter favourites, history and positions to the kept ids.
 */
package app.telvanix.player;

import app.telvanix.player.PlayerModels.Channel;
import app.telvanix.player.PlayerModels.Snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class HomeCatalogue {
  static final int ROW_LIMIT = 24;
  final List<Channel> watching = new ArrayList<>();
  final List<Channel> live = new ArrayList<>();
  final List<Channel> favourites = new ArrayList<>();
  /**
   * Copies the snapshot's resume positions by item id, so later changes to the source map do not
   * show here.
   */
  final Map<String, Long> positions;

  HomeCatalogue(Snapshot snapshot, String scope, Predicate<Channel> rejected) {
    positions = new HashMap<>(snapshot.positions);
    Map<String, Channel> personal = new HashMap<>();
    // Takes the union of history and favourite ids, so one pass over the channel list finds every
    // candidate.
    Set<String> ids = new HashSet<>(snapshot.history);
    ids.addAll(snapshot.favourites);
    for (Channel item : snapshot.channels) {
      if (ids.contains(item.id)
          && BrowseCatalogue.fromPlaylist(item, scope)
          && !rejected.test(item)) {
        // If two channels share an id, the later one in snapshot.channels wins.
        personal.put(item.id, item);
      }
    }
    for (String id : snapshot.history) {
      Channel item = personal.get(id);
      // History order sets row order; live items fill the live row and every other kind fills
      // watching.
      if (item != null) add("live".equals(item.kind) ? live : watching, item);
    }
    for (String id : snapshot.favourites) {
      Channel item = personal.get(id);
      if (item != null) add(favourites, item);
    }
  }

  private static void add(List<Channel> target, Channel item) {
    // Once a row holds 24 items, later ones are dropped. A repeated id maps to the same object, so
    // contains skips it.
    if (target.size() < ROW_LIMIT && !target.contains(item)) target.add(item);
  }

  static Snapshot snapshot(Snapshot source) {
    Set<String> hidden = new HashSet<>(source.hidden);
    HomeCatalogue catalogue = new HomeCatalogue(
        source, "@telvanix:all-playlists", item -> hidden.contains(item.id));
    Snapshot out = new Snapshot();
    out.version = source.version;
    out.playlists = new ArrayList<>(source.playlists);
    // The insertion-ordered set keeps the row order watching, live, favourites and drops an item
    // an earlier row already added, so each id appears once in out.channels.
    Set<String> ids = new LinkedHashSet<>();
    for (List<Channel> row : Arrays.asList(
        catalogue.watching, catalogue.live, catalogue.favourites)) {
      for (Channel item : row) if (ids.add(item.id)) out.channels.add(item);
    }
    // History and favourites keep their source order, filtered to the kept ids.
    for (String id : source.history) if (ids.contains(id)) out.history.add(id);
    for (String id : source.favourites) if (ids.contains(id)) out.favourites.add(id);
    for (String id : ids) {
      if (source.positions.containsKey(id)) out.positions.put(id, source.positions.get(id));
    }
    return out;
  }

  /**
   * Exact, case-sensitive mapping: "Movies" gives "vod", "Series" gives "series", groups accepted
   * by LiveStartupSnapshot.supports give "live", and anything else gives an empty string.
   */
  static String section(String group) {
    if ("Movies".equals(group)) return "vod";
    if ("Series".equals(group)) return "series";
    if (LiveStartupSnapshot.supports(group)) return "live";
    return "";
  }

  /**
   * Keeps only channels whose kind equals the argument, for example "series". The argument must
   * not be null, since equals is called on it. Each id list keeps its source order.
   */
  static Snapshot sectionSnapshot(Snapshot source, String kind) {
    Snapshot out = new Snapshot();
    out.version = source.version;
    out.playlists = new ArrayList<>(source.playlists);
    Set<String> ids = new HashSet<>();
    for (Channel item : source.channels) {
      if (kind.equals(item.kind)) {
        out.channels.add(item);
        ids.add(item.id);
      }
    }
    for (String id : source.favourites) if (ids.contains(id)) out.favourites.add(id);
    for (String id : source.hidden) if (ids.contains(id)) out.hidden.add(id);
    for (String id : source.history) if (ids.contains(id)) out.history.add(id);
    for (Map.Entry<String, Long> entry : source.positions.entrySet()) {
      if (ids.contains(entry.getKey())) out.positions.put(entry.getKey(), entry.getValue());
    }
    return out;
  }
}
