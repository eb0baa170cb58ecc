package app.telvanix.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** A catalogue of one section as the browse pages show it. */
class BrowseCatalogue {
    /** True when the item belongs to the scope's playlist; "@telvanix:all-playlists" takes all. */
    static boolean fromPlaylist(PlayerModels.Channel item, String scope) {
        return "@telvanix:all-playlists".equals(scope) || item.playlistId.equals(scope);
    }

    /** The screen it serves: "Live TV", "Movies" or "Series". */
    final String page;
    /** The screen's items in library order, hidden ones left out. */
    final List<PlayerModels.Channel> items = new ArrayList<>();
    /** False while the items come from the startup data. */
    final boolean contentLoaded;
    private List<PlayerModels.Channel> titles;
    private final Predicate<PlayerModels.Channel> keep;

    BrowseCatalogue(String page, PlayerModels.Snapshot source, Predicate<PlayerModels.Channel> keep) {
        this.page = page;
        this.keep = keep;
        String kind = HomeCatalogue.section(page);
        for (PlayerModels.Channel item : source.channels) {
            if (kind.equals(item.kind) && keep.test(item)) items.add(item);
        }
        contentLoaded = !source.startupOnly;
    }

    /** Items of one group key ("All groups" for every item) whose text contains the query. */
    List<PlayerModels.Channel> filter(String group, String query) {
        SearchLibraryPredicate matches = new SearchLibraryPredicate(query);
        List<PlayerModels.Channel> result = new ArrayList<>();
        for (PlayerModels.Channel item : items) {
            // One item's own keys: its provider group, and the UK or Brazil key it falls under.
            if (("All groups".equals(group)
                    || CataloguePresentation.groups(Collections.singletonList(item), true).contains(group))
                    && matches.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Drops the items its test now rejects, such as a channel hidden since it was built. */
    synchronized void refresh() {
        if (items.removeIf(keep.negate())) titles = null;
    }

    /** One entry per title (versions of a film collapsed); worked out once, for artwork warm-up. */
    synchronized List<PlayerModels.Channel> titles() {
        if (titles == null) titles = "Movies".equals(page) ? CataloguePresentation.filmTitles(items) : items;
        return titles;
    }
}
