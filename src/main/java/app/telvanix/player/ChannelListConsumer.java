package app.telvanix.player;

import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps the request and channel from when the list was requested and pairs them with the list
 * delivered later.
 */
public final class ChannelListConsumer implements Consumer {
    public final MainActivity activity;
    public final PlayerModels.Channel channel;
    public final int request;

    public ChannelListConsumer(MainActivity activity, int request, PlayerModels.Channel channel) {
        this.activity = activity;
        this.request = request;
        this.channel = channel;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.onChannelList(this.activity, this.request, this.channel, (List) obj);
    }
}
