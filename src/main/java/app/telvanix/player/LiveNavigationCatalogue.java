/*
 * Calls the fallback supplier only when no channel in the list has the given id, and returns null
 * when the id is found.
 */
package app.telvanix.player;

import java.util.List;
import java.util.function.Supplier;

final class LiveNavigationCatalogue {
    static PlayerModels.Snapshot fallbackIfMissing(List<PlayerModels.Channel> channels, String channelId,
                                                   Supplier<PlayerModels.Snapshot> fallback) {
        for (PlayerModels.Channel channel : channels) {
            if (channel.id.equals(channelId)) return null;
        }
        return fallback.get();
    }
}
