/*
 * Keeps artwork bodies on disk, one file per key, named by the SHA-256 hex of the key plus ".img".
 * Reads and writes check each file for size and age, and delete entries that are invalid. get
 * refreshes an entry's modification time on every hit, so trim deletes the entries that were used
 * least recently first. The byte total is built lazily by a directory scan on the first put or
 * sizeBytes call. After that, put and deleteOwned keep it up to date, and trim scans again before
 * it evicts.
 */
package app.telvanix.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * Disk cache of artwork bodies, one file per key named by its hash. Every entry point is
 * synchronized. cachedBytes is a running total that only holds once accounted is true.
 */
final class ArtworkDiskCache {
    /**
     * Matches only names that file() can produce: 64 lowercase hex digits from SHA-256, then
     * ".img". Temporary files and foreign files never match, so they are never counted or deleted.
     */
    private static final Pattern OWNED_NAME = Pattern.compile("[a-f0-9]{64}\\.img");
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private final File directory;
    private final LongSupplier clock;
    private final long maximumBytes;
    private final long maximumEntryBytes;
    private final long maximumAge;
    private long cachedBytes;
    private boolean accounted;

    ArtworkDiskCache(File directory, long maximumBytes, long maximumEntryBytes,
                     long maximumAgeMilliseconds, LongSupplier clock) {
        if (maximumBytes <= 0 || maximumEntryBytes <= 0 || maximumEntryBytes > maximumBytes
                || maximumAgeMilliseconds <= 0) throw new IllegalArgumentException("Invalid artwork cache limits");
        this.directory = directory;
        this.maximumBytes = maximumBytes;
        this.maximumEntryBytes = maximumEntryBytes;
        this.maximumAge = maximumAgeMilliseconds;
        this.clock = clock;
    }

    /**
     * Builds the name from two hex digits per digest byte. For example, byte 0xA3 becomes "a3".
     * The canonical-parent comparison rejects any result that does not sit directly inside the
     * canonical cache directory.
     */
    private File file(String key) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) {
                int unsigned = value & 0xff;
                builder.append(HEX[unsigned >>> 4]).append(HEX[unsigned & 0x0f]);
            }
            File file = new File(directory, builder + ".img");
            if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
                throw new IOException("Invalid artwork cache path");
            return file;
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Artwork hashing unavailable", error);
        }
    }

    /**
     * Only files that pass this test are read, counted or deleted.
     */
    private boolean owned(File file) throws IOException {
        return file.isFile()
                && OWNED_NAME.matcher(file.getName()).matches()
                && file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile());
    }

    /**
     * Returns null on a miss, on an invalid entry and on any I/O or runtime failure. Invalid
     * entries are deleted. For example, with maximumAge 1000, a clock of 5000 and lastModified
     * 3900, the age is 1100, so the file is expired and removed.
     */
    synchronized byte[] get(String key) {
        try {
            File file = file(key);
            if (!file.exists()) return null;
            if (!owned(file) || file.length() < 1 || file.length() > maximumEntryBytes
                    || clock.getAsLong() - file.lastModified() > maximumAge) {
                deleteOwned(file);
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checks the limit while reading as well, in case the file grew after the
                    // length check. The read stops before more than maximumEntryBytes are
                    // buffered.
                    if (output.size() + count > maximumEntryBytes) {
                        deleteOwned(file);
                        return null;
                    }
                    output.write(buffer, 0, count);
                }
            }
            // Marks the entry as recently used, so trim evicts it after entries that were not
            // read.
            file.setLastModified(clock.getAsLong());
            return output.toByteArray();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Applies the same checks as get, but deletes nothing and leaves the timestamp alone, so
     * checking for a key does not count as using it.
     */
    synchronized boolean contains(String key) {
        try {
            File file = file(key);
            return owned(file) && file.length() > 0 && file.length() <= maximumEntryBytes
                    && clock.getAsLong() - file.lastModified() <= maximumAge;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    synchronized void remove(String key) {
        try {
            deleteOwned(file(key));
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes to a temporary file in the same directory and then renames it, so a reader never sees
     * a partly written entry. Returns false on any rejection or failure.
     */
    synchronized boolean put(String key, byte[] body) {
        if (body == null || body.length == 0 || body.length > maximumEntryBytes) return false;
        File temporary = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) return false;
            // The total must exist before replacedBytes is subtracted from it, and deleteOwned
            // adjusts the total only once it is accounted.
            ensureAccounted();
            File destination = file(key);
            long replacedBytes = owned(destination) ? destination.length() : 0;
            temporary = File.createTempFile("artwork-", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(body);
            }
            boolean moved = temporary.renameTo(destination);
            // If the rename fails while an owned file is in the way, deletes that file and tries
            // once more. deleteOwned has already subtracted the old length, so replacedBytes is
            // set to zero to avoid subtracting it twice.
            if (!moved && owned(destination)) {
                deleteOwned(destination);
                moved = !destination.exists() && temporary.renameTo(destination);
                replacedBytes = 0;
            }
            if (!moved) return false;
            // Clamped at zero, so a stale length cannot drive the total negative.
            cachedBytes = Math.max(0, cachedBytes - replacedBytes) + body.length;
            destination.setLastModified(clock.getAsLong());
            if (cachedBytes > maximumBytes) trim();
            return destination.isFile();
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            // After a successful rename the temporary path no longer exists. This line only clears
            // a leftover from a failed write or rename.
            if (temporary != null && temporary.getParentFile().equals(directory)) temporary.delete();
        }
    }

    /**
     * Subtracts the length only if the delete succeeded and the total has been established. Before
     * the first scan there is no total to adjust.
     */
    private void deleteOwned(File file) throws IOException {
        if (!owned(file)) return;
        long bytes = file.length();
        if (file.delete() && accounted) cachedBytes = Math.max(0, cachedBytes - bytes);
    }

    /**
     * Rebuilds cachedBytes from zero using the files that are actually present. It returns the
     * entries it kept, for trim to order.
     */
    private List<File> accountFiles() throws IOException {
        File[] files = directory.listFiles();
        List<File> current = new ArrayList<>();
        cachedBytes = 0;
        long now = clock.getAsLong();
        if (files != null) for (File file : files) {
            if (!owned(file)) continue;
            long bytes = file.length();
            // Keep valid entries; expired or oversized ones are deleted, and kept only if deletion fails.
            if (bytes >= 1 && bytes <= maximumEntryBytes && now - file.lastModified() <= maximumAge
                    || !file.delete()) {
                current.add(file);
                cachedBytes += bytes;
            }
        }
        accounted = true;
        return current;
    }

    private void ensureAccounted() throws IOException {
        if (!accounted) accountFiles();
    }

    /**
     * Rescans first, so eviction works from the real disk contents. Modification times are copied
     * into a map, so the sort order stays fixed even if a timestamp changes while sorting.
     */
    private void trim() throws IOException {
        List<File> files = accountFiles();
        Map<File, Long> modified = new HashMap<>();
        for (File file : files) modified.put(file, file.lastModified());
        files.sort(Comparator.comparingLong(modified::get));
        // Evicts down to 90% of the limit, but never below one maximal entry. For example,
        // maximumBytes 1000 and maximumEntryBytes 50 give a target of 900, while 100 and 95 give
        // 95.
        long target = Math.max(maximumBytes - (maximumBytes / 10), maximumEntryBytes);
        for (File file : files) {
            if (cachedBytes <= target) break;
            deleteOwned(file);
        }
    }

    /**
     * The first call triggers the scan. If the scan fails, the method returns whatever total is
     * currently held.
     */
    synchronized long sizeBytes() {
        try {
            ensureAccounted();
        } catch (IOException ignored) {
        }
        return cachedBytes;
    }
}
