/*
 * Callers give plan() the saved link index, the current local playlists and the latest shared
 * document. It validates all three, pairs local and shared entries, and chooses per pair between
 * the local edit, the shared edit and a deletion. The Plan carries both the local list to adopt
 * and the record list to publish. Plan.document() builds the document to write, and
 * Plan.acknowledged() turns the pending index into the next saved index, with each baseline set to
 * the published record.
 */
package app.telvanix.player;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Three-way merge of local playlists with a shared document, using the baseline last
 * acknowledged for each link. plan() works on copies and leaves its inputs unchanged.
 */
final class PlaylistMerge {
    /**
     * Behind every copy and every Playlist/Record conversion here. Fields carry across by name, so
     * only fields both classes declare survive a conversion.
     */
    private static final Gson JSON = new Gson();

    /**
     * The links map is keyed by local playlist id. plan() rejects an entry whose key differs from
     * its link's localId, or whose sharedId repeats.
     */
    static final class Index {
        String accountId = "";
        long revision;
        Map<String, Link> links = new LinkedHashMap<>();
    }

    /**
     * baseline is the shared record last acknowledged for this pair, and stays null until
     * acknowledged() covers it. localOrigin marks a shared id minted for a local playlist rather
     * than taken from the document.
     */
    static final class Link {
        String localId;
        String sharedId;
        Record baseline;
        boolean localOrigin;
    }

    /**
     * With deleted set, the record is a tombstone. encode() ignores its other fields, and plan()
     * removes the linked local playlist.
     */
    static final class Record {
        String id = "";
        boolean deleted;
        String name = "";
        String kind = "m3u";
        String url = "";
        String username = "";
        String password = "";
        String mac = "";
        String epgUrl = "";
        String guideRegions = "uk_us";
        int epgOffsetMinutes;

        /**
         * The id Gson copies from the playlist is replaced. updatedAt has no Record field and is
         * dropped.
         */
        static Record from(PlayerModels.Playlist playlist, String sharedId) {
            Record record = JSON.fromJson(JSON.toJson(playlist), Record.class);
            record.id = sharedId;
            return record;
        }

        static Record deleted(String sharedId) {
            Record record = new Record();
            record.id = sharedId;
            record.deleted = true;
            return record;
        }

        /**
         * deleted has no Playlist field and is dropped. updatedAt comes back as its default 0.
         */
        PlayerModels.Playlist local(String localId) {
            PlayerModels.Playlist playlist = JSON.fromJson(JSON.toJson(this), PlayerModels.Playlist.class);
            playlist.id = localId;
            return playlist;
        }
    }

    static final class Document {
        String accountId = "";
        long revision;
        List<Record> playlists = new ArrayList<>();
    }

    static final class Plan {
        Index pending;
        List<PlayerModels.Playlist> localBefore;
        List<PlayerModels.Playlist> localAfter;
        List<Record> desired;
        boolean writeRequired;

        Document document(long revision) {
            Document document = new Document();
            document.accountId = pending.accountId;
            document.revision = revision;
            document.playlists = copyRecords(desired);
            return document;
        }

        /**
         * records() revalidates desired here, so this can throw IllegalArgumentException. A link
         * whose shared id is absent from desired gets a null baseline.
         */
        Index acknowledged(long revision) {
            Index index = copyIndex(pending);
            index.revision = revision;
            Map<String, Record> records = records(desired);
            for (Link link : index.links.values()) link.baseline = records.get(link.sharedId);
            return index;
        }
    }

    static boolean shareable(PlayerModels.Playlist playlist) {
        return playlist.url != null
                && (playlist.url.startsWith("https://") || playlist.url.startsWith("http://"));
    }

    /**
     * Equality key for connections that leaves out id and updatedAt. The JSON array keeps field
     * boundaries, so name "a" with kind "bc" never matches name "ab" with kind "c".
     */
    static String configuration(PlayerModels.Playlist playlist) {
        return JSON.toJson(Arrays.asList(
                playlist.name, playlist.kind, playlist.url, playlist.username, playlist.password,
                playlist.mac, playlist.epgUrl, playlist.guideRegions,
                Integer.toString(playlist.epgOffsetMinutes)));
    }

    static boolean same(PlayerModels.Playlist left, PlayerModels.Playlist right) {
        return left != null && right != null && configuration(left).equals(configuration(right));
    }

    /**
     * Order-sensitive: the same playlists in another order count as different.
     */
    static boolean sameConnections(List<PlayerModels.Playlist> first, List<PlayerModels.Playlist> second) {
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            if (!first.get(i).id.equals(second.get(i).id)
                    || !same(first.get(i), second.get(i))) return false;
        }
        return true;
    }

    static List<PlayerModels.Playlist> copyLocal(List<PlayerModels.Playlist> source) {
        List<PlayerModels.Playlist> copy = new ArrayList<>();
        for (PlayerModels.Playlist playlist : source) {
            copy.add(JSON.fromJson(JSON.toJson(playlist), PlayerModels.Playlist.class));
        }
        return copy;
    }

    static Index copyIndex(Index source) {
        return JSON.fromJson(JSON.toJson(source), Index.class);
    }

    static List<Record> copyRecords(List<Record> source) {
        List<Record> copy = new ArrayList<>();
        for (Record record : source) {
            copy.add(JSON.fromJson(JSON.toJson(record), Record.class));
        }
        return copy;
    }

    /**
     * Canonical form for the writeRequired comparison. A tombstone reduces to id and deleted, so
     * leftover fields in a deleted record never count as a change. Live records then add every
     * field, setting id and deleted again to the same values.
     */
    static JsonArray encode(List<Record> playlists) {
        JsonArray array = new JsonArray();
        for (Record record : playlists) {
            JsonObject object = new JsonObject();
            object.addProperty("id", record.id);
            object.addProperty("deleted", record.deleted);
            if (!record.deleted) {
                for (Map.Entry<String, JsonElement> field
                        : JSON.toJsonTree(record).getAsJsonObject().entrySet()) {
                    object.add(field.getKey(), field.getValue());
                }
            }
            array.add(object);
        }
        return array;
    }

    /**
     * Checks the whole list: at most 250 records including tombstones, at most 100 live ones, and
     * unique ids of 1 to 128 letters, digits, '_' or '-'. The 36-character UUID strings plan()
     * mints pass this check.
     */
    private static Map<String, Record> records(List<Record> source) {
        if (source == null || source.size() > 250) {
            throw new IllegalArgumentException("Shared playlists are invalid or full.");
        }
        Map<String, Record> records = new LinkedHashMap<>();
        int active = 0;
        for (Record record : source) {
            if (record == null || record.id == null || !record.id.matches("[A-Za-z0-9_-]{1,128}")
                    || records.put(record.id, record) != null) {
                throw new IllegalArgumentException("Invalid shared playlist identity.");
            }
            // Tombstones count toward the 250 limit but their settings are not checked.
            if (record.deleted) continue;
            PlayerModels.Playlist playlist = record.local(record.id);
            if (++active > 100 || !valid(playlist)) {
                throw new IllegalArgumentException("Invalid shared connection settings.");
            }
        }
        return records;
    }

    /**
     * epgUrl may be empty, but otherwise must be http or https. The offset is widened to long
     * before Math.abs, because Math.abs(Integer.MIN_VALUE) stays negative and would slip under the
     * 1440 bound.
     */
    private static boolean valid(PlayerModels.Playlist playlist) {
        return playlist.name != null && playlist.name.length() <= 512
                && Arrays.asList("m3u", "xtream", "stalker").contains(playlist.kind)
                && shareable(playlist) && playlist.url.length() <= 16384
                && playlist.username != null && playlist.username.length() <= 1024
                && playlist.password != null && playlist.password.length() <= 1024
                && playlist.mac != null && playlist.mac.length() <= 64
                && playlist.epgUrl != null && playlist.epgUrl.length() <= 16384
                && (playlist.epgUrl.isEmpty() || playlist.epgUrl.startsWith("https://")
                || playlist.epgUrl.startsWith("http://"))
                && GuideScope.valid(playlist.guideRegions)
                && Math.abs((long) playlist.epgOffsetMinutes) <= 1440;
    }

    /**
     * Accepts the same or a newer revision for the same account. Anything else, or a damaged
     * index, aborts with IllegalArgumentException before any pairing.
     */
    static Plan plan(Index previous, List<PlayerModels.Playlist> current, Document latest) {
        if (previous == null || previous.links == null || previous.accountId == null
                || !previous.accountId.equals(latest.accountId)
                || latest.revision < previous.revision || latest.revision < 0) {
            throw new IllegalArgumentException(
                    "Shared account identity or revision changed unexpectedly.");
        }
        Map<String, Record> remote = records(latest.playlists);
        // Starts from the shared records unchanged, so records nobody touched are published as
        // they are.
        Map<String, Record> desired = new LinkedHashMap<>(remote);
        Index pending = copyIndex(previous);
        Map<String, PlayerModels.Playlist> locals = new LinkedHashMap<>();
        Map<String, PlayerModels.Playlist> after = new LinkedHashMap<>();
        // after starts as every local playlist in order. Later steps remove, replace or append
        // entries.
        for (PlayerModels.Playlist playlist : copyLocal(current)) {
            if (locals.put(playlist.id, playlist) != null) {
                throw new IllegalArgumentException("Duplicate local playlist identity.");
            }
            after.put(playlist.id, playlist);
        }
        // claimed collects shared ids already taken, so no two links can end up on one shared
        // record.
        Set<String> claimed = new HashSet<>();
        for (Map.Entry<String, Link> entry : pending.links.entrySet()) {
            Link link = entry.getValue();
            if (link == null || !entry.getKey().equals(link.localId)
                    || link.sharedId == null || !claimed.add(link.sharedId)) {
                throw new IllegalArgumentException("Saved playlist index is damaged.");
            }
        }

        // Link each shareable playlist without a live link to the first unclaimed
        // remote record with the same configuration, or to a new shared id.
        for (PlayerModels.Playlist playlist : locals.values()) {
            // Non-shareable playlists get no new link. A shareable one with bad settings aborts
            // the whole plan.
            if (!shareable(playlist)) continue;
            if (!valid(playlist)) {
                throw new IllegalArgumentException("A connection cannot be shared. Check its settings.");
            }
            Link link = pending.links.get(playlist.id);
            // A link whose baseline is a tombstone is replaced by a fresh one. The old shared id
            // stays claimed, so it cannot be matched again.
            if (link != null && (link.baseline == null || !link.baseline.deleted)) continue;
            Record match = null;
            for (Record record : remote.values()) {
                if (record.deleted || claimed.contains(record.id)
                        || !same(playlist, record.local(playlist.id))) continue;
                match = record;
                break;
            }
            Link created = new Link();
            created.localId = playlist.id;
            created.sharedId = match == null ? UUID.randomUUID().toString() : match.id;
            // True only when no shared record matched, so the last loop can turn a later local
            // removal into a tombstone even without a baseline.
            created.localOrigin = match == null;
            pending.links.put(playlist.id, created);
            claimed.add(created.sharedId);
        }
        // Each live shared record still unpaired gets a link with a random local id, no baseline
        // and localOrigin false. The last loop turns it into a new local playlist.
        for (Record record : remote.values()) {
            if (!record.deleted && !claimed.contains(record.id)) {
                Link created = new Link();
                created.sharedId = record.id;
                created.localId = UUID.randomUUID().toString();
                pending.links.put(created.localId, created);
                claimed.add(record.id);
            }
        }

        // Decides each pair in order: shared tombstone, live local playlist, local deletion,
        // shared-only record, then nothing left.
        for (Iterator<Link> iterator = pending.links.values().iterator(); iterator.hasNext(); ) {
            Link link = iterator.next();
            PlayerModels.Playlist playlist = locals.get(link.localId);
            Record remoteRecord = remote.get(link.sharedId);
            Record baseline = link.baseline;
            // A record acknowledged as live must still appear in the document, at least as a
            // tombstone. Its absence aborts rather than guessing a deletion.
            if (baseline != null && !baseline.deleted && remoteRecord == null) {
                throw new IllegalArgumentException(
                        "Shared playlist history is incomplete. Local data was retained.");
            }
            // A shared deletion removes a shareable local copy. The link is kept, so the tombstone
            // stays paired.
            if (remoteRecord != null && remoteRecord.deleted) {
                if (playlist != null && shareable(playlist)) after.remove(playlist.id);
                continue;
            }
            if (playlist != null && shareable(playlist)) {
                Record candidate = baseline == null || baseline.deleted || !same(playlist, baseline.local(playlist.id))
                        ? Record.from(playlist, link.sharedId)
                        : remoteRecord;
                if (candidate == null) {
                    throw new IllegalArgumentException("Shared connection could not be merged.");
                }
                desired.put(link.sharedId, candidate);
                // Adopts the shared change locally under the local id, so a shared edit shows up
                // on this side.
                if (!same(playlist, candidate.local(playlist.id))) {
                    after.put(playlist.id, candidate.local(playlist.id));
                }
                continue;
            }
            // The local playlist was deleted or made non-shareable. The pair was published before,
            // or its shared id was minted here, so a tombstone is published.
            if ((baseline != null && !baseline.deleted) || (baseline == null && link.localOrigin)) {
                desired.put(link.sharedId, Record.deleted(link.sharedId));
                continue;
            }
            // Covers the links created for unpaired shared records: the record becomes a local
            // playlist under the link's random id.
            if (remoteRecord != null && !remoteRecord.deleted) {
                after.put(link.localId, remoteRecord.local(link.localId));
                continue;
            }
            // Neither side holds the pair any more, so the link is dropped.
            if (remoteRecord == null) iterator.remove();
        }

        List<Record> desiredList = new ArrayList<>(desired.values());
        // Revalidated because local additions can break the limits. For example, 100 live shared
        // records plus one new local connection throws here.
        records(desiredList);
        Plan plan = new Plan();
        plan.pending = pending;
        plan.localBefore = copyLocal(current);
        // Keeps local order, with playlists taken from the shared side appended in link order.
        plan.localAfter = new ArrayList<>(after.values());
        plan.desired = copyRecords(desiredList);
        // Compares canonical forms in order, so a reordering alone also requires a write.
        plan.writeRequired = !encode(latest.playlists).equals(encode(desiredList));
        return plan;
    }
}
