package app.telvanix.player;

import java.util.function.Function;

/**
 * Raw Function, so the result type is whatever MainActivity.detailsFromLibrary returns.
 */
public final class ActivityChannelMapper implements Function {
    public final MainActivity activity;

    public ActivityChannelMapper(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.detailsFromLibrary(this.activity, (PlayerModels.Channel) obj);
    }
}
