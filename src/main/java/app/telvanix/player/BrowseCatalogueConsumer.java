package app.telvanix.player;

import java.util.function.Consumer;

/**
 * Title and index are fixed at creation, so the callback reports the values from when the load
 * started, not later ones.
 */
public final class BrowseCatalogueConsumer implements Consumer {
    public final MainActivity activity;
    public final String title;
    public final int index;

    public BrowseCatalogueConsumer(MainActivity activity, String title, int index) {
        this.activity = activity;
        this.title = title;
        this.index = index;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onBrowseCatalogue(this.activity, this.title, this.index, (BrowseCatalogue) obj);
    }
}
