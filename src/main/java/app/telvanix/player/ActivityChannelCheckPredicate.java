/*
 * Adapts a raw Predicate to MainActivity.guideShows, passing the activity captured at construction
 * and the tested object cast to a channel.
 */
package app.telvanix.player;

import java.util.function.Predicate;

public final class ActivityChannelCheckPredicate implements Predicate {
    public final MainActivity activity;

    public ActivityChannelCheckPredicate(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean test(Object obj) {
        return MainActivity.guideShows(this.activity, (PlayerModels.Channel) obj);
    }
}
