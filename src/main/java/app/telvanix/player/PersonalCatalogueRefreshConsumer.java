/*
 * Stateless Consumer that passes each delivered BrowseCatalogue to the static
 * MainActivity.refreshCatalogue.
 */
package app.telvanix.player;

import java.util.function.Consumer;

public final class PersonalCatalogueRefreshConsumer implements Consumer {
    public PersonalCatalogueRefreshConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.refreshCatalogue((BrowseCatalogue) obj);
    }
}
