/*
 * Raw Function that maps each channel to whatever MainActivity.detailsOrNull returns for it, using
 * the repository captured at construction instead of an activity.
 */
package app.telvanix.player;

import java.util.function.Function;

public final class ArtworkWarmupMapper implements Function {
    public final PlayerRepository repository;

    public ArtworkWarmupMapper(PlayerRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.detailsOrNull(this.repository, (PlayerModels.Channel) obj);
    }
}
