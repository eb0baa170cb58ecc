/*
 * Checks two pure library rules with no network. XmlTvParser is given an XMLTV string, a channel
 * list and a minute offset, and must turn programmes into per-channel guide entries.
 * CataloguePresentation must fold film versions into one title, trim titles for display and build
 * the group list and starting group for Live TV. Every channel comes from the channel helper,
 * which fills only id, EPG id, kind, title and group.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
  @Test
  public void guideMatchesEpgIdsAndShiftsTimes() throws Exception {
    // Both channels share the EPG id news.uk, so a single programme for news.uk is expected to
    // yield one entry for each of them.
    PlayerModels.Channel first = channel("a", "news.uk", "live", "UK: News", "UK | News");
    PlayerModels.Channel copy = channel("b", "news.uk", "live", "News copy", "UK | News");
    String xml = "<tv>"
        + "<programme start=\"20240101120000 +0100\" stop=\"20240101130000 +0100\" channel=\"news.uk\">"
        + "<title lang=\"en\">Noon</title><title lang=\"fr\">Midi</title><desc>Headlines</desc></programme>"
        + "<programme start=\"20240101130000\" stop=\"20240101130000\" channel=\"news.uk\"><title>Empty</title></programme>"
        + "<programme start=\"20240101130000\" stop=\"20240101140000\" channel=\"other.uk\"><title>Elsewhere</title></programme>"
        + "</tv>";
    // The last argument is the playlist's offset in minutes; -30 becomes the 1,800,000 ms
    // subtracted below.
    List<PlayerModels.Programme> guide = XmlTvParser.parse(
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), Arrays.asList(first, copy), -30);

    // Traced: the first programme yields entries for a and b; the second has equal start and stop
    // and adds nothing; the third names other.uk, which no channel carries.
    assertEquals(2, guide.size());
    assertEquals(Arrays.asList("a", "b"), Arrays.asList(guide.get(0).channelId, guide.get(1).channelId));
    // 11:00 UTC on 1 January 2024, then the playlist's -30 minutes.
    assertEquals(1704106800000L - 1_800_000L, guide.get(0).start);
    // Start and stop are an hour apart in the same zone, so the offset must move both ends and
    // keep 3,600,000 ms between them.
    assertEquals(3_600_000L, guide.get(0).end - guide.get(0).start);
    // Of the two title elements, the first one, in English, is the one kept.
    assertEquals("Noon", guide.get(0).title);
    assertEquals("Headlines", guide.get(0).description);
  }

  @Test
  public void catalogueGroupsTitlesAndFilmVersions() {
    PlayerModels.Channel film = channel("1", "", "vod", "EN - The Long Road (2019)", "Movies | Drama");
    PlayerModels.Channel version = channel("2", "", "vod", "The Long Road (2019) 4K", "Movies | Drama");
    PlayerModels.Channel other = channel("3", "", "vod", "Quiet Orbit", "Movies | Science Fiction");
    // The two Long Road entries count as one title, and the first of them in input order stands
    // for it, so three channels give two films.
    List<PlayerModels.Channel> films = CataloguePresentation.filmTitles(Arrays.asList(film, version, other));
    assertEquals(2, films.size());
    assertSame(film, films.get(0));
    assertSame(other, films.get(1));
    // Removing an entry must not throw, so filmTitles is expected to return a modifiable list.
    films.remove(0);
    // The trailing 4K is dropped from the displayed title, and a null second argument is accepted.
    assertEquals("The Long Road (2019)", CataloguePresentation.displayTitle(version, null));
    // The country prefix is dropped while HD stays.
    assertEquals("Riverside Sport HD", CataloguePresentation.displayTitle(
        channel("4", "", "live", "UK: Riverside Sport HD", ""), ""));

    List<PlayerModels.Channel> live = new ArrayList<>(Arrays.asList(
        channel("5", "", "live", "UK: News", "UK | News"),
        channel("6", "", "live", "Globo", "BR | Abertos"),
        channel("7", "", "live", "Local", "")));
    // With the flag on, the list starts with All groups and the two country keys, then the
    // provider groups in input order, with the empty group kept as an empty string.
    assertEquals(Arrays.asList("All groups", "@telvanix:uk", "@telvanix:br:all", "UK | News",
        "BR | Abertos", ""), CataloguePresentation.groups(live, true));
    assertEquals(Arrays.asList("All groups"), CataloguePresentation.groups(live, false));
    assertEquals("@telvanix:uk", CataloguePresentation.initialGroup(live, "Live TV", true));
    // With no UK channel and the flag off, the starting group falls back to All groups.
    assertEquals("All groups", CataloguePresentation.initialGroup(live.subList(1, 3), "Live TV", false));
    // A group of only blanks is expected to be labelled Ungrouped.
    assertEquals("Ungrouped", CataloguePresentation.groupLabel(CataloguePresentation.providerGroupKey(" ")));
  }

  private static PlayerModels.Channel channel(String id, String epgId, String kind, String title,
      String group) {
    PlayerModels.Channel channel = new PlayerModels.Channel();
    channel.id = id;
    channel.epgId = epgId;
    channel.kind = kind;
    channel.title = title;
    channel.group = group;
    return channel;
  }
}
