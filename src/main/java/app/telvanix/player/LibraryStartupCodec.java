/*
 * Serializes a library snapshot, with its name, a 32-byte source hash, an epoch string and a
 * channel-name map, into a versioned binary cache, and reads it back in the same field order.
 * Writer and Reader each sit on a byte-budget stream that caps total size at MAX_BYTES. Both keep
 * a parallel string dictionary, so repeated shared values are sent once and later referenced by
 * index. read consumes exactly the sequence write emits, checks each count against its limit and
 * the bytes still available, and rejects any leftover data.
 */
package app.telvanix.player;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LibraryStartupCodec {
    /**
     * read compares these two ints at the very start and refuses the stream on any mismatch, so a
     * stream with another layout number is never parsed.
     */
    private static final int MAGIC = 1414943555;
    private static final int VERSION = 3;
    /**
     * Shared ceiling for BudgetOutput and BudgetInput: a cache larger than this fails both to
     * write and to read.
     */
    private static final int MAX_BYTES = 100663296;
    /**
     * Largest string length, in chars, that either side accepts; it also keeps length << 2 in the
     * header from overflowing an int.
     */
    private static final int MAX_STRING = 4194304;
    /**
     * Only strings up to SHARED_LENGTH chars are registered, at most DICTIONARY_SIZE of them, with
     * total length within SHARED_UNITS; past any limit a shared string is simply written inline.
     */
    private static final int SHARED_UNITS = 4194304, SHARED_LENGTH = 4096, DICTIONARY_SIZE = 65536;

    /**
     * One cache record: read builds it from parsed parts and write validates it before encoding.
     */
    static final class Entry {
        final String libraryName;
        final byte[] sourceHash;
        final PlayerModels.Snapshot library;
        final Map<String, String> channelNames;
        final String epoch;

        Entry(String libraryName, byte[] sourceHash, PlayerModels.Snapshot library, Map<String, String> channelNames, String epoch) {
            this.libraryName = libraryName;
            // The hash is copied, so later changes to the caller's array do not alter the entry;
            // the snapshot and map are kept by reference.
            this.sourceHash = sourceHash == null ? null : sourceHash.clone();
            this.library = library;
            this.channelNames = channelNames;
            this.epoch = epoch;
        }
    }

    /** Buffered stream that exposes how many read-ahead bytes are still unconsumed. */
    private static final class RemainingBuffer extends BufferedInputStream {
        RemainingBuffer(InputStream target) { super(target, 64 * 1024); }
        /**
         * count and pos are BufferedInputStream's protected fields, so this is the number of bytes
         * already pulled from the source but not yet handed on.
         */
        int pending() { return count - pos; }
    }

    /**
     * Counts every byte passed downstream and throws once more than MAX_BYTES have been written.
     */
    private static final class BudgetOutput extends FilterOutputStream {
        private long remaining = MAX_BYTES;
        BudgetOutput(OutputStream target) { super(target); }
        @Override public void write(int value) throws IOException {
            if (--remaining < 0) throw new IOException("Startup cache byte limit exceeded");
            out.write(value);
        }
        @Override public void write(byte[] bytes, int offset, int length) throws IOException {
            // The whole chunk is charged before the check, so an oversized chunk is rejected
            // without any of it reaching the target.
            remaining -= length;
            if (remaining < 0) throw new IOException("Startup cache byte limit exceeded");
            out.write(bytes, offset, length);
        }
    }

    /**
     * Reading counterpart of BudgetOutput: charges each byte actually returned and throws once the
     * total passes MAX_BYTES.
     */
    private static final class BudgetInput extends FilterInputStream {
        private long remaining = MAX_BYTES;
        BudgetInput(InputStream target) { super(target); }
        @Override public int read() throws IOException {
            int value = in.read();
            // End of stream (-1) is not charged, so reaching the end never trips the limit.
            if (value != -1 && --remaining < 0) throw new IOException("Startup cache byte limit exceeded");
            return value;
        }
        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            // Requesting at most remaining + 1 bytes makes an overrun show up on the first extra
            // byte; with 10 bytes left, a 4096-byte request is cut to 11.
            int count = in.read(bytes, offset, (int) Math.min(length, remaining + 1L));
            if (count > 0 && (remaining -= count) < 0) throw new IOException("Startup cache byte limit exceeded");
            return count;
        }
    }

    /**
     * Encoder whose field order and shared flags must match Reader exactly, because the format has
     * no field tags and dictionary ids depend on both sides registering the same strings in the
     * same order.
     */
    private static final class Writer {
        private final DataOutputStream out;
        private final Map<String, Integer> dictionary = new HashMap<>();
        private int sharedUnits;
        /**
         * Scratch buffer for chunked string encoding, reused across calls.
         */
        private final byte[] bytes = new byte[64 * 1024];

        Writer(OutputStream stream) {
            out = new DataOutputStream(new BufferedOutputStream(new BudgetOutput(stream), 64 * 1024));
        }

        void string(String value) throws IOException { string(value, false); }

        // Header: -1 for null, -2 - id for a dictionary reference, otherwise
        // length << 2 with bit 0 for two-byte chars and bit 1 for dictionary registration.
        void string(String value, boolean shared) throws IOException {
            if (value == null) { out.writeInt(-1); return; }
            int length = value.length();
            // Only shared strings short enough to have been registered are looked up; non-shared
            // fields always write the text inline.
            Integer id = shared && length <= SHARED_LENGTH ? dictionary.get(value) : null;
            if (id != null) { out.writeInt(-2 - id); return; }
            // Checked before the header is written, because length << 2 must stay positive and
            // distinct from the -1 and reference headers.
            if (length > MAX_STRING) throw new IOException("Startup cache string too large");
            boolean wide = false;
            // Any char above 255 switches the whole string to two bytes per char; otherwise each
            // char is stored as its low byte.
            for (int index = 0; index < length && !wide; index++) wide = value.charAt(index) > 255;
            // Reader repeats these conditions when it validates the registration bit; if they
            // diverged, ids would drift and later references would resolve to the wrong string.
            boolean register = shared && length <= SHARED_LENGTH && dictionary.size() < DICTIONARY_SIZE
                && length <= SHARED_UNITS - sharedUnits;
            int unit = wide ? 2 : 1;
            // For example, a four-char narrow string being registered gets header 4 << 2 | 2 = 18.
            out.writeInt(length << 2 | (wide ? 1 : 0) | (register ? 2 : 0));
            for (int offset = 0; offset < length;) {
                // Each pass encodes as many chars as fit in the scratch buffer, 65536 narrow or
                // 32768 wide, so a 100000-char narrow string goes out in chunks of 65536 and
                // 34464.
                int count = Math.min(length - offset, bytes.length / unit);
                if (wide) for (int index = 0; index < count; index++) {
                    char character = value.charAt(offset + index);
                    bytes[index * 2] = (byte) (character >>> 8);
                    bytes[index * 2 + 1] = (byte) character;
                } else for (int index = 0; index < count; index++) {
                    bytes[index] = (byte) value.charAt(offset + index);
                }
                out.write(bytes, 0, count * unit);
                offset += count;
            }
            if (register) {
                // The id is the dictionary size before insertion, which matches the index Reader
                // gets by appending to its list.
                dictionary.put(value, dictionary.size());
                sharedUnits += length;
            }
        }

        void count(Collection<?> value, int limit) throws IOException {
            if (value == null) throw new IOException("Missing startup collection");
            count(value.size(), limit);
        }

        void count(Map<?, ?> value, int limit) throws IOException {
            if (value == null) throw new IOException("Missing startup map");
            count(value.size(), limit);
        }

        /**
         * Enforces the same limits Reader applies, so a snapshot too large to read back fails here
         * instead of producing an unreadable cache.
         */
        void count(int value, int limit) throws IOException {
            if (value < 0 || value > limit) throw new IOException("Startup cache count limit exceeded");
            out.writeInt(value);
        }

        void strings(List<String> values, int limit) throws IOException {
            count(values, limit);
            for (String value : values) string(value);
        }

        void stringMap(Map<String, String> map, int limit) throws IOException {
            count(map, limit);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                string(entry.getKey());
                string(entry.getValue());
            }
        }

        void playlist(PlayerModels.Playlist value) throws IOException {
            if (value == null) throw new IOException("Null startup playlist");
            // Nine strings, an int and a long; Reader.playlist reads them in this same order.
            string(value.id); string(value.name); string(value.kind); string(value.url); string(value.username); string(value.password);
            string(value.mac); string(value.epgUrl); string(value.guideRegions); out.writeInt(value.epgOffsetMinutes); out.writeLong(value.updatedAt);
        }

        void channel(PlayerModels.Channel value) throws IOException {
            if (value == null) throw new IOException("Null startup channel");
            // Only fields passed true can use dictionary references, and Reader.channel must pass
            // true for exactly the same fields.
            string(value.id); string(value.playlistId, true); string(value.title); string(value.group, true); string(value.url); string(value.logo);
            string(value.epgId); string(value.kind, true); string(value.description); string(value.providerId); string(value.catchupType, true);
            string(value.catchupSource); out.writeInt(value.catchupDays); string(value.catchupTimezone, true);
            // Headers are written unshared and limited to 100 entries.
            out.writeDouble(value.catchupCorrectionHours); stringMap(value.headers, 100);
        }

        void programme(PlayerModels.Programme value) throws IOException {
            if (value == null) throw new IOException("Null startup programme");
            string(value.channelId, true); string(value.title, true); string(value.description, true);
            out.writeLong(value.start); out.writeLong(value.end);
        }
    }

    private static final class Reader {
        private final BudgetInput budget;
        private final RemainingBuffer buffer;
        private final DataInputStream in;
        private final List<String> dictionary = new ArrayList<>();
        private final byte[] bytes = new byte[64 * 1024];
        private int sharedUnits;

        Reader(InputStream stream) {
            // Stacked as source, budget, buffer, data stream, so the budget counts raw bytes while
            // remaining() can add back what the buffer still holds.
            budget = new BudgetInput(stream); buffer = new RemainingBuffer(budget);
            in = new DataInputStream(buffer);
        }

        // Upper bound on bytes still readable: unread budget plus buffered read-ahead.
        private long remaining() { return budget.remaining + buffer.pending(); }

        String string() throws IOException { return string(false); }

        String string(boolean shared) throws IOException {
            int header = in.readInt();
            if (header == -1) return null;
            if (header < -1) {
                // Inverts the writer's -2 - id, so header -5 gives id 3; a reference is accepted
                // only in a shared field and only for an id already registered.
                long id = -2L - header;
                if (!shared || id >= dictionary.size()) throw new IOException("Invalid startup string reference");
                return dictionary.get((int) id);
            }
            // Decodes the writer's header: for 18, length is 4, unit is 1 byte and the register
            // bit is set.
            int length = header >>> 2, unit = (header & 1) + 1;
            boolean register = (header & 2) != 0;
            // Rejecting lengths the remaining bytes cannot hold stops a damaged header from
            // allocating a huge char array before the read fails.
            if (length > MAX_STRING || (long) length * unit > remaining()) throw new IOException("Startup cache string limit exceeded");
            // These are the same registration rules as Writer.string; a stream that registers
            // where the writer would not is treated as invalid, which keeps ids aligned.
            if (register && (!shared || length > SHARED_LENGTH || dictionary.size() >= DICTIONARY_SIZE
                || length > SHARED_UNITS - sharedUnits)) throw new IOException("Invalid startup string registration");
            char[] characters = new char[length];
            for (int offset = 0; offset < length;) {
                int count = Math.min(length - offset, bytes.length / unit);
                in.readFully(bytes, 0, count * unit);
                if (unit == 2) for (int index = 0; index < count; index++) {
                    characters[offset + index] = (char) (((bytes[index * 2] & 255) << 8) | (bytes[index * 2 + 1] & 255));
                } else for (int index = 0; index < count; index++) characters[offset + index] = (char) (bytes[index] & 255);
                offset += count;
            }
            String value = new String(characters);
            if (register) {
                dictionary.add(value);
                sharedUnits += length;
            }
            return value;
        }

        /**
         * unit is the smallest encoded size of one element, so when count × unit exceeds the
         * remaining bytes, the count cannot be genuine.
         */
        int count(int limit, int unit) throws IOException {
            int count = in.readInt();
            if (count < 0 || count > limit || (long) count * unit > remaining()) {
                throw new IOException("Invalid startup cache count");
            }
            return count;
        }

        List<String> strings(int limit) throws IOException {
            // Initial capacity is capped at 1024 so a large claimed count does not preallocate
            // before elements are actually read.
            int count = count(limit, Integer.BYTES); List<String> values = new ArrayList<>(Math.min(count, 1024));
            for (int index = 0; index < count; index++) values.add(string());
            return values;
        }

        Map<String, String> stringMap(int limit) throws IOException {
            int count = count(limit, Integer.BYTES * 2); Map<String, String> values = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                String key = string(), value = string();
                // A repeated key is rejected rather than letting a later value silently replace an
                // earlier one.
                if (values.containsKey(key)) throw new IOException("Duplicate startup map key");
                values.put(key, value);
            }
            return values;
        }

        PlayerModels.Playlist playlist() throws IOException {
            PlayerModels.Playlist value = new PlayerModels.Playlist();
            value.id = string(); value.name = string(); value.kind = string(); value.url = string(); value.username = string(); value.password = string();
            value.mac = string(); value.epgUrl = string(); value.guideRegions = string(); value.epgOffsetMinutes = in.readInt(); value.updatedAt = in.readLong();
            return value;
        }

        PlayerModels.Channel channel() throws IOException {
            PlayerModels.Channel value = new PlayerModels.Channel();
            // Field order and shared flags mirror Writer.channel.
            value.id = string(); value.playlistId = string(true); value.title = string(); value.group = string(true); value.url = string();
            value.logo = string(); value.epgId = string(); value.kind = string(true); value.description = string(); value.providerId = string();
            value.catchupType = string(true); value.catchupSource = string(); value.catchupDays = in.readInt(); value.catchupTimezone = string(true);
            value.catchupCorrectionHours = in.readDouble(); value.headers = stringMap(100); return value;
        }

        PlayerModels.Programme programme() throws IOException {
            PlayerModels.Programme value = new PlayerModels.Programme();
            // All three text fields are shared, matching Writer.programme.
            value.channelId = string(true); value.title = string(true); value.description = string(true); value.start = in.readLong(); value.end = in.readLong();
            return value;
        }
    }

    /**
     * Rejects entries the reader could not reproduce; in particular the hash is read back as
     * exactly 32 raw bytes with no length prefix.
     */
    static void write(OutputStream stream, Entry entry) throws IOException {
        if (entry == null || entry.library == null || entry.channelNames == null || entry.sourceHash == null
            || entry.sourceHash.length != 32) throw new IOException("Invalid startup cache entry");
        Writer writer = new Writer(stream);
        // Header order is magic, version, name, raw hash, epoch, then snapshot version; read
        // consumes it in this order.
        writer.out.writeInt(MAGIC); writer.out.writeInt(VERSION); writer.string(entry.libraryName); writer.out.write(entry.sourceHash); writer.string(entry.epoch);
        PlayerModels.Snapshot value = entry.library; writer.out.writeInt(value.version);
        writer.count(value.playlists, 100); for (PlayerModels.Playlist playlist : value.playlists) writer.playlist(playlist);
        writer.count(value.channels, 200_000); for (PlayerModels.Channel channel : value.channels) writer.channel(channel);
        writer.count(value.programmes, 400_000); for (PlayerModels.Programme programme : value.programmes) writer.programme(programme);
        writer.strings(value.favourites, 200_000); writer.strings(value.hidden, 200_000); writer.strings(value.history, 300);
        writer.count(value.positions, 200_000);
        for (Map.Entry<String, Long> position : value.positions.entrySet()) {
            // A null position would fail on unboxing, so it is reported as an IOException instead.
            if (position.getValue() == null) throw new IOException("Null startup resume position");
            writer.string(position.getKey()); writer.out.writeLong(position.getValue());
        }
        // Flushing pushes the buffered tail to the caller's stream; the stream itself is not
        // closed.
        writer.stringMap(entry.channelNames, 100_000); writer.out.flush();
    }

    static Entry read(InputStream stream) throws IOException {
        Reader reader = new Reader(stream);
        if (reader.in.readInt() != MAGIC || reader.in.readInt() != VERSION) throw new IOException("Unsupported startup cache format");
        // Sized 32 to match the hash length that write requires.
        String libraryName = reader.string(); byte[] sourceHash = new byte[32]; reader.in.readFully(sourceHash); String epoch = reader.string();
        PlayerModels.Snapshot library = new PlayerModels.Snapshot(); library.version = reader.in.readInt(); int count;
        // 48 bytes is a playlist's minimum: nine 4-byte string headers, a 4-byte int and an 8-byte
        // long.
        count = reader.count(100, Integer.BYTES * 12); library.playlists = new ArrayList<>(Math.min(count, 100));
        for (int index = 0; index < count; index++) library.playlists.add(reader.playlist());
        // 68 bytes per channel: thirteen string headers, the catchup int, the double and the
        // headers map count.
        count = reader.count(200_000, Integer.BYTES * 17); library.channels = new ArrayList<>(Math.min(count, 1024));
        for (int index = 0; index < count; index++) library.channels.add(reader.channel());
        // 28 bytes per programme: three string headers and two longs.
        count = reader.count(400_000, Integer.BYTES * 7); library.programmes = new ArrayList<>(Math.min(count, 1024));
        for (int index = 0; index < count; index++) library.programmes.add(reader.programme());
        library.favourites = reader.strings(200_000); library.hidden = reader.strings(200_000); library.history = reader.strings(300);
        // 12 bytes per resume position, a key header and a long; duplicate keys are rejected
        // below.
        count = reader.count(200_000, Integer.BYTES * 3); library.positions = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            String channelId = reader.string(); long position = reader.in.readLong();
            if (library.positions.containsKey(channelId)) throw new IOException("Duplicate startup resume key");
            library.positions.put(channelId, position);
        }
        Map<String, String> names = reader.stringMap(100_000);
        // The format ends with the channel-name map, so any further byte means the stream is not a
        // single valid record.
        if (reader.in.read() != -1) throw new IOException("Trailing startup cache data");
        return new Entry(libraryName, sourceHash, library, names, epoch);
    }

    private LibraryStartupCodec() {}
}
