/*
 * Copies a channel field by field for the guide catalogue, leaving out the replay origin and
 * replay key that CatchupResolver sets, so the copy holds no reference to another channel.
 */
package app.telvanix.player;

import java.util.LinkedHashMap;

final class ChannelCopies {
    private ChannelCopies() {}

    /** Produces a guide catalogue copy of a channel without its replay lineage. */
    static PlayerModels.Channel catalogue(PlayerModels.Channel source) {
        PlayerModels.Channel copy = new PlayerModels.Channel();
        copy.id = source.id;
        copy.playlistId = source.playlistId;
        copy.title = source.title;
        copy.group = source.group;
        copy.url = source.url;
        copy.logo = source.logo;
        copy.epgId = source.epgId;
        copy.kind = source.kind;
        copy.description = source.description;
        copy.providerId = source.providerId;
        copy.catchupType = source.catchupType;
        copy.catchupSource = source.catchupSource;
        copy.catchupDays = source.catchupDays;
        copy.catchupTimezone = source.catchupTimezone;
        copy.catchupCorrectionHours = source.catchupCorrectionHours;
        // The header map is copied, so the catalogue entry and its source never share one map.
        copy.headers = new LinkedHashMap<>(source.headers);
        return copy;
    }
}
