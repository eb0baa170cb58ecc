// Stand-in for androidx.media3.common.ForwardingPlayer: passes every call to the wrapped player.
package androidx.media3.common;

public class ForwardingPlayer implements Player {
    private final Player player;

    public ForwardingPlayer(Player player) {
        this.player = player;
    }

    /**
     * The listener itself goes to the wrapped player; media3 wraps it in a forwarding listener, so
     * that callbacks name the ForwardingPlayer.
     */
    @Override public void addListener(Listener listener) {
        player.addListener(listener);
    }

    @Override public void removeListener(Listener listener) {
        player.removeListener(listener);
    }

    @Override public void setMediaItem(MediaItem mediaItem) {
        player.setMediaItem(mediaItem);
    }

    @Override public MediaItem getCurrentMediaItem() {
        return player.getCurrentMediaItem();
    }

    @Override public void prepare() {
        player.prepare();
    }

    @Override public void play() {
        player.play();
    }

    @Override public void pause() {
        player.pause();
    }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override public int getPlaybackState() {
        return player.getPlaybackState();
    }

    @Override public PlaybackException getPlayerError() {
        return player.getPlayerError();
    }

    @Override public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override public long getTotalBufferedDuration() {
        return player.getTotalBufferedDuration();
    }

    @Override public VideoSize getVideoSize() {
        return player.getVideoSize();
    }

    @Override public boolean isCommandAvailable(int command) {
        return player.isCommandAvailable(command);
    }

    @Override public Commands getAvailableCommands() {
        return player.getAvailableCommands();
    }

    @Override public boolean hasNextMediaItem() {
        return player.hasNextMediaItem();
    }

    @Override public boolean hasPreviousMediaItem() {
        return player.hasPreviousMediaItem();
    }

    @Override public void seekToDefaultPosition() {
        player.seekToDefaultPosition();
    }

    @Override public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override public void seekToNext() {
        player.seekToNext();
    }

    @Override public void seekToNextMediaItem() {
        player.seekToNextMediaItem();
    }

    @Override public void seekToPrevious() {
        player.seekToPrevious();
    }

    @Override public void seekToPreviousMediaItem() {
        player.seekToPreviousMediaItem();
    }

    @Override public void release() {
        player.release();
    }
}
