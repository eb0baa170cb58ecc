/*
 * Raw Function that maps each channel through MainActivity.recordSearchName, using a lookup map
 * held by reference from construction.
 */
package app.telvanix.player;

import java.util.Map;
import java.util.function.Function;

public final class PrepareGlobalSearchMapper implements Function {
    public final Map lookup;

    public PrepareGlobalSearchMapper(Map lookup) {
        this.lookup = lookup;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.recordSearchName(this.lookup, (PlayerModels.Channel) obj);
    }
}
