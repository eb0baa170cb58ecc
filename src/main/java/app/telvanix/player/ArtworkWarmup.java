/*
 * Passes channels one at a time to a warming callback on a single low-priority worker thread. A
 * generation counter lets a new start or cancel make any earlier run stop. The active flag pauses
 * a run without ending it, and close ends all runs for good. plan interleaves the three catalogue
 * lists so that every kind gets warmed early.
 */
package app.telvanix.player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

final class ArtworkWarmup implements AutoCloseable {
    /** Maximum number of items taken from each list by {@link #plan}. */
    static final int PER_KIND = 300;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "telvanix-artwork-warmup");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Each run captures the value current when it started and stops as soon as this counter moves.
     */
    private int generation;
    private boolean active;
    private boolean closed;
    private Future<?> pending;

    synchronized void setActive(boolean active) {
        this.active = active;
        // Wakes a run waiting in start's loop so it can resume or recheck its exit conditions.
        notifyAll();
    }

    synchronized void cancel() {
        generation++;
        // Future.cancel(true) interrupts the worker, which breaks a run out of wait or sleep.
        // notifyAll wakes a run that is blocked waiting for the active flag.
        if (pending != null) pending.cancel(true);
        pending = null;
        notifyAll();
    }

    /**
     * Passes each ranked item to the consumer in order on the worker thread,
     * waiting while inactive and pausing briefly between items.
     */
    synchronized void start(List<PlayerModels.Channel> ranked,
                            Consumer<PlayerModels.Channel> warm) {
        if (closed) return;
        // Supersedes any earlier run before capturing the generation, so only the newest run
        // passes the generation checks.
        cancel();
        int current = generation;
        pending = worker.submit(() -> {
            try {
                for (PlayerModels.Channel item : ranked) {
                    // The lambda's this is the ArtworkWarmup instance, so this lock is the same
                    // monitor that setActive, cancel and close use. wait releases it while paused.
                    synchronized (this) {
                        while (!active && !closed && current == generation) {
                            wait();
                        }
                        if (closed || current != generation
                                || Thread.currentThread().isInterrupted()) return;
                    }
                    // Called outside the lock, so setActive, cancel and close are not blocked
                    // while an item is being warmed.
                    warm.accept(item);
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException ignored) {
            }
        });
    }

    /** Round-robin rank across the three lists. */
    static List<PlayerModels.Channel> plan(List<PlayerModels.Channel> live,
                                           List<PlayerModels.Channel> films,
                                           List<PlayerModels.Channel> series) {
        // For example, live [L0, L1], films [F0] and an empty series list give L0, F0, L1. The
        // result holds at most three times PER_KIND items.
        List<PlayerModels.Channel> ranked = new ArrayList<>();
        for (int index = 0; index < PER_KIND; index++) {
            if (index < live.size()) ranked.add(live.get(index));
            if (index < films.size()) ranked.add(films.get(index));
            if (index < series.size()) ranked.add(series.get(index));
        }
        return ranked;
    }

    @Override
    public synchronized void close() {
        // closed is set before the wake-up, so a waiting run sees it and exits instead of waiting
        // again.
        closed = true;
        notifyAll();
        cancel();
        // Interrupts the worker thread. Later start calls return at once because closed is set.
        worker.shutdownNow();
    }
}
