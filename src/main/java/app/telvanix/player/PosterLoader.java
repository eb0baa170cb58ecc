/*
 * Shows artwork bitmaps in ImageViews using three sources in order: a memory LRU cache, an on-disk
 * ArtworkDiskCache, and a network download. load tags the view with a cache key and either shows a
 * memory hit at once or joins or creates the waiting list for that key. A new list starts a
 * Request on the single-thread disk pool. On a disk miss, the Request hops to the main thread and
 * re-queues itself on the two-thread network pool. Results and failure callbacks reach only views
 * whose tag still equals the key. The waiting and failures maps have no locking; apart from load,
 * clearPending and close, they are used only inside runnables posted to the main Handler.
 */
package app.telvanix.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

final class PosterLoader {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger loaded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger diskHits = new AtomicInteger();
    private final AtomicInteger networkLoads = new AtomicInteger();
    private final AtomicInteger warmed = new AtomicInteger();
    private volatile boolean closed;
    private volatile String lastFailure = "NONE";
    /**
     * An access-ordered map capped at 256 URLs. It holds the time of each URL's last failed
     * download, and readArtwork refuses that URL for 60 seconds afterwards.
     */
    private final Map<String, Long> failedUrls = Collections.synchronizedMap(new LinkedHashMap<String, Long>(16, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) { return size() > 256; }
    });
    /**
     * Keys are held weakly, so views that are no longer referenced drop out. Each entry also
     * records the key its callback was registered for.
     */
    private final WeakHashMap<ImageView, Failure> failures = new WeakHashMap<>();
    /**
     * Holds one list of views per key that is in flight. The list object itself also identifies
     * the Request that owns the key: a request whose list was replaced or removed delivers
     * nothing.
     */
    private final Map<String, List<WeakReference<ImageView>>> waiting = new HashMap<>();
    /**
     * The 4 MiB limit is counted in bitmap allocation bytes, not in entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Network loads use two threads with a queue of 32. Disk reads use one thread with a queue of
     * 64.
     */
    private final ThreadPoolExecutor pool = executor(2, 32);
    private final ThreadPoolExecutor diskPool = executor(1, 64);
    private volatile ArtworkDiskCache disk;

    private static final class Failure {
        final String key;
        final Consumer<ImageView> callback;
        Failure(String key, Consumer<ImageView> callback) {
            this.key = key;
            this.callback = callback;
        }
    }

    /**
     * When the queue is full, the rejection handler drops the oldest queued task instead of the
     * new one. If the dropped task is a Request, its views get failure callbacks. The new task is
     * then resubmitted unless the pool is shutting down.
     */
    private ThreadPoolExecutor executor(int size, int capacity) {
        return new ThreadPoolExecutor(size, size, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<>(capacity),
            (runnable, executor) -> {
                Runnable dropped = executor.getQueue().poll();
                if (dropped instanceof Request) {
                    Request request = (Request) dropped;
                    main.post(() -> {
                        // Views fail only if the dropped request still owns its key. A newer
                        // request for the same key therefore keeps its views.
                        List<WeakReference<ImageView>> completed = takeCompletedTargets(waiting, request.key, request.targets);
                        if (completed != null) for (WeakReference<ImageView> reference : completed) {
                            ImageView image = reference.get();
                            if (image != null) notifyFailure(image, request.key);
                        }
                    });
                }
                if (!executor.isShutdown()) executor.execute(runnable);
            });
    }

    /**
     * Until this is called, disk is null. Disk lookups then miss, downloads are not stored, and
     * warm does nothing.
     */
    void configure(File cacheDirectory) {
        disk = new ArtworkDiskCache(cacheDirectory, 128L * 1024 * 1024, 2L * 1024 * 1024,
            30L * 24 * 60 * 60 * 1000, System::currentTimeMillis);
    }

    /**
     * The logo URL is part of the key, so changing a channel's logo yields a new key instead of
     * reusing the old bitmap.
     */
    static String channelKey(PlayerModels.Channel channel) {
        return "channel|" + channel.playlistId + "|" + channel.kind + "|" + channel.id + "|"
            + channel.providerId + "|" + channel.logo;
    }

    void load(ImageView view, String url) {
        load(view, url, null);
    }

    void load(ImageView view, String url, Consumer<ImageView> onFail) {
        load(view, url, "url|" + url, onFail);
    }

    void loadChannel(PlayerModels.Channel channel, ImageView view, Consumer<ImageView> onFail) {
        load(view, channel.logo, channelKey(channel), onFail);
    }

    void loadChannelPoster(PlayerModels.Channel channel, ImageView view, String poster) {
        load(view, poster, channelKey(channel), null);
    }

    void loadChannelPoster(PlayerModels.Channel channel, ImageView view, String poster, Consumer<ImageView> onFail) {
        load(view, poster, channelKey(channel), onFail);
    }

    private void load(ImageView view, String url, String key, Consumer<ImageView> onFail) {
        // The tag is set before anything else, so a result still arriving for an earlier key fails
        // the tag check and leaves this view alone.
        view.setTag(key);
        view.setImageDrawable(null);
        if (onFail == null) failures.remove(view);
        else failures.put(view, new Failure(key, onFail));
        if (closed) {
            failures.remove(view);
            return;
        }
        Bitmap cached = cache.get(key);
        if (cached != null) {
            failures.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // A view is added to an in-flight key only once. A view reused for another key stays in
        // the old list, where the tag check skips it.
        List<WeakReference<ImageView>> watchers = waiting.get(key);
        if (watchers != null) {
            for (WeakReference<ImageView> existing : watchers) if (existing.get() == view) return;
            watchers.add(new WeakReference<>(view));
            return;
        }
        List<WeakReference<ImageView>> created = new ArrayList<>();
        created.add(new WeakReference<>(view));
        waiting.put(key, created);
        diskPool.execute(new Request(url, key, created));
    }

    /**
     * The callback is posted again instead of run directly. When it runs, it checks that the same
     * Failure object and tag are still in place, so a newer load of that view, even for the same
     * key, does not receive an older failure.
     */
    private void notifyFailure(ImageView view, String key) {
        Failure failure = failures.get(view);
        if (failure == null || !Objects.equals(key, failure.key)) return;
        WeakReference<ImageView> reference = new WeakReference<>(view);
        main.post(() -> {
            ImageView current = reference.get();
            if (current == null || failures.get(current) != failure || !Objects.equals(key, current.getTag())) return;
            failures.remove(current);
            failure.callback.accept(current);
        });
    }

    /**
     * Compares lists by identity. The map entry is removed and returned only when it is still this
     * exact list; otherwise the result is null and nothing is delivered.
     */
    static <T> List<T> takeCompletedTargets(Map<String, List<T>> waiting, String key, List<T> completed) {
        if (waiting.get(key) != completed) return null;
        return waiting.remove(key);
    }

    private final class Request implements Runnable {
        final String url;
        final String key;
        final List<WeakReference<ImageView>> targets;
        /**
         * Set on the main thread just before this same Request is re-queued on the network pool.
         * The second run then skips the disk-only stage.
         */
        boolean networkStage;
        Request(String url, String key, List<WeakReference<ImageView>> targets) {
            this.url = url;
            this.key = key;
            this.targets = targets;
        }

        @Override public void run() {
            Bitmap bitmap = null;
            try {
                if (closed) return;
                if (!networkStage) {
                    bitmap = readCachedArtwork(key);
                    if (bitmap == null) {
                        main.post(() -> {
                            // The request moves to the network only if loading is still open and
                            // no clearPending, close or dropped-task handler has removed its list
                            // in the meantime.
                            if (!closed && waiting.get(key) == targets) {
                                networkStage = true;
                                pool.execute(this);
                            }
                        });
                        return;
                    }
                } else {
                    bitmap = readArtwork(url, key);
                }
                if (!closed) cache.put(key, bitmap);
                loaded.incrementAndGet();
            } catch (Exception exception) {
                // Any exception ends this stage with a null bitmap, which becomes a failure
                // callback for every view still tagged with the key.
                lastFailure = ArtworkDiagnostics.failureKind(exception);
                failed.incrementAndGet();
            }
            Bitmap result = bitmap;
            main.post(() -> {
                List<WeakReference<ImageView>> completed = takeCompletedTargets(waiting, key, targets);
                if (completed == null) return;
                for (WeakReference<ImageView> reference : completed) {
                    ImageView view = reference.get();
                    if (view != null && Objects.equals(key, view.getTag())) {
                        if (result == null) notifyFailure(view, key);
                        else {
                            failures.remove(view);
                            view.setImageBitmap(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Bounds are read first, and then the image is sampled down by powers of two until it fits
     * 512x768. For example, 2000x3000 tries scale 1, then 2 (1000x1500), then 4 (500x750), which
     * fits, so the image decodes at about 500x750.
     */
    private static Bitmap decode(byte[] bytes) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth < 1 || options.outHeight < 1) throw new IOException("Invalid artwork");
        int scale = 1;
        while (options.outWidth / scale > 512 || options.outHeight / scale > 768) scale *= 2;
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("Invalid artwork");
        return bitmap;
    }

    /**
     * A disk entry that fails to decode is deleted, so the next network stage downloads the image
     * again instead of failing on the same bytes.
     */
    private Bitmap readCachedArtwork(String key) {
        ArtworkDiskCache diskCache = disk;
        byte[] bytes = diskCache == null ? null : diskCache.get(key);
        if (bytes == null) return null;
        try {
            Bitmap bitmap = decode(bytes);
            diskHits.incrementAndGet();
            return bitmap;
        } catch (IOException corrupt) {
            diskCache.remove(key);
            return null;
        }
    }

    private Bitmap readArtwork(String url, String key) throws IOException {
        // Checks the disk again because warm and network requests may store this key between the
        // disk stage and this call.
        Bitmap cached = readCachedArtwork(key);
        if (cached != null) return cached;
        ArtworkDiskCache diskCache = disk;
        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Artwork load stopped");
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) throw new IOException("Invalid URL");
        // The 60-second wait is counted from the last real download failure. A refusal here is
        // thrown before the try block, so it does not reset the failure time.
        Long failedAt = failedUrls.get(url);
        if (failedAt != null && System.currentTimeMillis() - failedAt < 60000L) {
            throw new IOException("Artwork temporarily unavailable");
        }
        networkLoads.incrementAndGet();
        try (InputStream input = ProviderClient.openArtwork(url);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (closed || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Artwork load stopped");
                }
                // The check runs before the bytes are appended, so a download stops as soon as it
                // would exceed 2 MiB.
                if (output.size() + read > 2 * 1024 * 1024) throw new IOException("Artwork too large");
                output.write(buffer, 0, read);
            }
            byte[] bytes = output.toByteArray();
            Bitmap bitmap = decode(bytes);
            // The raw downloaded bytes are stored, not the bitmap, so a later disk read decodes
            // and samples them again.
            if (!closed && diskCache != null) diskCache.put(key, bytes);
            return bitmap;
        } catch (IOException exception) {
            // Every failure in download or decode marks the URL, including stops caused by close
            // or thread interruption.
            failedUrls.put(url, System.currentTimeMillis());
            throw exception;
        }
    }

    /**
     * Fetches the channel logo into the disk cache only. For a vod channel whose logo fails, it
     * falls back to the poster from movieDetails and stores it under the same channel key. All
     * failures are swallowed.
     */
    void warm(PlayerModels.Channel channel, Function<PlayerModels.Channel, PlayerModels.VodDetails> movieDetails) {
        String key = channelKey(channel);
        ArtworkDiskCache diskCache = disk;
        if (closed || diskCache == null || diskCache.contains(key)) return;
        Bitmap bitmap = null;
        try {
            try {
                bitmap = readArtwork(channel.logo, key);
            } catch (IOException logoFailure) {
                if (!"vod".equals(channel.kind) || closed || Thread.currentThread().isInterrupted()) return;
                PlayerModels.VodDetails details = movieDetails.apply(channel);
                if (details == null || details.poster == null || details.poster.isEmpty()) return;
                bitmap = readArtwork(details.poster, key);
            }
            if (bitmap != null) warmed.incrementAndGet();
        } catch (IOException ignored) {
        } catch (RuntimeException ignored) {
        } finally {
            // Warming only fills the disk cache; the decoded bitmap is not kept.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Only queued tasks are removed. Running requests finish, find no waiting list, and deliver
     * nothing. Dropped views get no failure callback.
     */
    void clearPending() {
        diskPool.getQueue().clear();
        pool.getQueue().clear();
        waiting.clear();
        failures.clear();
    }

    String metrics() {
        return "loaded=" + loaded.get() + ", failed=" + failed.get()
            + ", diskHits=" + diskHits.get() + ", networkLoads=" + networkLoads.get()
            + ", warmed=" + warmed.get()
            + ", active=" + pool.getActiveCount() + ", queued=" + pool.getQueue().size()
            + ", lastFailure=" + lastFailure;
    }

    /**
     * closed stops stage hops and cache writes, and shutdownNow interrupts running tasks, which
     * the download loop checks. Removing the Handler callbacks discards any pending deliveries and
     * failure callbacks.
     */
    void close() {
        closed = true;
        diskPool.shutdownNow();
        pool.shutdownNow();
        waiting.clear();
        failures.clear();
        main.removeCallbacksAndMessages(null);
        cache.evictAll();
    }
}
