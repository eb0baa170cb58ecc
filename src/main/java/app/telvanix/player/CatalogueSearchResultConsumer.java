/*
 * Holds a search request's context: an index, the query, its terms, a delay in milliseconds and
 * two consumer callbacks. When a catalogue search result arrives, it hands all of these with the
 * result to MainActivity.onCatalogueSearchResult.
 */
package app.telvanix.player;

import java.util.function.Consumer;

public final class CatalogueSearchResultConsumer implements Consumer {
    public final MainActivity activity;
    public final long delayMillis;
    public final int index;
    public final Consumer onEmpty;
    public final Consumer onFound;
    public final String query;
    public final String[] terms;

    /**
     * The parameter order differs from the order used in accept. onFound and onEmpty are both
     * Consumers, so swapping them compiles.
     */
    public CatalogueSearchResultConsumer(MainActivity activity, int index, String query, Consumer onFound, long delayMillis, Consumer onEmpty, String[] terms) {
        this.activity = activity;
        this.index = index;
        this.query = query;
        this.onFound = onFound;
        this.delayMillis = delayMillis;
        this.onEmpty = onEmpty;
        this.terms = terms;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onCatalogueSearchResult(this.activity, this.index, this.query, this.onFound, this.delayMillis, this.onEmpty, this.terms, (CatalogueSearch.Result) obj);
    }
}
