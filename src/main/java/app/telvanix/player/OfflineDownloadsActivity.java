/*
 * Shows the saved-video library and plays a completed download full screen, with both gated on the
 * offline status from EntitlementManager. Screens are built in code: showLibrary builds the list
 * screen, and refresh reads items and used bytes on a single background thread, then hands them to
 * render on the main thread. play swaps in a PlayerView that reads the local file. A tick on the
 * main looper re-checks the account generation and offline status every two seconds, and stops
 * playback when access lapses. The epoch and generation counters let the main thread drop
 * background results that arrive after a stop or an account change.
 */
package app.telvanix.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OfflineDownloadsActivity extends Activity {
  /**
   * Main-looper handler; the tick loop is posted through it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so list reads, cancels and deletes run one after another rather than in
   * parallel.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private EntitlementManager access;
  private LinearLayout root;
  private LinearLayout rows;
  private TextView state;
  private ExoPlayer player;
  private PlayerView playerView;
  /**
   * Text built from the last rendered status and item fields; render skips rebuilding rows when it
   * matches, and resetting it to "" forces a redraw.
   */
  private String signature = "";
  private String playingId;
  /**
   * Expiry of the item being played, looked up in play; tick stops playback once the checked clock
   * reaches it.
   */
  private long playingExpiry;
  private boolean visible;
  /**
   * True while a refresh is in flight, so ticks do not queue overlapping reads; cleared on the
   * main thread when the result arrives.
   */
  private boolean busy;
  /**
   * Bumped in onStop so results from refreshes started before the stop are discarded.
   */
  private int epoch;
  /**
   * Account generation seen at resume or at play start; a different value in tick means the
   * account changed, so playback and the rendered list are thrown away.
   */
  private long generation;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // Ends the loop without reposting once the screen is hidden.
      if (!visible) return;
      if (generation != EntitlementManager.accountGeneration()) {
        stopPlayer();
        generation = EntitlementManager.accountGeneration();
        signature = "";
        showLibrary();
      }
      EntitlementManager.OfflineStatus status = access.currentOffline();
      // Playback stops if access is denied, the checked clock is zero or less, the lease has
      // expired, or the item's own expiry has passed. For example, with now 1000 and playingExpiry
      // 900 it stops even if the lease runs to 5000.
      if (player != null && (!status.allowed || status.now <= 0L
          || status.expiresAt <= status.now || playingExpiry <= status.now)) {
        stopPlayer();
        showLibrary();
        // Set after showLibrary, because showLibrary replaces state with a new "Checking" view.
        state.setText(status.message);
      }
      // Polls the library only while nothing plays; refresh also returns early while busy.
      if (player == null) refresh(false);
      // Reposts itself, giving a two-second poll for as long as the screen is visible.
      handler.postDelayed(this, 2000L);
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    access = new EntitlementManager(this);
    showLibrary();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On Android 13 and later, back gestures arrive through the dispatcher; older releases use
      // onBackPressed, and both routes call back().
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }
  }

  @Override public void onResume() {
    super.onResume();
    visible = true;
    // Baseline for the account-change check in tick.
    generation = EntitlementManager.accountGeneration();
    // The true flag lets the worker ask for fresh access when online, rather than only reading the
    // cached status.
    refresh(true);
    // Removes any pending tick before posting, so repeated resumes never start a second loop.
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, 1000L);
  }

  @Override public void onStop() {
    visible = false;
    epoch += 1;
    handler.removeCallbacks(tick);
    // Playback never continues while stopped, and the library is rebuilt so a later resume shows
    // the list instead of a released player view.
    stopPlayer();
    showLibrary();
    super.onStop();
  }

  @Override public void onDestroy() {
    // Queued tasks still run after shutdown, but no new ones are accepted.
    worker.shutdown();
    super.onDestroy();
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; for example, 16 at density 2.75 gives 44.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(0xffffffff);
    view.setPadding(0, dp(6), 0, dp(6));
    return view;
  }

  private Button button(String label, Runnable action) {
    Button view = new Button(this);
    view.setText(label);
    view.setOnClickListener(clicked -> action.run());
    return view;
  }

  private LinearLayout column() {
    LinearLayout view = new LinearLayout(this);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  private void base() {
    root = column();
    root.setBackgroundColor(0xff0f141f);
    root.setPadding(dp(16), dp(12), dp(16), dp(12));
    // Pads the root by the system bar insets on each side, or by the cutout safe inset where that
    // is larger (Android 9 and later), on top of the base 16 and 12 dp padding.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      int left = insets.getSystemWindowInsetLeft();
      int top = insets.getSystemWindowInsetTop();
      int right = insets.getSystemWindowInsetRight();
      int bottom = insets.getSystemWindowInsetBottom();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
        DisplayCutout cutout = insets.getDisplayCutout();
        left = Math.max(left, cutout.getSafeInsetLeft());
        top = Math.max(top, cutout.getSafeInsetTop());
        right = Math.max(right, cutout.getSafeInsetRight());
        bottom = Math.max(bottom, cutout.getSafeInsetBottom());
      }
      view.setPadding(dp(16) + left, dp(12) + top, dp(16) + right, dp(12) + bottom);
      // Insets are returned unconsumed, so child views still receive them.
      return insets;
    });
    setContentView(root);
    // Asks for insets again because the content view was just replaced.
    root.requestApplyInsets();
  }

  private void showLibrary() {
    // Each call builds a new view tree and replaces the content, so state and rows then refer to
    // the new views.
    base();
    root.addView(button("Back to TelvaNix", this::finish));
    root.addView(text("Downloads", 26));
    root.addView(text("Saved on this phone for 7 days. No fixed download-size limit. Downloads use unmetered Wi-Fi only. File size depends on the source quality. Connect again after restarting your phone to renew access.", 14));
    state = text("Checking saved videos…", 16);
    root.addView(state);
    ScrollView scroll = new ScrollView(this);
    rows = column();
    scroll.addView(rows);
    // A height of 0 with weight 1 gives the scroll area all the height left below the header.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    // rows is empty now, so the next render must draw even if its data is unchanged.
    signature = "";
  }

  private void refresh(boolean paid) {
    // Skips while a read is pending, while the screen is hidden, or while a player is open, so the
    // list never replaces the player view.
    if (busy || !visible || player != null) return;
    busy = true;
    // The epoch and generation are captured so the main-thread callback can tell whether the
    // screen stopped or the account changed while the worker ran.
    int viewEpoch = epoch;
    long viewGeneration = EntitlementManager.accountGeneration();
    worker.execute(() -> {
      // Only a paid refresh with a validated internet connection asks a new EntitlementManager for
      // access; otherwise the cached offline status is used.
      EntitlementManager.OfflineStatus status = paid && connected()
          ? new EntitlementManager(this).offlineAccess() : access.currentOffline();
      List<OfflineDownloads.Item> items = null;
      long bytes = 0L;
      // This preset message is cleared only after both the list and usedBytes succeed, so on any
      // exception it is shown and items may stay null.
      String error = "Saved videos could not be read. Connect and sign in again. Your files have been kept.";
      try {
        items = OfflineDownloads.list(this, status);
        bytes = OfflineDownloads.usedBytes(this);
        error = "";
      } catch (IOException | RuntimeException ignored) {
        // Rendering is updated below with a non-fatal error.
      }
      List<OfflineDownloads.Item> displayItems = items;
      long displayBytes = bytes;
      String displayError = error;
      runOnUiThread(() -> {
        // busy is cleared before the staleness checks, so a discarded result does not block later
        // refreshes.
        busy = false;
        if (!visible || viewEpoch != epoch || viewGeneration != EntitlementManager.accountGeneration()
            || player != null) return;
        render(status, displayItems, displayBytes, displayError);
      });
    });
  }

  /**
   * Counts as online only if the active network reports both the internet and the validated
   * capability; a null manager or no active network counts as offline.
   */
  private boolean connected() {
    ConnectivityManager manager = (ConnectivityManager)
        getSystemService(CONNECTIVITY_SERVICE);
    NetworkCapabilities caps = manager == null ? null
        : manager.getNetworkCapabilities(manager.getActiveNetwork());
    return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  private static String size(long bytes) {
    // Binary megabytes with one decimal under the UK locale, so the separator is a dot; for
    // example, 5,767,168 bytes gives "5.5 MB".
    return String.format(Locale.UK, "%.1f MB", bytes / 1024d / 1024d);
  }

  private void render(EntitlementManager.OfflineStatus status, List<OfflineDownloads.Item> items,
      long used, String error) {
    // An error wins; with no error, an allowed status shows usage and a denied one shows its
    // message.
    state.setText(error.isEmpty() ? (status.allowed ? size(used) + " used on this phone"
        : status.message) : error);
    // The signature covers the allowed flag, the error, and each item's id, status, byte counts
    // and error; titles and expiry times are not part of it.
    StringBuilder next = new StringBuilder(status.allowed + ":" + error);
    if (items != null) for (OfflineDownloads.Item item : items) {
      next.append(item.id).append(item.status).append(item.bytes).append(item.total)
          .append(item.error);
    }
    String nextSignature = next.toString();
    if (signature.equals(nextSignature)) return;
    signature = nextSignature;
    rows.removeAllViews();
    // When the read failed, rows stay empty and only the state line shows the error.
    if (items == null) return;
    if (items.isEmpty()) {
      rows.addView(text("No saved videos yet. Open a film or episode and choose Download.", 16));
      return;
    }
    for (OfflineDownloads.Item item : items) {
      LinearLayout row = column();
      row.setPadding(0, dp(10), 0, dp(14));
      row.addView(text(item.title, 19));
      // Items that are not complete show their raw status and bytes, adding a total only when it
      // is positive; for example, "downloading • 12.0 MB / 48.0 MB".
      String statusText = item.status + " • " + size(item.bytes)
          + (item.total > 0 ? " / " + size(item.total) : "");
      // Complete items instead show Ready with the expiry as day, month, hour and minute.
      if ("complete".equals(item.status)) statusText = "Ready • " + size(item.bytes)
          + " • expires " + DateFormat.format("dd MMM HH:mm", item.expiresAt);
      if (!item.error.isEmpty()) statusText += "\n" + item.error;
      row.addView(text(statusText, 14));
      // Play is offered only for a complete file while access is allowed; Delete is offered for
      // every item.
      if ("complete".equals(item.status) && status.allowed) {
        row.addView(button("Play offline", () -> play(item.id)));
      }
      // Cancel is offered only for items still queued or downloading.
      if ("queued".equals(item.status) || "downloading".equals(item.status)) {
        row.addView(button("Cancel download", () -> change(item.id, true)));
      }
      row.addView(button("Delete", () -> change(item.id, false)));
      rows.addView(row);
    }
  }

  private void change(String id, boolean cancel) {
    // Runs on the worker, so it waits behind any pending list read.
    worker.execute(() -> {
      String error = "This file could not be changed. Stop playback and try again.";
      try {
        // Status is read at the moment of the change and passed along with the id.
        EntitlementManager.OfflineStatus status = access.currentOffline();
        if (cancel) OfflineDownloads.cancel(this, id, status);
        else OfflineDownloads.delete(this, id, status);
        error = "";
      } catch (IOException | RuntimeException ignored) {
        // Keep the card visible with the message.
      }
      String finalError = error;
      runOnUiThread(() -> {
        if (!visible) return;
        // Resetting the signature makes the list redraw even if the new data matches.
        signature = "";
        if (!finalError.isEmpty()) Toast.makeText(this, finalError, Toast.LENGTH_LONG).show();
        refresh(false);
      });
    });
  }

  private void play(String id) {
    // Releases any earlier player first, which also clears the playing marker.
    stopPlayer();
    try {
      EntitlementManager.OfflineStatus status = access.currentOffline();
      File file;
      // Marking the item as playing, resolving its file and looking up its expiry all happen while
      // OfflineDownloads.LOCK is held.
      synchronized (OfflineDownloads.LOCK) {
        OfflineDownloads.playing(id);
        file = OfflineDownloads.playable(this, id, status);
        playingExpiry = 0L;
        for (OfflineDownloads.Item item : OfflineDownloads.list(this, status)) {
          if (id.equals(item.id)) playingExpiry = item.expiresAt;
        }
        // If the id is missing from the list, playingExpiry stays 0 and this throws; an expiry at
        // or before the checked now also throws.
        if (playingExpiry <= status.now) throw new IOException("Download expired");
      }
      // Re-baselines the generation, so tick reacts only to account changes made after playback
      // starts.
      generation = EntitlementManager.accountGeneration();
      playingId = id;
      PlayerView element = showPlayer();
      player = new ExoPlayer.Builder(this).build();
      element.setPlayer(player);
      element.setKeepScreenOn(true);
      player.addListener(new Player.Listener() {
        @Override public void onPlayerError(PlaybackException error) {
          Toast.makeText(OfflineDownloadsActivity.this,
              "This saved video could not play. Delete it and try another source format.", Toast.LENGTH_LONG).show();
          // A playback error tears the player down and returns to a refreshed list.
          stopPlayer();
          showLibrary();
          refresh(false);
        }
      });
      // The local file is played as a progressive source read through FileDataSource.
      ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(FileDataSource::new)
          .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
      player.setMediaSource(source);
      player.prepare();
      player.play();
    } catch (IOException | RuntimeException ignored) {
      stopPlayer();
      showLibrary();
      state.setText("This download is unavailable or has expired. Connect to check your account, or delete it and download again.");
    }
  }

  private PlayerView showPlayer() {
    FrameLayout frame = new FrameLayout(this);
    frame.setBackgroundColor(0xff000000);
    PlayerView element = new PlayerView(this);
    // Kept so stopPlayer and onConfigurationChanged can reach the current view.
    playerView = element;
    element.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    element.setShowPreviousButton(false);
    element.setShowNextButton(false);
    element.setControllerAnimationEnabled(false);
    element.setControllerShowTimeoutMs(2500);
    frame.addView(element, new FrameLayout.LayoutParams(-1, -1));
    Button back = button("‹  Downloads", this::back);
    back.setAllCaps(false);
    back.setTextColor(0xffffffff);
    back.setTextSize(16);
    back.setBackgroundTintList(ColorStateList.valueOf(0xcc202020));
    back.setContentDescription("Back to downloads");
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, dp(48), Gravity.TOP | Gravity.START);
    params.setMargins(dp(12), dp(12), dp(12), 0);
    frame.addView(back, params);
    element.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
        visibility -> back.setVisibility(visibility));
    // Takes stable insets, or the cutout safe inset where that is larger on a side, then shifts
    // the back button and pads the controller by the result.
    frame.setOnApplyWindowInsetsListener((view, insets) -> {
      int left = insets.getStableInsetLeft();
      int top = insets.getStableInsetTop();
      int right = insets.getStableInsetRight();
      int bottom = insets.getStableInsetBottom();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
        DisplayCutout cutout = insets.getDisplayCutout();
        left = Math.max(left, cutout.getSafeInsetLeft());
        top = Math.max(top, cutout.getSafeInsetTop());
        right = Math.max(right, cutout.getSafeInsetRight());
        bottom = Math.max(bottom, cutout.getSafeInsetBottom());
      }
      params.setMargins(dp(12) + left, dp(12) + top, dp(12) + right, 0);
      back.setLayoutParams(params);
      View controls = element.findViewById(androidx.media3.ui.R.id.exo_controller);
      if (controls != null) controls.setPadding(left, top, right, bottom);
      return insets;
    });
    setContentView(frame);
    // Immersive mode is entered before insets are requested, so the first inset pass sees it.
    playbackWindow(true);
    frame.requestApplyInsets();
    return element;
  }

  private void playbackWindow(boolean playback) {
    // Full sensor allows any rotation during playback; unspecified returns orientation to the
    // default.
    setRequestedOrientation(playback ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // Legacy flags hide the bars on every release; from Android 11 the insets controller also
    // hides them and lets a swipe show them briefly.
    getWindow().getDecorView().setSystemUiVisibility(playback
        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        if (playback) {
          controller.setSystemBarsBehavior(
              WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          controller.hide(WindowInsets.Type.systemBars());
        } else controller.show(WindowInsets.Type.systemBars());
      }
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // If a configuration change is delivered while a player view exists, immersive mode and insets
    // are applied again.
    if (playerView != null) {
      playbackWindow(true);
      playerView.requestApplyInsets();
    }
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus can bring the system bars back, so immersive mode is reapplied while
    // playing.
    if (hasFocus && player != null) playbackWindow(true);
  }

  /**
   * Can be called with no player: each release step checks for null, and the window is always
   * returned to normal mode.
   */
  private void stopPlayer() {
    if (playerView != null) {
      playerView.setPlayer(null);
      playerView = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
    playbackWindow(false);
    playingId = null;
    playingExpiry = 0L;
    // Clears the playing marker that play sets.
    OfflineDownloads.playing(null);
  }

  /**
   * Back leaves the player for the list, or closes the activity when nothing is playing.
   */
  private void back() {
    if (player != null) {
      stopPlayer();
      showLibrary();
      refresh(false);
    } else finish();
  }

  @Override public void onBackPressed() {
    back();
  }
}
