/*
 * Queues poster lookups by channel id and shares one request among all views waiting for the same
 * channel, running at most two provider loads at a time. request prunes dead targets, answers from
 * the poster cache and skips ids that already failed. Otherwise it joins or creates a queued
 * request and calls pump, which starts loads up to the active limit. Each completion caches a
 * poster or a failure, shows the poster to targets still valid, and pumps again. clear advances a
 * generation counter, so loads started before it finish without caching or painting anything.
 */
package app.telvanix.player;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Lazy, deduplicated film artwork lookup for provider entries that expose no usable poster or logo.
 * View recycling is handled by the requester through Target.valid(); stale network results therefore
 * cannot paint themselves into a row that has since been rebound.
 */
final class FilmArtworkResolver {
    interface Metadata { void load(PlayerModels.Channel channel, Consumer<PlayerModels.VodDetails> callback); }

    interface Target { boolean valid(); void show(String url); }

    private static final int ACTIVE_LIMIT = 2;
    private static final int QUEUE_LIMIT = 32;

    private final Metadata metadata;
    private final Map<String, Request> pending = new LinkedHashMap<>();
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * Both caches drop their least recently used id once they pass 96 posters or 256 failures.
     */
    private final Map<String, String> posters = boundedCache(96);
    private final Map<String, Boolean> failures = boundedCache(256);
    private int active;
    /**
     * Stamped onto each request; a completion whose stamp differs from this value belongs to a
     * load started before the last clear.
     */
    private long generation;
    /**
     * Stops re-entry: a load that calls back synchronously runs complete, whose pump returns at
     * once, while the outer loop keeps going.
     */
    private boolean pumping;

    FilmArtworkResolver(Metadata metadata) { this.metadata = metadata; }

    void request(PlayerModels.Channel channel, Target target) {
        prune();
        // A request that is ignored still pumps, so queued work can start after the pruning above.
        if (channel == null || channel.id == null || channel.id.isEmpty()
                || target == null || !target.valid()) {
            pump();
            return;
        }
        String cached = posters.get(channel.id);
        if (cached != null) {
            target.show(cached);
            return;
        }
        if (failures.get(channel.id) != null) return;
        Request request = pending.get(channel.id);
        if (request == null) {
            // With 32 requests waiting, the oldest queued one is dropped with its targets. Loads
            // already running are no longer in the queue and are not affected.
            if (queue.size() >= QUEUE_LIMIT) {
                Request evicted = queue.removeFirst();
                // The two-argument remove deletes the mapping only while it still points at this
                // same request.
                pending.remove(evicted.id, evicted);
                evicted.targets.clear();
            }
            request = new Request(channel, generation);
            pending.put(request.id, request);
            queue.addLast(request);
        }
        // The same target is never added twice.
        if (!request.targets.contains(target)) request.targets.add(target);
        pump();
    }

    String cachedPoster(String channelId) { return posters.get(channelId); }

    void clear() {
        generation++;
        for (Request request : pending.values()) request.targets.clear();
        pending.clear();
        queue.clear();
        posters.clear();
        failures.clear();
    }

    private void prune() {
        for (Request request : pending.values()) request.targets.removeIf(target -> !target.valid());
        Iterator<Request> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Request request = iterator.next();
            // Invalid targets are pruned above. Here only requests with no interested view
            // are abandoned; the in-flight request itself is not one of them.
            if (request.targets.isEmpty()) {
                iterator.remove();
                pending.remove(request.id, request);
            }
        }
    }

    private void pump() {
        if (pumping) return;
        pumping = true;
        try {
            prune();
            while (active < ACTIVE_LIMIT && !queue.isEmpty()) {
                Request request = queue.removeFirst();
                request.targets.removeIf(target -> !target.valid());
                if (request.targets.isEmpty()) {
                    // Do not start a provider request after all views that cared have left. Clearing
                    // the pending id also lets the channel be requested again if a view returns.
                    pending.remove(request.id, request);
                    continue;
                }
                active++;
                // A load that throws is completed at once with no details, which records the id as
                // failed.
                try {
                    metadata.load(request.channel, details -> complete(request, details));
                } catch (RuntimeException exception) {
                    complete(request, null);
                }
            }
        } finally {
            pumping = false;
        }
    }

    private void complete(Request request, PlayerModels.VodDetails details) {
        // completed turns a second callback for the same request into a no-op, so active is never
        // decremented twice.
        if (request.completed) return;
        request.completed = true;
        active--;
        if (request.generation != generation) {
            request.targets.clear();
            pump();
            return;
        }
        pending.remove(request.id, request);
        String poster = posterUrl(details);
        // A missing or unusable poster is cached as a failure, so the id is not requested again
        // until clear or until it is evicted from the failure cache.
        if (poster == null) failures.put(request.id, Boolean.TRUE);
        else posters.put(request.id, poster);
        // Targets are copied and cleared before any show call, and pump runs in finally, so a
        // throwing target still lets queued work go on.
        List<Target> targets = new ArrayList<>(request.targets);
        request.targets.clear();
        try {
            if (poster != null) {
                for (Target target : targets) {
                    if (request.generation == generation && target.valid()) target.show(poster);
                }
            }
        } finally {
            pump();
        }
    }

    private static String posterUrl(PlayerModels.VodDetails details) {
        if (details == null || details.poster == null) return null;
        String value = details.poster.trim();
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (uri.getHost() == null || (!"http".equalsIgnoreCase(scheme)
                    && !"https".equalsIgnoreCase(scheme))) return null;
            return scheme.toLowerCase(Locale.ROOT) + value.substring(scheme.length());
        } catch (URISyntaxException exception) {
            return null;
        }
    }

    /**
     * The true flag orders entries by access, so get refreshes an id just as put does.
     */
    private static <V> Map<String, V> boundedCache(int limit) {
        return new LinkedHashMap<String, V>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
                return size() > limit;
            }
        };
    }

    static final class Request {
        final String id;
        final long generation;
        final PlayerModels.Channel channel;
        final List<Target> targets = new ArrayList<>();
        boolean completed;

        Request(PlayerModels.Channel channel, long generation) {
            this.channel = channel;
            this.id = channel.id;
            this.generation = generation;
        }
    }
}
