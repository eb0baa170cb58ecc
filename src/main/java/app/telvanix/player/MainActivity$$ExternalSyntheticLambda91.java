package app.telvanix.player;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Passes each BrowseCatalogue to MainActivity._lambda$prepareArtworkCatalogues$81; andThen uses
 * the shared default chaining.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda91 implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity._lambda$prepareArtworkCatalogues$81((BrowseCatalogue) obj);
    }

    @Override // java.util.function.Consumer
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
