package app.telvanix.player;

import java.util.function.Consumer;

/**
 * Carries query, page and index alongside the result callback, so each result arrives with its
 * full request context.
 */
public final class CatalogueSearchConsumer implements Consumer {
    public final MainActivity activity;
    public final String page;
    public final int index;
    public final Consumer onResult;
    public final String query;

    /**
     * query and page are both Strings, so swapping them compiles.
     */
    public CatalogueSearchConsumer(MainActivity activity, int index, String query, String page, Consumer onResult) {
        this.activity = activity;
        this.index = index;
        this.query = query;
        this.page = page;
        this.onResult = onResult;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onCatalogueSearch(this.activity, this.index, this.query, this.page, this.onResult, (CatalogueSearch.Result) obj);
    }
}
