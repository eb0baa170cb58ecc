package app.telvanix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The launcher activity: opens the account's library, shows Home and the catalogues, and keeps
 * the playlists and their refresh. Screens are plain views swapped in one content frame.
 */
public class MainActivity extends Activity {
    static final String[] SECTIONS = {"Home", "Live TV", "Movies", "Series", "TV Guide", "Search",
            "History", "Favourites", "Multi-view", "Playlists", "Recordings", "Downloads", "Account"};
    private static final String[] CATALOGUES = {"Live TV", "Movies", "Series"};
    private static final String ALL_PLAYLISTS = "@telvanix:all-playlists";
    private static final String SETUP = "Playlist setup";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService refresher = Executors.newSingleThreadExecutor();
    private final PosterLoader posters = new PosterLoader();
    private final ArtworkWarmup warmup = new ArtworkWarmup();
    private FilmPosterBinder filmPosters;
    private PlayerRepository repository;
    private SharedPreferences preferences;
    private PlayerModels.Snapshot snapshot = new PlayerModels.Snapshot();
    private Set<String> hidden = new HashSet<>();
    private boolean loaded;
    private String problem;
    /** Bumped whenever the library changes; catalogues built for an older one are dropped. */
    private int generation;
    private final Map<String, BrowseCatalogue> catalogues = new HashMap<>();
    private final Set<String> requested = new HashSet<>();
    private final Map<String, TvCatalogueView.State> states = new HashMap<>();
    private final Deque<String> history = new ArrayDeque<>();
    private String screen = "Home";
    private Object shown;
    private PlayerModels.Playlist editing;
    private PlaylistRefresh refreshJob;
    private boolean wide;
    private LinearLayout menu;
    private FrameLayout content;
    private TextView status;
    private ProgressBar statusProgress;
    private final PhonePictureSession picture = new PhonePictureSession();
    /** Resolves playback items and carries the access gate's calls, clear of the library's worker. */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /** One buffer budget shared by every player, Multi-view's screens among them. */
    private PlaybackBufferBudget budget = PlaybackBufferBudget.forMaxHeap(Runtime.getRuntime().maxMemory());
    private final List<Screen> screens = new ArrayList<>();
    private Button addScreen;
    /** Bumped by each playback request; a resolved item for an older one is dropped. */
    private long playRequest;
    private FrameLayout playerScreen;
    private PlayerView playerView;
    private TextView playerTitle;
    private TextView playerNote;
    private TextView playerCountdown;
    private Button playerPicture;
    private ExoPlayer player;
    private TrialPlayerSession session;
    private PlayerModels.Channel playing;
    private List<PlayerModels.Channel> neighbours = Collections.emptyList();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean television = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
        wide = television || getResources().getConfiguration().screenWidthDp >= 600;
        posters.configure(new File(getCacheDir(), "artwork"));
        filmPosters = new FilmPosterBinder(posters, (channel, callback) -> worker.execute(() -> {
            Object details = scheduleArtworkWarmupMapChannel(repository, channel);
            main.post(() -> callback.accept((PlayerModels.VodDetails) details));
        }));
        if (saved != null) screen = saved.getString("screen", "Home");
        buildFrame();
        if (Build.VERSION.SDK_INT >= 33) {
            ApiModelHelper.getMainBackInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        render();
        worker.execute(this::openLibrary);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("screen", SETUP.equals(screen) ? "Playlists" : screen);
    }

    @Override protected void onResume() { super.onResume(); warmup.setActive(true); }

    @Override protected void onPause() { warmup.setActive(false); super.onPause(); }

    @Override
    protected void onDestroy() {
        closePlayer();
        releaseScreens();
        network.shutdown();
        main.removeCallbacksAndMessages(null);
        warmup.close();
        filmPosters.clear();
        posters.close();
        worker.shutdownNow();
        refresher.shutdown();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        if (closePlayer()) return;
        if (history.isEmpty()) { finish(); return; }
        screen = history.pop();
        render();
    }

    // ---- Start (job 1) ----

    /**
     * Runs on the worker. A signed-in account claims the library kept before accounts existed
     * when nobody owns it yet; a first start signed out, with no such library, leaves it unassigned
     * so every account and signed-out use gets a library of its own.
     */
    private void openLibrary() {
        try {
            String account = new EntitlementManager(this).resolveLibraryAccount();
            if (!account.isEmpty()) AccountLibrary.claimAuthenticated(this, account);
            else if (!new File(getNoBackupFilesDir(), "telvanix/library.enc").exists()) {
                AccountLibrary.quarantineUnassigned(this);
            }
            AccountLibrary.Bound opened = AccountLibrary.open(this, account);
            PlayerModels.Snapshot startup = opened.repository.opening()
                    ? opened.repository.catalogueSnapshot("Home") : null;
            main.post(() -> opened(opened, startup));
            opened.repository.awaitLibrary();
            PlayerModels.Snapshot full = opened.repository.catalogueSnapshot();
            main.post(() -> loaded(full));
        } catch (IOException | RuntimeException failure) {
            main.post(() -> { problem = failure.getMessage(); render(); });
        }
    }

    private void opened(AccountLibrary.Bound value, PlayerModels.Snapshot startup) {
        repository = value.repository;
        preferences = getSharedPreferences(value.preferences, Context.MODE_PRIVATE);
        if (startup != null && !loaded) {
            snapshot = startup;
            hidden = new HashSet<>(startup.hidden);
            render();
        }
    }

    private void loaded(PlayerModels.Snapshot full) {
        snapshot = full;
        hidden = new HashSet<>(full.hidden);
        loaded = true;
        problem = repository.loadProblem();
        if (problem != null) report(problem);
        generation++;
        catalogues.clear();
        requested.clear();
        render();
        prepareCatalogues();
    }

    /** Reads the library again after it changed (playlists saved, removed or refreshed). */
    private void reload() {
        PlayerRepository source = repository;
        worker.execute(() -> {
            PlayerModels.Snapshot full = source.catalogueSnapshot();
            main.post(() -> loaded(full));
        });
    }

    // ---- Player (job 8) and Multi-view (job 9) ----

    private static final String[] PICTURE_MODES = {"Fit", "Fit width", "Fit height", "Fill", "Zoom"};

    /** Plays a channel, film, episode or replay. */
    void play(PlayerModels.Channel item) {
        play(item, Collections.emptyList());
    }

    /**
     * Resolves the item on the worker and plays it full screen; a live channel's previous and next
     * come from the list it was opened from, or from all live channels when that list lacks it.
     */
    private void play(PlayerModels.Channel item, List<PlayerModels.Channel> list) {
        if (repository == null) return;
        showPlayer(item);
        long request = ++playRequest;
        PlayerRepository library = repository;
        RepositoryChannelConsumer delivery = new RepositoryChannelConsumer(this, request, library);
        ChannelListConsumer around = new ChannelListConsumer(this, (int) request, item);
        network.execute(() -> {
            try {
                // Replays come resolved from CatchupResolver.
                PlayerModels.Channel resolved = "catchup".equals(item.kind) ? item : library.resolve(item);
                library.markPlayed(item.id);
                main.post(() -> delivery.accept(resolved));
                if (!"live".equals(item.kind)) return;
                PlayerModels.Snapshot all = LiveNavigationCatalogue.fallbackIfMissing(list, item.id,
                        () -> library.catalogueSnapshot("Live TV"));
                List<PlayerModels.Channel> channels = all == null ? list
                        : new BrowseCatalogue("Live TV", all, new ActivityChannelFilter(this)).items;
                main.post(() -> around.accept(channels));
            } catch (IOException | RuntimeException failure) {
                main.post(() -> { if (request == playRequest && playerNote != null) playerNote.setText(failure.getMessage()); });
            }
        });
    }

    /** The resolved item of the latest request: a new player behind the access gate plays it. */
    static void onRepositoryChannel(MainActivity activity, long channelId, PlayerRepository repository,
                                    PlayerModels.Channel channel) {
        if (channelId != activity.playRequest || repository != activity.repository || activity.playerScreen == null) return;
        activity.stopPlayback();
        activity.playing = channel;
        activity.player = activity.newPlayer(() -> channel);
        TrialPlayerSession current = new TrialPlayerSession(activity.player, activity.main, activity.network,
                new EntitlementManager(activity)::request, activity.events(activity.playerNote, activity.playerCountdown));
        activity.session = current;
        Player controls = current.controls;
        if ("live".equals(channel.kind)) {
            LivePlaybackRecovery.install(controls, activity.main, () -> activity.session == current,
                    () -> activity.playerNote.setText("The channel stopped and could not be reconnected."));
            controls = new LiveChannelControls(controls, () -> activity.step(-1), () -> activity.step(1));
        }
        activity.playerView.setShowPreviousButton(controls != current.controls);
        activity.playerView.setShowNextButton(controls != current.controls);
        activity.playerView.setPlayer(controls);
        controls.setMediaItem(MediaItem.fromUri(channel.url));
        if (resumable(channel)) controls.seekTo(repository.position(channel.id));
        controls.prepare();
        controls.play();
    }

    /** The list the playing live channel was opened from, for channel up and down. */
    static void onChannelList(MainActivity activity, int index, PlayerModels.Channel channel, List<PlayerModels.Channel> list) {
        if (index == (int) activity.playRequest) activity.neighbours = list;
    }

    /** Films and episodes keep their position. */
    private static boolean resumable(PlayerModels.Channel item) {
        return "vod".equals(item.kind) || "episode".equals(item.kind);
    }

    /** Channel up (1) or down (-1) in the list the channel was opened from. */
    private void step(int direction) {
        for (int i = 0; playing != null && i < neighbours.size(); i++) {
            if (neighbours.get(i).id.equals(playing.id)) {
                play(neighbours.get((i + direction + neighbours.size()) % neighbours.size()), neighbours);
                return;
            }
        }
    }

    /** A player whose data sources send the current item's headers and its playlist's login. */
    private ExoPlayer newPlayer(Supplier<PlayerModels.Channel> current) {
        return new ExoPlayer.Builder(this)
                .setLoadControl(new BudgetedLoadControl(budget, 15_000, 50_000, 2_500, 5_000))
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(() -> {
                    PlayerModels.Channel item = current.get();
                    PlayerModels.Playlist login = new PlayerModels.Playlist();
                    for (PlayerModels.Playlist playlist : repository.playlists()) if (playlist.id.equals(item.playlistId)) login = playlist;
                    return new NetworkDataSource(this, new DefaultHttpDataSource.Factory()
                            .setDefaultRequestProperties(item.headers), login.username, login.password);
                }))
                .build();
    }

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
        int current = picture.mode(landscape());
        for (int step = 1; step < PICTURE_MODES.length && picture.mode(landscape()) == current; step++) {
            picture.select(landscape(), (current + step) % PICTURE_MODES.length);
        }
        applyPicture();
    }

    private void applyPicture() {
        int mode = PlayerPictureMode.resolve(false, picture.mode(landscape()));
        playerView.setResizeMode(mode);
        playerPicture.setText("Picture: " + PICTURE_MODES[mode]);
    }

    /** Leaves the player, keeping a film's or episode's position; false when none is open. */
    private boolean closePlayer() {
        if (playerScreen == null) return false;
        playRequest++;
        PlayerModels.Channel item = playing;
        long at = player == null || item == null || !resumable(item) ? -1
                : player.getPlaybackState() == Player.STATE_ENDED ? 0 : player.getCurrentPosition();
        stopPlayback();
        ((ViewGroup) playerScreen.getParent()).removeView(playerScreen);
        playerScreen = null;
        playing = null;
        neighbours = Collections.emptyList();
        // History changed as the item started, so the library is read again either way.
        change(() -> { if (at >= 0) repository.setPosition(item.id, at); });
        return true;
    }

    private void stopPlayback() {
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
        column.addView(addScreen, new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44)));
        updateAddScreen();
        if (screens.isEmpty()) column.addView(TvUi.text(this, "Watch up to four live channels at once.", 15, TvUi.MUTED));
        LinearLayout grid = TvUi.column(this);
        LinearLayout row = null;
        for (int i = 0; i < screens.size(); i++) {
            if (i % 2 == 0) grid.addView(row = TvUi.line(this), new LinearLayout.LayoutParams(-1, 0, 1));
            View tile = screens.get(i).tile;
            if (tile.getParent() != null) ((ViewGroup) tile.getParent()).removeView(tile);
            row.addView(tile, new LinearLayout.LayoutParams(0, -1, 1));
        }
        column.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        column.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                if (!"Multi-view".equals(screen)) releaseScreens();
            }
        });
        return column;
    }

    /** A screen is added only while the buffer budget leaves a share for it. */
    private void updateAddScreen() {
        if (addScreen != null) addScreen.setVisibility(screens.size() < 4
                && budget.canAddScreen(true, budget.activePlayers()) ? View.VISIBLE : View.GONE);
    }

    private void addScreen() {
        Screen added = new Screen();
        screens.add(added);
        render();
        choose(added);
    }

    private void releaseScreens() {
        for (Screen each : screens) {
            each.session.close();
            each.player.release();
        }
        screens.clear();
        addScreen = null;
    }

    /** The channel picker of one screen, filled with the live channels once they are listed. */
    private void choose(Screen target) {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Choose a channel").setView(list)
                .setNegativeButton("Cancel", null).show();
        ChannelPlayerListConsumer delivery = new ChannelPlayerListConsumer(this, dialog, target.channel, target.player);
        PlayerModels.Snapshot source = snapshot;
        worker.execute(() -> {
            List<PlayerModels.Channel> live = new BrowseCatalogue("Live TV", source, new ActivityChannelFilter(this)).items;
            main.post(() -> delivery.accept(live));
        });
    }

    static void onChannelPlayerList(MainActivity activity, AlertDialog dialog, PlayerModels.Channel channel,
                                    ExoPlayer player, List<PlayerModels.Channel> channels) {
        if (!dialog.isShowing()) return;
        ListView list = dialog.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (PlayerModels.Channel each : channels) {
            titles.add(activity.title(each));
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
                    for (Screen each : screens) if (each.session.owns(target)) each.show(resolved);
                });
            } catch (IOException | RuntimeException failure) {
                main.post(() -> report(failure.getMessage()));
            }
        });
    }

    /** One live screen of Multi-view: its own player behind the access gate, on the shared budget. */
    private final class Screen {
        PlayerModels.Channel channel;
        final ExoPlayer player = newPlayer(() -> channel);
        final TextView label = TvUi.text(MainActivity.this, "No channel yet", 14, TvUi.WHITE);
        final TextView note = TvUi.text(MainActivity.this, "", 12, TvUi.MUTED);
        final TrialPlayerSession session = new TrialPlayerSession(player, main, network,
                new EntitlementManager(MainActivity.this)::request, events(note, note));
        final LinearLayout tile = TvUi.column(MainActivity.this);

        Screen() {
            PlayerView view = new PlayerView(MainActivity.this);
            view.setUseController(false);
            view.setBackgroundColor(0xff000000);
            view.setPlayer(session.controls);
            tile.setPadding(TvUi.dp(MainActivity.this, 4), TvUi.dp(MainActivity.this, 4), TvUi.dp(MainActivity.this, 4), 0);
            tile.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
            tile.addView(label);
            tile.addView(note);
            tile.addView(TvUi.button(MainActivity.this, "Choose channel", () -> choose(this)),
                    new LinearLayout.LayoutParams(-2, TvUi.dp(MainActivity.this, 40)));
            LivePlaybackRecovery.install(session.controls, main, () -> screens.contains(this),
                    () -> note.setText("The channel stopped and could not be reconnected."));
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) { updateAddScreen(); }
            });
        }

        void show(PlayerModels.Channel resolved) {
            channel = resolved;
            label.setText(title(resolved));
            session.controls.setMediaItem(MediaItem.fromUri(resolved.url));
            session.controls.prepare();
            session.controls.play();
        }
    }

    // ---- Frame, menu and navigation ----

    private void buildFrame() {
        LinearLayout root = wide ? TvUi.line(this) : TvUi.column(this);
        root.setBackgroundColor(TvUi.BG);
        root.setGravity(android.view.Gravity.TOP);
        int pad = TvUi.dp(this, wide ? 16 : 8);
        root.setPadding(pad, pad, pad, pad);
        menu = wide ? TvUi.column(this) : TvUi.line(this);
        for (String section : SECTIONS) {
            Button item = TvUi.button(this, label(section), () -> navigate(section));
            item.setTag(section);
            item.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params = wide
                    ? new LinearLayout.LayoutParams(-1, TvUi.dp(this, 40))
                    : new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44));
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
        return "Movies".equals(section) ? "Films" : section;
    }

    void navigate(String section) {
        if (section.equals(screen)) return;
        history.push(screen);
        screen = section;
        render();
    }

    private void render() {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            item.setSelected(item.getTag().equals(screen)
                    || (SETUP.equals(screen) && "Playlists".equals(item.getTag())));
        }
        content.removeAllViews();
        shown = null;
        View view;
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
        } else if ("Multi-view".equals(screen)) {
            view = multiView();
        } else {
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
        return CataloguePresentation.displayTitle(item, item.title);
    }

    /** The page an item belongs to, with the item focused there. */
    private void openItem(PlayerModels.Channel item) {
        String page = "live".equals(item.kind) ? "Live TV" : "vod".equals(item.kind) ? "Movies" : "Series";
        TvCatalogueView.State state = state(page);
        state.group = "All groups";
        state.initialised = true;
        state.query = "";
        state.focusedId = item.id;
        state.listState = null;
        navigate(page);
    }

    private void show(PlayerModels.Channel item) {
        new AlertDialog.Builder(this).setTitle(title(item))
                .setMessage(item.description.isEmpty()
                        ? CataloguePresentation.groupLabel(CataloguePresentation.providerGroupKey(item.group))
                        : item.description)
                .setPositiveButton("OK", null).show();
    }

    /** A film's or series' details. */
    private void details(PlayerModels.Channel item) {
        show(item);
    }

    private void poster(PlayerModels.Channel item, ImageView target) {
        if ("vod".equals(item.kind)) filmPosters.load(item, target, () -> !isFinishing());
        else if (!item.logo.isEmpty()) posters.loadChannel(item, target, null);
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

    // ---- Browse (job 4) ----

    private TvCatalogueView.State state(String page) {
        TvCatalogueView.State state = states.get(page);
        if (state == null) {
            state = new TvCatalogueView.State();
            String group = preferences == null ? null : preferences.getString("group:" + page, null);
            if (group != null) { state.group = group; state.initialised = true; }
            states.put(page, state);
        }
        return state;
    }

    private View catalogue(String page) {
        BrowseCatalogue catalogue = catalogues.get(page);
        if (catalogue == null) {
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
                main.post(() -> delivery.accept(catalogue));
            }
            built.forEach(new MainActivity$$ExternalSyntheticLambda91());
            warmup.start(ArtworkWarmup.plan(built.get(0).titles(), built.get(1).titles(), built.get(2).titles()),
                    item -> posters.warm(item, new ArtworkWarmupMapper(library)));
        });
    }

    static void onBrowseCatalogue(MainActivity activity, String title, int index, BrowseCatalogue catalogue) {
        if (index != activity.generation || activity.catalogues.containsKey(title)) return;
        activity.catalogues.put(title, catalogue);
        if (title.equals(activity.screen)) activity.render();
    }

    static void onBrowseCatalogueAt(MainActivity activity, int index, BrowseCatalogue catalogue) {
        if (index != activity.generation) return;
        activity.catalogues.put(catalogue.page, catalogue);
        if (catalogue.page.equals(activity.screen) && activity.shown != catalogue) activity.render();
    }

    /** Works out a catalogue's titles once, ahead of the artwork warm-up. */
    static void _lambda$prepareArtworkCatalogues$81(BrowseCatalogue catalogue) {
        catalogue.titles();
    }

    /** The details lookup PosterLoader.warm falls back on for a film without a usable logo. */
    static Object scheduleArtworkWarmupMapChannel(PlayerRepository repository, PlayerModels.Channel channel) {
        try {
            return repository.details(channel);
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /** Items the catalogues show: not hidden. */
    static boolean filterChannel(MainActivity activity, PlayerModels.Channel channel) {
        return !activity.hidden.contains(channel.id);
    }

    /** Items Home leaves out: hidden ones. */
    static boolean matchesChannel(MainActivity activity, PlayerModels.Channel channel) {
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
                callback.accept(loaded ? repository.programmesFor(item) : Collections.emptyList());
            }
            @Override public void select(PlayerModels.Channel item) {
                if ("live".equals(item.kind)) play(item, catalogue.filter(state(catalogue.page).group, state(catalogue.page).query));
                else details(item);
            }
            @Override public void options(PlayerModels.Channel item) { show(item); }
            @Override public void changed(TvCatalogueView.State state) {
                if (preferences != null) preferences.edit().putString("group:" + catalogue.page, state.group).apply();
            }
            @Override public String title(PlayerModels.Channel item) { return MainActivity.this.title(item); }
            @Override public void cancelSearch() {}
            @Override public void openLibrarySearch() { navigate("Search"); }
            @Override public void search(String group, String query, boolean allVersions,
                                         Consumer<CatalogueSearch.Result> callback) {
                List<PlayerModels.Channel> found = catalogue.filter(group, query);
                callback.accept(new CatalogueSearch.Result("Movies".equals(catalogue.page) && !allVersions
                        ? CataloguePresentation.filmTitles(found) : found, null));
            }
            @Override public void loadPoster(PlayerModels.Channel item, ImageView target, PosterLoader loader) {
                poster(item, target);
            }
        };
    }

    // ---- Playlists (job 2) and refresh (job 3) ----

    private View playlists() {
        LinearLayout column = TvUi.column(this);
        TextView heading = TvUi.text(this, "Playlists", 24, TvUi.WHITE);
        TvUi.bold(heading);
        column.addView(heading);
        LinearLayout actions = TvUi.line(this);
        actions.addView(TvUi.button(this, "Add playlist", () -> { editing = null; navigate(SETUP); }),
                new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44)));
        Button all = TvUi.button(this, "Refresh all", () -> refresh(repository.playlists()));
        LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44));
        allParams.leftMargin = TvUi.dp(this, 8);
        actions.addView(all, allParams);
        column.addView(actions);
        List<PlayerModels.Playlist> playlists = repository.playlists();
        if (playlists.isEmpty()) {
            column.addView(TvUi.text(this, "No playlists yet. Add the playlist your provider gave you.", 15, TvUi.MUTED));
        }
        LinearLayout rows = TvUi.column(this);
        for (PlayerModels.Playlist playlist : playlists) {
            LinearLayout row = TvUi.line(this);
            row.setPadding(TvUi.dp(this, 12), TvUi.dp(this, 8), TvUi.dp(this, 12), TvUi.dp(this, 8));
            row.setBackground(TvUi.surface(this, TvUi.PANEL, 0));
            LinearLayout text = TvUi.column(this);
            TextView name = TvUi.text(this, playlist.name, 17, TvUi.WHITE);
            TvUi.bold(name);
            text.addView(name);
            text.addView(TvUi.text(this, PlaylistSetup.Type.fromKind(playlist.kind).title + "   ·   "
                    + (playlist.updatedAt == 0 ? "Not refreshed yet" : "Refreshed " + TvUi.day(playlist.updatedAt)
                    + " " + TvUi.time(playlist.updatedAt)), 12, TvUi.MUTED));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            for (Button action : Arrays.asList(
                    TvUi.button(this, "Refresh", () -> refresh(Collections.singletonList(playlist))),
                    TvUi.button(this, "Edit", () -> { editing = playlist; navigate(SETUP); }),
                    TvUi.button(this, "Remove", () -> new AlertDialog.Builder(this)
                            .setTitle("Remove " + playlist.name + "?")
                            .setMessage("Its channels, films and series leave your library.")
                            .setPositiveButton("Remove", (dialog, which) -> change(() -> repository.removePlaylist(playlist.id)))
                            .setNegativeButton("Cancel", null).show()))) {
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44));
                gap.leftMargin = TvUi.dp(this, 8);
                row.addView(action, gap);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = TvUi.dp(this, 8);
            rows.addView(row, params);
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(rows);
        column.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        return column;
    }

    /** Changes the library on the worker, then shows it again or the reason it failed. */
    private void change(Runnable action) {
        worker.execute(() -> {
            try {
                action.run();
                main.post(this::reload);
            } catch (RuntimeException failure) {
                main.post(() -> report(failure.getMessage()));
            }
        });
    }

    private void report(String text) {
        status.setVisibility(View.VISIBLE);
        status.setText(text);
    }

    /** PlaylistSetup's form; a Problem marks the field it names. */
    private View setup(PlayerModels.Playlist original) {
        LinearLayout form = TvUi.column(this);
        TextView heading = TvUi.text(this, original == null ? "Add playlist" : "Edit playlist", 24, TvUi.WHITE);
        TvUi.bold(heading);
        form.addView(heading);
        PlayerModels.Playlist base = original == null ? new PlayerModels.Playlist() : original;
        Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                PlaylistSetup.Type.values()));
        type.setSelection(PlaylistSetup.Type.fromKind(base.kind).ordinal());
        type.setBackground(TvUi.focus(this));
        TextView help = TvUi.text(this, "", 13, TvUi.MUTED);
        Map<PlaylistSetup.Field, EditText> fields = new EnumMap<>(PlaylistSetup.Field.class);
        EditText name = field(form, "Name", base.name, InputType.TYPE_CLASS_TEXT);
        form.addView(TvUi.text(this, "Type", 13, TvUi.MUTED));
        form.addView(type);
        form.addView(help);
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
            for (EditText value : fields.values()) value.setError(null);
            PlayerModels.Playlist prepared;
            try {
                prepared = PlaylistSetup.prepare(base, (PlaylistSetup.Type) type.getSelectedItem(),
                        name.getText().toString(), text(fields, PlaylistSetup.Field.SOURCE),
                        text(fields, PlaylistSetup.Field.USERNAME), text(fields, PlaylistSetup.Field.PASSWORD),
                        text(fields, PlaylistSetup.Field.MAC), text(fields, PlaylistSetup.Field.GUIDE_URL),
                        text(fields, PlaylistSetup.Field.GUIDE_OFFSET));
            } catch (PlaylistSetup.Problem problem) {
                EditText marked = fields.get(problem.field);
                marked.setError(problem.getMessage());
                marked.requestFocus();
                error.setText(problem.getMessage());
                return;
            }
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
                    main.post(() -> error.setText(failure instanceof java.util.ConcurrentModificationException
                            ? "This playlist changed meanwhile. Open it again to edit it." : failure.getMessage()));
                }
            });
        }), new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44)));
        LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44));
        cancel.leftMargin = TvUi.dp(this, 8);
        actions.addView(TvUi.button(this, "Cancel", this::goBack), cancel);
        form.addView(actions);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(form);
        return scroller;
    }

    private EditText field(LinearLayout form, String caption, String value, int input) {
        TextView label = TvUi.text(this, caption, 13, TvUi.MUTED);
        form.addView(label);
        EditText edit = new EditText(this);
        edit.setInputType(input == InputType.TYPE_TEXT_VARIATION_URI ? InputType.TYPE_CLASS_TEXT | input : input);
        edit.setSingleLine();
        edit.setText(value);
        edit.setTextColor(TvUi.WHITE);
        edit.setHintTextColor(TvUi.MUTED);
        edit.setTag(label);
        edit.setContentDescription(caption);
        form.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    private static void visible(EditText edit, boolean shown) {
        edit.setVisibility(shown ? View.VISIBLE : View.GONE);
        ((View) edit.getTag()).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private static String text(Map<PlaylistSetup.Field, EditText> fields, PlaylistSetup.Field field) {
        EditText edit = fields.get(field);
        return edit.getVisibility() == View.VISIBLE ? edit.getText().toString() : "";
    }

    /** Refreshes the playlists on their own worker, showing the job's state while it runs. */
    private void refresh(List<PlayerModels.Playlist> playlists) {
        if (refreshJob != null && !refreshJob.state().complete) {
            report("A refresh is already running.");
            return;
        }
        Map<String, Long> estimates = new HashMap<>();
        for (PlayerModels.Playlist playlist : playlists) {
            long last = preferences.getLong("refresh:" + playlist.id, 0);
            if (last > 0) estimates.put(playlist.id, last);
        }
        PlaylistRefresh job = new PlaylistRefresh(playlists, estimates);
        refreshJob = job;
        PlayerRepository library = repository;
        refresher.execute(() -> {
            job.run(library::refresh);
            main.post(() -> refreshed(job));
        });
        showRefresh(job);
    }

    private void showRefresh(PlaylistRefresh job) {
        if (job != refreshJob) return;
        PlaylistRefresh.State state = job.state();
        if (state.complete) return;
        status.setVisibility(View.VISIBLE);
        statusProgress.setVisibility(View.VISIBLE);
        statusProgress.setMax(state.progressMax);
        statusProgress.setProgress(state.progress);
        status.setText((state.playlistName.isEmpty() ? "Refreshing" : state.playlistName + " ("
                + state.playlistNumber + " of " + state.total + ")") + ":  " + state.stage
                + (state.stepCount > 0 ? "  ·  step " + state.stepNumber + " of " + state.stepCount : "")
                + "\n" + state.timing());
        main.postDelayed(() -> showRefresh(job), 500);
    }

    private void refreshed(PlaylistRefresh job) {
        PlaylistRefresh.State state = job.state();
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Long> duration : state.durations.entrySet()) {
            editor.putLong("refresh:" + duration.getKey(), duration.getValue());
        }
        editor.apply();
        statusProgress.setMax(state.progressMax);
        statusProgress.setProgress(state.progress);
        StringBuilder text = new StringBuilder(state.summary()).append("  ·  ").append(state.timing());
        for (String failure : state.failures) text.append("\n").append(failure);
        report(text.toString());
        reload();
    }
}
