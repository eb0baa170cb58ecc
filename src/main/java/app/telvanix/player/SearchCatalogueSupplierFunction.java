/*
 * Fixes a catalogue search's inputs at creation: the channel list, the query, the lookup map and
 * the exactMatch and includeHidden flags. When applied to a BooleanSupplier, it runs
 * MainActivity.searchCatalogueTask with all of them. The supplier is the only input not fixed at
 * creation.
 */
package app.telvanix.player;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public final class SearchCatalogueSupplierFunction implements Function {
    public final List channels;
    public final boolean exactMatch;
    public final boolean includeHidden;
    public final Map lookup;
    public final String query;

    /**
     * exactMatch and includeHidden are both booleans, so swapping them compiles.
     */
    public SearchCatalogueSupplierFunction(boolean exactMatch, List channels, String query, Map lookup, boolean includeHidden) {
        this.exactMatch = exactMatch;
        this.channels = channels;
        this.query = query;
        this.lookup = lookup;
        this.includeHidden = includeHidden;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.searchCatalogueTask(this.exactMatch, this.channels, this.query, this.lookup, this.includeHidden, (BooleanSupplier) obj);
    }
}
