package app.telvanix.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps a library's channels and programmes in encrypted block files beside its manifest, in the
 * folder "<libraryName>.blocks". A block holds one run of channels of one section in library order
 * ("live", "vod", "series", "episode"), or a run of programmes ("guide"). Its name is the SHA-256 of
 * its section and text, so an unchanged run keeps its block and a save writes only what changed.
 * The manifest lists the refs in order; reading them all back gives the library's exact order.
 */
final class LibraryBlocks {
  /** Held around every manifest and block change, by all instances together. */
  static final Object TRANSACTION = new Object();
  private static final List<String> SECTIONS =
      Arrays.asList("live", "vod", "series", "episode", "guide");
  private static final int BLOCK_ENTRIES = 4096;
  private static final int BLOCK_CHARS = 8 * 1024 * 1024;
  private static final Gson JSON = new Gson();
  private static final Gson ENTRIES = new GsonBuilder()
      .registerTypeAdapterFactory(new StoredEntryAdapters())
      .create();
  private static final Type CHANNELS = new TypeToken<List<PlayerModels.Channel>>() {}.getType();
  private static final Type PROGRAMMES =
      new TypeToken<List<PlayerModels.Programme>>() {}.getType();

  /** One block as the manifest names it. */
  static class Ref {
    String name;
    String section;
    int count;

    Ref() {
    }

    Ref(String name, String section, int count) {
      this.name = name;
      this.section = section;
      this.count = count;
    }
  }

  /** A block that is on disk and readable, written by prepare or read back by read. */
  static class Part {
    Ref ref;

    Part(Ref ref) {
      this.ref = ref;
    }
  }

  private final File directory;
  private final SecretStore store;
  /** Names of blocks known to be on disk with their content; prepare does not rewrite these. */
  private final Set<String> known = new HashSet<>();

  LibraryBlocks(File dir, String libraryName) {
    directory = new File(dir, libraryName + ".blocks");
    store = new SecretStore(directory);
  }

  /** True when this library has block files on disk. */
  boolean present() {
    synchronized (TRANSACTION) {
      String[] names = directory.list();
      if (names == null) return false;
      for (String name : names) if (name.endsWith(".enc")) return true;
      return false;
    }
  }

  /**
   * Fills into's channels (and, for all sections, its programmes) from the blocks. Section null
   * reads every block; "live", "vod" or "series" reads only that section's channel blocks.
   */
  List<Part> read(PlayerModels.Snapshot into, List<Ref> refs, String section)
      throws IOException {
    synchronized (TRANSACTION) {
      List<PlayerModels.Channel> channels = new ArrayList<>();
      List<PlayerModels.Programme> programmes = new ArrayList<>();
      List<Part> parts = new ArrayList<>();
      for (Ref ref : refs) {
        if (ref == null || ref.name == null || !ref.name.matches("b[0-9a-f]{64}")
            || !SECTIONS.contains(ref.section) || ref.count < 0) {
          throw new IOException("Invalid library block reference");
        }
        if (section != null && !section.equals(ref.section)) continue;
        String text = store.read(ref.name);
        if (text == null) throw new IOException("A library block is missing");
        if (!ref.name.equals(name(ref.section, text)))
          throw new IOException("A library block does not match its manifest");
        try {
          if ("guide".equals(ref.section)) {
            List<PlayerModels.Programme> values = ENTRIES.fromJson(text, PROGRAMMES);
            if (values == null || values.size() != ref.count)
              throw new IOException("A library block is incomplete");
            programmes.addAll(values);
          } else {
            List<PlayerModels.Channel> values = ENTRIES.fromJson(text, CHANNELS);
            if (values == null || values.size() != ref.count)
              throw new IOException("A library block is incomplete");
            for (PlayerModels.Channel channel : values) {
              if (channel == null || !ref.section.equals(channel.kind))
                throw new IOException("A library block holds another section");
            }
            channels.addAll(values);
          }
        } catch (JsonParseException e) {
          throw new IOException("A library block is damaged", e);
        }
        parts.add(new Part(ref));
      }
      into.channels = channels;
      if (section == null) into.programmes = programmes;
      return parts;
    }
  }

  /** From now on, these blocks are the ones known to be on disk. */
  void remember(List<Part> parts) {
    synchronized (TRANSACTION) {
      known.clear();
      for (Part part : parts) known.add(part.ref.name);
    }
  }

  /** Writes the blocks of a full snapshot that are not on disk yet, and returns all its parts. */
  List<Part> prepare(PlayerModels.Snapshot full) throws IOException {
    synchronized (TRANSACTION) {
      if (!directory.isDirectory() && !directory.mkdirs())
        throw new IOException("Cannot create library storage");
      List<Part> parts = new ArrayList<>();
      List<String> run = new ArrayList<>();
      String runSection = null;
      int chars = 0;
      for (PlayerModels.Channel channel : full.channels) {
        String entry = JSON.toJson(channel, PlayerModels.Channel.class);
        if (runSection != null && (!runSection.equals(channel.kind)
            || run.size() >= BLOCK_ENTRIES || chars + entry.length() > BLOCK_CHARS)) {
          parts.add(write(runSection, run));
          run.clear();
          chars = 0;
        }
        runSection = channel.kind;
        run.add(entry);
        chars += entry.length();
      }
      if (!run.isEmpty()) parts.add(write(runSection, run));
      run.clear();
      chars = 0;
      for (PlayerModels.Programme programme : full.programmes) {
        String entry = JSON.toJson(programme, PlayerModels.Programme.class);
        if (run.size() >= BLOCK_ENTRIES || (!run.isEmpty() && chars + entry.length() > BLOCK_CHARS)) {
          parts.add(write("guide", run));
          run.clear();
          chars = 0;
        }
        run.add(entry);
        chars += entry.length();
      }
      if (!run.isEmpty()) parts.add(write("guide", run));
      return parts;
    }
  }

  private Part write(String section, List<String> entries) throws IOException {
    if (!SECTIONS.contains(section)) throw new IOException("Unsupported library entry kind");
    String text = "[" + String.join(",", entries) + "]";
    String name = name(section, text);
    if (!known.contains(name)) store.write(name, text);
    return new Part(new Ref(name, section, entries.size()));
  }

  /** Deletes every block that none of keep names; a block that cannot go now goes next time. */
  void collect(List<Ref> keep) {
    synchronized (TRANSACTION) {
      Set<String> kept = new HashSet<>();
      for (Ref ref : keep) kept.add(ref.name);
      String[] files = directory.list();
      if (files == null) return;
      Set<String> names = new HashSet<>();
      for (String file : files) {
        int end = file.indexOf(".enc");
        if (end > 0) names.add(file.substring(0, end));
      }
      for (String name : names) {
        if (kept.contains(name) || !name.matches("b[0-9a-f]{64}")) continue;
        try {
          store.delete(name);
          known.remove(name);
        } catch (IOException ignored) {
        }
      }
    }
  }

  /** The snapshot without channels and programmes; every other field is kept. */
  static PlayerModels.Snapshot metadata(PlayerModels.Snapshot source) {
    PlayerModels.Snapshot copy = new PlayerModels.Snapshot();
    copy.version = source.version;
    copy.playlists = new ArrayList<>(source.playlists);
    copy.channels = new ArrayList<>();
    copy.programmes = new ArrayList<>();
    copy.favourites = new ArrayList<>(source.favourites);
    copy.hidden = new ArrayList<>(source.hidden);
    copy.history = new ArrayList<>(source.history);
    copy.positions = new LinkedHashMap<>(source.positions);
    copy.startupOnly = source.startupOnly;
    return copy;
  }

  private static String name(String section, String text) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update((section + "\n").getBytes(StandardCharsets.UTF_8));
      byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder("b");
      for (byte value : hash) name.append(String.format("%02x", value & 0xff));
      return name.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
