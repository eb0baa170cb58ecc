/*
 * Filters catalogue channels by a query. filterTitles ranks title matches, and filter does a plain
 * substring search over title, group and description. Both poll the cancelled supplier on every
 * item. Latest runs such filter jobs one at a time on a worker executor and keeps only the newest
 * queued request. It delivers a result on the return executor only if no newer submit or cancel
 * has happened meanwhile.
 */
package app.telvanix.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Catalogue filtering. Each filter returns a new list, or null once cancelled.
 */
final class CatalogueSearch {
    static List<PlayerModels.Channel> filterTitles(List<PlayerModels.Channel> source,
                                                  String query,
                                                  Function<PlayerModels.Channel, String> fallbackTitle,
                                                  boolean movies,
                                                  BooleanSupplier cancelled) {
        // The UK locale keeps case folding the same whatever the device's default locale is.
        String needle = query.trim().toLowerCase(Locale.UK);
        List<PlayerModels.Channel> matches = new ArrayList<>();
        // Keyed by object identity, so each item keeps its own score whatever Channel.equals does.
        Map<PlayerModels.Channel, Integer> rank = new IdentityHashMap<>();
        for (PlayerModels.Channel item : source) {
            if (cancelled.getAsBoolean()) return null;
            String name = CataloguePresentation
                    .displayTitle(item, fallbackTitle.apply(item))
                    .toLowerCase(Locale.UK);
            // Scores 0 for an exact title, 1 for a prefix and 2 for a substring. For example, with
            // "star", the titles "star", "stardust" and "lone star" score 0, 1 and 2, and "moon"
            // is dropped. An empty query keeps every item.
            int score = needle.isEmpty() ? 2 : name.equals(needle) ? 0
                    : name.startsWith(needle) ? 1
                    : name.contains(needle) ? 2 : -1;
            if (score >= 0) {
                matches.add(item);
                rank.put(item, score);
            }
        }
        if (cancelled.getAsBoolean()) return null;
        if (movies) matches = CataloguePresentation.filmTitles(matches);
        if (!needle.isEmpty()) {
            // List.sort is stable, so items with the same score keep their earlier order. An empty
            // query skips sorting entirely.
            matches.sort(Comparator.comparingInt(item -> rank.get(item)));
        }
        return cancelled.getAsBoolean() ? null : matches;
    }

    static List<PlayerModels.Channel> filter(List<PlayerModels.Channel> source,
                                             String query,
                                             Map<String, String> overrides,
                                             boolean movies,
                                             BooleanSupplier cancelled) {
        String needle = query.trim().toLowerCase(Locale.UK);
        List<PlayerModels.Channel> matches = new ArrayList<>();
        for (PlayerModels.Channel item : source) {
            if (cancelled.getAsBoolean()) return null;
            String display = CataloguePresentation.displayTitle(
                    item, overrides.getOrDefault(item.id, item.title));
            // The fields are joined with spaces, so a query can span a boundary, such as the end
            // of a title and the start of the group. An empty query matches every item.
            String haystack = (display + " " + item.group + " "
                    + item.description).toLowerCase(Locale.UK);
            if (haystack.contains(needle)) matches.add(item);
        }
        if (cancelled.getAsBoolean()) return null;
        if (movies) matches = CataloguePresentation.filmTitles(matches);
        return cancelled.getAsBoolean() ? null : matches;
    }

    /** Items of a finished filter, or the failure that ended it. */
    static final class Result {
        final List<PlayerModels.Channel> items;
        final RuntimeException failure;

        Result(List<PlayerModels.Channel> items, RuntimeException failure) {
            this.items = items;
            this.failure = failure;
        }
    }

    /**
     * Runs superseding jobs on the worker executor. A completion is
     * delivered only while it still carries the newest generation.
     */
    static final class Latest {
        private final Executor worker;
        private final Executor returnExecutor;
        /**
         * Volatile because the cancelled check on the worker and the reply check on the return
         * executor read it without taking the lock.
         */
        private volatile long generation;
        /**
         * Holds only the newest request. A request still waiting is replaced by the next submit
         * and never runs.
         */
        private Request pending;
        /**
         * True while a drain task is queued or running, so at most one drain runs at a time.
         */
        private boolean draining;

        Latest(Executor worker, Executor returnExecutor) {
            this.worker = worker;
            this.returnExecutor = returnExecutor;
        }

        synchronized void submit(Function<BooleanSupplier, List<PlayerModels.Channel>> job,
                                 Consumer<Result> completed) {
            // If a drain is already under way, it will pick up this request once its current job
            // finishes.
            pending = new Request(++generation, job, completed);
            if (draining) return;
            draining = true;
            try {
                worker.execute(this::drain);
            } catch (RuntimeException error) {
                draining = false;
                Request failed = pending;
                pending = null;
                reply(failed, new Result(null, error));
            }
        }

        synchronized void cancel() {
            // Makes a running job's cancelled check true and causes any reply already posted to be
            // dropped.
            generation++;
            pending = null;
        }

        private void drain() {
            while (true) {
                Request request;
                synchronized (this) {
                    request = pending;
                    pending = null;
                    // draining is cleared under the same lock that submit uses, so a request
                    // submitted at that moment either gets picked up here or schedules a new
                    // drain.
                    if (request == null) {
                        draining = false;
                        return;
                    }
                }
                BooleanSupplier cancelled = () ->
                        request.generation != generation
                                || Thread.currentThread().isInterrupted();
                // Skips a request that went stale between leaving pending and reaching this line.
                if (cancelled.getAsBoolean()) continue;
                Result result;
                try {
                    result = new Result(request.job.apply(cancelled), null);
                } catch (RuntimeException error) {
                    result = new Result(null, error);
                }
                // Reply only if no later query was submitted and the job produced a result or failure.
                if (!cancelled.getAsBoolean() && (result.items != null || result.failure != null)) {
                    reply(request, result);
                }
            }
        }

        private void reply(Request request, Result result) {
            returnExecutor.execute(() -> {
                // Checks the generation again on the return executor, because a submit or cancel
                // may have happened after the reply was posted.
                if (request.generation == generation) request.done.accept(result);
            });
        }

        private static final class Request {
            final long generation;
            final Function<BooleanSupplier, List<PlayerModels.Channel>> job;
            final Consumer<Result> done;

            Request(long generation,
                    Function<BooleanSupplier, List<PlayerModels.Channel>> job,
                    Consumer<Result> done) {
                this.generation = generation;
                this.job = job;
                this.done = done;
            }
        }
    }
}
