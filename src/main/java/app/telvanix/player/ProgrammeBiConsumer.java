/*
 * BiConsumer that receives a channel and a programme, casts both and forwards them in that order,
 * with the captured activity, to MainActivity.onChannelProgramme.
 */
package app.telvanix.player;

import java.util.function.BiConsumer;

public final class ProgrammeBiConsumer implements BiConsumer {
    public final MainActivity activity;

    public ProgrammeBiConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object channel, Object programme) {
        MainActivity.onChannelProgramme(this.activity, (PlayerModels.Channel) channel, (PlayerModels.Programme) programme);
    }
}
