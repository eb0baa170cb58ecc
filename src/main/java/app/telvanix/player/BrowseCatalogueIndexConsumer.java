package app.telvanix.player;

import java.util.function.Consumer;

/**
 * The generation is fixed at creation. The catalogue arrives later and is passed on with that
 * generation.
 */
public final class BrowseCatalogueIndexConsumer implements Consumer {
    public final MainActivity activity;
    public final int generation;

    public BrowseCatalogueIndexConsumer(MainActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onBrowseCatalogueAt(this.activity, this.generation, (BrowseCatalogue) obj);
    }
}
