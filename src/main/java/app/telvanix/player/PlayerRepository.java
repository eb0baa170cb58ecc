/*
 * Keeps a player's library of playlists, channels, guide programmes, favourites, hidden channels,
 * play history and resume positions in memory and stores it in encrypted files through SecretStore
 * and LibraryBlocks. The constructor either loads the library synchronously, or, when a startup
 * projection file is found, serves that reduced snapshot while loadLibrary runs on a background
 * thread; callers that need the full library block in awaitLibrary until the libraryReady latch
 * opens. Most changes copy the current snapshot, edit the copy, persist it, and only then replace
 * state under this object's lock. Personal lists can also be written as a separate PersonalState
 * delta tied to libraryEpoch. Provider refreshes fetch over the network without the lock and then
 * re-check the playlist's connection settings under the lock before merging. Backups use a
 * separate JSON format with credentials and URLs removed, and restore accepts only a fully parsed
 * and validated file.
 */
package app.telvanix.player;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public final class PlayerRepository {
  /**
   * JSON is plain Gson, used for playlists, personal lists, block references and backup output.
   * LIBRARY_JSON adds the StoredEntryAdapters factory and is used only when readLibraryEntries
   * streams channel and programme entries.
   */
  private static final Gson JSON = new Gson();
  private static final Gson LIBRARY_JSON = new GsonBuilder()
      .registerTypeAdapterFactory(new StoredEntryAdapters())
      .create();
  /**
   * 64 * 1024 * 1024 = 67,108,864 bytes. This limit caps both the export stream in backup and the
   * import stream in decodeBackup.
   */
  private static final int BACKUP_LIMIT = 64 * 1024 * 1024;
  /**
   * Channels are capped at 200,000. Programmes are capped at twice that, 400,000. Both caps are
   * enforced while streaming in readLibraryEntries and again in validateState.
   */
  private static final int MAX_LIBRARY_CHANNELS = 200_000;

  /**
   * The object written under libraryName. When blocks is non-null, library holds only metadata and
   * readStored requires its channel and programme lists to be empty. The entries are then loaded
   * from LibraryBlocks with those references.
   */
  private static final class StoredLibrary {
    PlayerModels.Snapshot library;
    List<LibraryBlocks.Ref> blocks;
    Map<String, String> channelNames;
    String epoch;

    StoredLibrary(PlayerModels.Snapshot library, Map<String, String> channelNames) {
      // A wrapper without an epoch field keeps this "legacy" tag, and so does the flat layout
      // built at the end of readStored.
      this(library, channelNames, "legacy");
    }

    StoredLibrary(PlayerModels.Snapshot library, Map<String, String> channelNames, String epoch) {
      this.library = library;
      this.channelNames = channelNames;
      this.epoch = epoch;
    }
  }
  /**
   * These are the eight keys of a snapshot. readSnapshot requires all of them. At the top level of
   * a stored file they mark the flat layout, which readStored refuses to mix with the library and
   * channelNames wrapper.
   */
  private static final Set<String> STATE_FIELDS = new HashSet<>(Arrays.asList(
      "version", "playlists", "channels", "programmes",
      "favourites", "hidden", "history", "positions"));

  /**
   * Volatile because readableState and backup read it outside the load path. loadLibrary assigns
   * it before releasing libraryReady, and later writes happen under this object's lock.
   */
  private volatile PlayerModels.Snapshot state;
  /**
   * Maps a channel id to a user-chosen title. mergeRefresh reapplies these titles to fetched
   * channels, and persist stores them as channelNames after dropping ids that no longer exist.
   */
  private Map<String, String> customNames = new LinkedHashMap<>();
  /**
   * Per-channel guide lists built lazily by indexGuide, each sorted by start time.
   */
  private Map<String, List<PlayerModels.Programme>> guideIndex = new HashMap<>();
  /**
   * The programmes list the index was built from. A reference comparison with state.programmes
   * tells indexGuide whether the index is still current.
   */
  private List<PlayerModels.Programme> indexedGuide;
  private final ProviderClient providers = new ProviderClient();
  private final Context context;
  private final SecretStore secrets;
  private final SecretStore personalSecrets;
  private final LibraryBlocks blocks;
  private final boolean stagedOpening;
  private final String libraryName;
  private final String personalName;
  /**
   * Fingerprint of the library file as last read or written by this instance. persist compares it
   * with the file's current fingerprint before writing, and cache files store it as sourceHash so
   * they can be matched to the file they were derived from.
   */
  private volatile byte[] libraryFingerprint;
  private boolean startupCacheUsed;
  /**
   * The reduced snapshot from a startup cache, served by readableState and catalogueSnapshot while
   * opening() is true. loadLibrary clears it in its finally block.
   */
  private volatile PlayerModels.Snapshot liveStartup;
  /**
   * True when liveStartup came from the home projection rather than the live cache. In that case
   * catalogueSnapshot does not offer it for live sections.
   */
  private boolean homeStartup;
  /**
   * Final, so it records whether a startup snapshot was found at construction time, even after
   * liveStartup is cleared.
   */
  private final boolean stagedCacheUsed;
  /**
   * A one-shot latch released by loadLibrary. opening() reports true until then.
   */
  private final CountDownLatch libraryReady = new CountDownLatch(1);
  /**
   * Identifies this generation of the library. PersonalState deltas are captured and merged
   * against it, and a fresh or restored library gets a new random UUID.
   */
  private String libraryEpoch = "legacy";
  /**
   * Ids of channels in the library as last loaded or persisted. commitPersonal passes them to
   * PersonalState.capture.
   */
  private Set<String> baseChannelIds = new HashSet<>();
  /**
   * Set when loading fails. While set, persist and commitPersonal refuse to write and backup
   * refuses to export. Only restore clears it.
   */
  private volatile java.io.IOException loadFailure;
  /**
   * Starts as a no-op so callers never need a null check. It runs after addPlaylist and
   * removePlaylist, but not after a refresh.
   */
  private volatile Runnable connectionChanged = () -> {};

  void onConnectionChanged(Runnable listener) {
    connectionChanged = listener;
  }

  public PlayerRepository(Context context) {
    // The default profile with a synchronous open, so the library is fully loaded when the
    // constructor returns.
    this(context, "");
  }

  PlayerRepository(Context context, String profileTag) {
    this(context, profileTag, false);
  }

  PlayerRepository(Context context, String profileTag, boolean staged) {
    stagedOpening = staged;
    // Profile tag "a" gives the names "library_a" and "personal_a". An empty tag keeps the plain
    // "library" and "personal".
    String suffix = profileTag.isEmpty() ? "" : "_" + profileTag;
    libraryName = suffix.isEmpty() ? "library" : "library" + suffix;
    personalName = suffix.isEmpty() ? "personal" : "personal" + suffix;
    // Only the application context is kept, so the repository holds no reference to the context it
    // was given.
    this.context = context.getApplicationContext();
    secrets = new SecretStore(this.context);
    this.personalSecrets = new SecretStore(this.context);
    // The block store lives in the "telvanix" folder under the no-backup directory. The ".enc"
    // cache files named elsewhere in this class are in the same folder.
    blocks = new LibraryBlocks(
        new File(this.context.getNoBackupFilesDir(), "telvanix"), libraryName);
    // A staged open first tries the home projection, then falls back to the live-channel startup
    // cache. Either one lets the UI show something before the full library is read.
    if (staged) {
      liveStartup = readProjection("home_", "");
      homeStartup = liveStartup != null;
      if (liveStartup == null) liveStartup = readLiveStartup();
    }
    // With a startup snapshot in hand, the full load moves to a low-priority thread. Without one,
    // loadLibrary runs inline and the constructor blocks until it finishes.
    stagedCacheUsed = liveStartup != null;
    if (liveStartup != null) {
      new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        loadLibrary();
      }, "TelvaNix-library").start();
    } else {
      loadLibrary();
    }
  }

  /**
   * Runs in the constructor or on the TelvaNix-library thread. libraryReady is always released in
   * finally, so awaitLibrary cannot block forever. liveStartup is cleared so readers switch to the
   * full state.
   */
  private void loadLibrary() {
    try {
      StoredLibrary stored = null;
      // Every read happens under the TRANSACTION lock that persist and restore hold while writing.
      // This keeps the fingerprint, manifest and blocks read here from the same write.
      synchronized (LibraryBlocks.TRANSACTION) {
        // The fast cache is tried only when no block layout exists. readStartupCache accepts it
        // only if its sourceHash matches the current file fingerprint.
        if (!blocks.present()) stored = readStartupCache();
        if (stored == null) {
          SecretStore.Hashed hashed = secrets.readHashed(libraryName,
            PlayerRepository::readStored);
          if (hashed != null) {
            stored = (StoredLibrary) hashed.value;
            libraryFingerprint = hashed.fingerprint;
            // For the block layout, channels and programmes are filled into stored.library from
            // the referenced blocks with no section filter, and the parts are remembered. Only
            // then does validation see the full library.
            if (stored.blocks != null) {
              blocks.remember(blocks.read(stored.library, stored.blocks, null));
            }
            validateStored(stored);
            // Only the single-file layout gets a fast cache. persist deletes that cache whenever
            // it writes blocks.
            if (stored.blocks == null) writeStartupCache(stored, hashed.fingerprint);
          }
        }
      }
      if (stored != null) {
        state = stored.library;
        customNames = stored.channelNames;
        // A missing epoch loads as "legacy", matching how validateStored and the cache readers
        // treat it.
        libraryEpoch = stored.epoch == null ? "legacy" : stored.epoch;
      } else {
        state = new PlayerModels.Snapshot();
        // With no saved library, the new empty library gets a new epoch, so personal deltas tied
        // to any other epoch are matched against this one.
        libraryEpoch = UUID.randomUUID().toString();
      }
      for (PlayerModels.Channel channel : state.channels) baseChannelIds.add(channel.id);
      // The personal delta is overlaid on the loaded library. merge returning true means it
      // changed the snapshot, so the result is validated again.
      PersonalState personal = personalSecrets.read(personalName,
        reader -> JSON.fromJson(reader, PersonalState.class));
      if (personal != null && personal.merge(state, libraryEpoch)) {
        validateState(state);
      }
    } catch (java.io.IOException | JsonParseException | IllegalStateException |
        NullPointerException | IllegalArgumentException e) {
      state = new PlayerModels.Snapshot();
      loadFailure = e instanceof java.io.IOException
        ? (java.io.IOException) e : new java.io.IOException("Invalid saved library", e);
    } finally {
      libraryReady.countDown();
      liveStartup = null;
    }
    // Browse caches are written only after a successful load that set a fingerprint, with no block
    // layout present. The load must also be either a staged open not served from the home
    // projection, or one where no home projection file exists yet.
    synchronized (this) {
      if (loadFailure == null && state != null && libraryFingerprint != null && !blocks.present()
          && ((stagedOpening && !homeStartup)
            || !new java.io.File(context.getNoBackupFilesDir(),
              "telvanix/home_" + libraryName + ".enc").isFile())) {
        writeBrowseCaches(state, libraryFingerprint);
      }
    }
  }

  boolean opening() {
    // Becomes false once loadLibrary's finally block has counted the latch down, whether or not
    // the load succeeded.
    return libraryReady.getCount() != 0;
  }

  boolean usedLiveStartup() {
    return stagedCacheUsed;
  }

  void copyPersonalTo(PlayerModels.Snapshot snapshot) {
    // While opening, this copies from the startup snapshot, so the lists may cover only the
    // channels that snapshot holds.
    PlayerModels.Snapshot current = readableState();
    snapshot.favourites = new ArrayList<>(current.favourites);
    snapshot.history = new ArrayList<>(current.history);
    snapshot.positions = new LinkedHashMap<>(current.positions);
  }

  void awaitLibrary() {
    try {
      // An interrupt restores the thread's interrupt flag and surfaces as an unchecked exception,
      // because callers cannot continue without the library.
      libraryReady.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Library opening interrupted", e);
    }
  }

  PlayerModels.Snapshot catalogueSnapshot(String section) {
    // The volatile field is read once, so the checks below all use the same snapshot even if
    // loading finishes meanwhile.
    PlayerModels.Snapshot startup = liveStartup;
    if (opening() && startup != null) {
      if ("Home".equals(section)) {
        // "Home" is built from whichever startup snapshot is present and marked startupOnly.
        PlayerModels.Snapshot home = HomeCatalogue.snapshot(startup);
        home.startupOnly = true;
        return home;
      }
      // The live startup snapshot answers sections LiveStartupSnapshot supports, but a home
      // projection is not offered as a live section.
      if (!homeStartup && LiveStartupSnapshot.supports(section)) {
        PlayerModels.Snapshot live = catalogueCopy(startup);
        live.startupOnly = true;
        return live;
      }
      String category = HomeCatalogue.section(section);
      if (!category.isEmpty()) {
        // Other categories try their own cache: the live cache for "live", or the
        // "section_<category>_" projection, such as "section_vod_" for "vod". A null result falls
        // through to the full library.
        PlayerModels.Snapshot ready = "live".equals(category) ? readLiveStartup()
          : readProjection("section_" + category + "_", category);
        if (ready != null) {
          ready.startupOnly = true;
          return ready;
        }
      }
    }
    if ("Home".equals(section)) {
      // After opening, or when no startup data fits, "Home" waits for the full library.
      awaitLibrary();
      return HomeCatalogue.snapshot(state);
    }
    return catalogueSnapshot();
  }

  private PlayerModels.Snapshot readProjection(String prefix, String section) {
    try {
      // With the block layout and a named section, the manifest is read and only that section's
      // blocks are loaded, then the personal delta is merged. The lock keeps the manifest and
      // blocks consistent with each other.
      if (!section.isEmpty() && blocks.present()) synchronized (LibraryBlocks.TRANSACTION) {
        StoredLibrary stored = secrets.read(libraryName, PlayerRepository::readStored);
        if (stored != null && stored.blocks != null) {
          blocks.read(stored.library, stored.blocks, section);
          PlayerModels.Snapshot result = HomeCatalogue.sectionSnapshot(
            stored.library, section);
          PersonalState personal = personalSecrets.read(personalName,
            reader -> JSON.fromJson(reader, PersonalState.class));
          if (personal != null) personal.merge(result, stored.epoch);
          // Narrowing runs again after the personal merge, so the returned snapshot keeps the
          // sectionSnapshot shape.
          result = HomeCatalogue.sectionSnapshot(result, section);
          validateState(result);
          return result;
        }
      }
      // Otherwise the cached projection file is used. It must name this library and carry the
      // current file fingerprint, and a stale or foreign projection is ignored.
      byte[] current = secrets.fingerprint(libraryName);
      if (current == null) return null;
      LibraryStartupCodec.Entry entry = secrets.readBinary(prefix + libraryName,
        LibraryStartupCodec::read);
      if (entry == null || !libraryName.equals(entry.libraryName)
          || !MessageDigest.isEqual(current, entry.sourceHash)) return null;
      validateStored(new StoredLibrary(entry.library, entry.channelNames, entry.epoch));
      // The projection is rejected if it holds programmes. A home projection (empty section) is
      // also rejected above 72 channels, and a section projection is rejected if any channel is of
      // another kind.
      if (!entry.library.programmes.isEmpty()
          || (section.isEmpty() && entry.library.channels.size() > 72)) return null;
      if (!section.isEmpty()) {
        for (PlayerModels.Channel channel : entry.library.channels) {
          if (!section.equals(channel.kind)) return null;
        }
      }
      PersonalState personal = personalSecrets.read(personalName,
        reader -> JSON.fromJson(reader, PersonalState.class));
      if (personal != null)
        personal.merge(entry.library, entry.epoch == null ? "legacy" : entry.epoch);
      PlayerModels.Snapshot result = section.isEmpty()
        ? HomeCatalogue.snapshot(entry.library)
        : HomeCatalogue.sectionSnapshot(entry.library, section);
      validateState(result);
      return result;
    } catch (java.io.IOException | RuntimeException ignored) {
      return null;
    }
  }

  private void writeProjection(String prefix,
      PlayerModels.Snapshot value, byte[] fingerprint) {
    try {
      LibraryStartupCodec.Entry entry = new LibraryStartupCodec.Entry(
        libraryName, fingerprint, value, java.util.Collections.emptyMap(), libraryEpoch);
      secrets.writeBinary(prefix + libraryName,
        stream -> LibraryStartupCodec.write(stream, entry));
    } catch (java.io.IOException | RuntimeException ignored) {
    }
  }

  private void writeBrowseCaches(PlayerModels.Snapshot value, byte[] fingerprint) {
    // Home and the vod and series sections get projections here. Live channels use the separate
    // "live_" cache written by writeLiveStartup.
    writeProjection("home_", HomeCatalogue.snapshot(value), fingerprint);
    for (String section : Arrays.asList("vod", "series")) {
      writeProjection("section_" + section + "_",
        HomeCatalogue.sectionSnapshot(value, section), fingerprint);
    }
  }

  private PlayerModels.Snapshot readLiveStartup() {
    // With blocks present, the live view is built straight from the live section's blocks rather
    // than a cache file.
    if (blocks.present()) return readProjection("live_", "live");
    try {
      byte[] current = secrets.fingerprint(libraryName);
      if (current == null) return null;
      LibraryStartupCodec.Entry entry = secrets.readBinary("live_" + libraryName,
        LibraryStartupCodec::read);
      if (entry == null || !libraryName.equals(entry.libraryName)
          || !MessageDigest.isEqual(current, entry.sourceHash)) return null;
      validateStored(new StoredLibrary(entry.library, entry.channelNames, entry.epoch));
      // A live cache is accepted only if every channel in it is live.
      for (PlayerModels.Channel channel : entry.library.channels) {
        if (!"live".equals(channel.kind)) return null;
      }
      PersonalState personal = personalSecrets.read(personalName,
        reader -> JSON.fromJson(reader, PersonalState.class));
      // The personal delta is merged in, and the result is validated again only when the merge
      // changed it.
      if (personal != null
          && personal.merge(entry.library, entry.epoch == null ? "legacy" : entry.epoch))
        validateState(entry.library);
      return LiveStartupSnapshot.from(entry.library);
    } catch (java.io.IOException | RuntimeException ignored) {
      return null;
    }
  }

  private void writeLiveStartup(StoredLibrary stored, byte[] fingerprint) {
    // Builds the live-only view with LiveStartupSnapshot and stamps it with the given fingerprint.
    // Failures are ignored, like the other cache writes.
    try {
      PlayerModels.Snapshot snapshot = LiveStartupSnapshot.from(stored.library);
      LibraryStartupCodec.Entry entry = new LibraryStartupCodec.Entry(
        libraryName, fingerprint, snapshot, java.util.Collections.emptyMap(),
        stored.epoch);
      secrets.writeBinary("live_" + libraryName,
        stream -> LibraryStartupCodec.write(stream, entry));
    } catch (java.io.IOException | RuntimeException ignored) {
    }
  }

  private static void validateStored(StoredLibrary stored) throws java.io.IOException {
    // Runs the library checks, then limits custom names to 100,000 entries with valid ids and
    // values of at most 512 characters. A null epoch is checked as "legacy".
    if (stored == null) throw new java.io.IOException("Missing saved library");
    validateState(stored.library);
    if (stored.channelNames == null || stored.channelNames.size() > 100_000)
      throw new java.io.IOException("Invalid saved channel names");
    for (Map.Entry<String, String> entry : stored.channelNames.entrySet()) {
      if (!validId(entry.getKey()) || entry.getValue() == null
          || entry.getValue().length() > 512)
        throw new java.io.IOException("Invalid saved channel name");
    }
    if (!validId(stored.epoch == null ? "legacy" : stored.epoch))
      throw new java.io.IOException("Invalid saved library identity");
  }

  private StoredLibrary readStartupCache() {
    try {
      // The "fast_" file holds the whole library plus custom names. It is used only when its
      // sourceHash equals the fingerprint of the current library file.
      byte[] current = secrets.fingerprint(libraryName);
      if (current == null) return null;
      LibraryStartupCodec.Entry entry = secrets.readBinary("fast_" + libraryName,
        LibraryStartupCodec::read);
      if (entry == null || !libraryName.equals(entry.libraryName)
          || !MessageDigest.isEqual(current, entry.sourceHash)) return null;
      StoredLibrary result = new StoredLibrary(entry.library, entry.channelNames, entry.epoch);
      validateStored(result);
      // Taking the fingerprint from here lets persist accept the next write without the library
      // file having been read.
      startupCacheUsed = true;
      libraryFingerprint = current;
      // A live startup cache is written when none was served and either the open is staged or no
      // live cache file exists.
      if (liveStartup == null && (stagedOpening
          || !new java.io.File(context.getNoBackupFilesDir(),
            "telvanix/live_" + libraryName + ".enc").isFile()))
        writeLiveStartup(result, current);
      return result;
    } catch (java.io.IOException | RuntimeException ignored) {
      return null;
    }
  }

  private void writeStartupCache(StoredLibrary stored, byte[] fingerprint) {
    // The fingerprint is recorded before the write is attempted, so it holds even if writing the
    // cache fails.
    libraryFingerprint = fingerprint;
    try {
      LibraryStartupCodec.Entry entry = new LibraryStartupCodec.Entry(
        libraryName, fingerprint, stored.library, stored.channelNames, stored.epoch);
      secrets.writeBinary("fast_" + libraryName,
        stream -> LibraryStartupCodec.write(stream, entry));
      writeLiveStartup(stored, fingerprint);
    } catch (java.io.IOException | RuntimeException ignored) {
    }
  }

  public synchronized PlayerModels.Snapshot snapshot() {
    // Returns a deep copy that includes every programme, so callers can edit it without touching
    // state.
    awaitLibrary();
    return deepCopy(state);
  }

  public List<PlayerModels.Playlist> playlists() {
    // Copies each playlist, so callers cannot edit the shared objects. While opening, the list
    // comes from the startup snapshot.
    List<PlayerModels.Playlist> result = new ArrayList<>();
    for (PlayerModels.Playlist playlist : readableState().playlists) {
      result.add(copy(playlist, PlayerModels.Playlist.class));
    }
    return result;
  }

  public synchronized PlayerModels.Snapshot catalogueSnapshot() {
    // A copy without the programmes list. This is cheaper than snapshot() when only the catalogue
    // is needed.
    awaitLibrary();
    return catalogueCopy(state);
  }

  public String loadProblem() {
    // Returns null when the load succeeded. The message does not include the underlying exception,
    // which is kept in loadFailure.
    return loadFailure == null ? null
        : "Saved library could not be opened. Restore a TelvaNix backup to recover it.";
  }

  public synchronized void save() {
    // Rewrites the current state. A failure surfaces as IllegalStateException, and state is left
    // as it was.
    awaitLibrary();
    persistUnchecked(state);
  }

  public synchronized void addPlaylist(PlayerModels.Playlist playlist) {
    awaitLibrary();
    // The argument is copied and validated before any change, so an invalid playlist leaves the
    // library untouched.
    if (playlist == null) throw new IllegalArgumentException("Playlist is missing");
    PlayerModels.Playlist copy = copy(playlist, PlayerModels.Playlist.class);
    validatePlaylist(copy);
    PlayerModels.Snapshot updated = workingCopy(state);
    int existing = -1;
    // A playlist with the same id is replaced at its position, keeping the list order. A new id is
    // appended.
    for (int index = 0; index < updated.playlists.size(); index++) {
      if (updated.playlists.get(index).id.equals(copy.id)) {
        existing = index;
        break;
      }
    }
    if (existing < 0) updated.playlists.add(copy);
    else updated.playlists.set(existing, copy);
    commit(updated);
    connectionChanged.run();
  }

  synchronized void editPlaylist(PlayerModels.Playlist original,
      PlayerModels.Playlist updated) {
    // Editing is a compare-and-set: the caller's original must still match the saved playlist, and
    // the id must not change. Otherwise ConcurrentModificationException is thrown.
    awaitLibrary();
    PlayerModels.Playlist current = findPlaylist(original.id);
    if (!original.id.equals(updated.id) || !PlaylistMerge.same(original, current)) {
      throw new ConcurrentModificationException();
    }
    // The saved updatedAt is carried over, so an edit does not look like a refresh. addPlaylist
    // re-enters the same monitor, which Java allows.
    updated.updatedAt = current.updatedAt;
    addPlaylist(updated);
  }

  public synchronized void removePlaylist(String id) {
    awaitLibrary();
    PlayerModels.Snapshot updated = workingCopy(state);
    // Removing a playlist also drops its channels. prune then removes programmes and personal
    // references to those channels. An unknown id still commits an unchanged copy.
    updated.playlists.removeIf(playlist -> playlist.id.equals(id));
    updated.channels.removeIf(channel -> channel.playlistId.equals(id));
    prune(updated);
    commit(updated);
    connectionChanged.run();
  }

  synchronized boolean applySharedConnections(
      List<PlayerModels.Playlist> expected, List<PlayerModels.Playlist> shared) {
    // Returns false when the saved connections differ from expected. Returns true without writing
    // when shared already equals expected.
    awaitLibrary();
    if (!PlaylistMerge.sameConnections(playlists(), expected)) return false;
    if (PlaylistMerge.sameConnections(expected, shared)) return true;
    commit(sharedConnectionsSnapshot(state, shared));
    return true;
  }

  static PlayerModels.Snapshot sharedConnectionsSnapshot(
      PlayerModels.Snapshot source, List<PlayerModels.Playlist> shared) {
    // Every shared playlist is validated and a repeated id is rejected before the copy is made.
    // The source snapshot is never modified.
    Map<String, PlayerModels.Playlist> connections = new HashMap<>();
    for (PlayerModels.Playlist playlist : shared) {
      validatePlaylist(playlist);
      if (connections.put(playlist.id, playlist) != null)
        throw new IllegalArgumentException("Duplicate shared playlist.");
    }
    PlayerModels.Snapshot updated = workingCopy(source);
    updated.playlists = PlaylistMerge.copyLocal(shared);
    // Channels whose playlist is not in the shared list are dropped. prune then clears their
    // programmes and personal references.
    updated.channels.removeIf(channel -> !connections.containsKey(channel.playlistId));
    prune(updated);
    return updated;
  }

  /** Provider refreshes must run on a worker thread. */
  public void refresh(PlayerModels.Playlist playlist) throws java.io.IOException {
    awaitLibrary();
    // Uses the no-op progress, so refresh(playlist) and refresh(playlist, progress) run the same
    // path.
    refresh(playlist, PlaylistRefresh.Progress.NONE);
  }

  public void refresh(PlayerModels.Playlist playlist, PlaylistRefresh.Progress progress)
      throws java.io.IOException {
    awaitLibrary();
    ProviderClient.workerOnly();
    // The network phase works on a validated copy without the lock. requestedConfiguration
    // captures the connection settings so edits made during the fetch can be detected.
    PlayerModels.Playlist configuration = copy(playlist, PlayerModels.Playlist.class);
    validatePlaylist(configuration);
    final String requestedConfiguration = configuration(configuration);
    // For m3u, all three kinds count as refreshed, so every saved channel of these kinds from this
    // playlist is replaced. Providers report which kinds they fetched completely, and kinds
    // missing from that set keep their saved channels.
    Set<String> fetchedKinds = new HashSet<>(Arrays.asList("live", "vod", "series"));
    List<PlayerModels.Channel> fetchedChannels;
    String xmltvUrl = configuration.epgUrl;
    if (configuration.kind.equals("m3u")) {
      // A playlist restored from a backup has an empty URL, and it cannot be refreshed until the
      // source is entered again.
      if (configuration.url.isEmpty()) {
        throw new java.io.IOException(
          "Re-enter this playlist's source URL before refreshing");
      }
      progress.step(PlaylistRefresh.Step.DOWNLOADING);
      try (InputStream stream = source(configuration.url)) {
        fetchedChannels = PlaylistParser.parse(stream, configuration);
      }
      // The parsed playlist may carry its own guide URL.
      xmltvUrl = configuration.epgUrl;
      // Live channels are saved before the guide is fetched, so they appear before the slower work
      // finishes.
      publishLive(configuration.id, requestedConfiguration, fetchedChannels, progress);
    } else {
      if (configuration.url.isEmpty()) {
        throw new java.io.IOException("Re-enter the provider credentials before refreshing");
      }
      // Wraps the caller's progress. Steps are forwarded, and when the provider reports live
      // channels they are merged and saved through publishLive before the provider continues.
      PlaylistRefresh.Progress providerProgress = new PlaylistRefresh.Progress() {
        @Override
        public void step(PlaylistRefresh.Step step) {
          progress.step(step);
        }

        @Override
        public void liveReady(List<PlayerModels.Channel> channels) throws java.io.IOException {
          publishLive(configuration.id, requestedConfiguration, channels, progress);
        }
      };
      ProviderClient.Catalogue catalogue = providers.fetch(configuration, providerProgress);
      fetchedChannels = catalogue.channels;
      fetchedKinds = catalogue.completeKinds;
      // The provider's guide URL is used when none is configured. For xtream, a saved epgUrl equal
      // to the provider's is cleared. Example: configured "" and provider X, so the guide is
      // fetched from X, but xtream saves "" while stalker saves X.
      if (xmltvUrl.isEmpty()) xmltvUrl = catalogue.epgUrl;
      configuration.epgUrl = "xtream".equals(configuration.kind)
          && xmltvUrl.equals(catalogue.epgUrl) ? "" : xmltvUrl;
    }
    List<PlayerModels.Programme> fetchedGuide = new ArrayList<>();
    // GuideScope limits which channels the XMLTV parse keeps. With no guide URL or no channels in
    // scope, no guide is fetched.
    List<PlayerModels.Channel> guideChannels =
      GuideScope.channels(configuration, fetchedChannels);
    // A guide download failure does not stop the refresh. Channels are still saved, old guide
    // entries for remaining channels are kept because replacesGuide is false, and GuideUnavailable
    // is thrown afterwards.
    java.io.IOException guideFailure = null;
    if (!xmltvUrl.isEmpty() && !guideChannels.isEmpty()) {
      progress.step(PlaylistRefresh.Step.GUIDE);
      try (InputStream stream = source(xmltvUrl)) {
        fetchedGuide = XmlTvParser.parse(stream, guideChannels,
            configuration.epgOffsetMinutes);
      } catch (java.io.IOException e) {
        guideFailure = e;
      }
    }
    progress.step(PlaylistRefresh.Step.SAVING);
    synchronized (this) {
      // Under the lock, the playlist must still exist with the same connection settings. Its
      // current name is kept, because a rename during the refresh does not change those settings.
      configuration.name =
          requireRefreshSource(state, configuration.id, requestedConfiguration).name;
      configuration.updatedAt = System.currentTimeMillis();
      PlayerModels.Snapshot updated = mergeRefresh(
        state, configuration, fetchedChannels, fetchedKinds, fetchedGuide,
        guideFailure == null, customNames);
      // The write happens before the swap, so if persist throws, state and the guide index stay as
      // they were.
      persist(updated);
      state = updated;
      invalidateGuide();
    }
    if (guideFailure != null) {
      throw new PlaylistRefresh.GuideUnavailable(guideFailure);
    }
  }

  private void publishLive(String playlistId, String configuration,
      List<PlayerModels.Channel> channels, PlaylistRefresh.Progress progress)
      throws java.io.IOException {
    // Only live entries are published. A list with none returns without calling liveReady.
    List<PlayerModels.Channel> live = new ArrayList<>();
    for (PlayerModels.Channel channel : channels) {
      if ("live".equals(channel.kind)) live.add(channel);
    }
    if (live.isEmpty()) return;
    synchronized (this) {
      PlayerModels.Playlist current = requireRefreshSource(state, playlistId,
        configuration);
      // A repeated identical live list skips the write, so an unchanged catalogue is not saved and
      // reindexed again.
      if (!sameSavedLive(state.channels, playlistId, live, customNames)) {
        // replacesGuide is false, so saved programmes are kept for every live channel id that is
        // still present.
        PlayerModels.Snapshot updated = mergeRefresh(state, current, live,
          Collections.singleton("live"), Collections.emptyList(), false, customNames);
        persist(updated);
        state = updated;
        invalidateGuide();
      }
    }
    // Called after the lock is released, so the progress callback cannot hold up other repository
    // calls.
    progress.liveReady(live);
  }

  /** A saved live-only start must not recopy or reindex an already published catalogue. */
  static boolean sameSavedLive(List<PlayerModels.Channel> saved,
      String playlistId, List<PlayerModels.Channel> live,
      Map<String, String> customNames) {
    // Walks this playlist's saved live channels in order, comparing each with the fetched entry at
    // the same index, with a custom title taking the place of the fetched one. Saved A,B against
    // fetched A,B is true. Against A alone, B finds index 1 equal to the size, so false. Against
    // A,B,C, index ends at 2, not 3, so false.
    int index = 0;
    for (PlayerModels.Channel current : saved) {
      if (!current.playlistId.equals(playlistId) || !"live".equals(current.kind)) continue;
      if (index == live.size()) return false;
      PlayerModels.Channel fetched = live.get(index++);
      if (!current.id.equals(fetched.id)
          || !current.title.equals(customNames.getOrDefault(fetched.id, fetched.title))
          || !current.group.equals(fetched.group)
          || !current.url.equals(fetched.url)
          || !current.logo.equals(fetched.logo)
          || !current.epgId.equals(fetched.epgId)
          || !current.providerId.equals(fetched.providerId)
          || !current.description.equals(fetched.description)
          || !current.headers.equals(fetched.headers)
          || !current.catchupType.equals(fetched.catchupType)
          || !current.catchupSource.equals(fetched.catchupSource)
          || !current.catchupTimezone.equals(fetched.catchupTimezone)
          || current.catchupDays != fetched.catchupDays
          || Double.compare(current.catchupCorrectionHours, fetched.catchupCorrectionHours) != 0)
        return false;
    }
    return index == live.size();
  }

  /** Validate the source under the same lock used for merge to avoid stale overwrites. */
  private static PlayerModels.Playlist requireRefreshSource(
      PlayerModels.Snapshot current, String playlistId, String configuration)
      throws java.io.IOException {
    // Only the connection fields are compared, through configuration(). A missing playlist and
    // changed settings fail with different messages.
    for (PlayerModels.Playlist other : current.playlists) {
      if (other.id.equals(playlistId)) {
        if (!configuration(other).equals(configuration)) {
          throw new java.io.IOException("Playlist changed while refreshing. Refresh it again.");
        }
        return other;
      }
    }
    throw new java.io.IOException("Playlist was removed while refreshing");
  }

  private static PlayerModels.Snapshot mergeRefresh(PlayerModels.Snapshot current,
      PlayerModels.Playlist playlist, List<PlayerModels.Channel> fetchedChannels,
      Set<String> refreshedKinds, List<PlayerModels.Programme> fetchedGuide,
      boolean replacesGuide, Map<String, String> customNames) {
    // personalCopy supplies new personal lists. Playlists and hidden are copied here, and channels
    // and programmes are rebuilt below, so the current snapshot is never edited.
    PlayerModels.Snapshot updated = personalCopy(current);
    updated.playlists = new ArrayList<>(current.playlists);
    updated.hidden = new ArrayList<>(current.hidden);
    updated.channels = new ArrayList<>(
        Math.max(current.channels.size(), fetchedChannels.size()));
    Set<String> removed = new HashSet<>();
    Set<String> remaining = new HashSet<>();
    // Channels of this playlist in a refreshed kind are dropped. When the guide is replaced, their
    // ids go into removed so their old programmes go too. All other channels carry over unchanged.
    for (PlayerModels.Channel channel : current.channels) {
      if (channel.playlistId.equals(playlist.id)
          && refreshedKinds.contains(channel.kind)) {
        if (replacesGuide) removed.add(channel.id);
      } else {
        updated.channels.add(channel);
        remaining.add(channel.id);
      }
    }
    // Fetched channels of refreshed kinds are copied and given any saved custom title. Kinds that
    // were not refreshed are skipped, so a partial provider fetch cannot add channels of those
    // kinds.
    for (PlayerModels.Channel fetched : fetchedChannels) {
      if (!refreshedKinds.contains(fetched.kind)) continue;
      PlayerModels.Channel channel = copy(fetched, PlayerModels.Channel.class);
      if (customNames.containsKey(channel.id)) channel.title = customNames.get(channel.id);
      updated.channels.add(channel);
      remaining.add(channel.id);
    }
    updated.programmes = new ArrayList<>(
        Math.max(current.programmes.size(), fetchedGuide.size()));
    // Old programmes survive only for channels still present and not in removed. Example: if
    // channel c is refetched with a new guide, c's old entries go and only the fetched ones
    // remain.
    for (PlayerModels.Programme programme : current.programmes) {
      if (remaining.contains(programme.channelId) && !removed.contains(programme.channelId)) {
        updated.programmes.add(programme);
      }
    }
    if (replacesGuide) {
      for (PlayerModels.Programme programme : fetchedGuide) {
        if (remaining.contains(programme.channelId)) updated.programmes.add(programme);
      }
    }
    // The refreshed playlist replaces any saved one with its id and moves to the end of the list.
    updated.playlists.removeIf(existing -> existing.id.equals(playlist.id));
    updated.playlists.add(copy(playlist, PlayerModels.Playlist.class));
    // Favourites, hidden, history and positions for channels that disappeared are dropped, keeping
    // the references validateState requires.
    prunePersonal(updated, remaining);
    return updated;
  }

  /** Fetches one series' episodes and keeps them in the in-memory library. */
  public List<PlayerModels.Channel> episodes(PlayerModels.Channel series)
      throws java.io.IOException {
    awaitLibrary();
    // The playlist is copied under the lock, the provider is called without it, and then its
    // presence is checked again before merging.
    ProviderClient.workerOnly();
    PlayerModels.Playlist playlist;
    synchronized (this) {
      playlist = findPlaylist(series.playlistId);
      playlist = playlist == null ? null : copy(playlist, PlayerModels.Playlist.class);
    }
    if (playlist == null) throw new java.io.IOException("Series playlist has been removed");
    List<PlayerModels.Channel> fetched = providers.episodes(
      playlist, copy(series, PlayerModels.Channel.class));
    synchronized (this) {
      if (findPlaylist(playlist.id) == null) {
        throw new java.io.IOException("Series playlist has been removed");
      }
      PlayerModels.Snapshot updated = workingCopy(state);
      Set<String> fetchedIds = new HashSet<>();
      for (PlayerModels.Channel episode : fetched) fetchedIds.add(episode.id);
      // Episodes already present with the same ids are replaced, and new ones are appended. The
      // state is swapped without persist, and workingCopy's new programmes list makes the next
      // guide lookup rebuild the index.
      updated.channels.removeIf(channel -> fetchedIds.contains(channel.id));
      updated.channels.addAll(fetched);
      state = updated;
    }
    List<PlayerModels.Channel> result = new ArrayList<>();
    for (PlayerModels.Channel episode : fetched) {
      result.add(copy(episode, PlayerModels.Channel.class));
    }
    return result;
  }

  public PlayerModels.Channel resolve(PlayerModels.Channel channel) throws java.io.IOException {
    // No awaitLibrary here: while opening, findPlaylist looks in the startup snapshot, and a
    // playlist missing from it is reported as removed.
    PlayerModels.Playlist playlist = findPlaylist(channel.playlistId);
    playlist = playlist == null ? null : copy(playlist, PlayerModels.Playlist.class);
    if (playlist == null) throw new java.io.IOException("Channel playlist has been removed");
    PlayerModels.Channel resolved = providers.resolve(
      playlist, copy(channel, PlayerModels.Channel.class));
    if (resolved.url.isEmpty()) {
      throw new java.io.IOException(
        "This saved playlist requires its source and credentials to be re-entered");
    }
    return resolved;
  }

  /** Fetches provider details for one VOD or series item. */
  public PlayerModels.VodDetails details(PlayerModels.Channel item) throws java.io.IOException {
    // The worker-thread check runs before the null check, so calling from the wrong thread fails
    // even with no item.
    ProviderClient.workerOnly();
    if (item == null) throw new java.io.IOException("No item was selected");
    PlayerModels.Playlist playlist = findPlaylist(item.playlistId);
    playlist = playlist == null ? null : copy(playlist, PlayerModels.Playlist.class);
    if (playlist == null) throw new java.io.IOException("This item's playlist has been removed");
    return providers.details(playlist, copy(item, PlayerModels.Channel.class));
  }

  /** Fetches the provider's short guide for one channel and merges it into the saved guide. */
  public List<PlayerModels.Programme> refreshShortEpg(PlayerModels.Channel channel)
      throws java.io.IOException {
    awaitLibrary();
    ProviderClient.workerOnly();
    PlayerModels.Playlist playlist;
    synchronized (this) {
      playlist = findPlaylist(channel.playlistId);
      playlist = playlist == null ? null : copy(playlist, PlayerModels.Playlist.class);
    }
    if (playlist == null) throw new java.io.IOException("Channel playlist has been removed");
    // Channels outside the playlist's guide scope get an empty list without a network call.
    if (!GuideScope.includes(playlist, channel)) return Collections.emptyList();
    List<PlayerModels.Programme> fetched = providers.shortEpg(
      playlist, copy(channel, PlayerModels.Channel.class));
    if (fetched.isEmpty()) return fetched;
    synchronized (this) {
      PlayerModels.Playlist current = findPlaylist(playlist.id);
      // The playlist and channel are checked again after the network call so a guide is not
      // merged into an edited connection or kept for a channel that a refresh removed.
      if (current == null || !configuration(current).equals(configuration(playlist))
          || !hasChannel(state, channel.id)) {
        throw new java.io.IOException("Playlist changed while fetching the guide");
      }
      PlayerModels.Snapshot updated = workingCopy(state);
      // Fetched entries replace saved entries for this channel with the same start times. Example:
      // saved starts 100 and 200, fetched 200 and 300, give 100, the new 200, and 300.
      Set<Long> starts = new HashSet<>();
      for (PlayerModels.Programme programme : fetched) starts.add(programme.start);
      updated.programmes.removeIf(programme ->
          programme.channelId.equals(channel.id) && starts.contains(programme.start));
      updated.programmes.addAll(fetched);
      persist(updated);
      state = updated;
      invalidateGuide();
    }
    List<PlayerModels.Programme> result = new ArrayList<>();
    for (PlayerModels.Programme programme : fetched) {
      result.add(copy(programme, PlayerModels.Programme.class));
    }
    return result;
  }

  public synchronized List<PlayerModels.Programme> programmesFor(PlayerModels.Channel channel) {
    awaitLibrary();
    List<PlayerModels.Programme> result = new ArrayList<>();
    // Rebuilds the index only if state.programmes changed, then returns copies in start order.
    // Unknown channels get an empty list.
    indexGuide();
    List<PlayerModels.Programme> guide = guideIndex.getOrDefault(
      channel.id, Collections.emptyList());
    for (PlayerModels.Programme programme : guide) {
      result.add(copy(programme, PlayerModels.Programme.class));
    }
    result.sort(Comparator.comparingLong(programme -> programme.start));
    return result;
  }

  /**
   * Finds the currently-airing programme with a binary search because the stored
   * guide is indexed and sorted by channel and start time.
   */
  public synchronized PlayerModels.Programme current(PlayerModels.Channel channel, long now) {
    awaitLibrary();
    indexGuide();
    List<PlayerModels.Programme> guide = guideIndex.getOrDefault(
      channel.id, Collections.emptyList());
    // The binary search leaves high at the last entry whose start is at or before now. Example:
    // starts 0, 60, 120 with now 90 end with low 2 and high 1.
    int low = 0;
    int high = guide.size() - 1;
    while (low <= high) {
      int middle = (low + high) >>> 1;
      if (guide.get(middle).start <= now) low = middle + 1; else high = middle - 1;
    }
    // Scanning back from there finds an entry that is still airing, even when an earlier programme
    // overlaps a later one. An empty guide starts at -1 and returns null.
    for (int index = high; index >= 0; index--) {
      PlayerModels.Programme programme = guide.get(index);
      if (programme.start <= now && programme.end > now) {
        return copy(programme, PlayerModels.Programme.class);
      }
    }
    return null;
  }

  public synchronized List<PlayerModels.Channel> search(String text) {
    awaitLibrary();
    // Null and blank text become "", which every string contains, so an empty search returns every
    // channel that is not hidden. Matching ignores case using the ROOT locale.
    String needle = Objects.toString(text, "").trim().toLowerCase(Locale.ROOT);
    List<PlayerModels.Channel> result = new ArrayList<>();
    for (PlayerModels.Channel channel : state.channels) {
      if (!state.hidden.contains(channel.id) && (
          channel.title.toLowerCase(Locale.ROOT).contains(needle)
          || channel.group.toLowerCase(Locale.ROOT).contains(needle)
          || channel.description.toLowerCase(Locale.ROOT).contains(needle))) {
        result.add(copy(channel, PlayerModels.Channel.class));
      }
    }
    return result;
  }

  public synchronized void toggleFavourite(String id) {
    awaitLibrary();
    // Ids not in the library are ignored without an error.
    if (!hasChannel(state, id)) {
      return;
    }
    PlayerModels.Snapshot updated = personalCopy(state);
    // When the id was not present, remove returns false and the id is appended. Only the personal
    // delta is written.
    if (!updated.favourites.remove(id)) updated.favourites.add(id);
    commitPersonal(updated);
  }

  public boolean isFavourite(String id) {
    return readableState().favourites.contains(id);
  }

  public synchronized void setHidden(String id, boolean hidden) {
    awaitLibrary();
    if (!hasChannel(state, id)) {
      return;
    }
    // Removing before adding keeps ids unique, which validateState requires. Hidden ids belong to
    // the library file, so this goes through commit rather than commitPersonal.
    PlayerModels.Snapshot updated = workingCopy(state);
    updated.hidden.remove(id);
    if (hidden) updated.hidden.add(id);
    commit(updated);
  }

  public synchronized void clearHidden() {
    awaitLibrary();
    // Returns early when nothing is hidden, so no write happens.
    if (state.hidden.isEmpty()) return;
    PlayerModels.Snapshot updated = workingCopy(state);
    updated.hidden.clear();
    commit(updated);
  }

  /** The custom name is also kept in customNames so later refreshes reapply it. */
  public synchronized void renameChannel(String id, String title) {
    awaitLibrary();
    // The 512-character limit is checked before trimming, while the trimmed title is what is
    // stored. This matches validateStored's limit on saved names.
    if (title == null || title.trim().isEmpty() || title.length() > 512) {
      throw new IllegalArgumentException("Enter a channel name under 512 characters");
    }
    PlayerModels.Snapshot updated = workingCopy(state);
    for (int index = 0; index < updated.channels.size(); index++) {
      if (updated.channels.get(index).id.equals(id)) {
        // The channel is copied before retitling, because the working copy still shares channel
        // objects with the current state.
        PlayerModels.Channel channel = copy(updated.channels.get(index),
          PlayerModels.Channel.class);
        channel.title = title.trim();
        updated.channels.set(index, channel);
        break;
      }
    }
    // An unknown id leaves state and customNames untouched.
    if (!hasChannel(updated, id)) {
      return;
    }
    Map<String, String> previous = customNames;
    // customNames is replaced before commit because persist reads it. If the commit fails, the
    // previous map is restored.
    customNames = new LinkedHashMap<>(previous);
    customNames.put(id, title.trim());
    try {
      commit(updated);
    } catch (RuntimeException e) {
      customNames = previous;
      throw e;
    }
  }

  public synchronized void markPlayed(String id) {
    awaitLibrary();
    if (!hasChannel(state, id)) {
      return;
    }
    PlayerModels.Snapshot updated = personalCopy(state);
    updated.history.remove(id);
    // Moves the id to the front. The cap of 300 matches validateState's history limit.
    updated.history.add(0, id);
    while (updated.history.size() > 300) updated.history.remove(updated.history.size() - 1);
    commitPersonal(updated);
  }

  public synchronized void setPosition(String id, long positionMs) {
    awaitLibrary();
    if (!hasChannel(state, id)) {
      return;
    }
    PlayerModels.Snapshot updated = personalCopy(state);
    // Negative positions are stored as 0, since validateState rejects negative resume positions.
    updated.positions.put(id, Math.max(0, positionMs));
    commitPersonal(updated);
  }

  public long position(String id) {
    // Unknown ids read as 0. While opening, positions come from the startup snapshot.
    return readableState().positions.getOrDefault(id, 0L);
  }

  /** Writes a portable point-in-time snapshot taken under the repository lock. */
  public void backup(OutputStream output) throws java.io.IOException {
    awaitLibrary();
    PlayerModels.Snapshot snapshot;
    synchronized (this) {
      // The load-failure check and the snapshot reference are both taken under the lock. Writing
      // then happens outside it, because the mutators in this class replace state with new
      // snapshots rather than editing the captured one.
      if (loadFailure != null) {
        throw new java.io.IOException(
          "The unreadable library cannot be exported as an empty backup");
      }
      snapshot = state;
    }
    // Output passes through a LimitedOutputStream capped at BACKUP_LIMIT.
    JsonWriter writer = JSON.newJsonWriter(new OutputStreamWriter(
      new SecretStore.LimitedOutputStream(output, BACKUP_LIMIT),
      StandardCharsets.UTF_8));
    writePortableBackup(snapshot, writer);
    writer.flush();
  }

  /**
   * Keeps the useful structure of a backup while removing credentials, source URLs and
   * transient provider payloads.  Playlist sources must be re-entered after restoring.
   */
  static void writePortableBackup(PlayerModels.Snapshot snapshot, JsonWriter writer)
      throws java.io.IOException {
    // Playlists keep only their id, name, kind and guide offset. Channels drop URLs, logos,
    // headers and catch-up sources, and keep a provider id only if it is all digits, such as "123"
    // but not "abc". The programmes array is always written empty.
    writer.beginObject();
    writer.name("format").value("telvanix-library");
    writer.name("version").value(1L);
    writer.name("credentialsIncluded").value(false);
    writer.name("reconnectRequired").value(true);
    writer.name("notice").value(
      "Credentials, source URLs, artwork URLs, stream URLs, request headers and cached EPG are excluded. Re-enter playlist source after restoring.");
    writer.name("library").beginObject();
    writer.name("version").value(snapshot.version);
    writer.name("playlists").beginArray();
    for (PlayerModels.Playlist playlist : snapshot.playlists) {
      PlayerModels.Playlist sanitised = new PlayerModels.Playlist();
      sanitised.id = playlist.id;
      sanitised.name = playlist.name;
      sanitised.kind = playlist.kind;
      sanitised.epgOffsetMinutes = playlist.epgOffsetMinutes;
      JSON.toJson(sanitised, PlayerModels.Playlist.class, writer);
    }
    writer.endArray();
    writer.name("channels").beginArray();
    for (PlayerModels.Channel channel : snapshot.channels) {
      PlayerModels.Channel sanitised = new PlayerModels.Channel();
      sanitised.id = channel.id;
      sanitised.playlistId = channel.playlistId;
      sanitised.title = channel.title;
      sanitised.group = channel.group;
      sanitised.kind = channel.kind;
      sanitised.description = channel.description;
      sanitised.epgId = channel.epgId;
      sanitised.providerId = channel.providerId.matches("\\d+") ? channel.providerId : "";
      sanitised.catchupType = channel.catchupType;
      sanitised.catchupDays = channel.catchupDays;
      sanitised.catchupTimezone = channel.catchupTimezone;
      sanitised.catchupCorrectionHours = channel.catchupCorrectionHours;
      JSON.toJson(sanitised, PlayerModels.Channel.class, writer);
    }
    writer.endArray();
    writer.name("programmes").beginArray().endArray();
    // The personal lists are written as stored. Their channel ids refer to channels that are still
    // in the exported channel list.
    writer.name("favourites"); JSON.toJson(snapshot.favourites, List.class, writer);
    writer.name("hidden"); JSON.toJson(snapshot.hidden, List.class, writer);
    writer.name("history"); JSON.toJson(snapshot.history, List.class, writer);
    writer.name("positions"); JSON.toJson(snapshot.positions, Map.class, writer);
    writer.endObject();
    writer.endObject();
  }

  /** Restores a backup only after the complete payload has been parsed and validated. */
  public void restore(InputStream input) throws java.io.IOException {
    awaitLibrary();
    // Parsing and validation finish before the lock is taken, so a bad file changes nothing.
    PlayerModels.Snapshot restored = decodeBackup(input);
    synchronized (this) {
      Map<String, String> names = new LinkedHashMap<>();
      for (PlayerModels.Channel channel : restored.channels) {
        // Titles become custom names so they survive later refreshes. Titles longer than 512
        // characters, which validateStored would reject as names, are left out.
        if (channel.title.length() <= 512) names.put(channel.id, channel.title);
      }
      String epoch = UUID.randomUUID().toString();
      synchronized (LibraryBlocks.TRANSACTION) {
        // The restored library is written in the single-file layout with a new epoch, and the
        // block bookkeeping is reset with empty lists. The fingerprint changes, so older cache
        // files no longer match.
        libraryFingerprint = secrets.writeHashed(libraryName, writer -> JSON.toJson(
          new StoredLibrary(restored, names, epoch), writer));
        blocks.remember(Collections.emptyList());
        blocks.collect(Collections.emptyList());
      }
      // The old personal delta file is deleted, so the restored snapshot's favourites, history and
      // positions are not overlaid by deltas on the next load.
      new android.util.AtomicFile(
        new File(new File(context.getNoBackupFilesDir(), "telvanix"),
            personalName + ".enc")).delete();
      state = restored;
      customNames = names;
      libraryEpoch = epoch;
      baseChannelIds = new HashSet<>();
      for (PlayerModels.Channel channel : restored.channels) baseChannelIds.add(channel.id);
      // Clearing loadFailure allows saving again after a failed load.
      loadFailure = null;
      invalidateGuide();
    }
  }

  static PlayerModels.Snapshot decodeBackup(InputStream input) throws java.io.IOException {
    try (java.io.Reader raw = new InputStreamReader(
        new PlaylistParser.LimitedInputStream(input, BACKUP_LIMIT), StandardCharsets.UTF_8)) {
      JsonReader reader = new JsonReader(raw);
      String format = "";
      int version = 0;
      boolean credentialsIncluded = false;
      PlayerModels.Snapshot restored = null;
      Set<String> fields = new HashSet<>();
      // Top-level names are read once each, and a repeat is rejected. Unknown names are skipped.
      // The library object must contain all eight snapshot fields.
      reader.beginObject();
      while (reader.hasNext()) {
        String field = reader.nextName();
        if (!fields.add(field)) throw new java.io.IOException("Duplicate backup field");
        switch (field) {
          case "format": format = reader.nextString(); break;
          case "version": version = reader.nextInt(); break;
          case "credentialsIncluded": credentialsIncluded = reader.nextBoolean(); break;
          case "library": restored = readSnapshot(reader); break;
          default: reader.skipValue(); break;
        }
      }
      reader.endObject();
      // Unknown fields are skipped, but trailing content, a format other than telvanix-library or a
      // version other than 1 is rejected.
      if (reader.peek() != JsonToken.END_DOCUMENT || !format.equals("telvanix-library")
          || version != 1 || restored == null) {
        throw new java.io.IOException("Unsupported TelvaNix backup format");
      }
      // A backup that declares credentials is refused outright, even though sanitiseBackup would
      // strip them.
      if (credentialsIncluded) {
        throw new java.io.IOException("Unencrypted credential backups are not supported");
      }
      validateState(restored);
      return sanitiseBackup(restored);
    } catch (JsonParseException | IllegalStateException | ClassCastException
        | NullPointerException | IllegalArgumentException e) {
      throw new java.io.IOException("Invalid TelvaNix backup", e);
    }
  }

  /** Extra defence against old or modified backups that include runtime credentials. */
  static PlayerModels.Snapshot sanitiseBackup(PlayerModels.Snapshot source) {
    // catalogueCopy leaves the programmes list behind. The credential, URL, logo, catch-up source
    // and header fields are then blanked on the copies, and non-numeric provider ids are cleared.
    PlayerModels.Snapshot copy = catalogueCopy(source);
    for (PlayerModels.Playlist playlist : copy.playlists) {
      playlist.url = "";
      playlist.username = "";
      playlist.password = "";
      playlist.mac = "";
      playlist.epgUrl = "";
      playlist.updatedAt = 0L;
    }
    for (PlayerModels.Channel channel : copy.channels) {
      channel.url = "";
      channel.logo = "";
      channel.catchupSource = "";
      channel.headers.clear();
      if (!channel.providerId.matches("\\d+")) {
        channel.providerId = "";
      }
    }
    return copy;
  }

  private static StoredLibrary readStored(Reader input) throws java.io.IOException {
    // Reads one of two layouts. The wrapper has library and channelNames, with optional blocks and
    // epoch. The flat layout has all eight snapshot fields at the top. Repeated top-level names
    // are rejected.
    JsonReader reader = new JsonReader(new BufferedReader(input, 65536));
    StoredLibrary loaded = new StoredLibrary(null, null);
    PlayerModels.Snapshot legacy = new PlayerModels.Snapshot();
    Set<String> fields = new HashSet<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String field = reader.nextName();
      if (!fields.add(field)) throw new java.io.IOException("Duplicate private state field");
      if (field.equals("library")) loaded.library = readSnapshot(reader);
      else if (field.equals("blocks")) {
        loaded.blocks = JSON.fromJson(reader,
          new TypeToken<List<LibraryBlocks.Ref>>() {}.getType());
        // An explicit null blocks value is rejected. Only an absent field means the single-file
        // layout.
        if (loaded.blocks == null) throw new java.io.IOException("Missing saved library blocks");
      }
      else if (field.equals("epoch")) loaded.epoch = reader.nextString();
      else if (field.equals("channelNames")) loaded.channelNames = JSON.fromJson(
          reader, new TypeToken<Map<String, String>>() {}.getType());
      else if (STATE_FIELDS.contains(field)) readSnapshotField(reader, field, legacy);
      else reader.skipValue();
    }
    reader.endObject();
    // Anything after the closing brace makes the file invalid.
    if (reader.peek() != JsonToken.END_DOCUMENT) {
      throw new java.io.IOException("Private state contains trailing data");
    }
    // The wrapper needs both library and channelNames, and no snapshot field may appear beside
    // them.
    if (fields.contains("library") || fields.contains("channelNames")) {
      if (!fields.contains("library") || !fields.contains("channelNames")
          || loaded.library == null || loaded.channelNames == null
          || !java.util.Collections.disjoint(fields, STATE_FIELDS)) {
        throw new java.io.IOException("Invalid private state wrapper");
      }
      // A manifest with blocks must not also carry channels or programmes inline, so there is only
      // one source for the entries.
      if (loaded.blocks != null && (!loaded.library.channels.isEmpty()
          || !loaded.library.programmes.isEmpty())) {
        throw new java.io.IOException("Ambiguous saved library layout");
      }
      return loaded;
    }
    // Blocks without a wrapper have no metadata to attach to.
    if (loaded.blocks != null) {
      throw new java.io.IOException("Missing library manifest");
    }
    if (!fields.containsAll(STATE_FIELDS)) {
      throw new java.io.IOException("Incomplete legacy private state");
    }
    // The flat layout must be complete. It loads with no custom names and the "legacy" epoch.
    return new StoredLibrary(legacy, new LinkedHashMap<String, String>());
  }

  private static PlayerModels.Snapshot readSnapshot(JsonReader reader)
      throws java.io.IOException {
    // All eight snapshot fields must be present once each. Unknown fields are skipped.
    PlayerModels.Snapshot loaded = new PlayerModels.Snapshot();
    Set<String> fields = new HashSet<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String field = reader.nextName();
      if (!fields.add(field)) throw new java.io.IOException("Duplicate library field");
      if (STATE_FIELDS.contains(field)) readSnapshotField(reader, field, loaded);
      else reader.skipValue();
    }
    reader.endObject();
    if (!fields.containsAll(STATE_FIELDS))
      throw new java.io.IOException("Incomplete library structure");
    return loaded;
  }

  private static void readSnapshotField(JsonReader reader, String field,
      PlayerModels.Snapshot loaded) throws java.io.IOException {
    switch (field) {
      // The large channel and programme arrays are streamed with their limits. The other fields go
      // through plain Gson.
      case "version": loaded.version = reader.nextInt(); break;
      case "playlists":
        loaded.playlists = JSON.fromJson(reader,
          new TypeToken<List<PlayerModels.Playlist>>() {}.getType());
        break;
      case "channels":
        loaded.channels = readLibraryEntries(reader,
          PlayerModels.Channel.class, MAX_LIBRARY_CHANNELS);
        break;
      case "programmes":
        loaded.programmes = readLibraryEntries(reader, PlayerModels.Programme.class,
          MAX_LIBRARY_CHANNELS * 2);
        break;
      case "favourites":
        loaded.favourites = JSON.fromJson(reader, new TypeToken<List<String>>() {}.getType());
        break;
      case "hidden":
        loaded.hidden = JSON.fromJson(reader, new TypeToken<List<String>>() {}.getType());
        break;
      case "history":
        loaded.history = JSON.fromJson(reader, new TypeToken<List<String>>() {}.getType());
        break;
      case "positions": loaded.positions = JSON.fromJson(reader,
          new TypeToken<Map<String, Long>>() {}.getType());
        break;
      default: reader.skipValue(); break;
    }
  }

  /** Streams a large library array, sharing repeated metadata strings between entries. */
  private static <T> List<T> readLibraryEntries(JsonReader reader, Class<T> type, int limit)
      throws java.io.IOException {
    // A JSON null yields a null list, which validateState later rejects as an invalid structure.
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return null;
    }
    List<T> entries = new ArrayList<>();
    Map<String, String> shared = new HashMap<>();
    reader.beginArray();
    while (reader.hasNext()) {
      // The limit is checked before each entry is parsed. With a limit of 200,000, the 200,001st
      // entry fails without being built.
      if (entries.size() >= limit) {
        throw new java.io.IOException("Library size limit exceeded");
      }
      T entry = LIBRARY_JSON.fromJson(reader, type);
      if (entry instanceof PlayerModels.Channel) {
        PlayerModels.Channel channel = (PlayerModels.Channel) entry;
        channel.playlistId = compactMetadata(channel.playlistId, shared);
        channel.kind = compactMetadata(channel.kind, shared);
        channel.group = compactMetadata(channel.group, shared);
        channel.catchupType = compactMetadata(channel.catchupType, shared);
        channel.catchupTimezone = compactMetadata(channel.catchupTimezone, shared);
      } else if (entry instanceof PlayerModels.Programme) {
        PlayerModels.Programme programme = (PlayerModels.Programme) entry;
        programme.channelId = compactMetadata(programme.channelId, shared);
      }
      entries.add(entry);
    }
    reader.endArray();
    return entries;
  }

  /**
   * Streamed JSON produces a separate string object for each repeated field.  Sharing
   * these high-cardinality but repeated values preserves the validated schema while
   * removing large short-lived duplicates from very large state files.
   */
  private static String compactMetadata(String value, Map<String, String> shared) {
    // Values over 256 characters are not shared. Empty strings become the literal "". The map
    // stops growing at 4,096 distinct values, after which new values stay separate. Example:
    // 10,000 channels in group "News" end up sharing one string.
    if (value == null || value.length() > 256) return value;
    if (value.isEmpty()) return "";
    String existing = shared.get(value);
    if (existing != null) return existing;
    if (shared.size() < 4096) shared.put(value, value);
    return value;
  }

  static void validateState(PlayerModels.Snapshot snapshot) throws java.io.IOException {
    // Every list and map must be present, and version must be exactly 1.
    if (snapshot == null || snapshot.version != 1 || snapshot.playlists == null
        || snapshot.channels == null || snapshot.programmes == null
        || snapshot.favourites == null || snapshot.hidden == null
        || snapshot.history == null || snapshot.positions == null) {
      throw new java.io.IOException("Invalid library structure");
    }
    // Limits are 100 playlists, 200,000 channels, 400,000 programmes and 300 history entries.
    if (snapshot.playlists.size() > 100
        || snapshot.channels.size() > MAX_LIBRARY_CHANNELS
        || snapshot.programmes.size() > MAX_LIBRARY_CHANNELS * 2
        || snapshot.history.size() > 300) {
      throw new java.io.IOException("Library size limit exceeded");
    }
    Set<String> playlistIds = new HashSet<>();
    Set<String> channelIds = new HashSet<>();
    // Playlists are checked first so their ids are known when channels are checked. A channel must
    // name an existing playlist and have a unique id.
    for (PlayerModels.Playlist playlist : snapshot.playlists) {
      try {
        validatePlaylist(playlist);
      } catch (IllegalArgumentException invalid) {
        throw new java.io.IOException("Invalid playlist in backup");
      }
      if (!playlistIds.add(playlist.id))
        throw new java.io.IOException("Duplicate playlist ID");
    }
    for (PlayerModels.Channel channel : snapshot.channels) {
      if (channel == null || !validId(channel.id) || channel.playlistId == null
          || !playlistIds.contains(channel.playlistId) || !channelIds.add(channel.id)
          || channel.title == null || channel.title.length() > 4096
          || channel.group == null || channel.logo == null || channel.url == null
          || channel.epgId == null || channel.description == null
          || channel.providerId == null || channel.catchupType == null
          || channel.catchupSource == null || channel.headers == null
          || !Arrays.asList("live", "vod", "series", "episode").contains(channel.kind)) {
        throw new java.io.IOException("Invalid channel in backup");
      }
      if (channel.url.length() > 16_384 || channel.providerId.length() > 16_384
          || channel.description.length() > 256 * 1024 || channel.headers.size() > 100) {
        throw new java.io.IOException("Channel data limit exceeded");
      }
      // Catch-up timezone and correction use PlaylistParser's own validators.
      if (!PlaylistParser.validTimezone(channel.catchupTimezone)
          || !PlaylistParser.validCorrection(channel.catchupCorrectionHours)) {
        throw new java.io.IOException("Invalid catch-up time configuration");
      }
      for (Map.Entry<String, String> header : channel.headers.entrySet()) {
        // Header names are 1 to 80 ASCII letters, digits or hyphens. Values are at most 8,192
        // characters with no CR or LF.
        if (header.getKey() == null
            || !header.getKey().matches("[A-Za-z0-9-]{1,80}")
            || header.getValue() == null || header.getValue().length() > 8192
            || header.getValue().contains("\r") || header.getValue().contains("\n")) {
          throw new java.io.IOException("Invalid request header");
        }
      }
    }
    // Programmes must reference a known channel and end strictly after they start. Equal start and
    // end is rejected.
    for (PlayerModels.Programme programme : snapshot.programmes) {
      if (programme == null || programme.channelId == null
          || !channelIds.contains(programme.channelId) || programme.title == null
          || programme.description == null || programme.end <= programme.start) {
        throw new java.io.IOException("Invalid programme in backup");
      }
    }
    validateReferences(snapshot.favourites, channelIds);
    validateReferences(snapshot.hidden, channelIds);
    validateReferences(snapshot.history, channelIds);
    // Resume positions must name a known channel and be non-null and non-negative.
    for (Map.Entry<String, Long> position : snapshot.positions.entrySet()) {
      if (!channelIds.contains(position.getKey()) || position.getValue() == null
          || position.getValue() < 0) {
        throw new java.io.IOException("Invalid resume position");
      }
    }
  }

  private static void validateReferences(List<String> ids, Set<String> channelIds)
      throws java.io.IOException {
    // Ids that are null, unknown or repeated are rejected. Example: ["a", "a"] fails even when "a"
    // is a channel.
    Set<String> unique = new HashSet<>();
    for (String id : ids) {
      if (id == null || !channelIds.contains(id) || !unique.add(id))
        throw new java.io.IOException("Invalid channel reference");
    }
  }

  private static void validatePlaylist(PlayerModels.Playlist playlist) {
    // Only kinds m3u, xtream and stalker are accepted. The guide offset must be within ±1,440
    // minutes. Failures are unchecked, and validateState turns them into IOException.
    if (playlist == null || !validId(playlist.id)
        || playlist.name == null || playlist.name.length() > 512
        || !Arrays.asList("m3u", "xtream", "stalker").contains(playlist.kind)
        || playlist.url == null || playlist.username == null
        || playlist.password == null || playlist.mac == null
        || playlist.epgUrl == null || !GuideScope.valid(playlist.guideRegions)
        || playlist.epgOffsetMinutes < -24 * 60
        || playlist.epgOffsetMinutes > 24 * 60) {
      throw new IllegalArgumentException("Invalid playlist configuration");
    }
    if (playlist.url.length() > 16_384 || playlist.epgUrl.length() > 16_384
        || playlist.username.length() > 1024 || playlist.password.length() > 1024) {
      throw new IllegalArgumentException("Playlist fields are too long");
    }
  }

  private static boolean validId(String id) {
    // Accepts 1 to 128 characters from ASCII letters, digits, '.', '_', ':' and '-'. Example:
    // "live:42" is valid, and "a b" is not.
    if (id == null || id.isEmpty() || id.length() > 128) return false;
    for (int index = 0; index < id.length(); index++) {
      char value = id.charAt(index);
      if (!(value >= 'A' && value <= 'Z') && !(value >= 'a' && value <= 'z')
          && !(value >= '0' && value <= '9') && value != '.' && value != '_'
          && value != ':' && value != '-') return false;
    }
    return true;
  }

  private PlayerModels.Snapshot readableState() {
    // While opening with startup data, that reduced snapshot is returned without waiting. After
    // that the full state is returned. In both cases it is the shared object, not a copy.
    PlayerModels.Snapshot startup = liveStartup;
    if (opening() && startup != null) return startup;
    awaitLibrary();
    return state;
  }

  private PlayerModels.Playlist findPlaylist(String id) {
    // Returns the stored object itself. Callers copy it before giving it out or editing it.
    for (PlayerModels.Playlist playlist : readableState().playlists) {
      if (playlist.id.equals(id)) {
        return playlist;
      }
    }
    return null;
  }

  private static boolean hasChannel(PlayerModels.Snapshot snapshot, String id) {
    for (PlayerModels.Channel channel : snapshot.channels) {
      if (channel.id.equals(id)) return true;
    }
    return false;
  }

  private static void prune(PlayerModels.Snapshot updated) {
    // Collects the surviving channel ids, drops programmes for other channels, then trims the
    // personal references to the same ids.
    Set<String> ids = new HashSet<>();
    for (PlayerModels.Channel channel : updated.channels) ids.add(channel.id);
    updated.programmes.removeIf(programme -> !ids.contains(programme.channelId));
    prunePersonal(updated, ids);
  }

  private static void prunePersonal(PlayerModels.Snapshot updated, Set<String> ids) {
    updated.favourites.retainAll(ids);
    updated.hidden.retainAll(ids);
    updated.history.retainAll(ids);
    // Trimming the key set removes the matching entries from the positions map.
    updated.positions.keySet().retainAll(ids);
  }

  /** Opens content and file URIs locally, or delegates other URLs to ProviderClient. */
  private InputStream source(String requested) throws java.io.IOException {
    if (requested.startsWith("content://")) {
      InputStream stream = context.getContentResolver().openInputStream(
        android.net.Uri.parse(requested));
      if (stream == null) throw new java.io.IOException("Selected file could not be opened");
      return stream;
    }
    if (requested.startsWith("file://")) {
      return new FileInputStream(new java.io.File(android.net.Uri.parse(requested).getPath()));
    }
    return ProviderClient.open(requested, Collections.emptyMap());
  }

  private static String configuration(PlayerModels.Playlist playlist) {
    // Joins the connection fields with newlines. Name and updatedAt are not included, so renaming
    // a playlist never counts as a configuration change.
    return playlist.kind + "\n" + playlist.url + "\n" + playlist.username
        + "\n" + playlist.password + "\n" + playlist.mac + "\n" + playlist.epgUrl
        + "\n" + playlist.epgOffsetMinutes + "\n" + playlist.guideRegions;
  }

  private void commitPersonal(PlayerModels.Snapshot updated) {
    // Only the personal delta file is written, not the library file. A write failure throws before
    // state changes.
    if (loadFailure != null) {
      throw new IllegalStateException(
        "Saved library is unreadable. Restore a backup before making changes.", loadFailure);
    }
    PersonalState delta = PersonalState.capture(updated, libraryEpoch, baseChannelIds);
    try {
      personalSecrets.write(personalName, writer -> JSON.toJson(delta, writer));
    } catch (java.io.IOException e) {
      throw new IllegalStateException("Your list or playback progress could not be saved", e);
    }
    // personalCopy shares the programmes list, so a guide index that was current stays valid for
    // the new state.
    if (indexedGuide == state.programmes
        && updated.programmes.size() == state.programmes.size()) indexedGuide = updated.programmes;
    // The home projection is rewritten only when history or favourites changed. A position update
    // alone does not rewrite it.
    boolean homeChanged = !state.history.equals(updated.history)
      || !state.favourites.equals(updated.favourites);
    state = updated;
    if (homeChanged && libraryFingerprint != null) {
      writeProjection("home_", HomeCatalogue.snapshot(updated), libraryFingerprint);
    }
  }

  private void commit(PlayerModels.Snapshot updated) {
    // Persisting first means a failed write leaves state and the guide index untouched.
    persistUnchecked(updated);
    // The index is kept only when it matched the old list and the count is unchanged. A new list
    // of equal size is taken to hold the same programmes.
    if (indexedGuide != state.programmes
        || updated.programmes.size() != state.programmes.size()) {
      invalidateGuide();
    } else {
      indexedGuide = updated.programmes;
    }
    state = updated;
  }

  private void persistUnchecked(PlayerModels.Snapshot updated) {
    // Wraps persist for callers whose signatures do not declare IOException.
    try {
      persist(updated);
    } catch (java.io.IOException e) {
      throw new IllegalStateException("Library could not be saved", e);
    }
  }

  private void persist(PlayerModels.Snapshot updated) throws java.io.IOException {
    if (loadFailure != null) {
      throw new java.io.IOException(
        "Saved library is unreadable. Restore a backup before making changes.", loadFailure);
    }
    // Custom names for channels that no longer exist are dropped before saving.
    Set<String> ids = new HashSet<>();
    for (PlayerModels.Channel channel : updated.channels) ids.add(channel.id);
    Map<String, String> names = new LinkedHashMap<>(customNames);
    names.keySet().retainAll(ids);
    synchronized (LibraryBlocks.TRANSACTION) {
      // A fingerprint mismatch means the file was written by something other than this instance
      // since it was read, and the save is refused instead of overwriting it.
      if (!Arrays.equals(libraryFingerprint, secrets.fingerprint(libraryName))) {
        throw new java.io.IOException(
            "The saved library changed. Reopen it before saving.");
      }
      // The manifest holds the library metadata and the block references prepared from updated.
      // Block parts are prepared before the manifest is written, and collect runs only after it is
      // written.
      StoredLibrary stored = new StoredLibrary(LibraryBlocks.metadata(updated),
        names, libraryEpoch);
      List<LibraryBlocks.Part> parts = blocks.prepare(updated);
      stored.blocks = new ArrayList<>(parts.size());
      for (LibraryBlocks.Part part : parts) stored.blocks.add(part.ref);
      byte[] fingerprint = secrets.writeHashed(libraryName,
        writer -> JSON.toJson(stored, writer));
      blocks.remember(parts);
      libraryFingerprint = fingerprint;
      customNames = names;
      baseChannelIds = ids;
      blocks.collect(stored.blocks);
      // The fast, live and section caches are deleted, since their sourceHash no longer matches. A
      // new home projection is written with the new fingerprint.
      for (String stale : Arrays.asList("fast_", "live_", "section_vod_", "section_series_"))
        new android.util.AtomicFile(new java.io.File(
            context.getNoBackupFilesDir(), "telvanix/" + stale + libraryName + ".enc")).delete();
      writeProjection("home_", HomeCatalogue.snapshot(updated), fingerprint);
    }
  }

  private static <T> T copy(T value, Class<T> type) {
    // Copies field by field. The headers map is copied only when non-empty; otherwise the new
    // channel keeps its own default map. Types other than channel, playlist and programme throw.
    if (value == null) return null;
    if (value instanceof PlayerModels.Channel) {
      PlayerModels.Channel source = (PlayerModels.Channel) value;
      PlayerModels.Channel copy = new PlayerModels.Channel();
      copy.id = source.id; copy.playlistId = source.playlistId; copy.title = source.title;
      copy.group = source.group; copy.url = source.url; copy.logo = source.logo;
      copy.epgId = source.epgId; copy.kind = source.kind;
      copy.description = source.description; copy.providerId = source.providerId;
      copy.catchupType = source.catchupType; copy.catchupSource = source.catchupSource;
      copy.catchupDays = source.catchupDays; copy.catchupTimezone = source.catchupTimezone;
      copy.catchupCorrectionHours = source.catchupCorrectionHours;
      if (!source.headers.isEmpty()) copy.headers = new LinkedHashMap<>(source.headers);
      return (T) copy;
    }
    if (value instanceof PlayerModels.Playlist) {
      PlayerModels.Playlist source = (PlayerModels.Playlist) value;
      PlayerModels.Playlist copy = new PlayerModels.Playlist();
      copy.id = source.id; copy.name = source.name; copy.kind = source.kind;
      copy.url = source.url; copy.username = source.username; copy.password = source.password;
      copy.mac = source.mac; copy.epgUrl = source.epgUrl;
      copy.guideRegions = source.guideRegions;
      copy.epgOffsetMinutes = source.epgOffsetMinutes;
      copy.updatedAt = source.updatedAt;
      return (T) copy;
    }
    if (value instanceof PlayerModels.Programme) {
      PlayerModels.Programme source = (PlayerModels.Programme) value;
      PlayerModels.Programme copy = new PlayerModels.Programme();
      copy.channelId = source.channelId; copy.title = source.title;
      copy.description = source.description; copy.start = source.start;
      copy.end = source.end;
      return (T) copy;
    }
    throw new IllegalArgumentException("Unsupported library model");
  }

  private static PlayerModels.Snapshot deepCopy(PlayerModels.Snapshot source) {
    // Like catalogueCopy, but also gives the copy its own programme objects.
    PlayerModels.Snapshot copy = catalogueCopy(source);
    copy.programmes = new ArrayList<>(source.programmes.size());
    for (PlayerModels.Programme programme : source.programmes) {
      copy.programmes.add(copy(programme, PlayerModels.Programme.class));
    }
    return copy;
  }

  private static PlayerModels.Snapshot catalogueCopy(PlayerModels.Snapshot source) {
    // Playlists are copied with copy(), channels with ChannelCopies.catalogue, and the personal
    // lists are new collections. The programmes list is not carried over.
    PlayerModels.Snapshot copy = new PlayerModels.Snapshot();
    copy.version = source.version;
    copy.playlists = new ArrayList<>(source.playlists.size());
    copy.channels = new ArrayList<>(source.channels.size());
    copy.favourites = new ArrayList<>(source.favourites);
    copy.hidden = new ArrayList<>(source.hidden);
    copy.history = new ArrayList<>(source.history);
    copy.positions = new LinkedHashMap<>(source.positions);
    for (PlayerModels.Playlist playlist : source.playlists) {
      copy.playlists.add(copy(playlist, PlayerModels.Playlist.class));
    }
    for (PlayerModels.Channel channel : source.channels) {
      copy.channels.add(ChannelCopies.catalogue(channel));
    }
    return copy;
  }

  private void invalidateGuide() {
    // Clearing indexedGuide makes the next indexGuide call rebuild.
    guideIndex.clear();
    indexedGuide = null;
  }

  private void indexGuide() {
    // A reference comparison: the index is rebuilt only when state.programmes is a different list
    // object.
    if (indexedGuide == state.programmes) return;
    Map<String, List<PlayerModels.Programme>> index = new HashMap<>();
    for (PlayerModels.Programme programme : state.programmes) {
      index.computeIfAbsent(programme.channelId, ignored -> new ArrayList<>())
        .add(programme);
    }
    for (List<PlayerModels.Programme> guide : index.values()) {
      // Sorting by start is what the binary search in current() relies on.
      guide.sort(Comparator.comparingLong(programme -> programme.start));
    }
    guideIndex = index;
    indexedGuide = state.programmes;
  }

  private static PlayerModels.Snapshot workingCopy(PlayerModels.Snapshot source) {
    // New lists, but they hold the same element objects, so channels, playlists and programmes
    // must be replaced rather than edited in place.
    PlayerModels.Snapshot copy = new PlayerModels.Snapshot();
    copy.version = source.version;
    copy.playlists = new ArrayList<>(source.playlists);
    copy.channels = new ArrayList<>(source.channels);
    copy.programmes = new ArrayList<>(source.programmes);
    copy.favourites = new ArrayList<>(source.favourites);
    copy.hidden = new ArrayList<>(source.hidden);
    copy.history = new ArrayList<>(source.history);
    copy.positions = new LinkedHashMap<>(source.positions);
    return copy;
  }

  private static PlayerModels.Snapshot personalCopy(PlayerModels.Snapshot source) {
    // The catalogue lists are shared with the source. Only favourites, history and positions are
    // new, so only those may be edited on the copy.
    PlayerModels.Snapshot copy = new PlayerModels.Snapshot();
    copy.version = source.version;
    copy.playlists = source.playlists;
    copy.channels = source.channels;
    copy.programmes = source.programmes;
    copy.hidden = source.hidden;
    copy.favourites = new ArrayList<>(source.favourites);
    copy.history = new ArrayList<>(source.history);
    copy.positions = new LinkedHashMap<>(source.positions);
    return copy;
  }

}
