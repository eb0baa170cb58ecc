/*
 * Runs PlayerRepository against ProviderStub on a local HTTP address. The tests cover Xtream, M3U
 * and Stalker refreshes, the guide, details, episodes and the short guide. They also cover the
 * library's block files under the no-backup folder, sections loaded from their own blocks, a
 * damaged block, backup and restore without credentials, and a refused password. Repository calls
 * that reach the provider go through onWorker, and the results are checked with helpers: kinds
 * counts channels as live, vod and series, only picks out one playlist's channels, and
 * assertCurrent checks the programme airing at the wall-clock time.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.telvanix.stubs.AndroidKeyStoreStub;
import app.telvanix.stubs.ProviderStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerRepositoryProviderTest {
  /**
   * One worker thread runs provider calls in submission order away from the test thread; tearDown
   * stops it with shutdownNow.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private ProviderStub provider;
  private String base;
  private Context context;

  @Before
  public void setUp() throws IOException {
    AndroidKeyStoreStub.install();
    provider = new ProviderStub();
    // base is the address that start returns, and every playlist URL below is built from it.
    base = provider.start(0);
    context = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    provider.stop();
    worker.shutdownNow();
  }

  @Test
  public void xtreamRefreshFillsLibraryAndGuideThatReopensFromBlocks() throws Exception {
    PlayerRepository repository = new PlayerRepository(context);
    PlayerModels.Playlist playlist = playlist("xtream", base, provider.password());
    repository.addPlaylist(playlist);
    // The refresh runs on the worker and the test waits for it, so the snapshot below is complete.
    onWorker(() -> { repository.refresh(playlist); return null; });

    PlayerModels.Snapshot library = repository.snapshot();
    // Counts are in the order live, vod, series: five live channels, four films and one series.
    assertEquals(Arrays.asList(5, 4, 1), kinds(library));
    PlayerModels.Channel news = channel(library, "UK: Northgate News");
    assertEquals("UK | News", news.group);
    assertEquals(7, news.catchupDays);
    // Any of the listed titles is accepted, because which one is airing depends on the current
    // time.
    assertCurrent(repository, news, "Morning Briefing", "World at Ten", "Business Hour",
        "Northgate Tonight");
    assertCurrent(repository, channel(library, "US: Coastline Weather"), "Forecast Now",
        "Storm Watch");
    // Each description ends with its channel's title, which ties every programme to the right
    // channel.
    for (PlayerModels.Programme programme : library.programmes) {
      assertTrue(programme.description.endsWith(
          "on " + channelById(library, programme.channelId).title + "."));
    }

    // Details, a series' episodes and the short guide come through the same playlist.
    PlayerModels.Channel film = channel(library, "The Long Road (2019)");
    assertEquals("2019", onWorker(() -> repository.details(film)).year);
    List<PlayerModels.Channel> episodes = onWorker(
        () -> repository.episodes(channel(library, "Harbour Lights")));
    // The series has five episodes, and the last one belongs to the Season 2 group.
    assertEquals(5, episodes.size());
    assertEquals("Harbour Lights / Season 2", episodes.get(4).group);
    assertFalse(onWorker(() -> repository.refreshShortEpg(news)).isEmpty());
    // A short guide for a channel that a refresh removed meanwhile is not saved.
    PlayerModels.Channel removed = channel(repository.snapshot(), "UK: Northgate News");
    // Gives the snapshot's channel object an id that is absent from the library, so saving its
    // short guide must be refused.
    removed.id = "removed";
    try {
      onWorker(() -> repository.refreshShortEpg(removed));
      fail("A guide for a removed channel must be refused");
    } catch (IOException refused) {
      assertEquals("Playlist changed while fetching the guide", refused.getMessage());
    }

    // A new repository over the same folder reads the library back from its blocks.
    File blocks = new File(context.getNoBackupFilesDir(), "telvanix/library.blocks");
    assertTrue(blocks.list().length > 0);
    // A fresh repository must rebuild the same channel ids in the same order, and the same number
    // of programmes, from the blocks alone.
    PlayerModels.Snapshot reopened = new PlayerRepository(context).snapshot();
    assertEquals(ids(repository.snapshot().channels), ids(reopened.channels));
    assertEquals(repository.snapshot().programmes.size(), reopened.programmes.size());
    assertCurrent(new PlayerRepository(context), news, "Morning Briefing", "World at Ten",
        "Business Hour", "Northgate Tonight");

    // Removing the playlist leaves no block behind, and the library reopens empty.
    repository.removePlaylist(playlist.id);
    assertEquals(0, blocks.list().length);
    assertTrue(new PlayerRepository(context).snapshot().channels.isEmpty());
  }

  @Test
  public void m3uAndStalkerRefreshesLandChannelsAndGuide() throws Exception {
    PlayerRepository repository = new PlayerRepository(context);
    // The M3U playlist carries its credentials in the query string, so no username or password
    // field is set.
    PlayerModels.Playlist m3u = playlist("m3u", base + "/get.php?username=" + provider.username()
        + "&password=" + provider.password() + "&type=m3u_plus&output=m3u8", "");
    PlayerModels.Playlist stalker = playlist("stalker", base + "/stalker_portal/c/", "");
    // The portal is reached by MAC address, and its guide comes from a separate XMLTV address.
    stalker.mac = provider.mac();
    stalker.epgUrl = base + "/xmltv.php?username=" + provider.username()
        + "&password=" + provider.password();
    repository.addPlaylist(m3u);
    repository.addPlaylist(stalker);
    onWorker(() -> { repository.refresh(m3u); return null; });
    onWorker(() -> { repository.refresh(stalker); return null; });

    PlayerModels.Snapshot library = repository.snapshot();
    // only copies one playlist's channels and leaves programmes empty, so the kinds and titles
    // stay separate per source.
    PlayerModels.Snapshot fromM3u = only(library, m3u.id);
    PlayerModels.Snapshot fromPortal = only(library, stalker.id);
    // The M3U lists films and episodes as video files; the portal pages its films three at a time.
    assertEquals(Arrays.asList(5, 9, 0), kinds(fromM3u));
    // The portal yields the same counts as the Xtream refresh, with its paged films all collected.
    assertEquals(Arrays.asList(5, 4, 1), kinds(fromPortal));
    assertTrue(channel(fromM3u, "UK: Riverside Sport HD").url.endsWith("/102.m3u8"));
    assertCurrent(repository, channel(fromM3u, "UK: Meadow Kids"),
        "Puddle Jumpers", "Robot Garden", "Story Time");
    assertCurrent(repository, channel(fromPortal, "UK: Meadow Kids"),
        "Puddle Jumpers", "Robot Garden", "Story Time");
    // The same channel in both playlists must get a guide of the same length.
    assertEquals(repository.programmesFor(channel(fromM3u, "US: Liberty Movies")).size(),
        repository.programmesFor(channel(fromPortal, "US: Liberty Movies")).size());

    // A portal channel resolves to a session link that plays with the portal's headers.
    PlayerModels.Channel live = onWorker(
        () -> repository.resolve(channel(fromPortal, "UK: Northgate News")));
    assertTrue(live.url.startsWith(base + "/play/live.php"));
    assertTrue(live.headers.get("Authorization").startsWith("Bearer "));
    // The resolved link is opened with its headers and the first byte is checked;
    // try-with-resources closes the stream.
    try (InputStream stream = onWorker(() -> ProviderClient.open(live.url, live.headers))) {
      assertEquals(0x47, stream.read());
    }
  }

  @Test
  public void sectionsOpenFromTheirOwnBlocksAndADamagedBlockIsReported() throws Exception {
    PlayerRepository repository = new PlayerRepository(context);
    PlayerModels.Playlist playlist = playlist("xtream", base, provider.password());
    repository.addPlaylist(playlist);
    onWorker(() -> { repository.refresh(playlist); return null; });

    // Holding the transaction keeps the full library loading, so sections come from their blocks.
    synchronized (LibraryBlocks.TRANSACTION) {
      // A repository built this way must report that it is still opening and serve sections marked
      // startupOnly.
      PlayerRepository opening = new PlayerRepository(context, "", true);
      PlayerModels.Snapshot films = opening.catalogueSnapshot("Movies");
      PlayerModels.Snapshot live = opening.catalogueSnapshot("Live TV");
      assertTrue(opening.opening() && films.startupOnly && live.startupOnly);
      // Movies holds only the four films, and Live TV only the five live channels.
      assertEquals(Arrays.asList(0, 4, 0), kinds(films));
      assertEquals(Arrays.asList(5, 0, 0), kinds(live));
    }

    File blocks = new File(context.getNoBackupFilesDir(), "telvanix/library.blocks");
    // Deleting any one block must make a fresh repository report a load problem and start with no
    // channels.
    assertTrue(new File(blocks, blocks.list()[0]).delete());
    PlayerRepository damaged = new PlayerRepository(context);
    assertNotNull(damaged.loadProblem());
    assertTrue(damaged.snapshot().channels.isEmpty());
  }

  @Test
  public void backupRestoresLibraryWithoutCredentials() throws Exception {
    PlayerRepository repository = new PlayerRepository(context);
    PlayerModels.Playlist playlist = playlist("xtream", base, provider.password());
    repository.addPlaylist(playlist);
    onWorker(() -> { repository.refresh(playlist); return null; });
    PlayerModels.Channel news = channel(repository.snapshot(), "UK: Northgate News");
    // A favourite and a position of 4200 are set before the backup so the restore can be checked
    // against them.
    repository.toggleFavourite(news.id);
    repository.setPosition(news.id, 4200);
    ByteArrayOutputStream backup = new ByteArrayOutputStream();
    repository.backup(backup);

    // The playlist is removed before restoring, so everything checked below must come from the
    // backup.
    repository.removePlaylist(playlist.id);
    repository.restore(new ByteArrayInputStream(backup.toByteArray()));

    // Both the restored repository and one reopened from disk must show the same result.
    for (PlayerModels.Snapshot restored : Arrays.asList(
        repository.snapshot(), new PlayerRepository(context).snapshot())) {
      assertEquals(Arrays.asList(5, 4, 1), kinds(restored));
      assertEquals(Arrays.asList(news.id), restored.favourites);
      assertEquals(Long.valueOf(4200), restored.positions.get(news.id));
      // The restored library has no guide, no password and no stream URLs, while channels,
      // favourites and positions return.
      assertTrue(restored.programmes.isEmpty());
      assertEquals("", restored.playlists.get(0).password);
      assertEquals("", channel(restored, "UK: Northgate News").url);
    }
  }

  @Test
  public void wrongXtreamPasswordFailsWithProviderMessage() throws Exception {
    PlayerRepository repository = new PlayerRepository(context);
    // Prefixing not- makes the password wrong.
    PlayerModels.Playlist playlist = playlist("xtream", base, "not-" + provider.password());
    repository.addPlaylist(playlist);
    try {
      onWorker(() -> { repository.refresh(playlist); return null; });
      fail("A wrong password must be refused");
    } catch (IOException refused) {
      assertEquals("Provider authentication failed", refused.getMessage());
    }
    // A refused refresh must leave the library with no channels.
    assertTrue(repository.snapshot().channels.isEmpty());
  }

  /**
   * Name equals kind, and only Xtream playlists get a username and password; other kinds carry
   * what they need in the URL.
   */
  private PlayerModels.Playlist playlist(String kind, String url, String password) {
    PlayerModels.Playlist playlist = new PlayerModels.Playlist();
    playlist.kind = kind;
    playlist.name = kind;
    playlist.url = url;
    if (kind.equals("xtream")) {
      playlist.username = provider.username();
      playlist.password = password;
    }
    return playlist;
  }

  /** Provider calls refuse the main thread, as the app runs them on a worker. */
  private <T> T onWorker(Callable<T> task) throws Exception {
    try {
      return worker.submit(task).get();
    } catch (ExecutionException e) {
      throw (Exception) e.getCause();
    }
  }

  private static void assertCurrent(PlayerRepository repository, PlayerModels.Channel channel,
      String... titles) {
    PlayerModels.Programme now = repository.current(channel, System.currentTimeMillis());
    assertNotNull(channel.title + " has a programme now", now);
    assertEquals(channel.id, now.channelId);
    assertTrue(now.title, Arrays.asList(titles).contains(now.title));
  }

  private static List<Integer> kinds(PlayerModels.Snapshot library) {
    // Tallies channels per kind with merge; kinds missing from the library count as zero, and
    // other kinds are left out.
    Map<String, Integer> counts = new HashMap<>();
    for (PlayerModels.Channel channel : library.channels) counts.merge(channel.kind, 1, Integer::sum);
    return Arrays.asList(counts.getOrDefault("live", 0), counts.getOrDefault("vod", 0),
        counts.getOrDefault("series", 0));
  }

  private static PlayerModels.Snapshot only(PlayerModels.Snapshot library, String playlistId) {
    PlayerModels.Snapshot result = new PlayerModels.Snapshot();
    for (PlayerModels.Channel channel : library.channels) {
      if (channel.playlistId.equals(playlistId)) result.channels.add(channel);
    }
    return result;
  }

  private static PlayerModels.Channel channel(PlayerModels.Snapshot library, String title) {
    // Returns the first channel with that exact title, or fails the test if there is none.
    for (PlayerModels.Channel channel : library.channels) if (channel.title.equals(title)) return channel;
    throw new AssertionError("No channel " + title);
  }

  private static PlayerModels.Channel channelById(PlayerModels.Snapshot library, String id) {
    for (PlayerModels.Channel channel : library.channels) if (channel.id.equals(id)) return channel;
    throw new AssertionError("No channel " + id);
  }

  private static List<String> ids(List<PlayerModels.Channel> channels) {
    // Keeps the channels' order, so two lists match only if their ids appear in the same sequence.
    String[] ids = new String[channels.size()];
    for (int index = 0; index < ids.length; index++) ids[index] = channels.get(index).id;
    return Arrays.asList(ids);
  }
}
