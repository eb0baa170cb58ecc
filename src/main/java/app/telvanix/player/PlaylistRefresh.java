/*
 * Runs a refresh over several playlists one after another and reports progress snapshots for
 * display. The constructor builds a step plan for each playlist and adds up the previous durations
 * into one overall time estimate. run hands each playlist to a Refresher with a Progress callback;
 * the callback moves the current stage forward and records when live channels are saved, and any
 * exception becomes a user-facing message. Every mutable progress field is read and written under
 * the instance monitor, so state() can be called from another thread while run is working. A job
 * can be run only once.
 */
package app.telvanix.player;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

/** Small state machine for the bulk playlist refresh. */
public final class PlaylistRefresh {
  /**
   * Order matters here: stage() only advances when the reported step sits later in the playlist's
   * plan than the current one. Each label is the user-facing stage text.
   */
  public enum Step {
    CONNECTING("Connecting to your provider"),
    DOWNLOADING("Downloading your playlist"),
    LIVE("Updating live channels"),
    FILMS("Updating films"),
    SERIES("Updating series"),
    GUIDE("Updating the TV guide"),
    SAVING("Saving your updated library");

    public final String label;

    Step(String label) {
      this.label = label;
    }
  }

  /**
   * Millisecond time source, replaceable through the package-private constructor. The default
   * comes from nanoTime, so its values only mean something as differences.
   */
  interface Clock {
    long millis();
  }

  /**
   * Callback that run hands to the Refresher. NONE ignores every step, and liveReady does nothing
   * unless it is overridden.
   */
  public interface Progress {
    Progress NONE = step -> {};

    void step(Step step);

    default void liveReady(List<PlayerModels.Channel> channels) throws IOException {}
  }

  public interface Refresher {
    void refresh(PlayerModels.Playlist playlist, Progress progress) throws Exception;
  }

  /** Marks a refresh that saved the catalogue but could not update the guide. */
  static final class GuideUnavailable extends IOException {
    /**
     * When a Refresher throws this, run counts the playlist as partly updated and as a guide
     * failure, with its own message, instead of as an ordinary failure.
     */
    GuideUnavailable(IOException cause) {
      super("Catalogue saved with guide unavailable", cause);
    }
  }

  /**
   * Point-in-time copy of the job, built under the job's lock by state(). Lists and maps are
   * wrapped copies, so later changes to the job do not show up in it.
   */
  public static final class State {
    public final int total;
    public final int processed;
    public final int updated;
    public final int failed;
    public final int partial;
    public final int liveReady;
    public final boolean complete;
    public final long firstLiveReadyMillis;
    /** Playlist ids whose channels are safely saved during this active update. */
    public final List<String> readyPlaylistIds;
    /** Whether {@link #playlistName} has already saved its live channels. */
    public final boolean currentLiveReady;
    public final int playlistNumber;
    public final String playlistName;
    public final int stepCount;
    public final int stepNumber;
    public final String stage;
    public final int progressMax;
    public final int progress;
    public final long elapsedMillis;
    public final long remainingMillis;
    public final List<String> failures;
    public final List<String> failureKinds;
    public final Map<String, Long> durations;
    public final Map<String, Long> stageMillis;
    private final int guideFailures;

    private State(PlaylistRefresh job) {
      guideFailures = job.guideFailures;
      total = job.sources.size();
      processed = job.processed;
      updated = job.updated;
      failed = job.failures.size();
      partial = job.partial;
      liveReady = job.liveReadyIds.size();
      complete = job.complete;
      firstLiveReadyMillis = job.firstLiveReadyMillis;
      readyPlaylistIds = Collections.unmodifiableList(new ArrayList<>(job.liveReadyIds));
      // True only while a playlist is active and its id has already been marked as live-ready.
      currentLiveReady =
          job.index >= 0 && job.liveReadyIds.contains(job.sources.get(job.index).id);
      playlistNumber = job.index < 0 ? 0 : Math.min(job.index + 1, total);
      playlistName = job.index < 0 ? "" : PlaylistRefresh.name(job.sources.get(job.index));
      stepCount = job.index < 0 ? 0 : job.plans.get(job.index).size();
      stepNumber = job.stepIndex < 0 ? 0 : job.stepIndex + 1;
      stage = job.step == null ? "Waiting to start" : job.step.label;
      progressMax = Math.max(1, job.totalSteps);
      // Counts all steps of finished playlists plus the steps passed in the current one; the
      // current step itself is not counted. Example: plans of 3 and 6 steps, first done (3),
      // second at step index 2 gives 5 of 9.
      progress =
          complete
              ? progressMax
              : job.finishedSteps + Math.max(0, job.stepIndex);
      // Once the job is complete, elapsed time uses finishedAt, so it stops growing after the run
      // ends.
      elapsedMillis =
          Math.max(0, (complete ? job.finishedAt : job.clock.millis()) - job.startedAt);
      // -1 means no estimate is available. 0 means the estimate has been used up, for example
      // 60000 estimated and 75000 elapsed; timing() reports that case as taking longer than
      // before.
      remainingMillis =
          complete
              ? 0
              : job.estimatedMillis < 0 ? -1 : Math.max(0, job.estimatedMillis - elapsedMillis);
      failures = Collections.unmodifiableList(new ArrayList<>(job.failures));
      failureKinds = Collections.unmodifiableList(new ArrayList<>(job.failureKinds));
      durations = Collections.unmodifiableMap(new LinkedHashMap<>(job.durations));
      stageMillis = Collections.unmodifiableMap(new LinkedHashMap<>(job.stageMillis));
    }

    /**
     * failed counts every failure entry, and that includes partial ones, so failed minus partial
     * is the number of playlists that failed outright. The checks run in order, so the
     * single-playlist guide case wins over the general partial message.
     */
    public String summary() {
      if (total == 0) return "No playlists to refresh";
      if (failed == 0) {
        return updated == 1 ? "Your playlist is up to date" : "All " + updated + " playlists are up to date";
      }
      if (total == 1 && guideFailures == 1) return "Playlist saved. The TV guide could not update.";
      if (partial > 0) {
        if (total == 1) return "Live channels are ready. The remaining update could not finish.";
        return "Live channels saved. "
            + updated + " fully updated, "
            + partial + " partly updated, "
            + (failed - partial) + " failed";
      }
      return updated + " updated, " + failed + " could not be updated";
    }

    /**
     * Durations round up to whole seconds. While running, the second line depends on
     * remainingMillis: unknown, exceeded, or an estimate.
     */
    public String timing() {
      String elapsed = "Elapsed: " + PlaylistRefresh.duration(elapsedMillis);
      if (complete) return "Finished in " + PlaylistRefresh.duration(elapsedMillis);
      if (remainingMillis < 0) return elapsed + "\nTime remaining: measuring this refresh";
      if (remainingMillis == 0) {
        return elapsed + "\nTaking longer than the previous refresh. Still updating.";
      }
      return elapsed + "\nEstimated time left: about " + PlaylistRefresh.duration(remainingMillis);
    }
  }

  /**
   * Copied from the caller. plans, and the index field, line up with this list position by
   * position.
   */
  private final List<PlayerModels.Playlist> sources;
  private final List<List<Step>> plans = new ArrayList<>();
  private final Clock clock;
  private final long startedAt;
  private final int totalSteps;
  private final long estimatedMillis;
  private final List<String> failures = new ArrayList<>();
  private final List<String> failureKinds = new ArrayList<>();
  private final Map<String, Long> durations = new LinkedHashMap<>();
  /**
   * -1 before run reaches the first playlist. stepIndex is -1 while no step of the current
   * playlist has been reported.
   */
  private int index = -1;
  private int stepIndex = -1;
  private int processed;
  private int updated;
  private int guideFailures;
  private int partial;
  private int finishedSteps;
  private Step step;
  private final Set<String> liveReadyIds = new LinkedHashSet<>();
  /**
   * Stays -1 until the first playlist saves live channels; after that it holds the time from job
   * start.
   */
  private long firstLiveReadyMillis = -1;
  private final Map<String, Long> stageMillis = new LinkedHashMap<>();
  /**
   * -1 whenever no stage is being timed; finishStage uses it to avoid counting twice.
   */
  private long stageStartedAt = -1;
  private boolean complete;
  private long finishedAt;
  private boolean started;

  /** {@code estimatedMillis} maps each playlist id to its previous successful refresh duration. */
  public PlaylistRefresh(
      List<PlayerModels.Playlist> playlists, Map<String, Long> estimatedMillis) {
    this(playlists, estimatedMillis, () -> System.nanoTime() / 1_000_000L);
  }

  /**
   * The estimate is known only when the list is non-empty and every playlist has a positive
   * previous duration; a missing or non-positive entry makes it -1. Example: 30000 and 45000 give
   * 75000, but if one is missing the result is -1.
   */
  PlaylistRefresh(
      List<PlayerModels.Playlist> playlists,
      Map<String, Long> estimatedMillis,
      Clock clock) {
    this.sources = new ArrayList<>(playlists);
    this.clock = clock;
    this.startedAt = clock.millis();
    boolean estimateKnown = !playlists.isEmpty();
    int steps = 0;
    long total = 0L;
    for (PlayerModels.Playlist playlist : sources) {
      List<Step> plan = plan(playlist);
      plans.add(plan);
      steps += plan.size();
      long estimate = estimatedMillis.getOrDefault(playlist.id, 0L);
      if (estimate <= 0) estimateKnown = false;
      else total += estimate;
    }
    totalSteps = steps;
    this.estimatedMillis = estimateKnown ? total : -1L;
  }

  public synchronized State state() {
    return new State(this);
  }

  /**
   * started is checked and set under the lock, so a second call throws even if both calls come at
   * once.
   */
  public void run(Refresher refresher) {
    synchronized (this) {
      if (started) throw new IllegalStateException("A refresh job cannot be run twice");
      started = true;
    }
    for (int i = 0; i < sources.size(); i++) {
      PlayerModels.Playlist playlist = sources.get(i);
      long playlistStartedAt = clock.millis();
      // Clears the step left over from the previous playlist before the Refresher reports any new
      // one.
      synchronized (this) {
        index = i;
        stepIndex = -1;
        step = null;
      }
      try {
        refresher.refresh(
            playlist,
            new Progress() {
              @Override
              public void step(Step step) {
                PlaylistRefresh.this.stage(step);
              }

              @Override
              public void liveReady(List<PlayerModels.Channel> channels) {
                PlaylistRefresh.this.markLiveReady(channels);
              }
            });
        // A duration is recorded only on full success. It is kept at least 1 ms, so it never reads
        // as the constructor's "no estimate" value of zero or less.
        synchronized (this) {
          updated++;
          durations.put(playlist.id, Math.max(1L, clock.millis() - playlistStartedAt));
        }
      } catch (GuideUnavailable guideFailure) {
        synchronized (this) {
          guideFailures++;
          partial++;
          failures.add(
              name(playlist)
                  + ": Channels, films and series were saved. "
                  + "Any existing guide listings for those channels were kept. Refresh again to retry the guide.");
          failureKinds.add(
              guideFailure.getCause().getClass().getSimpleName()
                  + " at "
                  + Step.GUIDE.label);
        }
      } catch (Exception failure) {
        // A failure counts as partial only if live channels were saved for this playlist before
        // the exception. The step name records where the failure happened.
        synchronized (this) {
          String currentStep = step == null ? "Starting the update" : step.label;
          boolean liveReady = liveReadyIds.contains(playlist.id);
          if (liveReady) partial++;
          String availability = liveReady ? "Live channels were saved. Other sections keep their previous saved version.\n" : "";
          failures.add(
              name(playlist)
                  + " ("
                  + currentStep
                  + "):\n"
                  + availability
                  + failureReason(failure, liveReady));
          failureKinds.add(
              failure.getClass().getSimpleName()
                  + " at "
                  + currentStep
                  + ": "
                  + failureReason(failure, liveReady));
        }
      }
      // Runs after both success and failure. It closes the stage timer and adds the whole plan to
      // finishedSteps even after a mid-plan failure, so progress reaches progressMax at the end.
      synchronized (this) {
        finishStage();
        processed++;
        finishedSteps += plans.get(i).size();
        stepIndex = -1;
      }
    }
    synchronized (this) {
      finishedAt = clock.millis();
      complete = true;
    }
  }

  /**
   * Steps missing from the plan, repeated, or earlier than the current one are ignored. Example:
   * in plan [DOWNLOADING, GUIDE, SAVING] at GUIDE, a later DOWNLOADING report changes nothing.
   * Each accepted step closes the timing of the previous one.
   */
  private synchronized void stage(Step newStep) {
    int position = plans.get(this.index).indexOf(newStep);
    if (position >= 0 && position > stepIndex) {
      finishStage();
      step = newStep;
      stepIndex = position;
      stageStartedAt = clock.millis();
    }
  }

  /**
   * An empty channel list marks nothing. add returns false for an id already in the set, so the
   * first-ready time is taken only once.
   */
  private synchronized void markLiveReady(List<PlayerModels.Channel> channels) {
    if (channels.isEmpty() || index < 0) return;
    if (liveReadyIds.add(sources.get(index).id)) {
      if (firstLiveReadyMillis < 0)
        firstLiveReadyMillis = Math.max(0, clock.millis() - startedAt);
    }
  }

  /**
   * Not synchronized itself; every caller already holds the lock. Time is added up per step name
   * across all playlists.
   */
  private void finishStage() {
    if (step != null && stageStartedAt >= 0) {
      stageMillis.put(
          step.name(),
          stageMillis.getOrDefault(step.name(), 0L)
              + Math.max(0, clock.millis() - stageStartedAt));
      stageStartedAt = -1;
    }
  }

  /**
   * M3U playlists need a single download. Other kinds connect and then update three sections. A
   * guide step is added for Xtream, or for any playlist with a guide address, and saving always
   * comes last. Example: M3U without a guide gives [DOWNLOADING, SAVING].
   */
  private static List<Step> plan(PlayerModels.Playlist playlist) {
    List<Step> steps = new ArrayList<>();
    if ("m3u".equals(playlist.kind)) {
      steps.add(Step.DOWNLOADING);
    } else {
      steps.add(Step.CONNECTING);
      steps.add(Step.LIVE);
      steps.add(Step.FILMS);
      steps.add(Step.SERIES);
    }
    if ("xtream".equals(playlist.kind) || !playlist.epgUrl.isEmpty()) steps.add(Step.GUIDE);
    steps.add(Step.SAVING);
    return steps;
  }

  /**
   * Rounds up to whole seconds: 1 ms gives "1s", 61000 gives "1m 1s", and 0 gives "0s".
   */
  static String duration(long milliseconds) {
    long seconds = Math.max(0, (milliseconds + 999) / 1000);
    if (seconds < 60) return seconds + "s";
    return (seconds / 60) + "m " + (seconds % 60) + "s";
  }

  private static String name(PlayerModels.Playlist playlist) {
    return playlist.name == null || playlist.name.trim().isEmpty() ? "Playlist" : playlist.name;
  }

  /**
   * Walks the cause chain from the outer exception inward, and the first link that matches
   * anything decides the message. Within a link, type checks come before message text. Timeout and
   * login messages leave out the note about what was kept.
   */
  private static String failureReason(Exception failure, boolean liveSaved) {
    String preserved =
        liveSaved
            ? "Your saved live channels are still available."
            : "Your previously saved library has been kept.";
    for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
      if (cursor instanceof PlaylistSetup.Problem) {
        return cursor.getMessage() + " Open Playlists > Edit to correct it.";
      }
      if (cursor instanceof SocketTimeoutException) {
        return "The provider took too long to respond. Try again later.";
      }
      if (cursor instanceof ProviderClient.HttpFailure) {
        return httpFailureReason(((ProviderClient.HttpFailure) cursor).statusCode, preserved);
      }
      if (cursor instanceof UnknownHostException) {
        return "The playlist server could not be found. Check the playlist address and your phone's DNS or network settings. " + preserved;
      }
      if (cursor instanceof SSLException) {
        return "A secure connection to the playlist server could not be established. Check the device date and time, or contact your provider. " + preserved;
      }
      if (cursor instanceof ConnectException
          || cursor instanceof NoRouteToHostException) {
        return "Could not connect to the playlist server. Check your network connection or contact your provider. " + preserved;
      }
      if (cursor instanceof SocketException) {
        return "The connection to the playlist server failed. Check your network connection or contact your provider. " + preserved;
      }
      // String.valueOf turns a missing message into "null", so the text checks below never throw.
      String message = String.valueOf(cursor.getMessage()).toLowerCase(Locale.ROOT);
      if (message.equals("response is not an m3u playlist")) {
        return "The server did not return an M3U playlist. Check the complete playlist address with your provider. " + preserved;
      }
      if (message.equals("playlist contains no playable streams")) {
        return "The playlist contains no playable channels. Check the playlist with your provider. " + preserved;
      }
      if (message.equals("insecure provider redirect refused")) {
        return "The provider redirected a secure connection to an insecure address. Ask your provider for a working HTTPS playlist address. " + preserved;
      }
      if (message.contains("timed out") || message.contains("timedout")) {
        return "The provider took too long to respond. Try again later.";
      }
      if (message.contains("too large")) {
        return "The provider list is larger than this app can currently import. " + preserved;
      }
      if (message.contains("authentication")
          || message.contains("credentials")
          || message.contains("account is not active")) {
        return "Check the provider login details and account status.";
      }
      if (message.contains("removed while") || message.contains("changed while")) {
        return "The playlist was edited during the update. Refresh it again.";
      }
    }
    return "The update could not finish. " + preserved + " Try again.";
  }

  /**
   * 401 and 403 share the same advice. Every 5xx code is treated as a server-side problem, and any
   * other code gets the generic advice.
   */
  private static String httpFailureReason(int statusCode, String availability) {
    String advice =
        statusCode == 401 || statusCode == 403
            ? "The playlist was refused. Check the complete address and your provider's access rules."
            : statusCode == 404
            ? "The playlist address was not found. Check the complete address with your provider."
            : statusCode == 429
            ? "The provider is limiting requests. Wait a few minutes before trying again."
            : statusCode >= 500 && statusCode <= 599
            ? "The provider's server could not complete the request. Try again later."
            : "Check the playlist address with your provider.";
    return "The provider returned HTTP " + statusCode + ". " + advice + " " + availability;
  }
}
