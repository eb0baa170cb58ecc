/*
 * Raw Predicate that returns MainActivity.isHidden for each tested channel, using the activity
 * given at construction; a non-channel argument fails the cast.
 */
package app.telvanix.player;

import java.util.function.Predicate;

public final class ActivityChannelPredicate implements Predicate {
    public final MainActivity activity;

    public ActivityChannelPredicate(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean test(Object obj) {
        return MainActivity.isHidden(this.activity, (PlayerModels.Channel) obj);
    }
}
