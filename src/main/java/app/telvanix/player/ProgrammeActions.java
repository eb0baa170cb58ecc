/*
 * Decides which actions a programme on a live channel offers, based on the programme's times, the
 * current time, the channel's catch-up settings and its stream URL. available collects the actions
 * in a fixed order: live, replay, then schedule or record, then remind. replayReason returns an
 * explanation when replay is blocked, and an empty string when replay is allowed.
 */
package app.telvanix.player;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ProgrammeActions {
    enum Action {
        LIVE("Watch live"),
        REPLAY("Replay from start"),
        SCHEDULE("Schedule recording"),
        RECORD("Record now"),
        REMIND("Remind me");

        final String label;

        Action(String label) { this.label = label; }
    }

    static final class Menu {
        final List<Action> actions = new ArrayList<>();
        String replayReason = "";
    }

    private ProgrammeActions() { }

    static Menu available(PlayerModels.Channel channel, PlayerModels.Programme programme, long now,
                          boolean recordingAvailable, boolean reminderAvailable,
                          String entitledReplay) {
        Menu menu = new Menu();
        // A non-live or null channel gets an empty menu with an empty reason.
        if (channel == null || !"live".equals(channel.kind)) return menu;
        menu.actions.add(Action.LIVE);
        menu.replayReason = replayReason(channel, programme, now);
        // An entitlement message counts only when the channel's own checks pass, and any non-empty
        // value then blocks replay.
        if (menu.replayReason.isEmpty() && entitledReplay != null && !entitledReplay.isEmpty()) {
            menu.replayReason = entitledReplay;
        }
        if (menu.replayReason.isEmpty()) menu.actions.add(Action.REPLAY);
        boolean timed = programme != null && programme.start > 0L && programme.end > programme.start;
        // Recording is offered only for programmes that have not ended, on http or https streams
        // whose path does not end in .mpd. A future programme also needs recordingAvailable; a
        // running one gets RECORD regardless.
        if (timed && programme.end > now && recordingSource(channel)) {
            if (programme.start > now && recordingAvailable) menu.actions.add(Action.SCHEDULE);
            else if (programme.start <= now) menu.actions.add(Action.RECORD);
        }
        if (timed && programme.start > now && reminderAvailable) menu.actions.add(Action.REMIND);
        return menu;
    }

    static String replayKey(PlayerModels.Channel channel, PlayerModels.Programme programme) {
        return channel.id + ":" + programme.start + ":" + programme.end;
    }

    static String replayReason(PlayerModels.Channel channel, PlayerModels.Programme programme, long now) {
        if (programme == null || programme.start <= 0L || programme.end <= programme.start) {
            return "Replay unavailable: programme times are missing.";
        }
        // A programme starting exactly now is still treated as not started.
        if (programme.start >= now) return "Replay is available only after a programme starts.";
        if (channel.catchupDays <= 0 || channel.catchupType == null || channel.catchupType.isEmpty()) {
            return "Your provider does not offer replay on this channel.";
        }
        // For example, 7 catch-up days is 604,800,000 ms. A programme that started earlier than
        // now minus that span is out of range.
        if (programme.start < now - channel.catchupDays * 86_400_000L) {
            return "This programme is outside your provider's replay window.";
        }
        try {
            // The resolved value is discarded. The call is used only to check that the provider
            // settings can produce a replay without throwing.
            CatchupResolver.resolveAt(channel, programme, now);
            return "";
        } catch (IllegalArgumentException | ArithmeticException invalidProvider) {
            return "Replay is not supported for this channel's provider settings.";
        }
    }

    /**
     * Returns true only for an absolute http or https URI that has a host and a path not ending in
     * .mpd, compared case-insensitively. A URI that cannot be parsed gives false.
     */
    private static boolean recordingSource(PlayerModels.Channel channel) {
        try {
            URI uri = URI.create(channel.url);
            String scheme = uri.getScheme();
            String path = uri.getPath();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".mpd"));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
