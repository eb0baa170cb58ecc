/*
 * Checks the playlist parser and the catch-up resolver through their static entry points, and the
 * tests share no state. The M3U case parses one text holding two entries and checks how header
 * attributes, option lines, group lines and piped header suffixes land on each channel. The
 * refusal cases expect exceptions. The replay cases build a channel and a programme by hand and
 * pass an explicit "now" to resolveAt, so the results never depend on the clock.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** M3U parsing and catch-up URLs, the rules that playlists and replays rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    @Test
    public void m3uEntriesKeepTitlesGroupsHeadersAndKinds() throws IOException {
        PlayerModels.Playlist playlist = new PlayerModels.Playlist();
        // The header lists two guide URLs joined by a comma, and only the first is expected in
        // epgUrl. The second entry takes its group from the #EXTGRP line before its #EXTINF. Its
        // URL carries URL-encoded headers after a pipe.
        List<PlayerModels.Channel> channels = PlaylistParser.parse("#EXTM3U url-tvg=\"http://guide.test/a.xml, http://guide.test/b.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"news.uk\" group-title=\"News, UK\" catchup=\"xc\" catchup-days=\"3\",BBC News\n"
                + "#EXTVLCOPT:http-user-agent=Telly/1\n"
                + "http://tv.test/live/u/p/101.ts\n"
                + "#EXTGRP:Films\n"
                + "#EXTINF:-1,Big Film\n"
                + "http://tv.test/film.mp4?token=1|Referer=http%3A%2F%2Fsite.test\n", playlist);

        assertEquals("http://guide.test/a.xml", playlist.epgUrl);
        assertEquals(2, channels.size());
        PlayerModels.Channel news = channels.get(0);
        assertEquals("BBC News", news.title);
        // "News, UK" stays whole, so a comma inside a quoted attribute must not end the attribute
        // list or start the title.
        assertEquals("News, UK", news.group);
        assertEquals("news.uk", news.epgId);
        assertEquals(3, news.catchupDays);
        // The .ts stream under a /live/ path is expected as live, and the .mp4 file further down
        // as vod.
        assertEquals("live", news.kind);
        // The #EXTVLCOPT http-user-agent option becomes a User-Agent header on the entry it
        // precedes.
        assertEquals("Telly/1", news.headers.get("User-Agent"));
        PlayerModels.Channel film = channels.get(1);
        assertEquals("Films", film.group);
        assertEquals("vod", film.kind);
        // Everything from the pipe onward is cut from the URL. The encoded Referer value is
        // decoded into the header map on the next line.
        assertEquals("http://tv.test/film.mp4?token=1", film.url);
        assertEquals("http://site.test", film.headers.get("Referer"));
        // Every parsed channel is stamped with the id of the Playlist object passed in.
        assertEquals(playlist.id, film.playlistId);
    }

    @Test
    public void textThatIsNoPlaylistIsRefused() {
        PlayerModels.Playlist playlist = new PlayerModels.Playlist();
        // First, text without an #EXTM3U header is refused even though it holds a stream URL.
        // Second, a header and an #EXTINF with no URL line after it leave no entry, and that is
        // refused too.
        assertThrows(IOException.class, () -> PlaylistParser.parse("<html>login</html>\nhttp://x.test/a.ts\n", playlist));
        assertThrows(IOException.class, () -> PlaylistParser.parse("#EXTM3U\n#EXTINF:-1,Only\n", playlist));
    }

    @Test
    public void xtreamReplayUrlCoversTheProgrammeInTheChannelsZone() {
        PlayerModels.Channel channel = new PlayerModels.Channel();
        channel.url = "http://tv.test:8080/live/user/pass/101.ts";
        channel.catchupType = "xc";
        channel.catchupDays = 2;
        channel.catchupTimezone = "Europe/London";
        PlayerModels.Programme programme = new PlayerModels.Programme();
        programme.title = "News at Noon";
        programme.start = 1_750_000_000_000L; // 2025-06-15 15:06:40 UTC, 16:06 in London
        // The programme runs 61 seconds, just over one minute.
        programme.end = programme.start + 61_000L;

        // "Now" is one hour after the start, so the programme has begun and lies well inside the
        // two-day window.
        PlayerModels.Channel replay = CatchupResolver.resolveAt(channel, programme, programme.start + 3_600_000L);

        // The live segment becomes timeshift. A number and the start, written as
        // year-month-day:hour-minute in the channel's zone rather than UTC, come before the stream
        // file name.
        assertEquals("http://tv.test:8080/timeshift/user/pass/2/2025-06-15:16-06/101.ts", replay.url);
        assertEquals("catchup", replay.kind);
        assertEquals("News at Noon", replay.title);
        // Identity comparison: the replay must hold the very channel object it came from, not a
        // copy.
        assertTrue(replay.replayOrigin == channel);
    }

    @Test
    public void replayIsRefusedOutsideTheWindowOrBeforeTheStart() {
        PlayerModels.Channel channel = new PlayerModels.Channel();
        channel.url = "http://tv.test/live/user/pass/101.ts";
        channel.catchupType = "xc";
        channel.catchupDays = 1;
        PlayerModels.Programme programme = new PlayerModels.Programme();
        programme.start = 1_750_000_000_000L;
        programme.end = programme.start + 60_000L;
        IllegalArgumentException future = assertThrows(IllegalArgumentException.class,
                () -> CatchupResolver.resolveAt(channel, programme, programme.start));
        assertEquals("This programme has not started yet.", future.getMessage());
        IllegalArgumentException old = assertThrows(IllegalArgumentException.class,
                () -> CatchupResolver.resolveAt(channel, programme, programme.start + 2 * 86_400_000L));
        assertEquals("This programme is outside the provider's catch-up window.", old.getMessage());
    }
}
