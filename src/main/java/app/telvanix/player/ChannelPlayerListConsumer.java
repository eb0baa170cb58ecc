/*
 * Binds an activity, an AlertDialog, a channel and an ExoPlayer at construction. It then passes
 * them, with a list delivered later, to MainActivity.onChannelPlayerList. The dialog and player
 * are held by reference, so the handler sees their state at delivery time.
 */
package app.telvanix.player;

import android.app.AlertDialog;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;
import java.util.function.Consumer;

public final class ChannelPlayerListConsumer implements Consumer {
    public final MainActivity activity;
    public final PlayerModels.Channel channel;
    public final AlertDialog dialog;
    public final ExoPlayer player;

    public ChannelPlayerListConsumer(MainActivity activity, AlertDialog dialog, PlayerModels.Channel channel, ExoPlayer player) {
        this.activity = activity;
        this.dialog = dialog;
        this.channel = channel;
        this.player = player;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onChannelPlayerList(this.activity, this.dialog, this.channel, this.player, (List) obj);
    }
}
