package app.telvanix.player;

import java.util.function.Consumer;

/**
 * Page and generation are fixed at creation, so the callback reports the values from when the load
 * started, not later ones.
 */
public final class BrowseCatalogueConsumer implements Consumer {
    public final MainActivity activity;
    public final String page;
    public final int generation;

    public BrowseCatalogueConsumer(MainActivity activity, String page, int generation) {
        this.activity = activity;
        this.page = page;
        this.generation = generation;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onBrowseCatalogue(this.activity, this.page, this.generation, (BrowseCatalogue) obj);
    }
}
