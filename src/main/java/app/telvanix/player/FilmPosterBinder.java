/*
 * Loads row and detail posters through PosterLoader and falls back to FilmArtworkResolver for
 * entries of kind vod. Every bind stores a fresh token object for the view. A resolver target is
 * valid only while that token is still the view's current one and the screen and view are visible,
 * so rebinding a row makes older targets stale. Other kinds load only the channel image. vod
 * entries use a cached resolver poster when there is one, otherwise the loader chain, whose
 * callback may ask the resolver.
 */
package app.telvanix.player;

import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Couples a recycled row's stable channel binding to its poster load and metadata callback.
 * This closes the race in which provider metadata for an old row arrives after the row is rebound.
 */
final class FilmPosterBinder {
    private final PosterLoader posters;
    private final FilmArtworkResolver resolver;
    /**
     * Weak keys let a collected view drop its token without an explicit unbind.
     */
    private final WeakHashMap<ImageView, Object> bindings = new WeakHashMap<>();

    FilmPosterBinder(PosterLoader posters, FilmArtworkResolver.Metadata metadata) {
        this.posters = posters;
        this.resolver = new FilmArtworkResolver(metadata);
    }

    void load(PlayerModels.Channel channel, ImageView view, BooleanSupplier screenActive) {
        bind(channel, view, screenActive, "vod".equals(channel.kind), null);
    }

    /**
     * Detail screens try the given provider poster first, then the channel logo, and only then
     * provider metadata through the loader callbacks.
     */
    void loadDetails(PlayerModels.Channel channel, ImageView view, String providerPoster,
            BooleanSupplier screenActive) {
        bind(channel, view, screenActive, true, providerPoster);
    }

    private void bind(PlayerModels.Channel channel, ImageView view, BooleanSupplier screenActive,
            boolean resolveVodPoster, String providerPoster) {
        // Compared by identity in valid(): the next bind for this view replaces this object, which
        // invalidates targets made here.
        Object binding = new Object();
        bindings.put(view, binding);
        if (!resolveVodPoster) {
            posters.loadChannel(channel, view, null);
            return;
        }
        String cached = resolver.cachedPoster(channel.id);
        if (cached != null) {
            posters.loadChannelPoster(channel, view, cached);
            return;
        }
        // The target holds the view weakly, so queued resolver requests do not keep a discarded
        // row alive.
        WeakReference<ImageView> reference = new WeakReference<>(view);
        FilmArtworkResolver.Target target = new FilmArtworkResolver.Target() {
            @Override
            public boolean valid() {
                ImageView current = reference.get();
                return current != null && bindings.get(current) == binding
                        && screenActive.getAsBoolean() && current.isAttachedToWindow()
                        && current.isShown();
            }

            @Override
            public void show(String poster) {
                ImageView current = reference.get();
                if (current != null && valid()) posters.loadChannelPoster(channel, current, poster);
            }
        };
        // Passed to the loader as a callback; it reaches the resolver only while the binding is
        // still current.
        Consumer<ImageView> tryMetadata = v -> {
            if (target.valid()) resolver.request(channel, target);
        };
        // When the provider poster is absent or the same as the logo, it is not loaded separately
        // before the logo.
        if (providerPoster == null || providerPoster.isEmpty()
                || providerPoster.equals(channel.logo)) {
            posters.loadChannel(channel, view, tryMetadata);
            return;
        }
        posters.loadChannelPoster(channel, view, providerPoster, v -> {
            ImageView current = reference.get();
            if (current != null && target.valid()) posters.loadChannel(channel, current, tryMetadata);
        });
    }

    /**
     * Dropping the tokens makes every outstanding target invalid, and the resolver's clear empties
     * its caches and turns loads in flight stale.
     */
    void clear() {
        bindings.clear();
        resolver.clear();
    }
}
