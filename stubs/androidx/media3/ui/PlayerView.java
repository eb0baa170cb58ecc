// Stand-in for androidx.media3.ui.PlayerView: a frame holding the picture frame and a controller
// (previous, play/pause, next) with id exo_controller. A touch or a key shows the controller, which
// hides again after the timeout; its buttons drive the player it is given.
package androidx.media3.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final AspectRatioFrameLayout content;
    private final LinearLayout controller;
    private final Button previous;
    private final Button playPause;
    private final Button next;
    private final Runnable hide = this::hideController;
    private final Player.Listener updater = new Player.Listener() {
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            updateButtons();
        }

        @Override public void onPlaybackStateChanged(int playbackState) {
            updateButtons();
        }
    };
    private Player player;
    private boolean useController = true;
    private int showTimeoutMs = 5_000;
    private ControllerVisibilityListener visibilityListener;

    public PlayerView(Context context) {
        super(context);
        content = new AspectRatioFrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new LinearLayout(context);
        controller.setId(R.id.exo_controller);
        previous = controllerButton(context, "Previous", () -> player.seekToPrevious());
        playPause = controllerButton(context, "Play", () -> {
            if (player.getPlayWhenReady()) player.pause();
            else player.play();
        });
        next = controllerButton(context, "Next", () -> player.seekToNext());
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM));
        controller.setVisibility(GONE);
    }

    private Button controllerButton(Context context, String label, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(view -> {
            if (player != null) action.run();
            showController();
        });
        controller.addView(button);
        return button;
    }

    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(updater);
        this.player = player;
        if (player != null) player.addListener(updater);
        updateButtons();
    }

    public void setResizeMode(int resizeMode) {
        content.setResizeMode(resizeMode);
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public void setShowPreviousButton(boolean show) {
        previous.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowNextButton(boolean show) {
        next.setVisibility(show ? VISIBLE : GONE);
    }

    /** The stand-in controller shows and hides without animation either way. */
    public void setControllerAnimationEnabled(boolean enabled) {
    }

    public void setControllerShowTimeoutMs(int timeoutMs) {
        showTimeoutMs = timeoutMs;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    public void showController() {
        if (!useController) return;
        removeCallbacks(hide);
        setControllerVisibility(VISIBLE);
        if (showTimeoutMs > 0) postDelayed(hide, showTimeoutMs);
    }

    public void hideController() {
        removeCallbacks(hide);
        setControllerVisibility(GONE);
    }

    private void setControllerVisibility(int visibility) {
        if (controller.getVisibility() == visibility) return;
        controller.setVisibility(visibility);
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(visibility);
    }

    private void updateButtons() {
        playPause.setText(player != null && player.getPlayWhenReady() ? "Pause" : "Play");
        previous.setEnabled(player != null && player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS));
        next.setEnabled(player != null && player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!useController) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (controller.getVisibility() == VISIBLE) hideController();
            else showController();
            performClick();
        }
        return true;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean dpad = key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER;
        if (!useController || !dpad) return super.dispatchKeyEvent(event);
        // A D-pad press first brings up the controller; once it shows, presses reach its buttons.
        if (controller.getVisibility() != VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) showController();
            return true;
        }
        showController();
        return super.dispatchKeyEvent(event);
    }
}
