package app.telvanix.player;

import java.util.function.Function;

/**
 * Raw Function over programmes. The output type is set by MainActivity.programmeLabel.
 */
public final class ProgrammeMapper implements Function {
    public final MainActivity activity;

    public ProgrammeMapper(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object apply(Object obj) {
        return MainActivity.programmeLabel(this.activity, (PlayerModels.Programme) obj);
    }
}
