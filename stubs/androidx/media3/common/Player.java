// Stand-in for androidx.media3.common.Player: the player surface the app calls, with media3's
// state, command and listener numbering.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_PREPARE = 2;
    int COMMAND_SEEK_TO_DEFAULT_POSITION = 4;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_GET_CURRENT_MEDIA_ITEM = 16;
    int COMMAND_SET_MEDIA_ITEM = 31;
    int COMMAND_RELEASE = 32;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }

    /** An immutable set of available commands. */
    final class Commands {
        /**
         * No equals is defined, so two Commands holding the same commands compare unequal here,
         * unlike media3, where Commands are equal by content.
         */
        private final Set<Integer> commands;

        private Commands(Set<Integer> commands) {
            this.commands = commands;
        }

        public boolean contains(int command) {
            return commands.contains(command);
        }

        public Builder buildUpon() {
            Builder builder = new Builder();
            builder.commands.addAll(commands);
            return builder;
        }

        public static final class Builder {
            private final Set<Integer> commands = new HashSet<>();

            public Builder add(int command) {
                commands.add(command);
                return this;
            }

            public Commands build() {
                return new Commands(new HashSet<>(commands));
            }
        }
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    MediaItem getCurrentMediaItem();
    void prepare();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    int getPlaybackState();
    PlaybackException getPlayerError();
    boolean isPlaying();
    long getCurrentPosition();
    long getTotalBufferedDuration();
    VideoSize getVideoSize();
    boolean isCommandAvailable(int command);
    Commands getAvailableCommands();
    boolean hasNextMediaItem();
    boolean hasPreviousMediaItem();
    void seekToDefaultPosition();
    void seekTo(long positionMs);
    void seekToNext();
    void seekToNextMediaItem();
    void seekToPrevious();
    void seekToPreviousMediaItem();
    void release();
}
