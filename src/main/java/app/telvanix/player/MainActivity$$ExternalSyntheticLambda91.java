package app.telvanix.player;

import java.util.function.Consumer;

/**
 * Passes each BrowseCatalogue to MainActivity._lambda$prepareArtworkCatalogues$81.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda91 implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity._lambda$prepareArtworkCatalogues$81((BrowseCatalogue) obj);
    }
}
