/*
 * Adapts MainActivity.prepareTitles to a raw Consumer by casting each accepted object to
 * BrowseCatalogue.
 */
package app.telvanix.player;

import java.util.function.Consumer;

/**
 * Passes each BrowseCatalogue to MainActivity.prepareTitles.
 */
public final class CatalogueTitlesConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        MainActivity.prepareTitles((BrowseCatalogue) obj);
    }
}
