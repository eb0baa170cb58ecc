/*
 * Raw Function that maps each channel through MainActivity.catalogueSearchName, using the lookup
 * map captured at construction.
 */
package app.telvanix.player;

import java.util.Map;
import java.util.function.Function;

public final class SearchLibraryMapper implements Function {
    public final Map lookup;

    public SearchLibraryMapper(Map lookup) {
        this.lookup = lookup;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.catalogueSearchName(this.lookup, (PlayerModels.Channel) obj);
    }
}
