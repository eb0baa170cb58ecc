package app.telvanix.player;

import java.util.function.Consumer;

/**
 * Keeps the requested channel id and the repository, so the handler gets them together with the
 * channel delivered later.
 */
public final class RepositoryChannelConsumer implements Consumer {
    public final MainActivity activity;
    public final long channelId;
    public final PlayerRepository repository;

    public RepositoryChannelConsumer(MainActivity activity, long channelId, PlayerRepository repository) {
        this.activity = activity;
        this.channelId = channelId;
        this.repository = repository;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onRepositoryChannel(this.activity, this.channelId, this.repository, (PlayerModels.Channel) obj);
    }
}
