/*
 * Raw Predicate that forwards each tested object, cast to a channel, to MainActivity.isShown along
 * with the activity captured at construction.
 */
package app.telvanix.player;

import java.util.function.Predicate;

public final class ActivityChannelFilter implements Predicate {
    public final MainActivity activity;

    public ActivityChannelFilter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean test(Object obj) {
        return MainActivity.isShown(this.activity, (PlayerModels.Channel) obj);
    }
}
