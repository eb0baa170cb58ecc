package app.telvanix.player;

import java.util.function.Consumer;

/**
 * Keeps the play request number and the repository, so the handler gets them together with the
 * channel delivered later.
 */
public final class RepositoryChannelConsumer implements Consumer {
    public final MainActivity activity;
    public final long request;
    public final PlayerRepository repository;

    public RepositoryChannelConsumer(MainActivity activity, long request, PlayerRepository repository) {
        this.activity = activity;
        this.request = request;
        this.repository = repository;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onRepositoryChannel(this.activity, this.request, this.repository, (PlayerModels.Channel) obj);
    }
}
