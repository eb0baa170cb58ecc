/*
 * Wraps a Media3 player so that next and previous always appear available, and runs the supplied
 * callbacks for them instead of moving within the wrapped player's items.
 */
package app.telvanix.player;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;

final class LiveChannelControls extends ForwardingPlayer {
    private final Runnable previous, next;

    LiveChannelControls(Player delegate, Runnable previous, Runnable next) {
        super(delegate);
        this.previous = previous;
        this.next = next;
    }

    private static boolean channelCommand(int command) {
        return command == Player.COMMAND_SEEK_TO_NEXT
            || command == Player.COMMAND_SEEK_TO_PREVIOUS
            || command == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
            || command == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM;
    }

    @Override public boolean isCommandAvailable(int command) {
        // Channel commands are reported available even when the wrapped player has no other media
        // item.
        return channelCommand(command) || super.isCommandAvailable(command);
    }

    @Override public Player.Commands getAvailableCommands() {
        return super.getAvailableCommands().buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .build();
    }

    /**
     * Both return true whatever the wrapped timeline holds, so next and previous stay enabled.
     */
    @Override public boolean hasNextMediaItem() { return true; }
    @Override public boolean hasPreviousMediaItem() { return true; }

    /**
     * Both seek variants in each direction go to the same callback, and the wrapped player's own
     * seek is never called.
     */
    @Override public void seekToPrevious() { previous.run(); }
    @Override public void seekToPreviousMediaItem() { previous.run(); }
    @Override public void seekToNext() { next.run(); }
    @Override public void seekToNextMediaItem() { next.run(); }
}
