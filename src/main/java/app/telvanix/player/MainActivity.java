/*
 * Runs the app's single activity. buildFrame lays out a section menu beside or above one content
 * frame, and render() rebuilds that frame from the current screen name whenever state changes.
 * Library work runs on a single-threaded worker, playback resolution on a separate network
 * executor, update checks, reports and playlist sharing on a background executor, and playlist
 * refreshes on their own thread. Their results are posted back through the main Handler to update
 * fields and views. Late results are dropped by comparing counters (generation, searchIndex,
 * detailsIndex, playRequest) captured when the work started. The full-screen player and
 * Multi-view's screens all draw on one buffer budget.
 */
package app.telvanix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The launcher activity: opens the account's library, shows Home and the catalogues, and keeps
 * the playlists and their refresh. Screens are plain views swapped in one content frame.
 */
public class MainActivity extends Activity {
    /**
     * Menu order. buildFrame makes one button per entry and tags it with the section name, and
     * render marks the button whose tag equals the screen. "Downloads" never becomes a screen,
     * because navigate starts a separate activity for it.
     */
    static final String[] SECTIONS = {"Home", "Live TV", "Movies", "Series", "TV Guide", "Search",
            "History", "Favourites", "Multi-view", "Playlists", "Recordings", "Downloads", "Account"};
    /**
     * The pages built as BrowseCatalogues. prepareCatalogues builds them in this order, and the
     * artwork warm-up plan reads its titles by position 0, 1 and 2, so the order has to stay Live
     * TV, Movies, Series.
     */
    private static final String[] CATALOGUES = {"Live TV", "Movies", "Series"};
    /**
     * Handed to every HomeCatalogue that render builds for the Home screen.
     */
    private static final String ALL_PLAYLISTS = "@telvanix:all-playlists";
    /**
     * A screen name that has no menu entry. render highlights the Playlists button while it shows,
     * and onSaveInstanceState saves Playlists in its place because the playlist being edited is
     * not kept in the bundle.
     */
    private static final String SETUP = "Playlist setup";
    /**
     * Prefix of details screen names: a title's screen is DETAILS plus its id, for example
     * "Details:abc", and the item itself is kept in opened under that name.
     */
    private static final String DETAILS = "Details:";
    /**
     * Request codes passed to startActivityForResult by document(), and told apart again in
     * onActivityResult.
     */
    private static final int BACKUP = 1201, RESTORE = 1202;

    /**
     * Every callback from an executor comes back through this Handler, so fields and views change
     * only on the main thread. onDestroy removes whatever is still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so library tasks run one at a time in the order they were queued. Searches,
     * details, catalogue builds and personal changes all share it, and onDestroy stops it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Refresh jobs get their own thread so that a long refresh does not hold up the worker's
     * library reads and searches.
     */
    private final ExecutorService refresher = Executors.newSingleThreadExecutor();
    private final PosterLoader posters = new PosterLoader();
    private final ArtworkWarmup warmup = new ArtworkWarmup();
    /**
     * Created in onCreate because its details lookup runs ActivityChannelMapper on the worker,
     * which needs the activity.
     */
    private FilmPosterBinder filmPosters;
    private PlayerRepository repository;
    private SharedPreferences preferences;
    /**
     * Starts empty, then holds the Home-only startup snapshot while the library opens and the full
     * snapshot after that. favourite() updates it in place through copyPersonalTo.
     */
    private PlayerModels.Snapshot snapshot = new PlayerModels.Snapshot();
    /**
     * Ids of hidden items, copied from each snapshot and added to by hide(). isShown, isHidden and
     * matchesChannelSet read it to leave those items out.
     */
    private Set<String> hidden = new HashSet<>();
    /**
     * Set once a full snapshot has arrived and never cleared. It gates the TV Guide build,
     * catalogue programmes and reminder handling in onNewIntent, and it stops a late startup
     * snapshot from replacing a full one.
     */
    private boolean loaded;
    /**
     * The last message from opening or loading. render shows it as an error page only while
     * repository is still null, and updateChecked holds back the update notice while it is set.
     */
    private String problem;
    /** Bumped whenever the library changes; catalogues built for an older one are dropped. */
    private int generation;
    /**
     * Built catalogues by page name, including "TV Guide". Cleared on each load, and entries are
     * dropped by hide() so that the page is built again.
     */
    private final Map<String, BrowseCatalogue> catalogues = new HashMap<>();
    /**
     * Pages whose build has been started. While a page waits for its catalogue, repeated renders
     * queue no second build.
     */
    private final Set<String> requested = new HashSet<>();
    /**
     * Per-page browsing state (group, query, position, focus), kept across renders so that leaving
     * and returning to a page restores it. Cleared when the account's library is reopened.
     */
    private final Map<String, TvCatalogueView.State> states = new HashMap<>();
    /**
     * Screens to return to. navigate pushes the screen being left, goBack pops, and saving a
     * playlist replaces the stack with just "Home".
     */
    private final Deque<String> history = new ArrayDeque<>();
    /**
     * The current section name, SETUP, or a DETAILS name; render switches on it.
     */
    private String screen = "Home";
    /**
     * The object behind the current view: the EntitlementManager on Account, or the
     * BrowseCatalogue on a catalogue or the guide. render keeps Account's panel while it matches,
     * and onBrowseCatalogueAt skips a render when the same catalogue already shows. Reset to null
     * on each full render.
     */
    private Object shown;
    /**
     * The playlist that setup edits; null when adding a new one.
     */
    private PlayerModels.Playlist editing;
    /**
     * The latest refresh job. refresh() refuses a new one while it is incomplete, and showRefresh
     * stops polling once a newer job replaces it.
     */
    private PlaylistRefresh refreshJob;
    /**
     * Fixed in onCreate: a television, or a screen at least 600dp wide. It chooses the side rail
     * over the top bar and places the details poster beside the text.
     */
    private boolean wide;
    private LinearLayout menu;
    private FrameLayout content;
    private TextView status;
    private ProgressBar statusProgress;
    /**
     * Runs update checks, support reports, download queueing and playlist sharing, away from the
     * library worker. sharePlaylists checks whether it has been shut down.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final SupportDiagnostics diagnostics = new SupportDiagnostics();
    /** The account's last known access; null until checked. */
    private EntitlementManager.Access access;
    /** The account generation the library was opened for. */
    private long libraryAccount = EntitlementManager.accountGeneration();
    /**
     * Newest-only search queue on the worker. Its answers come back through main::post.
     */
    private final CatalogueSearch.Latest searches = new CatalogueSearch.Latest(worker, main::post);
    /** The library's searchable items, and the names of those shown (hidden ones have none). */
    private List<PlayerModels.Channel> searchable = Collections.emptyList();
    /**
     * Concurrent because search tasks on the worker read it while hide() removes keys on the main
     * thread. prepareSearch replaces the map instead of clearing it, so tasks already running keep
     * the map they captured.
     */
    private Map<String, String> searchNames = new ConcurrentHashMap<>();
    /**
     * The generation searchable was built for; -1 makes the first search prepare.
     */
    private int searchPrepared = -1;
    /**
     * Raised by every library and catalogue search. An answer carrying an older number is ignored,
     * so a catalogue search also supersedes a pending library search.
     */
    private int searchIndex;
    /**
     * The last text typed on Search. search() puts it back into the field, and that runs the
     * search again.
     */
    private String searchQuery = "";
    /** Details screens by their screen name. */
    private final Map<String, PlayerModels.Channel> opened = new HashMap<>();
    /**
     * Raised by each details view; details and episodes that load for an older view are ignored.
     */
    private int detailsIndex;
    /** The channel a tapped reminder names, opened once the library has loaded. */
    private String reminderChannel;
    /** Channels whose provider short guide was asked for already. */
    private final Set<String> shortGuides = new HashSet<>();
    /**
     * Keeps one picture mode per orientation for the full-screen player.
     */
    private final PhonePictureSession picture = new PhonePictureSession();
    /** Resolves playback items and carries the access gate's calls, clear of the library's worker. */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /** The most any player buffers ahead. */
    private static final int MAX_BUFFER_MS = 50_000;
    /** One buffer budget shared by every player, Multi-view's screens among them. */
    private PlaybackBufferBudget budget = PlaybackBufferBudget.forMaxHeap(Runtime.getRuntime().maxMemory());
    /**
     * Multi-view's open screens, at most four (updateAddScreen hides the button at four). Released
     * when another screen replaces Multi-view.
     */
    private final List<Screen> screens = new ArrayList<>();
    /**
     * Multi-view's "Add screen" button, or null when Multi-view is not built.
     */
    private Button addScreen;
    /** Bumped by each playback request; a resolved item for an older one is dropped. */
    private long playRequest;
    /**
     * Non-null exactly while the full-screen player is open; goBack and closePlayer test it.
     */
    private FrameLayout playerScreen;
    private PlayerView playerView;
    private TextView playerTitle;
    private TextView playerNote;
    private TextView playerCountdown;
    private Button playerPicture;
    private ExoPlayer player;
    private TrialPlayerSession session;
    /**
     * The resolved item now playing full screen. closePlayer uses it to save the position, and
     * step uses it to find the current channel.
     */
    private PlayerModels.Channel playing;
    /**
     * The live channels channel up and down step through. Replaced by onChannelList and emptied
     * when the player closes.
     */
    private List<PlayerModels.Channel> neighbours = Collections.emptyList();

    @Override
    protected void onCreate(Bundle saved) {
        // The order below matters: the frame must exist before render, and render must show
        // "Opening your library..." before the worker starts.
        super.onCreate(saved);
        // Computed once. A rotation that recreates the activity computes it again.
        wide = television() || getResources().getConfiguration().screenWidthDp >= 600;
        posters.configure(new File(getCacheDir(), "artwork"));
        // The details lookup runs on the worker and hands its VodDetails back on the main thread.
        filmPosters = new FilmPosterBinder(posters, (channel, callback) -> worker.execute(() -> {
            Object details = new ActivityChannelMapper(this).apply(channel);
            main.post(() -> callback.accept((PlayerModels.VodDetails) details));
        }));
        // A restored details name shows "Open the title again" because opened starts empty after
        // recreation.
        if (saved != null) screen = saved.getString("screen", "Home");
        // A reminder notification can launch the activity with a channel id. It is played only
        // after the full library has loaded.
        reminderChannel = getIntent().getStringExtra("reminderChannelId");
        // Builds menu, content and status, which render and report both use.
        buildFrame();
        // API 33 and later deliver back through this callback; older releases call onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            ApiModelHelper.getMainBackInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        render();
        // Opening may block on the account and library, so it runs on the worker.
        worker.execute(this::openLibrary);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The edited playlist is not saved, so a restored setup screen would have nothing to edit;
        // Playlists is restored instead.
        out.putString("screen", SETUP.equals(screen) ? "Playlists" : screen);
    }

    /**
     * Artwork warm-up runs only while the activity is in the foreground.
     */
    @Override protected void onResume() { super.onResume(); warmup.setActive(true); }

    @Override protected void onPause() { warmup.setActive(false); super.onPause(); }

    @Override
    protected void onDestroy() {
        // Playback goes first so that no player outlives the activity. Posted callbacks are
        // removed before the executors stop. shutdownNow drops queued library work, while the
        // others let their running task finish.
        closePlayer();
        releaseScreens();
        network.shutdown();
        main.removeCallbacksAndMessages(null);
        warmup.close();
        filmPosters.clear();
        posters.close();
        worker.shutdownNow();
        refresher.shutdown();
        background.shutdown();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // Back first closes an open player, then walks the history; with nothing left it finishes
        // the activity.
        if (closePlayer()) return;
        if (history.isEmpty()) { finish(); return; }
        screen = history.pop();
        render();
    }

    // ---- Start ----

    /**
     * Runs on the worker. A signed-in account claims the library kept before accounts existed
     * when nobody owns it yet; a first start signed out, with no such library, leaves it unassigned
     * so every account and signed-out use gets a library of its own.
     */
    private void openLibrary() {
        // Runs on the worker. A failure before opened() is posted leaves repository null, so
        // render shows the error page.
        try {
            // An empty result means signed out (sharePlaylists treats it the same way).
            String account = new EntitlementManager(this).resolveLibraryAccount();
            if (!account.isEmpty()) AccountLibrary.claimAuthenticated(this, account);
            else if (!new File(getNoBackupFilesDir(), "telvanix/library.enc").exists()) {
                AccountLibrary.quarantineUnassigned(this);
            }
            AccountLibrary.Bound opened = AccountLibrary.open(this, account);
            // While the library is still opening, a Home-only snapshot is read first so that Home
            // can show before the whole library is ready.
            PlayerModels.Snapshot startup = opened.repository.opening()
                    ? opened.repository.catalogueSnapshot("Home") : null;
            // Posted before the wait below, so the repository and preferences are usable as early
            // as possible.
            main.post(() -> opened(opened, startup));
            // The full snapshot is read only after this returns. Every other task queued on the
            // single worker waits behind it.
            opened.repository.awaitLibrary();
            PlayerModels.Snapshot full = opened.repository.catalogueSnapshot();
            main.post(() -> loaded(full));
        } catch (IOException | RuntimeException failure) {
            // Posted to the main thread; render then shows the message only if no library was
            // opened.
            main.post(() -> { problem = failure.getMessage(); render(); });
        }
    }

    private void opened(AccountLibrary.Bound value, PlayerModels.Snapshot startup) {
        // Every later library call goes through this field, and sharePlaylists and
        // onRepositoryChannel compare against it to detect a reopened library.
        repository = value.repository;
        preferences = getSharedPreferences(value.preferences, Context.MODE_PRIVATE);
        // The startup snapshot is applied only while no full snapshot has been shown, so it never
        // replaces one.
        if (startup != null && !loaded) {
            snapshot = startup;
            hidden = new HashSet<>(startup.hidden);
            render();
        }
        // Registers sharing and the update check once preferences exist, because checkForUpdate
        // reads them.
        joined(value.repository);
    }

    private void loaded(PlayerModels.Snapshot full) {
        // The full snapshot replaces the startup one along with its hidden set.
        snapshot = full;
        hidden = new HashSet<>(full.hidden);
        loaded = true;
        // A load problem is shown in the status line, but screens still render because repository
        // is set.
        problem = repository.loadProblem();
        if (problem != null) report(problem);
        // Raising generation makes builds already queued for the older snapshot stale;
        // onBrowseCatalogue and onBrowseCatalogueAt compare it. Clearing catalogues and requested
        // lets render start over.
        generation++;
        catalogues.clear();
        requested.clear();
        render();
        // The three catalogues are built from the full snapshot. openReminderChannel needs
        // snapshot.channels, so it runs last.
        prepareCatalogues();
        openReminderChannel();
    }

    /** Reads the library again after it changed (playlists saved, removed or refreshed). */
    private void reload() {
        // Captured on the main thread, so the task reads the library that was current when the
        // change finished.
        PlayerRepository source = repository;
        worker.execute(() -> {
            PlayerModels.Snapshot full = source.catalogueSnapshot();
            main.post(() -> loaded(full));
        });
    }

    // ---- Account, downloads, update, support report, sharing ----

    private boolean television() {
        // Masks the UI mode type bits; television devices get the unscrolled Account panel and no
        // Download action.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** An opened library: its playlists are shared when they change and now, then updates are checked. */
    private void joined(PlayerRepository library) {
        // Later connection changes share without recovery. The first round below passes true, so
        // an interrupted round is recovered first.
        library.onConnectionChanged(() -> sharePlaylists(library, false));
        sharePlaylists(library, true);
        // Not manual: the policy decides whether a day has passed since the last check.
        checkForUpdate(false);
    }

    /** The Account screen: AccountScreen's panel, with the update check and the support report. */
    private View account() {
        // A new manager on each build. Because shown keeps it, render leaves the Account panel in
        // place until another screen replaces it.
        EntitlementManager manager = new EntitlementManager(this);
        shown = manager;
        LinearLayout column = TvUi.column(this);
        LinearLayout actions = TvUi.line(this);
        actions.addView(TvUi.button(this, "Check for updates", () -> checkForUpdate(true)), buttonParams(0));
        // The report is sent on the background executor. Its diagnostics snapshot includes the
        // last known access, every open player and the buffer ceiling.
        actions.addView(TvUi.button(this, "Send a support report", () -> SupportReportDialog.show(this, background,
                manager::send, () -> diagnostics.snapshot(access, players(), MAX_BUFFER_MS))), buttonParams(8));
        column.addView(actions);
        AccountScreen.render(this, column, manager, new AccountScreen.Callbacks() {
            @Override public void onOpenUrl(String url) { open(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            @Override public void onExport(String data) {
                open(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/json")
                        .putExtra(Intent.EXTRA_SUBJECT, "TelvaNix account data")
                        .putExtra(Intent.EXTRA_TEXT, data), "Save or share your account data"));
            }
            @Override public void onMessage(String message) { report(message); }
            @Override public void onAccessChanged(EntitlementManager.Access changed) { accessChanged(changed); }
        });
        // On a television the column is returned as it is; a phone gets it inside a ScrollView.
        if (television()) return column;
        ScrollView scroller = new ScrollView(this);
        scroller.addView(column);
        return scroller;
    }

    private void open(Intent intent) {
        // Used for links and the account data export. When no app handles the intent, the user
        // sees a status message instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            report("No app on this device can open it.");
        }
    }

    /** A sign-in, sign-out or another account reopens the library of the account signed in now. */
    private void accessChanged(EntitlementManager.Access changed) {
        // The access is always recorded for support reports. If the account generation has not
        // moved, nothing else changes, for example on a plain access refresh for the same account.
        access = changed;
        if (libraryAccount == EntitlementManager.accountGeneration()) return;
        libraryAccount = EntitlementManager.accountGeneration();
        // Page states belong to the old library's groups, so they are dropped before reopening on
        // the worker.
        states.clear();
        worker.execute(this::openLibrary);
    }

    /** Checks for a newer release off the main thread: at start once a day, or when asked. */
    private void checkForUpdate(boolean manual) {
        // preferences is set in opened() before joined() calls this, and Account renders only once
        // repository is set, so both callers find it.
        long now = System.currentTimeMillis();
        if (!AppUpdatePolicy.shouldCheck(manual, now, preferences.getLong("update:checked", 0))) return;
        // The time is stored before the fetch, so a failed automatic check is not repeated until
        // the policy allows again.
        preferences.edit().putLong("update:checked", now).apply();
        if (manual) report("Checking for updates...");
        background.execute(() -> {
            try {
                AppUpdateManifest.Release release = AppUpdateClient.fetch();
                AppUpdateManifest.Status state = release.status(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT);
                main.post(() -> updateChecked(release, state, manual));
            } catch (IOException | RuntimeException failure) {
                // A failed automatic check stays silent; only a manual one shows the reason.
                if (manual) main.post(() -> report(failure.getMessage()));
            }
        });
    }

    private void updateChecked(AppUpdateManifest.Release release, AppUpdateManifest.Status state, boolean manual) {
        // The notice shows only when an update is available, no load problem is pending and the
        // activity is still alive. Otherwise only a manual check gets a status line.
        if (AppUpdatePolicy.mayShowNotice(state == AppUpdateManifest.Status.AVAILABLE, problem != null,
                isFinishing() || isDestroyed())) {
            AppUpdateDialog.show(this, release, () -> startActivity(AppUpdateActivity.intent(this, release)));
        } else if (manual) {
            report(state == AppUpdateManifest.Status.UNSUPPORTED_ANDROID
                    ? "TelvaNix " + release.version + " needs a newer version of Android." : "TelvaNix is up to date.");
        }
    }

    /** Records an event for support reports (area and code: letters, digits and underscores). */
    void diagnostic(String area, String code) {
        diagnostics.event(area, code);
    }

    private void artworkFailed() {
        // The greedy ".*" removes everything up to the last "lastFailure=" in the metrics text, so
        // "hits=4 lastFailure=timeout" is recorded as "timeout". If the key is missing, the whole
        // text is recorded.
        diagnostic("artwork", posters.metrics().replaceFirst(".*lastFailure=", ""));
    }

    /** The "Download" action of a film's or episode's details on a phone; null where it is not offered. */
    private Button offerDownload(PlayerModels.Channel item) {
        // Only a phone shows it, and only for kinds "vod" and "episode"; live channels and series
        // get null.
        if (television() || !("vod".equals(item.kind) || "episode".equals(item.kind))) return null;
        return TvUi.button(this, "Download", () -> download(item));
    }

    /** Checks offline access online, then queues the download; the outcome shows under the screens. */
    private void download(PlayerModels.Channel item) {
        // The title is taken on the main thread before the background task checks offline access
        // and queues the download.
        report("Checking offline access...");
        String title = title(item);
        background.execute(() -> {
            EntitlementManager.OfflineStatus status = new EntitlementManager(this).offlineAccess();
            String text;
            try {
                text = OfflineDownloads.queue(this, item, title, status).title + " is downloading. Open Downloads to follow it.";
            } catch (IOException failure) {
                // When queueing fails, an allowed account sees the IO error and a refused one sees
                // the entitlement message.
                text = status.allowed ? failure.getMessage() : status.message;
            }
            String outcome = text;
            main.post(() -> report(outcome));
        });
    }

    /** Shares the playlists of a signed-in account, then shows and refreshes those changed elsewhere. */
    private void sharePlaylists(PlayerRepository library, boolean starting) {
        // The library outlives this activity: a change made after it closed waits for the next start.
        if (background.isShutdown()) return;
        // Playlists are read before the round so that the changed ones can be told apart from ones
        // that were already local.
        background.execute(() -> {
            try {
                List<PlayerModels.Playlist> before = library.playlists();
                List<PlayerModels.Playlist> changed = sharePlaylists(this, library, starting);
                // Null means signed out. When the round left the library's connections as they
                // were, nothing is reloaded or refreshed.
                if (changed == null || PlaylistMerge.sameConnections(before, library.playlists())) return;
                // Removes playlists whose local copy is the same, leaving only new or changed ones
                // to refresh; a playlist with no local copy stays.
                Map<String, PlayerModels.Playlist> local = new HashMap<>();
                for (PlayerModels.Playlist playlist : before) local.put(playlist.id, playlist);
                changed.removeIf(playlist -> local.containsKey(playlist.id) && PlaylistMerge.same(local.get(playlist.id), playlist));
                main.post(() -> {
                    // A library reopened meanwhile, for example after switching account, makes
                    // this result stale.
                    if (library != repository) return;
                    reload();
                    // The library is always read again. The changed playlists are refreshed only
                    // when no refresh is running, because refresh() would refuse a second one.
                    if (!changed.isEmpty() && (refreshJob == null || refreshJob.state().complete)) refresh(changed);
                });
            } catch (IOException | RuntimeException failure) {
                main.post(() -> report(failure.getMessage()));
            }
        });
    }

    /**
     * One PlaylistSynchronizer round for the account signed in on this context, recovering an
     * interrupted one first at start; null when signed out.
     */
    static List<PlayerModels.Playlist> sharePlaylists(Context context, PlayerRepository library, boolean starting)
            throws IOException {
        // Static, with the context passed in, so it does not depend on an open activity.
        EntitlementManager manager = new EntitlementManager(context);
        if (manager.resolveLibraryAccount().isEmpty()) return null;
        EntitlementManager.Playlists remote = manager.playlists();
        // The Local adapter lets the synchronizer read the library's playlists and replace them.
        // The replacement is applied only when the library still holds the expected list.
        PlaylistSynchronizer synchronizer = new PlaylistSynchronizer(remote, new PlaylistSynchronizer.Local() {
            @Override public List<PlayerModels.Playlist> connections() { return library.playlists(); }
            @Override public boolean apply(List<PlayerModels.Playlist> expected, List<PlayerModels.Playlist> replacement) {
                return library.applySharedConnections(expected, replacement);
            }
        }, remote);
        // Recovering an interrupted round happens only on the first call after the library opens.
        if (starting) synchronizer.recover();
        return synchronizer.synchronize();
    }

    // ---- Search ----

    /** The Search screen: the whole library searched as the user types, "Did you mean" after a miss. */
    private View search() {
        LinearLayout column = TvUi.column(this);
        TextView heading = TvUi.text(this, "Search", 24, TvUi.WHITE);
        TvUi.bold(heading);
        column.addView(heading);
        EditText field = new EditText(this);
        field.setSingleLine();
        field.setHint("Channels, films and series");
        field.setContentDescription("Search your library");
        field.setTextColor(TvUi.WHITE);
        field.setHintTextColor(TvUi.MUTED);
        column.addView(field, new LinearLayout.LayoutParams(-1, -2));
        TextView count = TvUi.text(this, "", 13, TvUi.MUTED);
        column.addView(count);
        // The tag holds the suggested word. Setting it as the field's text fires the watcher,
        // which searches for it.
        Button suggestion = TvUi.button(this, "", () -> {});
        suggestion.setOnClickListener(value -> field.setText(String.valueOf(value.getTag())));
        suggestion.setVisibility(View.GONE);
        column.addView(suggestion, buttonParams(0));
        LinearLayout rows = TvUi.column(this);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(rows);
        column.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        // Only afterTextChanged acts, once per edit with the final text.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                searchLibrary(text.toString(), count, suggestion, rows);
            }
        });
        // Set after the watcher is attached, so returning to Search runs the previous query again
        // at once.
        field.setText(searchQuery);
        return column;
    }

    private void searchLibrary(String query, TextView count, Button suggestion, LinearLayout rows) {
        // Kept so the query survives leaving and re-rendering the Search screen.
        searchQuery = query;
        // Each answer is tied to the keystroke that started it; a later keystroke makes it stale.
        int index = ++searchIndex;
        suggestion.setVisibility(View.GONE);
        // A query that normalises to nothing, such as spaces only, cancels the pending search and
        // shows the prompt.
        if (TitleSearchIndex.normalise(query).isEmpty()) {
            searches.cancel();
            rows.removeAllViews();
            count.setText("Type part of a channel, film or series name.");
            return;
        }
        // The search list is rebuilt only when the library changed since it was last prepared.
        if (searchPrepared != generation) prepareSearch();
        // Local copies, so the worker tasks use this preparation even if prepareSearch later
        // replaces the fields.
        List<PlayerModels.Channel> channels = searchable;
        Map<String, String> lookup = searchNames;
        count.setText("Searching...");
        Consumer<List<PlayerModels.Channel>> found = items -> {
            count.setText(items.size() == 1 ? "1 result" : items.size() + " results");
            rows(rows, items);
        };
        // The word is empty when no suggestion should be made; otherwise a suggestion is worked
        // out on the worker.
        Consumer<String> missed = word -> {
            count.setText("Nothing found for \"" + query.trim() + "\"");
            rows.removeAllViews();
            if (!word.isEmpty()) worker.execute(() -> {
                // Only shown items have a name in lookup; hidden ones give no suggestion.
                List<PlayerModels.Channel> shown = new ArrayList<>();
                // Hidden items have no name in lookup, so they are left out of the suggestion
                // index.
                for (PlayerModels.Channel item : channels) if (lookup.containsKey(item.id)) shown.add(item);
                String better = new TitleSearchIndex(shown, new SearchCatalogueMapper(lookup)).suggestion(word);
                main.post(() -> {
                    // Dropped when the user typed again meanwhile or when no better word was
                    // found.
                    if (index != searchIndex || better.isEmpty()) return;
                    suggestion.setText("Did you mean " + better + "?");
                    suggestion.setTag(better);
                    suggestion.setVisibility(View.VISIBLE);
                });
            });
        };
        // The terms are the normalised query split on single spaces, so "the office" gives two
        // terms and "ofice" one.
        searches.submit(new SearchCatalogueSupplierFunction(false, channels, query, lookup, false),
                new CatalogueSearchResultConsumer(this, index, query, found, 300, missed,
                        TitleSearchIndex.normalise(query).split(" ")));
    }

    /** The library's items (episodes are reached through their series) and the names of the shown ones. */
    private void prepareSearch() {
        // Episodes are left out; the library search reaches them through their series.
        searchable = new ArrayList<>();
        for (PlayerModels.Channel item : snapshot.channels) if (!"episode".equals(item.kind)) searchable.add(item);
        // A new map instead of clearing the old one, because tasks already running still hold it.
        searchNames = new ConcurrentHashMap<>();
        ActivityChannelFilter shown = new ActivityChannelFilter(this);
        PrepareGlobalSearchMapper names = new PrepareGlobalSearchMapper(searchNames);
        // Only items the filter lets through get a name, and a name is what marks an item as
        // searchable.
        for (PlayerModels.Channel item : searchable) if (shown.test(item)) names.apply(item);
        // Marks this preparation current until loaded() raises generation again.
        searchPrepared = generation;
    }

    /** Records a shown item's name for the searches. */
    static Object recordSearchName(Map lookup, PlayerModels.Channel channel) {
        // Returns the previous name for that id, as Map.put does. Entries are keyed by id, so
        // renaming an item replaces its entry.
        return lookup.put(channel.id, CataloguePresentation.displayTitle(channel, channel.title));
    }

    /** The name the library search knows an item by. */
    static Object searchName(Map lookup, PlayerModels.Channel channel) {
        // Items with no recorded name fall back to their raw title.
        Object name = lookup.get(channel.id);
        return name == null ? channel.title : name;
    }

    /** The name a catalogue search ranks an item by. */
    static Object catalogueSearchName(Map lookup, PlayerModels.Channel channel) {
        return searchName(lookup, channel);
    }

    /** An item a catalogue's query finds: the query in its title, group or description. */
    static boolean matchesCatalogueQuery(String query, PlayerModels.Channel channel) {
        // An empty query matches everything. Otherwise the item is run through
        // CatalogueSearch.filter alone, with no names map and a cancel check that never fires.
        return query.isEmpty() || !CatalogueSearch.filter(Collections.singletonList(channel), query,
                Collections.emptyMap(), false, () -> false).isEmpty();
    }

    /**
     * The search job, on the worker: with exactMatch the query as typed must appear in the title
     * (as the catalogues rank it), else its words through TitleSearchIndex. Items without a name
     * in lookup are hidden and left out unless includeHidden. Null once cancelled.
     */
    static List<PlayerModels.Channel> searchCatalogueTask(boolean exactMatch, List channels, String query, Map lookup,
                                                         boolean includeHidden, BooleanSupplier cancelled) {
        // The raw List and Map are cast element by element. Items without a name in lookup are
        // skipped unless includeHidden.
        List<PlayerModels.Channel> shown = new ArrayList<>();
        for (Object item : channels) {
            if (includeHidden || lookup.containsKey(((PlayerModels.Channel) item).id)) shown.add((PlayerModels.Channel) item);
        }
        // The exact path keeps the catalogue's title ranking; the other path matches word by word
        // through a fresh index.
        if (exactMatch) return CatalogueSearch.filterTitles(shown, query, new SearchLibraryMapper(lookup), false, cancelled);
        return new TitleSearchIndex(shown, new SearchCatalogueMapper(lookup)).search(query, item -> true, cancelled);
    }

    /** A library search's answer while it is the newest: its items, or after a pause the empty state (a one-word query gets a suggestion). */
    static void onCatalogueSearchResult(MainActivity activity, int index, String query, Consumer onFound, long delayMillis,
                                        Consumer onEmpty, String[] terms, CatalogueSearch.Result result) {
        // A newer keystroke makes this answer stale.
        if (index != activity.searchIndex) return;
        // Results show at once; an empty, cancelled or failed answer waits for the pause first.
        if (result.items != null && !result.items.isEmpty()) {
            onFound.accept(result.items);
            return;
        }
        // The index is checked again after the pause, so typing during it cancels the empty state.
        // "ofice" with no failure passes "ofice" to onEmpty; "the ofice" passes "", which gets no
        // suggestion.
        activity.main.postDelayed(() -> {
            if (index == activity.searchIndex) onEmpty.accept(terms.length == 1 && result.failure == null ? query : "");
        }, delayMillis);
    }

    /** Inside a catalogue, its search button sets the page's query and rebuilds the view. */
    private void askSearch(String page) {
        EditText field = new EditText(this);
        field.setSingleLine();
        // Opens on the page's current query. Confirming resets the position and focus, so the
        // filtered list starts at its top.
        field.setText(state(page).query);
        field.setContentDescription("Search " + label(page));
        new AlertDialog.Builder(this).setTitle("Search " + label(page)).setView(field)
                .setPositiveButton("Search", (dialog, which) -> {
                    TvCatalogueView.State state = state(page);
                    state.query = field.getText().toString().trim();
                    state.position = 0;
                    state.focusedId = "";
                    render();
                })
                .setNeutralButton("Whole library", (dialog, which) -> navigate("Search"))
                .setNegativeButton("Cancel", null).show();
    }

    /** A film or series catalogue's search, on the worker through the newest-only queue. */
    private void catalogueSearch(BrowseCatalogue catalogue, String group, String query, boolean allVersions,
                                 Consumer<CatalogueSearch.Result> callback) {
        // Uses the same lazily prepared names as the library search, so hidden items stay out.
        if (searchPrepared != generation) prepareSearch();
        // On Films, unless all versions were asked for, the results are collapsed into titles
        // through filmTitles. A failed answer (null items) passes through unchanged.
        boolean films = "Movies".equals(catalogue.page) && !allVersions;
        Consumer<CatalogueSearch.Result> deliver = result -> callback.accept(films && result.items != null
                ? new CatalogueSearch.Result(CataloguePresentation.filmTitles(result.items), null) : result);
        // Searches the whole selected group with an empty filter query, through the newest-only
        // queue. ++searchIndex supersedes any pending search.
        searches.submit(new SearchCatalogueSupplierFunction(true, catalogue.filter(group, ""), query, searchNames, false),
                new CatalogueSearchConsumer(this, ++searchIndex, query, catalogue.page, deliver));
    }

    /** A catalogue search's answer, while its page is open and no newer search started. */
    static void onCatalogueSearch(MainActivity activity, int index, String query, String page, Consumer onResult,
                                  CatalogueSearch.Result result) {
        // Also dropped when the user has left that page.
        if (index == activity.searchIndex && page.equals(activity.screen)) onResult.accept(result);
    }

    /** Rows of items: OK plays a channel or opens a title's details, holding OK offers its options. */
    private void rows(LinearLayout rows, List<PlayerModels.Channel> items) {
        // Only the first 200 items become rows, so 350 results show 200 rows while the count still
        // says 350.
        rows.removeAllViews();
        for (PlayerModels.Channel item : items.subList(0, Math.min(items.size(), 200))) {
            Button row = TvUi.button(this, title(item), () -> {
                // Live channels play directly; films, series and episodes open their details.
                if ("live".equals(item.kind)) play(item); else details(item);
            });
            row.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            // Returning true consumes the long press, so the row's click does not fire as well.
            row.setOnLongClickListener(value -> { options(item); return true; });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, TvUi.dp(this, 44));
            params.topMargin = TvUi.dp(this, 6);
            rows.addView(row, params);
        }
    }

    // ---- Personal state: favourites, history, hiding, renaming, parental PIN ----

    /** Favourites or History: that list's items, newest history first, hidden ones left out. */
    private View personal(String page) {
        // The list's own order is kept: items are looked up by id and added in the order of ids.
        List<String> ids = "Favourites".equals(page) ? snapshot.favourites : snapshot.history;
        Map<String, PlayerModels.Channel> found = new HashMap<>();
        ActivityChannelKeySetPredicate listed = new ActivityChannelKeySetPredicate(this, new HashSet<>(ids));
        // The predicate keeps items that are listed and not hidden; ids no longer in the library
        // simply drop out.
        for (PlayerModels.Channel item : snapshot.channels) if (listed.test(item)) found.put(item.id, item);
        List<PlayerModels.Channel> items = new ArrayList<>();
        for (String id : ids) if (found.containsKey(id)) items.add(found.get(id));
        LinearLayout column = TvUi.column(this);
        TextView heading = TvUi.text(this, page, 24, TvUi.WHITE);
        TvUi.bold(heading);
        column.addView(heading);
        if (items.isEmpty()) {
            column.addView(TvUi.text(this, "Favourites".equals(page)
                    ? "Nothing here yet. Hold OK on a channel, film or series and choose Favourite."
                    : "What you watch appears here.", 15, TvUi.MUTED));
        }
        LinearLayout rows = TvUi.column(this);
        rows(rows, items);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(rows);
        column.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        return column;
    }

    /** Items of a personal list: in the key set and not hidden. */
    static boolean matchesChannelSet(MainActivity activity, Set keys, PlayerModels.Channel channel) {
        // Both the key set and hidden hold item ids.
        return keys.contains(channel.id) && !activity.hidden.contains(channel.id);
    }

    /** Hold OK on an item: favourite or unfavourite, hide or rename it. */
    private void options(PlayerModels.Channel item) {
        // Does nothing before the library opens, since every option writes through it.
        if (repository == null) return;
        // The first label follows the item's current favourite state; the indexes 0, 1 and 2 below
        // follow this array.
        String[] actions = {snapshot.favourites.contains(item.id) ? "Unfavourite" : "Favourite", "Hide", "Rename"};
        new AlertDialog.Builder(this).setTitle(title(item)).setItems(actions, (dialog, which) -> {
            if (which == 0) favourite(item);
            else if (which == 1) hide(item);
            else rename(item);
        }).show();
    }

    private void favourite(PlayerModels.Channel item) {
        PlayerRepository library = repository;
        worker.execute(() -> {
            try {
                // Toggled on the worker. Only the personal lists are copied back into the snapshot
                // before rendering, which avoids a full reload.
                library.toggleFavourite(item.id);
                main.post(() -> { library.copyPersonalTo(snapshot); render(); });
            } catch (RuntimeException failure) {
                main.post(() -> report(failure.getMessage()));
            }
        });
    }

    /** Hides an item: it leaves the searches, and its page's catalogue is built again without it. */
    private void hide(PlayerModels.Channel item) {
        PlayerRepository library = repository;
        worker.execute(() -> {
            try {
                // Written to the library first; the lists below change only after that succeeded.
                library.setHidden(item.id, true);
                main.post(() -> {
                    hidden.add(item.id);
                    // Removing its name takes the item out of library searches at once.
                    searchNames.keySet().removeIf(new PersonalCatalogueKeyPredicate(item.id));
                    // Any kind that is not live or vod, episodes included, maps to the Series
                    // page.
                    String page = "live".equals(item.kind) ? "Live TV" : "vod".equals(item.kind) ? "Movies" : "Series";
                    // Dropping the page from both maps makes render build it again without the
                    // item the next time it shows.
                    catalogues.keySet().removeIf(new PersonalCatalogueNamePredicate(page));
                    requested.removeIf(new PersonalCatalogueNamePredicate(page));
                    // Other open catalogues, such as the TV Guide's channels, drop it in place.
                    catalogues.values().forEach(new PersonalCatalogueRefreshConsumer());
                    // The current screen is redrawn with the item gone.
                    render();
                });
            } catch (RuntimeException failure) {
                main.post(() -> report(failure.getMessage()));
            }
        });
    }

    /** Keeps an open catalogue current after a personal change: items now hidden leave it. */
    static void refreshCatalogue(BrowseCatalogue catalogue) {
        // Called for every built catalogue after hide(), so items now hidden leave it in place.
        catalogue.refresh();
    }

    static boolean matchesPersonalCatalogueKey(String key, String element) {
        // Exact, case-sensitive comparison of ids.
        return key.equals(element);
    }

    static boolean matchesPersonalCatalogueName(String name, String element) {
        // Exact comparison of page names, for example "Movies".
        return name.equals(element);
    }

    private void rename(PlayerModels.Channel item) {
        EditText field = new EditText(this);
        field.setSingleLine();
        // Starts from the name shown now, which may already be a rename.
        field.setText(title(item));
        field.setContentDescription("Name");
        new AlertDialog.Builder(this).setTitle("Rename").setView(field)
                .setPositiveButton("Rename", (dialog, which) -> {
                    String name = field.getText().toString();
                    // Saved on the worker; change() then reloads the library so every screen shows
                    // the new name. An empty entry is passed on as it is.
                    change(() -> repository.renameChannel(item.id, name));
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** The Playlists screen's library actions: hidden channels, the parental PIN, backup and restore. */
    private View libraryActions() {
        // Built on each render, so the PIN button's label follows whether a PIN is stored.
        LinearLayout actions = TvUi.line(this);
        for (Button action : Arrays.asList(
                TvUi.button(this, "Show hidden channels", this::unhide),
                TvUi.button(this, pin().isEmpty() ? "Set parental PIN" : "Change parental PIN", this::changePin),
                TvUi.button(this, "Back up library", () -> document(Intent.ACTION_CREATE_DOCUMENT, BACKUP)),
                TvUi.button(this, "Restore library", () -> document(Intent.ACTION_OPEN_DOCUMENT, RESTORE)))) {
            LinearLayout.LayoutParams gap = buttonParams(0);
            gap.rightMargin = TvUi.dp(this, 8);
            gap.topMargin = TvUi.dp(this, 8);
            actions.addView(action, gap);
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(actions);
        return scroller;
    }

    private String pin() {
        // Holds what PinCode.create produced, not the digits typed; empty means no PIN.
        return preferences.getString("parentalPin", "");
    }

    private EditText pinField(LinearLayout form, String caption) {
        EditText field = new EditText(this);
        // Number input with password masking.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint(caption);
        field.setContentDescription(caption);
        form.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    /** Unhides every hidden item, after the parental PIN when one is set; a wrong PIN leaves them hidden. */
    private void unhide() {
        // The stored value is read when the dialog opens and checked against what is typed.
        String stored = pin();
        if (stored.isEmpty()) {
            // With no PIN, every hidden item is shown again straight away and the library reloads.
            change(repository::clearHidden);
            return;
        }
        LinearLayout form = TvUi.column(this);
        EditText entered = pinField(form, "PIN");
        new AlertDialog.Builder(this).setTitle("Enter the parental PIN").setView(form)
                .setPositiveButton("Show", (dialog, which) -> {
                    String value = entered.getText().toString();
                    change(() -> {
                        // The check runs on the worker inside change(); the exception's message
                        // reaches the status line through change's catch.
                        if (!PinCode.matches(value, stored)) throw new IllegalArgumentException("Wrong PIN. Hidden channels stay hidden.");
                        repository.clearHidden();
                    });
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Sets the parental PIN, or changes it after the current one. */
    private void changePin() {
        String stored = pin();
        LinearLayout form = TvUi.column(this);
        // The current PIN field appears only when a PIN exists.
        EditText current = stored.isEmpty() ? null : pinField(form, "Current PIN");
        EditText fresh = pinField(form, "New PIN");
        new AlertDialog.Builder(this).setTitle("Parental PIN").setView(form)
                .setPositiveButton("Save", (dialog, which) -> {
                    String old = current == null ? "" : current.getText().toString();
                    String value = fresh.getText().toString();
                    worker.execute(() -> {
                        // Checked in this order: a wrong current PIN refuses first, then an empty
                        // new PIN.
                        String refused = !stored.isEmpty() && !PinCode.matches(old, stored)
                                ? "Wrong PIN. The parental PIN is unchanged."
                                : value.isEmpty() ? "Enter a new PIN." : null;
                        // The new value is turned into its stored form on the worker, and only
                        // when nothing refused.
                        String created = refused == null ? PinCode.create(value) : null;
                        main.post(() -> {
                            if (created == null) { report(refused); return; }
                            // Saved on the main thread. The render that follows updates the button
                            // to "Change parental PIN".
                            preferences.edit().putString("parentalPin", created).apply();
                            report("Parental PIN saved.");
                            render();
                        });
                    });
                })
                .setNegativeButton("Cancel", null).show();
    }

    // ---- Backup and restore ----

    /** The system's document picker, to write a backup to or read one from. */
    private void document(String action, int request) {
        // Both pickers are limited to openable JSON documents; a backup also gets a suggested file
        // name.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
        if (request == BACKUP) intent.putExtra(Intent.EXTRA_TITLE, "TelvaNix library.json");
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException missing) {
            report("This device has no document picker.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or an empty result is ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Captured now; both tasks write through the library open at this moment.
        PlayerRepository library = repository;
        if (request == BACKUP) worker.execute(() -> {
            // Mode "wt" truncates an existing document, so overwriting a longer backup leaves no
            // old bytes at its end.
            try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                // A null stream from the resolver is turned into an IOException so that it reaches
                // the same failure message.
                if (output == null) throw new IOException("The document could not be opened");
                library.backup(output);
                main.post(() -> report("Library backed up. Playlist logins and addresses are not included."));
            } catch (IOException | RuntimeException failure) {
                main.post(() -> report("Backup failed: " + failure.getMessage()));
            }
        });
        if (request == RESTORE) worker.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("The document could not be opened");
                library.restore(input);
                main.post(() -> {
                    report("Library restored. Playlists need reconnecting: edit each one and enter its address and login again.");
                    // Reloaded so that every screen reflects the restored library.
                    reload();
                });
            } catch (IOException | RuntimeException failure) {
                main.post(() -> report("Restore failed: " + failure.getMessage()));
            }
        });
    }

    // ---- Details and episodes ----

    /** A title's details from the provider; a series lists its seasons' episodes, a film or episode plays. */
    private View detailsView(PlayerModels.Channel item) {
        // Identifies this view. Details and episodes loaded for an older view are dropped.
        int index = ++detailsIndex;
        // Wide screens put the poster beside the text; narrow ones stack them.
        LinearLayout root = wide ? TvUi.line(this) : TvUi.column(this);
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(TvUi.surface(this, TvUi.PANEL, 0));
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(TvUi.dp(this, wide ? 180 : 120),
                TvUi.dp(this, wide ? 266 : 178));
        posterParams.rightMargin = TvUi.dp(this, 16);
        posterParams.bottomMargin = TvUi.dp(this, 8);
        root.addView(poster, posterParams);
        LinearLayout text = TvUi.column(this);
        TextView title = TvUi.text(this, title(item), 24, TvUi.WHITE);
        TvUi.bold(title);
        TextView meta = TvUi.text(this, "", 13, TvUi.MUTED);
        TextView description = TvUi.text(this, item.description, 15, TvUi.WHITE);
        TextView cast = TvUi.text(this, "", 13, TvUi.MUTED);
        TextView info = TvUi.text(this, "Loading details...", 13, TvUi.MUTED);
        for (TextView view : Arrays.asList(title, meta, description, cast, info)) text.addView(view);
        LinearLayout actions = TvUi.line(this);
        Button play = TvUi.button(this, "Play", () -> play(item));
        // A series has no Play of its own; its episodes are played one by one.
        if (!"series".equals(item.kind)) actions.addView(play, buttonParams(0));
        // Episodes get no favourite button. Otherwise the gap is 0 when it is the first action, so
        // Play leads a film's row.
        if (!"episode".equals(item.kind)) {
            actions.addView(TvUi.button(this, snapshot.favourites.contains(item.id) ? "Unfavourite" : "Favourite",
                    () -> favourite(item)), buttonParams(actions.getChildCount() == 0 ? 0 : 8));
        }
        Button download = offerDownload(item);
        if (download != null) actions.addView(download, buttonParams(8));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2);
        actionParams.topMargin = TvUi.dp(this, 8);
        text.addView(actions, actionParams);
        LinearLayout episodes = TvUi.column(this);
        text.addView(episodes);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(text);
        root.addView(scroller, wide ? new LinearLayout.LayoutParams(0, -1, 1) : new LinearLayout.LayoutParams(-1, 0, 1));
        // The item's own title and description, shown if the provider's details cannot be loaded.
        PlayerModels.VodDetails known = new PlayerModels.VodDetails();
        known.title = title(item);
        known.plot = item.description;
        VodDetailsConsumer delivery = new VodDetailsConsumer(this, index, title(item), known, title, item, description,
                cast, meta, info, play);
        PlayerRepository library = repository;
        worker.execute(() -> {
            PlayerModels.VodDetails loaded;
            try {
                // Any load failure becomes null, which shows the known details with a notice.
                loaded = library.details(item);
            } catch (IOException | RuntimeException failure) {
                loaded = null;
            }
            PlayerModels.VodDetails details = loaded;
            main.post(() -> {
                delivery.accept(details);
                // The poster loads only if this view is still current and the item is not live; an
                // empty address is passed when no details came.
                if (index == detailsIndex && !"live".equals(item.kind)) {
                    filmPosters.loadDetails(item, poster, details == null ? "" : details.poster, () -> !isFinishing());
                }
            });
        });
        // A series also lists its episodes, loaded separately.
        if ("series".equals(item.kind)) episodes(item, index, episodes);
        return root;
    }

    /** Fills a details screen with what the provider gave, or what the item knows when that failed. */
    static void onVodDetails(MainActivity activity, int index, String title, PlayerModels.VodDetails known,
                             TextView titleView, PlayerModels.Channel channel, TextView descriptionView,
                             TextView castView, TextView metaView, TextView infoView, Button play,
                             PlayerModels.VodDetails loaded) {
        // Ignored once a newer details view has opened.
        if (index != activity.detailsIndex) return;
        PlayerModels.VodDetails shown = loaded == null ? known : loaded;
        // The display title wins when it is not empty.
        titleView.setText(title.isEmpty() ? shown.title : title);
        descriptionView.setText(shown.plot.isEmpty() ? "No description." : shown.plot);
        castView.setText(shown.cast.isEmpty() ? "" : "Cast: " + shown.cast);
        List<String> facts = new ArrayList<>();
        // Empty facts are skipped. Genre "Drama", no year, duration "1h 40m" and rating "7.1" read
        // "Drama · 1h 40m · Rating 7.1", with three spaces around each dot.
        for (String fact : Arrays.asList(shown.genre, shown.year, shown.duration,
                shown.rating.isEmpty() ? "" : "Rating " + shown.rating)) {
            if (!fact.isEmpty()) facts.add(fact);
        }
        metaView.setText(String.join("   ·   ", facts));
        // Failure is mentioned here; otherwise this line shows the director, or nothing when none
        // is known.
        infoView.setText(loaded == null ? "More details could not be loaded."
                : shown.director.isEmpty() ? "" : "Director: " + shown.director);
        // A saved position relabels Play: 3,725,000 ms is 3,725 seconds, shown as "Resume from
        // 1:02:05".
        long position = activity.repository.position(channel.id);
        if (position > 0) {
            long seconds = position / 1000;
            play.setText(String.format(Locale.UK, "Resume from %d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        }
    }

    /** A series' episodes under their seasons; each opens its details. */
    private void episodes(PlayerModels.Channel series, int index, LinearLayout list) {
        list.addView(TvUi.text(this, "Loading episodes...", 13, TvUi.MUTED));
        PlayerRepository library = repository;
        worker.execute(() -> {
            List<PlayerModels.Channel> found;
            String failure = null;
            try {
                // A failure leaves an empty list and its message, so the user sees why there are
                // no episodes.
                found = library.episodes(series);
            } catch (IOException | RuntimeException problem) {
                found = Collections.emptyList();
                failure = problem.getMessage();
            }
            List<PlayerModels.Channel> items = found;
            String reason = failure;
            main.post(() -> {
                // Ignored once another details view has opened.
                if (index != detailsIndex) return;
                list.removeAllViews();
                if (reason != null) list.addView(TvUi.text(this, "Episodes could not be loaded: " + reason, 13, TvUi.MUTED));
                else if (items.isEmpty()) list.addView(TvUi.text(this, "No episodes yet.", 13, TvUi.MUTED));
                // Seasons keep the order in which their first episode arrived.
                Map<String, List<PlayerModels.Channel>> seasons = new java.util.LinkedHashMap<>();
                for (PlayerModels.Channel episode : items) {
                    seasons.computeIfAbsent(episode.group, group -> new ArrayList<>()).add(episode);
                }
                for (Map.Entry<String, List<PlayerModels.Channel>> season : seasons.entrySet()) {
                    String group = season.getKey();
                    // Only the part after the last " / " is shown, so "Drama Show / Season 2"
                    // reads "Season 2".
                    TextView heading = TvUi.text(this, group.contains(" / ") ? group.substring(group.lastIndexOf(" / ") + 3) : group, 17, TvUi.WHITE);
                    TvUi.bold(heading);
                    heading.setPadding(0, TvUi.dp(this, 12), 0, 0);
                    list.addView(heading);
                    LinearLayout rows = TvUi.column(this);
                    rows(rows, season.getValue());
                    list.addView(rows);
                }
            });
        });
    }

    // ---- TV guide, programme actions, recordings and reminders ----

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes getIntent return the notification's intent from now on.
        setIntent(intent);
        reminderChannel = intent.getStringExtra("reminderChannelId");
        // Before the full load, loaded() opens the channel instead.
        if (loaded) openReminderChannel();
    }

    /** Plays the channel a tapped reminder names, when the library holds it. */
    private void openReminderChannel() {
        String id = reminderChannel;
        // Taken once, so a later load does not play it again.
        reminderChannel = null;
        if (id == null) return;
        // Searches every channel in the snapshot, hidden ones included.
        for (PlayerModels.Channel channel : snapshot.channels) {
            if (id.equals(channel.id)) { play(channel); return; }
        }
        report("The reminder's channel is no longer in your library.");
    }

    private View guide() {
        BrowseCatalogue catalogue = catalogues.get("TV Guide");
        if (catalogue == null) {
            // The guide is built only from the full library, and requested stops a second build
            // while one is pending.
            if (loaded && requested.add("TV Guide")) loadGuide();
            return message("TV Guide", "Loading...");
        }
        shown = catalogue;
        // Ids of xtream playlists; only their channels may fetch a short guide from the provider.
        Set<String> xtream = new HashSet<>();
        for (PlayerModels.Playlist playlist : repository.playlists()) {
            if ("xtream".equals(playlist.kind)) xtream.add(playlist.id);
        }
        TvGuideView view = new TvGuideView(this, catalogue.items, state("TV Guide"), catalogue.contentLoaded,
                guideHost(catalogue, xtream), new ProgrammeBiConsumer(this));
        // On wide screens the group sidebar links to the TV Guide menu button, found by its tag.
        if (wide) view.groupSidebar.connect(view.itemsView, menu.findViewWithTag("TV Guide"));
        return view;
    }

    /** The live channels each playlist's guide scope includes, hidden ones left out. */
    private void loadGuide() {
        // Built from the snapshot as it stands now, tagged with the current generation so a later
        // load drops it.
        PlayerModels.Snapshot source = snapshot;
        BrowseCatalogueConsumer delivery = new BrowseCatalogueConsumer(this, "TV Guide", generation);
        worker.execute(() -> {
            BrowseCatalogue catalogue = new BrowseCatalogue("Live TV", source, new ActivityChannelCheckPredicate(this));
            main.post(() -> delivery.accept(catalogue));
        });
    }

    /** A channel the TV Guide shows: not hidden, and within its playlist's guide scope. */
    static boolean guideShows(MainActivity activity, PlayerModels.Channel channel) {
        // Hidden channels are out first. Then the scope of the channel's own playlist decides, or
        // a null playlist when none matches.
        if (!isShown(activity, channel)) return false;
        for (PlayerModels.Playlist playlist : activity.snapshot.playlists) {
            if (playlist.id.equals(channel.playlistId)) return GuideScope.includes(playlist, channel);
        }
        return GuideScope.includes(null, channel);
    }

    private TvCatalogueView.Host guideHost(BrowseCatalogue catalogue, Set<String> xtream) {
        return new TvCatalogueView.Host() {
            @Override public List<PlayerModels.Channel> filter(String group, String query) {
                return catalogue.filter(group, query);
            }
            @Override public List<PlayerModels.Channel> filmTitles(List<PlayerModels.Channel> films) { return films; }
            @Override public void programmes(PlayerModels.Channel item, Consumer<List<PlayerModels.Programme>> callback) {
                // Stored programmes are used when there are any. Otherwise the provider is asked
                // only for xtream channels, and only the first time a channel is asked for.
                List<PlayerModels.Programme> saved = repository.programmesFor(item);
                // On a second visit shortGuides.add returns false, so the callback gets the empty
                // stored list instead of a second fetch.
                if (!saved.isEmpty() || !xtream.contains(item.playlistId) || !shortGuides.add(item.id)) {
                    callback.accept(saved);
                    return;
                }
                PlayerRepository library = repository;
                worker.execute(() -> {
                    try {
                        // Fetched on the worker, then handed back on the main thread. A failure
                        // never calls the callback.
                        List<PlayerModels.Programme> fetched = library.refreshShortEpg(item);
                        main.post(() -> callback.accept(fetched));
                    } catch (IOException | RuntimeException failure) {
                        // The row keeps its "Programme information unavailable" placeholder.
                    }
                });
            }
            @Override public void select(PlayerModels.Channel item) { play(item); }
            @Override public void options(PlayerModels.Channel item) { MainActivity.this.options(item); }
            @Override public void changed(TvCatalogueView.State state) {
                // The group is kept under "group:TV Guide" so that state() restores it next time.
                if (preferences != null) preferences.edit().putString("group:TV Guide", state.group).apply();
            }
            @Override public String title(PlayerModels.Channel item) { return MainActivity.this.title(item); }
            // Nothing to cancel, because the guide's search below filters synchronously.
            @Override public void cancelSearch() {}
            @Override public void search(String group, String query, boolean allVersions,
                                         Consumer<CatalogueSearch.Result> callback) {
                callback.accept(new CatalogueSearch.Result(catalogue.filter(group, query), null));
            }
        };
    }

    /** A programme as its menu names it: day, start and end in UK time, and title. */
    static Object programmeLabel(MainActivity activity, PlayerModels.Programme programme) {
        // For example "Mon  20:00 to 21:00  News", with two spaces between the parts.
        return TvUi.day(programme.start) + "  " + TvUi.time(programme.start) + " to "
                + TvUi.time(programme.end) + "  " + programme.title;
    }

    /**
     * The guide's programme action: the account's access and the platform's alarm and notification
     * services are checked on the worker, then ProgrammeActions' menu is shown.
     */
    static void onChannelProgramme(MainActivity activity, PlayerModels.Channel channel, PlayerModels.Programme programme) {
        // The access check and the service lookups run on the worker; the menu is shown on the
        // main thread.
        activity.worker.execute(() -> {
            EntitlementManager.Access access = new EntitlementManager(activity).check();
            // Recording needs the alarm service and the account's permission; reminders need alarm
            // and notification services.
            boolean alarms = activity.getSystemService(android.app.AlarmManager.class) != null;
            boolean notifications = activity.getSystemService(android.app.NotificationManager.class) != null;
            ProgrammeActions.Menu menu = ProgrammeActions.available(channel, programme, System.currentTimeMillis(),
                    alarms && access.canRecord(), alarms && notifications, access.allowed ? "" : access.message);
            activity.main.post(() -> activity.programmeMenu(channel, programme, menu));
        });
    }

    private void programmeMenu(PlayerModels.Channel channel, PlayerModels.Programme programme, ProgrammeActions.Menu menu) {
        // The check arrives later, so a finishing activity shows nothing.
        if (isFinishing()) return;
        LinearLayout column = TvUi.column(this);
        int pad = TvUi.dp(this, 20);
        column.setPadding(pad, TvUi.dp(this, 8), pad, 0);
        column.addView(TvUi.text(this, (String) new ProgrammeMapper(this).apply(programme), 14, TvUi.WHITE));
        if (!programme.description.isEmpty()) column.addView(TvUi.text(this, programme.description, 13, TvUi.MUTED));
        if (!menu.replayReason.isEmpty()) column.addView(TvUi.text(this, menu.replayReason, 13, TvUi.MUTED));
        // Created before the buttons so each one can dismiss it; buttons added to its column
        // afterwards still show.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title(channel)).setView(column)
                .setNegativeButton("Close", null).create();
        for (ProgrammeActions.Action action : menu.actions) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, TvUi.dp(this, 44));
            params.topMargin = TvUi.dp(this, 6);
            column.addView(TvUi.button(this, action.label, () -> {
                dialog.dismiss();
                programmeAction(action, channel, programme);
            }), params);
        }
        dialog.show();
    }

    private void programmeAction(ProgrammeActions.Action action, PlayerModels.Channel channel, PlayerModels.Programme programme) {
        // Live and replay play at once on the main thread; reminders and recordings go to the
        // worker.
        if (action == ProgrammeActions.Action.LIVE) { play(channel); return; }
        if (action == ProgrammeActions.Action.REPLAY) {
            try {
                // A replay is resolved here. CatchupResolver's IllegalArgumentException or
                // ArithmeticException becomes a status message.
                play(CatchupResolver.resolve(channel, programme));
            } catch (IllegalArgumentException | ArithmeticException refused) {
                report(refused.getMessage());
            }
            return;
        }
        PlayerRepository library = repository;
        worker.execute(() -> {
            String outcome;
            try {
                if (action == ProgrammeActions.Action.REMIND) {
                    ReminderReceiver.schedule(this, channel, programme);
                    outcome = "Reminder set for " + programme.title + " at " + TvUi.time(programme.start) + ".";
                } else {
                    // The recorder needs the provider's playable address (a Stalker channel has none saved).
                    PlayerModels.Channel source = library.resolve(channel);
                    // RECORD starts now for the time left until the programme ends: with 30
                    // minutes left it passes 1,800,000 ms. Any other action schedules from start
                    // to end.
                    if (action == ProgrammeActions.Action.RECORD) {
                        RecordingManager.startNow(this, source, programme.end - System.currentTimeMillis(), programme.title);
                        outcome = "Recording " + programme.title + " until " + TvUi.time(programme.end) + ".";
                    } else {
                        RecordingManager.scheduleProgramme(this, source, programme.start, 0L, programme.end, programme.title);
                        outcome = "Recording scheduled: " + programme.title + " at " + TvUi.time(programme.start) + ".";
                    }
                }
            } catch (IOException | RuntimeException failure) {
                // Any failure's message is shown as the outcome.
                outcome = failure.getMessage();
            }
            String text = outcome;
            main.post(() -> report(text));
        });
    }

    /** Recordings with their state and size, and the reminders still to come, read on the worker. */
    private View recordings() {
        LinearLayout column = TvUi.column(this);
        TextView heading = TvUi.text(this, "Recordings", 24, TvUi.WHITE);
        TvUi.bold(heading);
        column.addView(heading);
        LinearLayout rows = TvUi.column(this);
        rows.addView(TvUi.text(this, "Loading...", 15, TvUi.MUTED));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(rows);
        column.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        // The screen's name is captured so that a late result fills nothing once the user moved
        // on.
        String shownScreen = screen;
        worker.execute(() -> {
            List<PlayerModels.Recording> recorded;
            String failure = null;
            try {
                // A failed listing shows its message but still lists reminders.
                recorded = RecordingManager.list(this);
            } catch (RuntimeException error) {
                recorded = Collections.emptyList();
                failure = error.getMessage();
            }
            List<ReminderReceiver.Reminder> reminders = ReminderReceiver.list(this);
            List<PlayerModels.Recording> found = recorded;
            String problem = failure;
            main.post(() -> {
                // Filled only if the same screen is still open and these rows are still attached.
                if (shownScreen.equals(screen) && rows.isAttachedToWindow()) fillRecordings(rows, found, problem, reminders);
            });
        });
        return column;
    }

    private void fillRecordings(LinearLayout rows, List<PlayerModels.Recording> recorded, String failure,
                                List<ReminderReceiver.Reminder> reminders) {
        rows.removeAllViews();
        if (failure != null) rows.addView(TvUi.text(this, failure, 15, TvUi.ACCENT));
        else if (recorded.isEmpty()) {
            rows.addView(TvUi.text(this, "No recordings yet. Record or schedule a programme from the TV Guide.", 15, TvUi.MUTED));
        }
        for (PlayerModels.Recording recording : recorded) {
            // Scheduled and running recordings offer Stop; finished or failed ones offer Delete.
            boolean running = "scheduled".equals(recording.status) || "recording".equals(recording.status);
            // The size is in MiB with one decimal and a point as separator: 157,286,400 bytes
            // shows "150.0 MB".
            String details = (recording.channel == null ? "" : title(recording.channel) + "   ·   ")
                    + recording.status + "   ·   " + TvUi.day(recording.start) + " " + TvUi.time(recording.start)
                    + " to " + TvUi.time(recording.end) + "   ·   "
                    + String.format(java.util.Locale.ROOT, "%.1f MB", recording.bytes / 1_048_576.0)
                    + (recording.error.isEmpty() ? "" : "\n" + recording.error);
            List<Button> actions = new ArrayList<>();
            // Only completed recordings can play.
            if ("completed".equals(recording.status)) {
                actions.add(TvUi.button(this, "Play", () -> play(recorded(recording))));
            }
            actions.add(running
                    ? TvUi.button(this, "Stop", () -> change(() -> RecordingManager.cancel(this, recording.id), this::render))
                    : TvUi.button(this, "Delete", () -> change(() -> RecordingManager.delete(this, recording.id), this::render)));
            rows.addView(row(recording.title, details, actions), rowParams());
        }
        // The reminders section appears only when some exist.
        if (reminders.isEmpty()) return;
        TextView heading = TvUi.text(this, "Reminders", 20, TvUi.WHITE);
        TvUi.bold(heading);
        heading.setPadding(0, TvUi.dp(this, 16), 0, 0);
        rows.addView(heading);
        for (ReminderReceiver.Reminder reminder : reminders) {
            // The status is added only when it is not "scheduled".
            String details = reminder.channelTitle + "   ·   " + TvUi.day(reminder.start) + " " + TvUi.time(reminder.start)
                    + ("scheduled".equals(reminder.status) ? "" : "   ·   " + reminder.status)
                    + (reminder.error.isEmpty() ? "" : "\n" + reminder.error);
            rows.addView(row(reminder.title, details, Collections.singletonList(TvUi.button(this, "Cancel",
                    () -> change(() -> ReminderReceiver.cancel(this, reminder.id), this::render)))), rowParams());
        }
    }

    private LinearLayout row(String heading, String details, List<Button> actions) {
        // The text column takes the remaining width and the action buttons follow it at their own
        // size.
        LinearLayout row = TvUi.line(this);
        row.setPadding(TvUi.dp(this, 12), TvUi.dp(this, 8), TvUi.dp(this, 12), TvUi.dp(this, 8));
        row.setBackground(TvUi.surface(this, TvUi.PANEL, 0));
        LinearLayout text = TvUi.column(this);
        TextView name = TvUi.text(this, heading, 17, TvUi.WHITE);
        TvUi.bold(name);
        text.addView(name);
        text.addView(TvUi.text(this, details, 12, TvUi.MUTED));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        for (Button action : actions) row.addView(action, buttonParams(8));
        return row;
    }

    /** A button's size in a line of actions, gapDp after the one before it. */
    private LinearLayout.LayoutParams buttonParams(int gapDp) {
        // Wraps its width and is 44dp high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44));
        params.leftMargin = TvUi.dp(this, gapDp);
        return params;
    }

    /**
     * Full width, with an 8dp gap above each row.
     */
    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = TvUi.dp(this, 8);
        return params;
    }

    /** A finished recording as the player takes it: its file under the recorded channel's name. */
    private static PlayerModels.Channel recorded(PlayerModels.Recording recording) {
        PlayerModels.Channel item = new PlayerModels.Channel();
        item.id = recording.id;
        item.title = recording.title;
        // The kind "recording" makes play() skip resolving, and the file URI plays directly.
        item.kind = "recording";
        item.url = android.net.Uri.fromFile(new File(recording.path)).toString();
        // Keeping the playlist id lets newPlayer attach that playlist's login, as for live
        // playback.
        if (recording.channel != null) item.playlistId = recording.channel.playlistId;
        return item;
    }

    /** Runs a change on the worker, then what follows it on the main thread, or shows why it failed. */
    private void change(Runnable action, Runnable then) {
        // Only RuntimeExceptions are caught; then runs only after the action succeeded.
        worker.execute(() -> {
            try {
                action.run();
                main.post(then);
            } catch (RuntimeException failure) {
                main.post(() -> report(failure.getMessage()));
            }
        });
    }

    // ---- Player and Multi-view ----

    private static final String[] PICTURE_MODES = {"Fit", "Fit width", "Fit height", "Fill", "Zoom"};

    /** Plays a channel, film, episode or replay. */
    void play(PlayerModels.Channel item) {
        // No list, so a live channel's neighbours come from the fallback.
        play(item, Collections.emptyList());
    }

    /**
     * Resolves the item on the worker and plays it full screen; a live channel's previous and next
     * come from the list it was opened from, or from all live channels when that list lacks it.
     */
    private void play(PlayerModels.Channel item, List<PlayerModels.Channel> list) {
        // Nothing plays before the library opens.
        if (repository == null) return;
        // The player screen shows at once with "Opening..." while the item resolves.
        showPlayer(item);
        // Each call raises playRequest; results carrying an older number are ignored.
        long request = ++playRequest;
        PlayerRepository library = repository;
        RepositoryChannelConsumer delivery = new RepositoryChannelConsumer(this, request, library);
        ChannelListConsumer around = new ChannelListConsumer(this, (int) request, item);
        // Resolved on the network executor so it does not wait behind library work on the worker.
        network.execute(() -> {
            // Replays and recordings skip resolving. The item is marked played before playback
            // starts.
            try {
                // Replays come resolved from CatchupResolver; a recording is its own file.
                PlayerModels.Channel resolved = "catchup".equals(item.kind) || "recording".equals(item.kind)
                        ? item : library.resolve(item);
                library.markPlayed(item.id);
                main.post(() -> delivery.accept(resolved));
                // Only live channels need neighbours for channel up and down.
                if (!"live".equals(item.kind)) return;
                // When the list already holds the channel the result is null and the list is kept;
                // otherwise all shown live channels are used.
                PlayerModels.Snapshot all = LiveNavigationCatalogue.fallbackIfMissing(list, item.id,
                        () -> library.catalogueSnapshot("Live TV"));
                List<PlayerModels.Channel> channels = all == null ? list
                        : new BrowseCatalogue("Live TV", all, new ActivityChannelFilter(this)).items;
                main.post(() -> around.accept(channels));
            } catch (IOException | RuntimeException failure) {
                // Only the current request's failure reaches the player's note.
                main.post(() -> { if (request == playRequest && playerNote != null) playerNote.setText(failure.getMessage()); });
            }
        });
    }

    /** The resolved item of the latest request: a new player behind the access gate plays it. */
    static void onRepositoryChannel(MainActivity activity, long request, PlayerRepository repository,
                                    PlayerModels.Channel channel) {
        // Dropped if a newer request started, the library was reopened, or the player was closed
        // meanwhile.
        if (request != activity.playRequest || repository != activity.repository || activity.playerScreen == null) return;
        // The previous session and player are released before the new player is made.
        activity.stopPlayback();
        activity.playing = channel;
        activity.player = activity.newPlayer(() -> channel);
        TrialPlayerSession current = new TrialPlayerSession(activity.player, activity.main, activity.network,
                new EntitlementManager(activity)::request, activity.events(activity.playerNote, activity.playerCountdown));
        activity.session = current;
        Player controls = current.controls;
        if ("live".equals(channel.kind)) {
            // Reconnection stays active only while this session is current, so an old session's
            // recovery stops once another item plays.
            LivePlaybackRecovery.install(controls, activity.main, () -> activity.session == current,
                    () -> {
                        activity.playerNote.setText("The channel stopped and could not be reconnected.");
                        activity.diagnostic("playback", "reconnect_exhausted");
                    });
            // Live channels wrap the controls so previous and next step through neighbours.
            controls = new LiveChannelControls(controls, () -> activity.step(-1), () -> activity.step(1));
        }
        // The wrapper is a different object only for live channels, so only they show the previous
        // and next buttons.
        activity.playerView.setShowPreviousButton(controls != current.controls);
        activity.playerView.setShowNextButton(controls != current.controls);
        activity.playerView.setPlayer(controls);
        controls.setMediaItem(MediaItem.fromUri(channel.url));
        // Films and episodes seek to their saved position before preparing.
        if (resumable(channel)) controls.seekTo(repository.position(channel.id));
        controls.prepare();
        controls.play();
    }

    /** The list the playing live channel was opened from, for channel up and down. */
    static void onChannelList(MainActivity activity, int request, PlayerModels.Channel channel, List<PlayerModels.Channel> list) {
        // Both sides are cast to int, so the comparison matches the number play() captured.
        if (request == (int) activity.playRequest) activity.neighbours = list;
    }

    /** Films and episodes keep their position. */
    private static boolean resumable(PlayerModels.Channel item) {
        return "vod".equals(item.kind) || "episode".equals(item.kind);
    }

    /** Channel up (1) or down (-1) in the list the channel was opened from. */
    private void step(int direction) {
        // Wraps around: with five channels and the first playing, -1 gives (0 - 1 + 5) % 5 = 4,
        // the last one. If the playing channel is not in the list, nothing happens.
        for (int i = 0; playing != null && i < neighbours.size(); i++) {
            if (neighbours.get(i).id.equals(playing.id)) {
                // Passes the same list so that further steps stay within it.
                play(neighbours.get((i + direction + neighbours.size()) % neighbours.size()), neighbours);
                return;
            }
        }
    }

    /** A player whose data sources send the current item's headers and its playlist's login. */
    private ExoPlayer newPlayer(Supplier<PlayerModels.Channel> current) {
        // The load control draws from the shared buffer budget, capped at MAX_BUFFER_MS.
        ExoPlayer created = new ExoPlayer.Builder(this)
                .setLoadControl(new BudgetedLoadControl(budget, 15_000, MAX_BUFFER_MS, 2_500, 5_000))
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(() -> {
                    // Read each time a data source is made, so it uses the item current at that
                    // moment.
                    PlayerModels.Channel item = current.get();
                    PlayerModels.Playlist login = new PlayerModels.Playlist();
                    // The last playlist with a matching id wins; with no match, an empty Playlist
                    // gives its default username and password.
                    for (PlayerModels.Playlist playlist : repository.playlists()) if (playlist.id.equals(item.playlistId)) login = playlist;
                    return new NetworkDataSource(this, new DefaultHttpDataSource.Factory()
                            .setDefaultRequestProperties(item.headers), login.username, login.password);
                }))
                .build();
        // Playback errors go into the support report's recent events.
        created.addListener(new Player.Listener() {
            // Only the numeric error code is recorded, as "error_" followed by the code.
            @Override public void onPlayerError(PlaybackException error) { diagnostic("playback", "error_" + error.errorCode); }
        });
        return created;
    }

    /** The players now open, for the support report: the full-screen one, then Multi-view's. */
    private List<ExoPlayer> players() {
        // The full-screen player first, then each Multi-view screen in order.
        List<ExoPlayer> open = new ArrayList<>();
        if (player != null) open.add(player);
        for (Screen screen : screens) open.add(screen.player);
        return open;
    }

    /**
     * Multi-view passes the same view twice, so on a tile the countdown and access notes overwrite
     * each other.
     */
    private TrialPlayerSession.Events events(TextView note, TextView countdown) {
        return new TrialPlayerSession.Events() {
            @Override public void access(EntitlementManager.Access access) { note.setText(access.message); }
            @Override public void denied(String message) {
                countdown.setText("");
                note.setText(message);
            }
            @Override public void countdown(String text) { countdown.setText(text); }
        };
    }

    /** The full-screen player over the whole window, made once and kept until back leaves it. */
    private void showPlayer(PlayerModels.Channel item) {
        // Built once and laid over the whole window with addContentView; later calls only reset
        // the texts.
        if (playerScreen == null) {
            playerScreen = new FrameLayout(this);
            playerScreen.setBackgroundColor(0xff000000);
            playerView = new PlayerView(this);
            playerView.setControllerShowTimeoutMs(4_000);
            playerScreen.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout top = TvUi.column(this);
            int pad = TvUi.dp(this, 16);
            top.setPadding(pad, pad, pad, pad);
            playerTitle = TvUi.text(this, "", 20, TvUi.WHITE);
            TvUi.bold(playerTitle);
            playerNote = TvUi.text(this, "", 14, TvUi.WHITE);
            playerCountdown = TvUi.text(this, "", 14, TvUi.ACCENT);
            LinearLayout actions = TvUi.line(this);
            actions.addView(TvUi.button(this, "Back", this::goBack), new LinearLayout.LayoutParams(-2, TvUi.dp(this, 40)));
            playerPicture = TvUi.button(this, "", this::cyclePicture);
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, TvUi.dp(this, 40));
            gap.leftMargin = TvUi.dp(this, 8);
            actions.addView(playerPicture, gap);
            for (View part : Arrays.asList(actions, playerTitle, playerNote, playerCountdown)) top.addView(part);
            playerScreen.addView(top, new FrameLayout.LayoutParams(-1, -2));
            addContentView(playerScreen, new ViewGroup.LayoutParams(-1, -1));
            // Applies the stored mode for the current orientation to the new view.
            applyPicture();
        }
        playerTitle.setText(title(item));
        playerNote.setText("Opening...");
        playerCountdown.setText("");
    }

    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Picks the next resize mode this orientation's window takes. */
    private void cyclePicture() {
        int next = picture.mode(landscape());
        // Advances past modes that resolve to another value. From Zoom (4), (4 + 1) % 5 gives Fit
        // (0).
        do next = (next + 1) % PICTURE_MODES.length; while (PlayerPictureMode.resolve(false, next) != next);
        picture.select(landscape(), next);
        applyPicture();
    }

    private void applyPicture() {
        // The stored mode is resolved first, so the label and the view always agree.
        int mode = PlayerPictureMode.resolve(false, picture.mode(landscape()));
        playerView.setResizeMode(mode);
        playerPicture.setText("Picture: " + PICTURE_MODES[mode]);
    }

    /** Leaves the player, keeping a film's or episode's position; false when none is open. */
    private boolean closePlayer() {
        if (playerScreen == null) return false;
        // Makes any resolve still in flight stale, so it cannot reopen playback.
        playRequest++;
        PlayerModels.Channel item = playing;
        // -1 means nothing to save (live, or no player). A finished item saves 0 so it starts
        // over; otherwise the current position is saved.
        long at = player == null || item == null || !resumable(item) ? -1
                : player.getPlaybackState() == Player.STATE_ENDED ? 0 : player.getCurrentPosition();
        // The release happens before the view is detached from its parent.
        stopPlayback();
        ((ViewGroup) playerScreen.getParent()).removeView(playerScreen);
        // Cleared so that the next play() builds a new screen and goBack stops here.
        playerScreen = null;
        playing = null;
        neighbours = Collections.emptyList();
        // History changed as the item started, so the library is read again either way.
        change(() -> { if (at >= 0) repository.setPosition(item.id, at); });
        // The change always runs, so the library reloads even for live channels, where nothing is
        // saved.
        return true;
    }

    private void stopPlayback() {
        // The session is closed before its player is released.
        if (session != null) session.close();
        if (player != null) player.release();
        session = null;
        player = null;
    }

    /** Multi-view: the screens stay while it shows and are released once another screen shows. */
    private View multiView() {
        LinearLayout column = TvUi.column(this);
        TextView heading = TvUi.text(this, "Multi-view", 24, TvUi.WHITE);
        TvUi.bold(heading);
        column.addView(heading);
        addScreen = TvUi.button(this, "Add screen", this::addScreen);
        column.addView(addScreen, buttonParams(0));
        updateAddScreen();
        // The hint shows only while there are no screens.
        if (screens.isEmpty()) column.addView(TvUi.text(this, "Watch up to four live channels at once.", 15, TvUi.MUTED));
        LinearLayout grid = TvUi.column(this);
        LinearLayout row = null;
        for (int i = 0; i < screens.size(); i++) {
            // Two tiles per row: three screens give a row of two and a row with one tile at full
            // width.
            if (i % 2 == 0) grid.addView(row = TvUi.line(this), new LinearLayout.LayoutParams(-1, 0, 1));
            View tile = screens.get(i).tile;
            // Tiles are reused across renders, so each is detached from the previous grid first.
            if (tile.getParent() != null) ((ViewGroup) tile.getParent()).removeView(tile);
            row.addView(tile, new LinearLayout.LayoutParams(0, -1, 1));
        }
        column.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        column.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                // Rebuilding Multi-view itself detaches the old column too; screens are kept then
                // because screen is still "Multi-view".
                if (!"Multi-view".equals(screen)) releaseScreens();
            }
        });
        return column;
    }

    /** A screen is added only while the buffer budget leaves a share for it. */
    private void updateAddScreen() {
        // Shown while there are fewer than four screens and the budget allows one more player.
        if (addScreen != null) addScreen.setVisibility(screens.size() < 4
                && budget.canAddScreen(true, budget.activePlayers()) ? View.VISIBLE : View.GONE);
    }

    private void addScreen() {
        Screen added = new Screen();
        screens.add(added);
        // Rendered first so the new tile is in the grid, then its channel picker opens.
        render();
        choose(added);
    }

    private void releaseScreens() {
        for (Screen each : screens) {
            each.session.close();
            each.player.release();
        }
        screens.clear();
        // Set to null so later updateAddScreen calls touch no stale button.
        addScreen = null;
    }

    /** The channel picker of one screen, filled with the live channels once they are listed. */
    private void choose(Screen target) {
        ListView list = new ListView(this);
        // The fixed id lets onChannelPlayerList find the list inside the dialog.
        list.setId(android.R.id.list);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Choose a channel").setView(list)
                .setNegativeButton("Cancel", null).show();
        ChannelPlayerListConsumer delivery = new ChannelPlayerListConsumer(this, dialog, target.channel, target.player);
        PlayerModels.Snapshot source = snapshot;
        worker.execute(() -> {
            // Built on the worker from the snapshot captured when the picker opened, hidden
            // channels left out.
            List<PlayerModels.Channel> live = new BrowseCatalogue("Live TV", source, new ActivityChannelFilter(this)).items;
            main.post(() -> delivery.accept(live));
        });
    }

    static void onChannelPlayerList(MainActivity activity, AlertDialog dialog, PlayerModels.Channel channel,
                                    ExoPlayer player, List<PlayerModels.Channel> channels) {
        // A picker cancelled before the list arrived gets nothing.
        if (!dialog.isShowing()) return;
        ListView list = dialog.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (PlayerModels.Channel each : channels) {
            titles.add(activity.title(each));
            // The screen's current channel is selected when the list holds it.
            if (channel != null && each.id.equals(channel.id)) list.setSelection(titles.size() - 1);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            activity.watch(player, channels.get(position));
        });
    }

    /** Resolves a channel picked for a screen and plays it there, if that screen is still open. */
    private void watch(ExoPlayer target, PlayerModels.Channel item) {
        PlayerRepository library = repository;
        network.execute(() -> {
            try {
                PlayerModels.Channel resolved = library.resolve(item);
                main.post(() -> {
                    // The screen is found by its player. If it was released meanwhile, nothing
                    // plays.
                    for (Screen each : screens) if (each.session.owns(target)) each.show(resolved);
                });
            } catch (IOException | RuntimeException failure) {
                main.post(() -> report(failure.getMessage()));
            }
        });
    }

    /** One live screen of Multi-view: its own player behind the access gate, on the shared budget. */
    private final class Screen {
        /**
         * Null until a channel is chosen. The player's data source factory reads it through the
         * supplier.
         */
        PlayerModels.Channel channel;
        final ExoPlayer player = newPlayer(() -> channel);
        final TextView label = TvUi.text(MainActivity.this, "No channel yet", 14, TvUi.WHITE);
        final TextView note = TvUi.text(MainActivity.this, "", 12, TvUi.MUTED);
        /**
         * The same note view receives access messages and the countdown.
         */
        final TrialPlayerSession session = new TrialPlayerSession(player, main, network,
                new EntitlementManager(MainActivity.this)::request, events(note, note));
        final LinearLayout tile = TvUi.column(MainActivity.this);

        Screen() {
            PlayerView view = new PlayerView(MainActivity.this);
            // Tiles have no controller; playback is driven through show().
            view.setUseController(false);
            view.setBackgroundColor(0xff000000);
            view.setPlayer(session.controls);
            tile.setPadding(TvUi.dp(MainActivity.this, 4), TvUi.dp(MainActivity.this, 4), TvUi.dp(MainActivity.this, 4), 0);
            tile.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
            tile.addView(label);
            tile.addView(note);
            tile.addView(TvUi.button(MainActivity.this, "Choose channel", () -> choose(this)),
                    new LinearLayout.LayoutParams(-2, TvUi.dp(MainActivity.this, 40)));
            // Recovery acts only while this screen is still in Multi-view.
            LivePlaybackRecovery.install(session.controls, main, () -> screens.contains(this), () -> {
                note.setText("The channel stopped and could not be reconnected.");
                diagnostic("playback", "reconnect_exhausted");
            });
            player.addListener(new Player.Listener() {
                // Every state change re-evaluates the add button, since the budget depends on
                // active players.
                @Override public void onPlaybackStateChanged(int state) { updateAddScreen(); }
            });
        }

        void show(PlayerModels.Channel resolved) {
            channel = resolved;
            label.setText(title(resolved));
            // Goes through the session's gated controls, as the full-screen player does.
            session.controls.setMediaItem(MediaItem.fromUri(resolved.url));
            session.controls.prepare();
            session.controls.play();
        }
    }

    // ---- Frame, menu and navigation ----

    private void buildFrame() {
        // Wide: a horizontal root with a 150dp scrolling rail. Narrow: a vertical root with a
        // horizontal bar on top.
        LinearLayout root = wide ? TvUi.line(this) : TvUi.column(this);
        root.setBackgroundColor(TvUi.BG);
        root.setGravity(android.view.Gravity.TOP);
        int pad = TvUi.dp(this, wide ? 16 : 8);
        root.setPadding(pad, pad, pad, pad);
        menu = wide ? TvUi.column(this) : TvUi.line(this);
        for (String section : SECTIONS) {
            Button item = TvUi.button(this, label(section), () -> navigate(section));
            // The tag is the section name; render matches it to the screen and the catalogue
            // sidebars look buttons up by it.
            item.setTag(section);
            item.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params = wide
                    ? new LinearLayout.LayoutParams(-1, TvUi.dp(this, 40))
                    : buttonParams(0);
            if (wide) params.bottomMargin = TvUi.dp(this, 4); else params.rightMargin = TvUi.dp(this, 6);
            menu.addView(item, params);
        }
        View scroller;
        if (wide) {
            ScrollView rail = new ScrollView(this);
            rail.addView(menu);
            scroller = rail;
            LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(TvUi.dp(this, 150), -1);
            railParams.rightMargin = TvUi.dp(this, 16);
            root.addView(scroller, railParams);
        } else {
            HorizontalScrollView bar = new HorizontalScrollView(this);
            bar.setHorizontalScrollBarEnabled(false);
            bar.addView(menu);
            root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout body = TvUi.column(this);
        // The body fills the rest. Its content frame takes the space above the refresh progress
        // and the status line.
        root.addView(body, wide ? new LinearLayout.LayoutParams(0, -1, 1) : new LinearLayout.LayoutParams(-1, 0, 1));
        content = new FrameLayout(this);
        body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        status = TvUi.text(this, "", 13, TvUi.WHITE);
        status.setVisibility(View.GONE);
        statusProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        statusProgress.setProgressTintList(ColorStateList.valueOf(TvUi.ACCENT));
        statusProgress.setVisibility(View.GONE);
        body.addView(statusProgress, new LinearLayout.LayoutParams(-1, TvUi.dp(this, 6)));
        body.addView(status, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private static String label(String section) {
        // Only the label changes; the screen name stays "Movies" everywhere else.
        return "Movies".equals(section) ? "Films" : section;
    }

    void navigate(String section) {
        // Downloads opens a separate activity and adds nothing to history.
        if ("Downloads".equals(section)) { startActivity(new Intent(this, OfflineDownloadsActivity.class)); return; }
        // Choosing the current screen again does nothing, which also keeps its state.
        if (section.equals(screen)) return;
        history.push(screen);
        screen = section;
        render();
    }

    private void render() {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            // Setup highlights the Playlists button.
            item.setSelected(item.getTag().equals(screen)
                    || (SETUP.equals(screen) && "Playlists".equals(item.getTag())));
        }
        // Account keeps its existing panel while it is shown.
        if ("Account".equals(screen) && shown instanceof EntitlementManager) return;
        content.removeAllViews();
        shown = null;
        View view;
        // With no library, only the error or the opening message can show.
        if (problem != null && repository == null) {
            view = message("Your library could not be opened", problem);
        } else if (repository == null) {
            view = message("TelvaNix", "Opening your library...");
        } else if ("Home".equals(screen)) {
            view = new HomeView(this, new HomeCatalogue(snapshot, ALL_PLAYLISTS,
                    new ActivityChannelPredicate(this)), homeHost());
        } else if (Arrays.asList(CATALOGUES).contains(screen)) {
            view = catalogue(screen);
        } else if ("Playlists".equals(screen)) {
            view = playlists();
        } else if (SETUP.equals(screen)) {
            view = setup(editing);
        } else if ("Account".equals(screen)) {
            view = account();
        } else if ("Search".equals(screen)) {
            view = search();
        } else if ("Favourites".equals(screen) || "History".equals(screen)) {
            view = personal(screen);
        } else if (screen.startsWith(DETAILS)) {
            // Without the item, for example after recreation, it asks to open the title again.
            view = opened.containsKey(screen) ? detailsView(opened.get(screen)) : message("Details", "Open the title again from its catalogue.");
        } else if ("TV Guide".equals(screen)) {
            view = guide();
        } else if ("Recordings".equals(screen)) {
            view = recordings();
        } else if ("Multi-view".equals(screen)) {
            view = multiView();
        } else {
            // Any other name shows only its heading.
            view = message(label(screen), "");
        }
        content.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    private View message(String heading, String text) {
        LinearLayout column = TvUi.column(this);
        TextView title = TvUi.text(this, heading, 24, TvUi.WHITE);
        TvUi.bold(title);
        column.addView(title);
        if (!text.isEmpty()) column.addView(TvUi.text(this, text, 15, TvUi.MUTED));
        return column;
    }

    String title(PlayerModels.Channel item) {
        // The display title takes any rename into account.
        return CataloguePresentation.displayTitle(item, item.title);
    }

    /** The page an item belongs to, with the item focused there. */
    private void openItem(PlayerModels.Channel item) {
        // Resets the page to all groups, with no query, focused on the item. The list state is
        // dropped, so the page no longer starts from its previous scroll.
        String page = "live".equals(item.kind) ? "Live TV" : "vod".equals(item.kind) ? "Movies" : "Series";
        TvCatalogueView.State state = state(page);
        state.group = "All groups";
        state.initialised = true;
        state.query = "";
        state.focusedId = item.id;
        state.listState = null;
        navigate(page);
    }

    /** A film's, series' or episode's details. */
    private void details(PlayerModels.Channel item) {
        // Every opened item stays in the map, so back returns to earlier details screens.
        opened.put(DETAILS + item.id, item);
        navigate(DETAILS + item.id);
    }

    private void poster(PlayerModels.Channel item, ImageView target) {
        // Films go through the film poster binder; other items load only when they have a logo. A
        // failure is recorded for support reports.
        if ("vod".equals(item.kind)) filmPosters.load(item, target, () -> !isFinishing());
        else if (!item.logo.isEmpty()) posters.loadChannel(item, target, view -> artworkFailed());
    }

    private HomeView.Host homeHost() {
        return new HomeView.Host() {
            @Override public void select(PlayerModels.Channel channel) { openItem(channel); }
            @Override public void poster(PlayerModels.Channel channel, ImageView target) { MainActivity.this.poster(channel, target); }
            @Override public void open(String section) { navigate(section); }
            @Override public String title(PlayerModels.Channel channel) { return MainActivity.this.title(channel); }
            @Override public void resume(PlayerModels.Channel channel) { play(channel); }
        };
    }

    // ---- Browse ----

    private TvCatalogueView.State state(String page) {
        TvCatalogueView.State state = states.get(page);
        if (state == null) {
            state = new TvCatalogueView.State();
            // Before the library opens, preferences are null, and the default state is cached
            // without a saved group.
            String group = preferences == null ? null : preferences.getString("group:" + page, null);
            if (group != null) { state.group = group; state.initialised = true; }
            states.put(page, state);
        }
        return state;
    }

    private View catalogue(String page) {
        BrowseCatalogue catalogue = catalogues.get(page);
        if (catalogue == null) {
            // Unlike the guide, a page may build from startup data while the library is still
            // opening.
            if (requested.add(page)) loadCatalogue(page);
            return message(label(page), "Loading...");
        }
        shown = catalogue;
        TvCatalogueView view = new TvCatalogueView(this, page, snapshot, catalogue.items, state(page),
                catalogue.contentLoaded, posters, catalogueHost(catalogue));
        if (wide) view.groupSidebar.connect(view.itemsView, menu.findViewWithTag(page));
        return view;
    }

    /** Builds one screen's catalogue from what the library has now, startup data while opening. */
    private void loadCatalogue(String page) {
        PlayerRepository source = repository;
        // Tagged with the current generation, so the full load drops it.
        BrowseCatalogueConsumer delivery = new BrowseCatalogueConsumer(this, page, generation);
        worker.execute(() -> {
            BrowseCatalogue catalogue = new BrowseCatalogue(page, source.catalogueSnapshot(page),
                    new ActivityChannelFilter(this));
            main.post(() -> delivery.accept(catalogue));
        });
    }

    /** Builds the three catalogues of the loaded library, then warms their artwork. */
    private void prepareCatalogues() {
        PlayerModels.Snapshot source = snapshot;
        PlayerRepository library = repository;
        BrowseCatalogueIndexConsumer delivery = new BrowseCatalogueIndexConsumer(this, generation);
        worker.execute(() -> {
            List<BrowseCatalogue> built = new ArrayList<>();
            for (String page : CATALOGUES) {
                BrowseCatalogue catalogue = new BrowseCatalogue(page, source, new ActivityChannelFilter(this));
                built.add(catalogue);
                // Each page is posted as soon as it is built, before the next one starts.
                main.post(() -> delivery.accept(catalogue));
            }
            // Titles are worked out on the worker so the warm-up plan does not compute them on the
            // main thread.
            built.forEach(new CatalogueTitlesConsumer());
            warmup.start(ArtworkWarmup.plan(built.get(0).titles(), built.get(1).titles(), built.get(2).titles()),
                    item -> posters.warm(item, new ArtworkWarmupMapper(library)));
        });
    }

    static void onBrowseCatalogue(MainActivity activity, String page, int generation, BrowseCatalogue catalogue) {
        // Stale builds are dropped, and the first catalogue for a page wins.
        if (generation != activity.generation || activity.catalogues.containsKey(page)) return;
        activity.catalogues.put(page, catalogue);
        if (page.equals(activity.screen)) activity.render();
    }

    static void onBrowseCatalogueAt(MainActivity activity, int generation, BrowseCatalogue catalogue) {
        // Replaces any page-only build of the same generation. It renders only if that page is
        // open and does not already show this catalogue.
        if (generation != activity.generation) return;
        activity.catalogues.put(catalogue.page, catalogue);
        if (catalogue.page.equals(activity.screen) && activity.shown != catalogue) activity.render();
    }

    /** Works out a catalogue's titles once, ahead of the artwork warm-up. */
    static void prepareTitles(BrowseCatalogue catalogue) {
        catalogue.titles();
    }

    /** The details the film posters fall back on, from the library open now. */
    static Object detailsFromLibrary(MainActivity activity, PlayerModels.Channel channel) {
        return detailsOrNull(activity.repository, channel);
    }

    /** The details lookup PosterLoader.warm falls back on for a film without a usable logo. */
    static Object detailsOrNull(PlayerRepository repository, PlayerModels.Channel channel) {
        try {
            // Any failure becomes null.
            return repository.details(channel);
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /** Items the catalogues show: not hidden. */
    static boolean isShown(MainActivity activity, PlayerModels.Channel channel) {
        return !activity.hidden.contains(channel.id);
    }

    /** Items Home leaves out: hidden ones. */
    static boolean isHidden(MainActivity activity, PlayerModels.Channel channel) {
        return activity.hidden.contains(channel.id);
    }

    private TvCatalogueView.Host catalogueHost(BrowseCatalogue catalogue) {
        return new TvCatalogueView.Host() {
            @Override public List<PlayerModels.Channel> filter(String group, String query) {
                return catalogue.filter(group, query);
            }
            @Override public List<PlayerModels.Channel> filmTitles(List<PlayerModels.Channel> films) {
                return CataloguePresentation.filmTitles(films);
            }
            @Override public void programmes(PlayerModels.Channel item, Consumer<List<PlayerModels.Programme>> callback) {
                // No programmes before the full load.
                callback.accept(loaded ? repository.programmesFor(item) : Collections.emptyList());
            }
            @Override public void select(PlayerModels.Channel item) {
                // A live channel plays with the page's current filtered list as its neighbours.
                if ("live".equals(item.kind)) play(item, catalogue.filter(state(catalogue.page).group, state(catalogue.page).query));
                else details(item);
            }
            @Override public void options(PlayerModels.Channel item) { MainActivity.this.options(item); }
            @Override public void changed(TvCatalogueView.State state) {
                if (preferences != null) preferences.edit().putString("group:" + catalogue.page, state.group).apply();
            }
            @Override public String title(PlayerModels.Channel item) { return MainActivity.this.title(item); }
            // Cancels the pending search on the shared queue.
            @Override public void cancelSearch() { searches.cancel(); }
            @Override public void openLibrarySearch() { askSearch(catalogue.page); }
            @Override public void search(String group, String query, boolean allVersions,
                                         Consumer<CatalogueSearch.Result> callback) {
                catalogueSearch(catalogue, group, query, allVersions, callback);
            }
            // The loader argument is not used; poster() picks the binder by the item's kind.
            @Override public void loadPoster(PlayerModels.Channel item, ImageView target, PosterLoader loader) {
                poster(item, target);
            }
        };
    }

    // ---- Playlists and refresh ----

    private View playlists() {
        LinearLayout column = TvUi.column(this);
        TextView heading = TvUi.text(this, "Playlists", 24, TvUi.WHITE);
        TvUi.bold(heading);
        column.addView(heading);
        LinearLayout actions = TvUi.line(this);
        actions.addView(TvUi.button(this, "Add playlist", () -> { editing = null; navigate(SETUP); }), buttonParams(0));
        // Refreshes every playlist in one job.
        actions.addView(TvUi.button(this, "Refresh all", () -> refresh(repository.playlists())), buttonParams(8));
        column.addView(actions);
        column.addView(libraryActions());
        List<PlayerModels.Playlist> playlists = repository.playlists();
        if (playlists.isEmpty()) {
            column.addView(TvUi.text(this, "No playlists yet. Add the playlist your provider gave you.", 15, TvUi.MUTED));
        }
        LinearLayout rows = TvUi.column(this);
        for (PlayerModels.Playlist playlist : playlists) {
            // The row shows the type's title and when the playlist was last refreshed; 0 means
            // never.
            rows.addView(row(playlist.name, PlaylistSetup.Type.fromKind(playlist.kind).title + "   ·   "
                    + (playlist.updatedAt == 0 ? "Not refreshed yet" : "Refreshed " + TvUi.day(playlist.updatedAt)
                    + " " + TvUi.time(playlist.updatedAt)), Arrays.asList(
                    TvUi.button(this, "Refresh", () -> refresh(Collections.singletonList(playlist))),
                    TvUi.button(this, "Edit", () -> { editing = playlist; navigate(SETUP); }),
                    TvUi.button(this, "Remove", () -> new AlertDialog.Builder(this)
                            .setTitle("Remove " + playlist.name + "?")
                            .setMessage("Its channels, films and series leave your library.")
                            .setPositiveButton("Remove", (dialog, which) -> change(() -> repository.removePlaylist(playlist.id)))
                            .setNegativeButton("Cancel", null).show()))), rowParams());
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(rows);
        column.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        return column;
    }

    /** Changes the library on the worker, then shows it again or the reason it failed. */
    private void change(Runnable action) {
        // Uses reload as the follow-up, so the screens read the library again after each change.
        change(action, this::reload);
    }

    private void report(String text) {
        // The status stays visible until replaced; refresh progress overwrites it.
        status.setVisibility(View.VISIBLE);
        status.setText(text);
    }

    /** PlaylistSetup's form; a Problem marks the field it names. */
    private View setup(PlayerModels.Playlist original) {
        LinearLayout form = TvUi.column(this);
        TextView heading = TvUi.text(this, original == null ? "Add playlist" : "Edit playlist", 24, TvUi.WHITE);
        TvUi.bold(heading);
        form.addView(heading);
        // Adding starts from an empty playlist; editing starts from the original.
        PlayerModels.Playlist base = original == null ? new PlayerModels.Playlist() : original;
        Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                PlaylistSetup.Type.values()));
        // Preselects the original's type.
        type.setSelection(PlaylistSetup.Type.fromKind(base.kind).ordinal());
        type.setBackground(TvUi.focus(this));
        TextView help = TvUi.text(this, "", 13, TvUi.MUTED);
        Map<PlaylistSetup.Field, EditText> fields = new EnumMap<>(PlaylistSetup.Field.class);
        // Name is not in the fields map, so it never shows or hides with the type.
        EditText name = field(form, "Name", base.name, InputType.TYPE_CLASS_TEXT);
        form.addView(TvUi.text(this, "Type", 13, TvUi.MUTED));
        form.addView(type);
        form.addView(help);
        // Each field's tag is its caption label. The type listener rewrites it with the source
        // label, and visible() hides it with the field.
        fields.put(PlaylistSetup.Field.SOURCE, field(form, "", base.url, InputType.TYPE_TEXT_VARIATION_URI));
        fields.put(PlaylistSetup.Field.USERNAME, field(form, "Username", base.username, InputType.TYPE_CLASS_TEXT));
        fields.put(PlaylistSetup.Field.PASSWORD, field(form, "Password", base.password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        fields.put(PlaylistSetup.Field.MAC, field(form, "MAC address", base.mac, InputType.TYPE_CLASS_TEXT));
        fields.put(PlaylistSetup.Field.GUIDE_URL, field(form, "TV guide address (optional)", base.epgUrl,
                InputType.TYPE_TEXT_VARIATION_URI));
        fields.put(PlaylistSetup.Field.GUIDE_OFFSET, field(form, "Guide adjustment in minutes",
                String.valueOf(base.epgOffsetMinutes), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PlaylistSetup.Type value = PlaylistSetup.Type.values()[position];
                help.setText(value.help);
                fields.get(PlaylistSetup.Field.SOURCE).setHint(value.sourceLabel);
                fields.get(PlaylistSetup.Field.SOURCE).setContentDescription(value.sourceLabel);
                ((TextView) fields.get(PlaylistSetup.Field.SOURCE).getTag()).setText(value.sourceLabel);
                for (PlaylistSetup.Field login : Arrays.asList(PlaylistSetup.Field.USERNAME, PlaylistSetup.Field.PASSWORD)) {
                    // Login fields show only for types that need a login; the MAC field only for
                    // types that need one.
                    visible(fields.get(login), value.needsLogin);
                }
                visible(fields.get(PlaylistSetup.Field.MAC), value.needsMac);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        TextView error = TvUi.text(this, "", 14, TvUi.ACCENT);
        form.addView(error);
        LinearLayout actions = TvUi.line(this);
        actions.addView(TvUi.button(this, "Save and refresh", () -> {
            // Errors from the previous attempt are cleared first.
            for (EditText value : fields.values()) value.setError(null);
            PlayerModels.Playlist prepared;
            try {
                prepared = PlaylistSetup.prepare(base, (PlaylistSetup.Type) type.getSelectedItem(),
                        name.getText().toString(), text(fields, PlaylistSetup.Field.SOURCE),
                        text(fields, PlaylistSetup.Field.USERNAME), text(fields, PlaylistSetup.Field.PASSWORD),
                        text(fields, PlaylistSetup.Field.MAC), text(fields, PlaylistSetup.Field.GUIDE_URL),
                        text(fields, PlaylistSetup.Field.GUIDE_OFFSET));
            } catch (PlaylistSetup.Problem problem) {
                // The Problem names its field; that field is marked and focused, and the error
                // line repeats the message.
                EditText marked = fields.get(problem.field);
                marked.setError(problem.getMessage());
                marked.requestFocus();
                error.setText(problem.getMessage());
                return;
            }
            // Saved on the worker. On success, history becomes just Home, the screen moves to
            // Playlists, and that playlist is refreshed.
            worker.execute(() -> {
                try {
                    if (original == null) repository.addPlaylist(prepared);
                    else repository.editPlaylist(original, prepared);
                    main.post(() -> {
                        history.clear();
                        history.push("Home");
                        screen = "Playlists";
                        reload();
                        refresh(Collections.singletonList(prepared));
                    });
                } catch (RuntimeException failure) {
                    // A ConcurrentModificationException means the playlist changed while the form
                    // was open; any other failure shows its own message.
                    main.post(() -> error.setText(failure instanceof java.util.ConcurrentModificationException
                            ? "This playlist changed meanwhile. Open it again to edit it." : failure.getMessage()));
                }
            });
        }), buttonParams(0));
        actions.addView(TvUi.button(this, "Cancel", this::goBack), buttonParams(8));
        form.addView(actions);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(form);
        return scroller;
    }

    private EditText field(LinearLayout form, String caption, String value, int input) {
        TextView label = TvUi.text(this, caption, 13, TvUi.MUTED);
        form.addView(label);
        EditText edit = new EditText(this);
        edit.setSingleLine();
        // The URI variation needs the text class added to form a valid input type.
        edit.setInputType(input == InputType.TYPE_TEXT_VARIATION_URI ? InputType.TYPE_CLASS_TEXT | input : input);
        edit.setText(value);
        edit.setTextColor(TvUi.WHITE);
        edit.setHintTextColor(TvUi.MUTED);
        edit.setTag(label);
        edit.setContentDescription(caption);
        form.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    private static void visible(EditText edit, boolean shown) {
        // The caption label, kept in the tag, is hidden with the field.
        edit.setVisibility(shown ? View.VISIBLE : View.GONE);
        ((View) edit.getTag()).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private static String text(Map<PlaylistSetup.Field, EditText> fields, PlaylistSetup.Field field) {
        EditText edit = fields.get(field);
        // Hidden fields give "", so a login typed before switching to a type without logins is not
        // saved.
        return edit.getVisibility() == View.VISIBLE ? edit.getText().toString() : "";
    }

    /** Refreshes the playlists on their own worker, showing the job's state while it runs. */
    private void refresh(List<PlayerModels.Playlist> playlists) {
        // Only one refresh runs at a time.
        if (refreshJob != null && !refreshJob.state().complete) {
            report("A refresh is already running.");
            return;
        }
        Map<String, Long> estimates = new HashMap<>();
        for (PlayerModels.Playlist playlist : playlists) {
            // Stored durations give the job estimates; a playlist never timed has none.
            long last = preferences.getLong("refresh:" + playlist.id, 0);
            if (last > 0) estimates.put(playlist.id, last);
        }
        PlaylistRefresh job = new PlaylistRefresh(playlists, estimates);
        refreshJob = job;
        PlayerRepository library = repository;
        refresher.execute(() -> {
            // Runs on its own thread, calling the library's refresh for each playlist, then
            // reports on the main thread.
            job.run(library::refresh);
            main.post(() -> refreshed(job));
        });
        // Starts the polling that draws progress.
        showRefresh(job);
    }

    private void showRefresh(PlaylistRefresh job) {
        // Polling stops when a newer job replaced this one or when it completed.
        if (job != refreshJob) return;
        PlaylistRefresh.State state = job.state();
        if (state.complete) return;
        status.setVisibility(View.VISIBLE);
        statusProgress.setVisibility(View.VISIBLE);
        statusProgress.setMax(state.progressMax);
        statusProgress.setProgress(state.progress);
        // Reads, for example, "News (2 of 3):  stage  ·  step 1 of 4" and then the timing on a
        // second line.
        status.setText((state.playlistName.isEmpty() ? "Refreshing" : state.playlistName + " ("
                + state.playlistNumber + " of " + state.total + ")") + ":  " + state.stage
                + (state.stepCount > 0 ? "  ·  step " + state.stepNumber + " of " + state.stepCount : "")
                + "\n" + state.timing());
        // Polls every 500 ms until complete.
        main.postDelayed(() -> showRefresh(job), 500);
    }

    private void refreshed(PlaylistRefresh job) {
        PlaylistRefresh.State state = job.state();
        SharedPreferences.Editor editor = preferences.edit();
        // Each playlist's measured time is saved for the next estimate.
        for (Map.Entry<String, Long> duration : state.durations.entrySet()) {
            editor.putLong("refresh:" + duration.getKey(), duration.getValue());
        }
        editor.apply();
        statusProgress.setMax(state.progressMax);
        statusProgress.setProgress(state.progress);
        StringBuilder text = new StringBuilder(state.summary()).append("  ·  ").append(state.timing());
        // One line for each failure follows the summary.
        for (String failure : state.failures) text.append("\n").append(failure);
        report(text.toString());
        // Reloaded so the refreshed playlists' channels appear.
        reload();
    }
}
