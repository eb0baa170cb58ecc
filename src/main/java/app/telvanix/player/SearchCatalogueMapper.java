/*
 * Raw Function that maps each channel via MainActivity.searchName, using the lookup map held since
 * construction.
 */
package app.telvanix.player;

import java.util.Map;
import java.util.function.Function;

public final class SearchCatalogueMapper implements Function {
    public final Map lookup;

    public SearchCatalogueMapper(Map lookup) {
        this.lookup = lookup;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.searchName(this.lookup, (PlayerModels.Channel) obj);
    }
}
