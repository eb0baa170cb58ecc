/*
 * Raw Predicate that binds an activity and a key set at construction, then tests each channel by
 * passing both to MainActivity.matchesChannelSet.
 */
package app.telvanix.player;

import java.util.Set;
import java.util.function.Predicate;

public final class ActivityChannelKeySetPredicate implements Predicate {
    public final MainActivity activity;
    public final Set keys;

    public ActivityChannelKeySetPredicate(MainActivity activity, Set keys) {
        this.activity = activity;
        this.keys = keys;
    }

    @Override
    public final boolean test(Object obj) {
        return MainActivity.matchesChannelSet(this.activity, this.keys, (PlayerModels.Channel) obj);
    }
}
