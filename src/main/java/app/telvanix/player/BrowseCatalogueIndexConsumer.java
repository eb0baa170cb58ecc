package app.telvanix.player;

import java.util.function.Consumer;

/**
 * The index is fixed at creation. The catalogue arrives later and is passed on with that index.
 */
public final class BrowseCatalogueIndexConsumer implements Consumer {
    public final MainActivity activity;
    public final int index;

    public BrowseCatalogueIndexConsumer(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onBrowseCatalogueAt(this.activity, this.index, (BrowseCatalogue) obj);
    }
}
