/*
 * Raw Predicate that keeps a query and tests each channel against it with
 * MainActivity.matchesCatalogueQuery.
 */
package app.telvanix.player;

import java.util.function.Predicate;

public final class SearchLibraryPredicate implements Predicate {
    public final String query;

    public SearchLibraryPredicate(String query) {
        this.query = query;
    }

    @Override
    public final boolean test(Object obj) {
        return MainActivity.matchesCatalogueQuery(this.query, (PlayerModels.Channel) obj);
    }
}
