/*
 * Keeps a list of offline video downloads as a versioned JSON index in a SecretStore entry, and
 * keeps their media files in a no-backup directory. Only one download can be in flight at a time,
 * held in the static flight. The UI calls list, queue, playable, cancel and delete; each checks
 * the supplied offline status against the current entitlement, then reads, maintains and rewrites
 * the index while holding LOCK. After queue starts the service, the download side moves the item
 * through begin, progress, and then complete or fail, and finally release. A download is written
 * to "<uuid>.part" and renamed to "<uuid>.media" only after it passes validation.
 */
package app.telvanix.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class OfflineDownloads {
    /**
     * Guards each read-modify-write of the index and the flight field, so callers on different
     * threads do not overwrite each other's index changes.
     */
    static final Object LOCK = new Object();
    private static final String INDEX = "offline-downloads";
    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000.
     */
    private static final long RETENTION = 7L * 24 * 60 * 60 * 1_000L;
    private static final Gson JSON = new Gson();
    /**
     * While set, maintain will not purge this item on expiry and delete refuses it; playing(null)
     * clears the protection.
     */
    private static volatile String playingId;
    /**
     * The single download handed to the service; queue refuses while it is non-null, and it is
     * cleared by fail (if unclaimed) or release.
     */
    private static Flight flight;

    /**
     * Persisted record. read requires channel to be present exactly while the status is queued or
     * downloading, and accepts total down to -1.
     */
    static final class Item {
        String id, scope, sourceBinding, title, status, mime = "", error = "";
        PlayerModels.Channel channel;
        long createdAt, expiresAt, bytes, total;
    }

    /**
     * generation records the account generation at queue time, and complete rejects a result if it
     * has changed. cancelled and connection are volatile so a cancel from another thread reaches
     * the transfer, and disconnect can unblock a pending read. claimed is set once by begin.
     */
    static final class Flight {
        final String id; final long generation; volatile boolean cancelled; volatile HttpURLConnection connection;
        boolean claimed;

        Flight(String id, long generation) { this.id = id; this.generation = generation; }
        void cancel() { cancelled = true; HttpURLConnection current = connection; if (current != null) current.disconnect(); }
    }

    /**
     * Needs no download access, so existing items stay listable. maintain may first fail stale
     * items or purge expired ones, and copies are returned with the stored channel stripped.
     */
    static List<Item> list(Context context, EntitlementManager.OfflineStatus snapshot) throws IOException {
        synchronized (LOCK) {
            EntitlementManager.OfflineStatus current = matching(context, snapshot, false);
            List<Item> all = read(context);
            maintain(context, all, current.now);
            List<Item> visible = new ArrayList<>();
            for (Item item : all) {
                if (!item.scope.equals(current.scope)) continue;
                Item copy = copy(item);
                copy.channel = null;
                visible.add(copy);
            }
            return visible;
        }
    }

    /**
     * Checks run in this order: the status match, then online, then not a TV, then that the item
     * is a film or episode with a URL. The index is touched only after all of them pass.
     */
    static Item queue(Context context, PlayerModels.Channel channel, String title,
            EntitlementManager.OfflineStatus snapshot) throws IOException {
        Item created;
        synchronized (LOCK) {
            EntitlementManager.OfflineStatus current = matching(context, snapshot, true);
            if (!snapshot.online) throw new IOException("Connect and check your account online before starting a download.");
            UiModeManager mode = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
            if (mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                throw new IOException("Offline downloads are currently available on Android phones.");
            if (channel == null || (!"vod".equals(channel.kind) && !"episode".equals(channel.kind)) ||
                    channel.url == null || channel.url.isEmpty())
                throw new IOException("Choose a film or episode to download.");
            OfflineDownloadService.wifi(context);
            List<Item> all = read(context);
            maintain(context, all, current.now);
            if (flight != null) throw new IOException("Wait for the current download to finish or cancel it first.");
            OfflineStoragePolicy.check(0, 1, directory(context).getUsableSpace());
            // Guards the addition below: adding RETENTION to a now this close to Long.MAX_VALUE
            // would overflow into a negative expiry.
            if (current.now > Long.MAX_VALUE - RETENTION)
                throw new IOException("Reconnect to check offline access.");
            created = new Item();
            created.id = UUID.randomUUID().toString();
            created.scope = current.scope;
            created.sourceBinding = current.binding;
            created.title = title == null || title.trim().isEmpty() ? "Offline video" : title.trim();
            created.status = "queued";
            created.createdAt = current.now;
            created.expiresAt = current.now + RETENTION;
            // Gson round trip stores an independent copy, so later changes to the caller's channel
            // do not leak into the index.
            created.channel = JSON.fromJson(JSON.toJson(channel), PlayerModels.Channel.class);
            all.add(created);
            write(context, all);
            // Set inside the lock right after the write, so a concurrent queue sees it and refuses
            // a second download.
            flight = new Flight(created.id, EntitlementManager.accountGeneration());
        }
        // The service starts outside the lock. If it cannot start, fail marks the item failed and
        // clears the still-unclaimed flight before the error is rethrown.
        try {
            Intent service = new Intent(context, OfflineDownloadService.class)
                    .setAction(OfflineDownloadService.START).putExtra("id", created.id);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (RuntimeException unavailable) {
            String message = "Download could not start. Keep TelvaNix open and try again.";
            fail(context, created.id, message);
            throw new IOException(message);
        }
        Item visible = copy(created);
        visible.channel = null;
        return visible;
    }

    /**
     * Returns the media file only for a complete, unexpired item whose file length equals the
     * recorded bytes. For example, a recorded 1,048,576 bytes against a 1,000,000-byte file is
     * reported as incomplete.
     */
    static File playable(Context context, String id, EntitlementManager.OfflineStatus snapshot) throws IOException {
        synchronized (LOCK) {
            EntitlementManager.OfflineStatus current = matching(context, snapshot, true);
            List<Item> all = read(context);
            maintain(context, all, current.now);
            Item item = owned(all, id, current.scope);
            if (!"complete".equals(item.status) || item.expiresAt <= current.now || item.bytes <= 0)
                throw new IOException("This download is not ready or has expired.");
            File file = file(context, id, ".media");
            if (!file.isFile() || file.length() != item.bytes)
                throw new IOException("This download is incomplete. Delete it and download again.");
            return file;
        }
    }

    /**
     * Only queued or downloading items change. The flight is signalled so the transfer stops, and
     * the record is kept as cancelled with its .part removed. The flight field itself is left for
     * fail or release to clear.
     */
    static void cancel(Context context, String id, EntitlementManager.OfflineStatus snapshot) throws IOException {
        synchronized (LOCK) {
            EntitlementManager.OfflineStatus current = matching(context, snapshot, false);
            List<Item> all = read(context); Item item = owned(all, id, current.scope);
            if (!pending(item)) return;
            if (flight != null && id.equals(flight.id)) flight.cancel();
            item.status = "cancelled"; item.channel = null; item.error = "Download cancelled.";
            item.bytes = 0; item.total = 0; write(context, all); remove(file(context, id, ".part"));
        }
    }

    /**
     * Works on any status. The flight is cancelled before both files are removed and the record is
     * dropped, so no transfer keeps writing into a deleted item.
     */
    static void delete(Context context, String id, EntitlementManager.OfflineStatus snapshot) throws IOException {
        synchronized (LOCK) {
            EntitlementManager.OfflineStatus current = matching(context, snapshot, false);
            List<Item> all = read(context); Item item = owned(all, id, current.scope);
            if (id.equals(playingId)) throw new IOException("Stop this video before deleting its download.");
            if (flight != null && id.equals(flight.id)) flight.cancel();
            remove(file(context, id, ".part")); remove(file(context, id, ".media"));
            all.remove(item); write(context, all);
        }
    }

    /**
     * Sums every entry in the media directory. A non-file entry, a negative length or a sum that
     * would pass Long.MAX_VALUE throws rather than returning a partial total.
     */
    static long usedBytes(Context context) throws IOException {
        synchronized (LOCK) {
            long total = 0; File[] files = directory(context).listFiles();
            if (files == null) throw storage();
            for (File file : files) {
                file = contained(context, file);
                if (!file.isFile()) throw storage();
                long length = file.length();
                if (length < 0 || total > Long.MAX_VALUE - length) throw storage();
                total += length;
            }
            return total;
        }
    }

    static void playing(String id) { synchronized (LOCK) { playingId = id; } }

    /**
     * The service claims the flight once. A second call, or one for another id, a cancelled
     * flight, or an item that is not queued with a channel, returns null. On success the item
     * becomes downloading and a copy still carrying the channel is returned.
     */
    static Item begin(Context context, String id) throws IOException {
        synchronized (LOCK) {
            Flight current = flight;
            if (current == null || !id.equals(current.id) || current.claimed) return null;
            current.claimed = true;
            List<Item> all = read(context); Item item = find(all, id);
            if (current.cancelled || item == null || !"queued".equals(item.status) || item.channel == null) return null;
            item.status = "downloading"; write(context, all); return copy(item);
        }
    }

    /**
     * Lets the transfer read the cancelled flag and register its connection, but only for the id
     * currently in flight.
     */
    static Flight active(String id) {
        synchronized (LOCK) { return flight != null && flight.id.equals(id) ? flight : null; }
    }

    /**
     * Throwing here tells the transfer to stop when the item is gone, no longer pending, or the
     * flight is cancelled. Each update rewrites the whole index.
     */
    static void progress(Context context, String id, long bytes, long total) throws IOException {
        synchronized (LOCK) {
            List<Item> all = read(context); Item item = find(all, id);
            if (item == null || !pending(item) || flight == null || flight.cancelled)
                throw new IOException("Download cancelled.");
            item.bytes = bytes; item.total = total; write(context, all);
        }
    }

    /**
     * Entitlement is checked twice, before and after validateVideo, because validation reads the
     * whole file. Access, account generation, scope, binding or expiry may change in the meantime,
     * and any of those cancels the rename.
     */
    static void complete(Context context, Item started, OfflineTransfer.Result result) throws IOException {
        synchronized (LOCK) {
            List<Item> all = read(context); Item item = find(all, started.id); Flight current = active(started.id);
            EntitlementManager.OfflineStatus current2 = new EntitlementManager(context).currentOffline();
            if (item == null || !pending(item) || current == null || current.cancelled ||
                    current.generation != EntitlementManager.accountGeneration() || !current2.allowed ||
                    !current2.scope.equals(started.scope) || !current2.binding.equals(started.sourceBinding) ||
                    current2.now <= 0 || current2.now >= item.expiresAt)
                throw new IOException("Offline access changed. Sign in online and try again.");
            File part = file(context, item.id, ".part");
            File media = file(context, item.id, ".media");
            // The .part file must match the reported byte count exactly, and no .media file may
            // already exist, so the rename never replaces an earlier file.
            if (!part.isFile() || part.length() != result.bytes || result.bytes <= 0 || media.exists())
                throw storage();
            validateVideo(part);
            EntitlementManager.OfflineStatus finalStatus = new EntitlementManager(context).currentOffline();
            if (current.cancelled || current.generation != EntitlementManager.accountGeneration() ||
                    !finalStatus.allowed || !started.scope.equals(finalStatus.scope) ||
                    !started.sourceBinding.equals(finalStatus.binding) || finalStatus.now >= item.expiresAt ||
                    !part.renameTo(media)) throw storage();
            item.status = "complete"; item.mime = result.mime; item.bytes = result.bytes;
            item.total = result.bytes; item.error = ""; item.channel = null;
            // If the index cannot be saved, the new .media file is removed so no media file is
            // left without a complete record.
            try { write(context, all); } catch (IOException saveFailure) { remove(media); throw saveFailure; }
        }
    }

    /**
     * A pending item becomes cancelled if its flight was cancelled, and failed otherwise. The
     * .part file is removed whatever the status. The finally block still cancels the flight if
     * reading or writing threw, and drops it only if begin never claimed it; a claimed flight
     * waits for release.
     */
    static void fail(Context context, String id, String message) throws IOException {
        synchronized (LOCK) {
            try {
                List<Item> all = read(context); Item item = find(all, id);
                if (item != null && pending(item)) {
                    boolean cancelled = flight != null && flight.id.equals(id) && flight.cancelled;
                    item.status = cancelled ? "cancelled" : "failed"; item.error = cancelled ? "Download cancelled." : message;
                    item.channel = null; item.bytes = 0; item.total = 0; write(context, all);
                }
                remove(file(context, id, ".part"));
            } finally {
                if (flight != null && id.equals(flight.id)) {
                    flight.cancel();
                    if (!flight.claimed) flight = null;
                }
            }
        }
    }

    /**
     * Clears the flight after the service finishes with a claimed download, which lets queue
     * accept a new one.
     */
    static void release(String id) { synchronized (LOCK) { if (flight != null && id.equals(flight.id)) flight = null; } }

    /**
     * Only lowercase UUID ids and the two known suffixes are accepted. contained then confirms the
     * path sits directly in the media directory, so an id such as "../x" is rejected.
     */
    static File file(Context context, String id, String suffix) throws IOException {
        if (!uuid(id) || (!".part".equals(suffix) && !".media".equals(suffix))) throw storage();
        return contained(context, new File(directory(context), id + suffix));
    }

    /**
     * The supplied snapshot must match the current scope and binding, and an empty current scope
     * always fails. Download access also needs both snapshots allowed and a positive clock. An
     * online snapshot whose expiresAt is not after its now asks for renewal.
     */
    private static EntitlementManager.OfflineStatus matching(Context context,
            EntitlementManager.OfflineStatus supplied, boolean requireDownloadAccess) throws IOException {
        EntitlementManager.OfflineStatus current = new EntitlementManager(context).currentOffline();
        if (supplied == null || current.scope.isEmpty() || !current.scope.equals(supplied.scope) ||
                !current.binding.equals(supplied.binding) ||
                (requireDownloadAccess && (!supplied.allowed || !current.allowed || current.now <= 0)))
            throw new IOException("Sign in online to check your offline downloads.");
        if (requireDownloadAccess && supplied.online && supplied.expiresAt <= supplied.now)
            throw new IOException("Reconnect to renew offline access.");
        return current;
    }
    /**
     * A missing entry means an empty list. One invalid record, duplicate id, wrong version, or
     * Gson runtime error fails the whole index with storage(), rather than dropping the bad entry.
     */
    private static List<Item> read(Context context) throws IOException {
        try {
            String json = new SecretStore(context).read(INDEX); if (json == null) return new ArrayList<>();
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("version") || root.get("version").getAsInt() != 1 ||
                    !root.has("items") || !root.get("items").isJsonArray()) throw storage();
            List<Item> items = new ArrayList<>(); java.util.Set<String> ids = new java.util.HashSet<>();
            for (JsonElement value : root.getAsJsonArray("items")) {
                Item item = JSON.fromJson(value, Item.class); if (item == null || !uuid(item.id) || !ids.add(item.id) ||
                        item.scope == null || item.scope.isEmpty() || item.sourceBinding == null || item.sourceBinding.isEmpty() ||
                        item.title == null || item.status == null || !Arrays.asList("queued", "downloading", "complete",
                        "failed", "cancelled").contains(item.status) ||
                        item.createdAt <= 0 || item.expiresAt <= item.createdAt || item.bytes < 0 || item.total < -1 ||
                        item.mime == null || item.error == null || (pending(item) && item.channel == null) ||
                        (!pending(item) && item.channel != null)) throw storage();
                items.add(item);
            }
            return items;
        } catch (RuntimeException invalid) { throw storage(); }
    }

    /**
     * Always writes version 1 so read accepts the result. A runtime failure in the store is turned
     * into the storage error.
     */
    private static void write(Context context, List<Item> items) throws IOException {
        JsonObject root = new JsonObject(); root.addProperty("version", 1); root.add("items", JSON.toJsonTree(items));
        try { new SecretStore(context).write(INDEX, root.toString()); } catch (RuntimeException failure) { throw storage(); }
    }

    /**
     * A pending item that is not the current flight is stale and becomes failed, with its files
     * removed. A non-pending item past expiry is removed unless it is playing; for example,
     * createdAt 1,000 gives expiresAt 604,801,000, and it is purged once now reaches that value. A
     * .part file that belongs to no pending item is deleted. The index is rewritten only if
     * something changed.
     */
    private static void maintain(Context context, List<Item> items, long now) throws IOException {
        java.util.Set<String> live = new java.util.HashSet<>();
        boolean changed = false; Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (pending(item) && (flight == null || !item.id.equals(flight.id))) {
                remove(file(context, item.id, ".part")); remove(file(context, item.id, ".media"));
                item.status = "failed"; item.channel = null; item.error = "Download was interrupted. Download it again.";
                item.bytes = 0; item.total = 0; changed = true;
            }
            // now > 0 skips expiry when the clock value is unusable, and the pending check keeps
            // an in-flight item from being purged mid-transfer.
            if (now > 0 && item.expiresAt <= now && !item.id.equals(playingId) && !pending(item)) {
                remove(file(context, item.id, ".part")); remove(file(context, item.id, ".media"));
                iterator.remove(); changed = true; continue;
            }
            if (pending(item)) live.add(item.id + ".part");
        }
        File[] files = directory(context).listFiles(); if (files == null) throw storage();
        for (File file : files) if (file.getName().endsWith(".part") && !live.contains(file.getName()))
            remove(contained(context, file));
        if (changed) write(context, items);
    }

    // Rejects files that carry DRM or encrypted samples, or have no video track.
    private static void validateVideo(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            // Container-level protection data, either a PSSH map or, from Android N, DRM init
            // data, rejects the file before any track is inspected.
            if ((extractor.getPsshInfo() != null && !extractor.getPsshInfo().isEmpty()) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && extractor.getDrmInitData() != null))
                throw new OfflineTransfer.Unsupported();
            boolean video = false;
            for (int track = 0; track < extractor.getTrackCount(); track++) {
                MediaFormat format = extractor.getTrackFormat(track); String mime = format.getString(MediaFormat.KEY_MIME);
                if (format.containsKey("crypto-key") || format.containsKey("crypto-mode") ||
                        (format.containsKey("is-encrypted") &&
                                format.getInteger("is-encrypted") != 0)) throw new OfflineTransfer.Unsupported();
                if (mime != null && mime.startsWith("video/")) video = true;
                // Selecting and seeking to zero makes getSampleCryptoInfo describe this track's
                // first sample. Unselecting afterwards keeps only one track selected when the next
                // one is read.
                extractor.selectTrack(track); extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                MediaCodec.CryptoInfo sample = new MediaCodec.CryptoInfo();
                if (extractor.getSampleCryptoInfo(sample) && sample.numBytesOfEncryptedData != null)
                    for (int value : sample.numBytesOfEncryptedData)
                        if (value > 0) throw new OfflineTransfer.Unsupported();
                extractor.unselectTrack(track);
            }
            if (!video) throw new OfflineTransfer.Unsupported();
        } catch (RuntimeException invalid) {
            throw new OfflineTransfer.Unsupported();
        } finally { extractor.release(); }
    }

    /**
     * The directory is created if missing. Its canonical path must equal the plain child of the
     * canonical no-backup directory, so a symlinked "offline-media" is refused.
     */
    private static File directory(Context context) throws IOException {
        File base = context.getNoBackupFilesDir().getCanonicalFile();
        File directory = new File(base, "offline-media"); directory = directory.getCanonicalFile();
        if (!directory.equals(new File(base, "offline-media")) || (!directory.isDirectory() && !directory.mkdirs()))
            throw storage();
        return directory;
    }

    /**
     * Canonical and absolute paths must match, which refuses symlinks and ".." segments. The
     * parent must also be the media directory itself, not a subfolder.
     */
    private static File contained(Context context, File file) throws IOException {
        File canonical = file.getCanonicalFile();
        if (!canonical.equals(file.getAbsoluteFile()) || !directory(context).equals(canonical.getParentFile()))
            throw storage();
        return canonical;
    }

    /**
     * A file that does not exist counts as removed; a failed delete throws so callers do not
     * assume space was freed.
     */
    private static void remove(File file) throws IOException {
        if (file.exists() && !file.delete()) throw storage();
    }

    private static boolean pending(Item item) {
        return "queued".equals(item.status) || "downloading".equals(item.status);
    }

    /**
     * Accepts only the lowercase hyphenated form that UUID.randomUUID().toString() produces, so
     * ids created by queue always pass.
     */
    private static boolean uuid(String value) {
        return value != null && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    private static Item find(List<Item> items, String id) {
        for (Item item : items) if (item.id.equals(id)) return item;
        return null;
    }

    /**
     * An unknown id and an id owned by another scope give the same message.
     */
    private static Item owned(List<Item> items, String id, String scope) throws IOException {
        Item item = find(items, id);
        if (item == null || !item.scope.equals(scope))
            throw new IOException("This download is not available for this account.");
        return item;
    }

    /**
     * Gson round trip yields an independent object, so callers cannot alter the list entry that
     * will be written back.
     */
    private static Item copy(Item item) {
        return JSON.fromJson(JSON.toJson(item), Item.class);
    }

    /**
     * A new exception is built on each call, and every storage problem shares one user-facing
     * message.
     */
    private static IOException storage() {
        return new IOException("Offline storage could not be checked. Your saved files have been kept.");
    }
}
