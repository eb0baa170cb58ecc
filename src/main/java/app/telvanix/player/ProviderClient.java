/*
 * Fetches channel catalogues, series episodes, VOD details and short programme listings from two
 * kinds of provider APIs, and turns their JSON into PlayerModels objects. fetch validates the
 * playlist, requires a worker thread and reports progress, then dispatches on playlist.kind. The
 * xtream path authenticates and then streams each kind's array item by item. The stalker path
 * opens a Portal session (handshake, then profile) and reads genres, one live list and paged VOD
 * and series lists. Every network read goes through openTimed, which follows redirects itself,
 * caps response size, decompresses gzip and enforces a total deadline on the returned stream.
 * Catalogues are deduplicated by channel id before progress.liveReady and before they are
 * returned.
 */
package app.telvanix.player;

import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Objects;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class ProviderClient
{
    /**
     * One or more ASCII digits; xtream items and episodes whose id fails this are skipped, so ids
     * placed unencoded into stream URLs are digits only.
     */
    private static final Pattern STREAM_ID = Pattern.compile("[0-9]+");
    /**
     * One to eight letters or digits; any other container extension is replaced by "mp4" in
     * extension().
     */
    private static final Pattern EXTENSION = Pattern.compile("[A-Za-z0-9]{1,8}");
    /**
     * 32 MiB (33,554,432 bytes), checked against the declared Content-Length and again on the
     * decoded stream.
     */
    private static final int MAX_RESPONSE = 32 * 1024 * 1024;

    /**
     * Mutable fetch result: channels gathered across kinds, the kinds whose list call succeeded,
     * and a guide URL that stays empty unless a fetch path sets it.
     */
    public static final class Catalogue
    {
        public final List<PlayerModels.Channel> channels =
            new ArrayList<>();
        public final Set<String> completeKinds = new HashSet<>();
        public String epgUrl = "";
    }

    public Catalogue fetch (PlayerModels.Playlist playlist)
        throws IOException
    {
        // Delegates with PlaylistRefresh.Progress.NONE as the progress sink.
        return fetch(playlist, PlaylistRefresh.Progress.NONE);
    }

    public Catalogue fetch (final PlayerModels.Playlist playlist,
                            final PlaylistRefresh.Progress progress)
        throws IOException
    {
        // Validation problems are rethrown as IOException with the original kept as cause, so
        // callers handle one exception type; this happens before the thread check.
        try
        {
            PlaylistSetup.validateConnection(playlist);
        }
        catch (PlaylistSetup.Problem problem)
        {
            throw new IOException(problem.getMessage(), problem);
        }

        workerOnly();
        progress.step(PlaylistRefresh.Step.CONNECTING);

        // The kind comparison is exact and case-sensitive; any other value ends in the
        // unsupported-type error.
        if (playlist.kind.equals("xtream"))
            return xtream(playlist, progress);

        if (playlist.kind.equals("stalker"))
            return stalker(playlist, progress);

        throw new IOException("Unsupported provider type");
    }

    private Catalogue xtream (final PlayerModels.Playlist playlist,
                              final PlaylistRefresh.Progress progress)
        throws IOException
    {
        // An empty action and query produce player_api.php with only the credentials, which the
        // provider answers with account and server info.
        JsonObject authentication = object(xtreamCall(playlist, "", ""));
        // auth is read with str, so the string "1" and the number 1 both pass; a missing or
        // non-object user_info fails.
        if (!authentication.has("user_info") ||
            !authentication.get("user_info").isJsonObject() ||
            !str(authentication.getAsJsonObject("user_info"), "auth")
                    .equals("1"))
        {
            throw new IOException("Provider authentication failed");
        }

        String status = str(authentication.getAsJsonObject("user_info"),
                            "status");
        // An empty status is accepted; any other value except "Active" (any case) rejects the
        // account.
        if (!status.isEmpty() && !status.equalsIgnoreCase("Active"))
            throw new IOException("Provider account is not active");

        // The server time zone falls back to "UTC" when server_info is absent and when
        // PlaylistParser.validTimezone rejects the value.
        String timezone = authentication.has("server_info") &&
            authentication.get("server_info").isJsonObject()
                ? str(authentication.getAsJsonObject("server_info"),
                      "timezone")
                : "UTC";
        if (!PlaylistParser.validTimezone(timezone))
            timezone = "UTC";

        // A missing format list leaves both flags false. Examples: ["m3u8"] gives "m3u8",
        // ["ts","m3u8"] gives "ts", an empty list gives "ts".
        boolean ts = false;
        boolean hls = false;
        for (JsonElement format : array(authentication.getAsJsonObject(
                "user_info").get("allowed_output_formats")))
        {
            if (format.getAsString().equals("ts"))
                ts = true;
            if (format.getAsString().equals("m3u8"))
                hls = true;
        }
        final String liveExtension = ts || !hls ? "ts" : "m3u8";

        Catalogue catalogue = new Catalogue();
        // The guide URL uses the same normalised base and encoded credentials as the API, pointing
        // at xmltv.php.
        catalogue.epgUrl = defaultXtreamGuide(playlist);
        // Live is fetched first so progress.liveReady can deliver live channels before films and
        // series are read.
        for (final String kind : Arrays.asList("live", "vod", "series"))
        {
            progress.step(kind.equals("live") ? PlaylistRefresh.Step.LIVE :
                kind.equals("vod") ? PlaylistRefresh.Step.FILMS :
                PlaylistRefresh.Step.SERIES);
            String action = kind.equals("live")
                ? "get_live_streams"
                : kind.equals("vod") ? "get_vod_streams" : "get_series";
            // Category names are fetched per kind before the stream list; a failed lookup only
            // leaves the map empty.
            Map<String, String> categories = categories(playlist, kind);
            // timezone is reassigned above, so the lambda needs this final copy.
            final String catchupTimezone = timezone;
            // Items are handed over one by one while the response is still being read; the lambda
            // may throw IOException through CatalogueEntry, which ends the whole fetch.
            streamXtream(playlist, action, item ->
            {
                String providerId = str(item,
                    kind.equals("series") ? "series_id" : "stream_id");
                if (!STREAM_ID.matcher(providerId).matches())
                    return;

                PlayerModels.Channel channel = new PlayerModels.Channel();
                channel.playlistId = playlist.id;
                channel.kind = kind;
                channel.providerId = providerId;
                // The id is derived from the playlist id, kind and provider id through
                // PlaylistParser.stableId.
                channel.id = PlaylistParser.stableId(playlist.id, kind,
                                                     providerId);
                channel.title = str(item, "name");
                // Unknown or missing category ids fall back to a per-kind default group name.
                channel.group = categories.getOrDefault(
                    str(item, "category_id"),
                    kind.equals("live") ? "Live TV"
                        : kind.equals("vod") ? "Movies" : "Series");
                channel.logo = str(item,
                    kind.equals("series") ? "cover" : "stream_icon");
                channel.epgId = str(item, "epg_channel_id");
                channel.description = str(item, "plot");
                // integer() returns 0 when the field is missing or PlaylistParser.integer cannot
                // parse it.
                channel.catchupDays = integer(item, "tv_archive_duration", 0);
                channel.catchupTimezone = catchupTimezone;
                // Catch-up is only marked when tv_archive parses to a positive number.
                channel.catchupType = integer(item, "tv_archive", 0) > 0
                    ? "xtream" : "";
                // Series entries get no URL; their playable items come from episodes().
                if (!kind.equals("series"))
                    channel.url = streamUrl(playlist, kind, providerId,
                        kind.equals("live") ? liveExtension : extension(item));

                catalogue.channels.add(channel);
                // The count is cumulative over all kinds and checked after adding, so the
                // 100,001st channel raises the error.
                if (catalogue.channels.size() > 100000)
                    throw new IOException("Provider catalogue is too large");
            });
            // A kind is recorded as complete only after its whole array parsed without error.
            catalogue.completeKinds.add(kind);
            if (kind.equals("live"))
            {
                // Duplicates are removed before a copy of the list is handed out, so later
                // additions do not change what progress received.
                normalise(catalogue);
                progress.liveReady(
                    new ArrayList<>(catalogue.channels));
            }
        }

        if (catalogue.channels.isEmpty())
            throw new IOException("Provider returned no streams");

        // Removes duplicates among the film and series entries added after the live pass.
        normalise(catalogue);
        return catalogue;
    }

    private Map<String, String> categories (PlayerModels.Playlist playlist,
                                            String kind)
    {
        Map<String, String> result = new HashMap<>();
        try
        {
            // requiredArray throws for a non-array reply, which the catch below turns into an
            // empty map; a repeated category id keeps the last name.
            for (JsonElement element : requiredArray(xtreamCall(playlist,
                    "get_" + kind + "_categories", "")))
            {
                if (!element.isJsonObject()) continue;
                JsonObject category = element.getAsJsonObject();
                result.put(str(category, "category_id"),
                           str(category, "category_name"));
            }
        }
        catch (IOException ignored)
        {
            // A failed category call is not a failed provider fetch;
            // streams fall back to the default groups.
        }
        return result;
    }

    public List<PlayerModels.Channel> episodes (
        PlayerModels.Playlist playlist, PlayerModels.Channel series)
        throws IOException
    {
        workerOnly();
        // Non-series items yield an empty immutable list rather than an error.
        if (!series.kind.equals("series"))
            return Collections.emptyList();

        if (playlist.kind.equals("stalker"))
            return stalkerEpisodes(playlist, series);

        if (!playlist.kind.equals("xtream"))
            throw new IOException("This playlist has no series episode API");

        // The reply's "episodes" object is keyed by season, each value being an array of episode
        // objects.
        JsonObject response = object(xtreamCall(playlist,
            "get_series_info", "&series_id=" + encode(series.providerId)));
        if (!response.has("episodes") ||
            !response.get("episodes").isJsonObject())
        {
            throw new IOException("Provider returned no series episodes");
        }

        List<PlayerModels.Channel> result = new ArrayList<>();
        for (Map.Entry<String, JsonElement> season : response
                .getAsJsonObject("episodes").entrySet())
        {
            // A season whose value is not an array contributes nothing, because array() returns an
            // empty array.
            for (JsonElement element : array(season.getValue()))
            {
                if (!element.isJsonObject()) continue;
                JsonObject item = element.getAsJsonObject();
                String episodeId = str(item, "id");
                if (!STREAM_ID.matcher(episodeId).matches()) continue;
                PlayerModels.Channel episode = new PlayerModels.Channel();
                episode.playlistId = playlist.id;
                episode.kind = "episode";
                episode.providerId = episodeId;
                episode.id = PlaylistParser.stableId(playlist.id,
                                                     "episode", episodeId);
                episode.title = str(item, "title");
                // Example: series "Show" and season key "2" give the group "Show / Season 2".
                episode.group = series.title + " / Season " + season.getKey();
                // Episodes use the "series" path segment with their own id and container
                // extension.
                episode.url = streamUrl(playlist, "series", episodeId,
                                        extension(item));
                // A missing info block becomes an empty object, so the lookups below yield "".
                JsonObject info = item.has("info") &&
                    item.get("info").isJsonObject()
                        ? item.getAsJsonObject("info") : new JsonObject();
                episode.description = str(info, "plot");
                episode.logo = str(info, "movie_image");
                if (episode.logo.isEmpty()) episode.logo = series.logo;
                // Untitled episodes become "Episode " plus episode_num, for example "Episode 3",
                // or just "Episode " when that field is absent too.
                if (episode.title.isEmpty())
                    episode.title = "Episode " + str(item, "episode_num");
                result.add(episode);
                if (result.size() > 20000)
                    throw new IOException("Series is too large");
            }
        }
        // Deduplicated by id; a repeated id keeps its first position with the later entry.
        return uniqueChannels(result);
    }

    public PlayerModels.VodDetails details (
        PlayerModels.Playlist playlist, PlayerModels.Channel channel)
        throws IOException
    {
        workerOnly();
        // Non-xtream playlists, other kinds and playlists without a URL get details built only
        // from the channel's own fields.
        if (!playlist.kind.equals("xtream") ||
            (!channel.kind.equals("vod") && !channel.kind.equals("series")) ||
            playlist.url.isEmpty())
            return parseDetails(channel, new JsonObject());

        // The id must be all digits before it is sent as vod_id or series_id.
        if (!channel.providerId.matches("\\d+"))
        {
            throw new IOException(
                "This item has no valid provider metadata ID");
        }
        String action = channel.kind.equals("series")
            ? "get_series_info" : "get_vod_info";
        String identifier = channel.kind.equals("series")
            ? "series_id" : "vod_id";
        return parseDetails(channel, object(xtreamCall(
            playlist, action, "&" + identifier + "=" +
                encode(channel.providerId))));
    }

    /**
     * Fills details from the reply's "info" object first and "movie_data" second, falling back to
     * the channel's own title, description and logo.
     */
    static PlayerModels.VodDetails parseDetails (
        PlayerModels.Channel channel, JsonObject response)
    {
        JsonObject info = nestedObject(response, "info");
        JsonObject movie = nestedObject(response, "movie_data");
        PlayerModels.VodDetails details = new PlayerModels.VodDetails();
        details.title = metadata(info, movie, channel.title, "name");
        details.plot = metadata(info, movie, channel.description, "plot");
        // Looks for movie_image, then cover, in info, then the same two in movie_data, then uses
        // the channel logo.
        details.poster = metadata(info, movie, channel.logo,
                                  "movie_image", "cover");
        details.genre = metadata(info, movie, "", "genre");
        details.duration = metadata(info, movie, "", "duration");
        details.rating = metadata(info, movie, "", "rating");
        details.cast = metadata(info, movie, "", "cast");
        details.director = metadata(info, movie, "", "director");
        details.trailer = metadata(info, movie, "", "youtube_trailer");
        details.year = metadata(info, movie, "", "year");
        // Without a year field the year is taken from a release date: "2019-05-01" or "2019" gives
        // "2019"; "0000-00-00" and "05/01/2019" give no year.
        if (details.year.isEmpty())
        {
            String releaseDate = metadata(info, movie, "",
                "releaseDate", "releasedate");
            if (releaseDate.matches("\\d{4}(?:[-/].*)?") &&
                !releaseDate.startsWith("0000"))
                details.year = releaseDate.substring(0, 4);
        }
        return details;
    }

    /**
     * Any missing or non-object value yields a fresh empty object, so later lookups need no null
     * checks.
     */
    private static JsonObject nestedObject (JsonObject root, String key)
    {
        JsonElement value = root.get(key);
        if (value == null || !value.isJsonObject())
            return new JsonObject();
        return value.getAsJsonObject();
    }

    /**
     * Returns the first usable value, trying every key in info before any key in movie; booleans,
     * non-primitives, blank text and "null" in any case are skipped, and numbers become their
     * text.
     */
    private static String metadata (JsonObject info, JsonObject movie,
                                    String fallback, String... keys)
    {
        for (JsonObject source : Arrays.asList(info, movie))
        {
            for (String key : keys)
            {
                JsonElement value = source.get(key);
                if (value == null || !value.isJsonPrimitive() ||
                    value.getAsJsonPrimitive().isBoolean())
                    continue;

                String result = value.getAsString().trim();
                if (!result.isEmpty() &&
                    !result.equalsIgnoreCase("null"))
                    return result;
            }
        }
        // A null fallback is turned into "" so detail fields are never null from here.
        return fallback == null ? "" : fallback;
    }

    public List<PlayerModels.Programme> shortEpg (
        PlayerModels.Playlist playlist, PlayerModels.Channel stream)
        throws IOException
    {
        workerOnly();
        // Only xtream playlists have this API; others get an empty list, not an error.
        if (!playlist.kind.equals("xtream")) return Collections.emptyList();
        JsonObject response = object(xtreamCall(playlist, "get_short_epg",
            "&stream_id=" + encode(stream.providerId) + "&limit=20"));
        List<PlayerModels.Programme> result = new ArrayList<>();
        for (JsonElement element : array(response.get("epg_listings")))
        {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            // Missing or non-numeric timestamps read as 0; stop_timestamp is preferred and
            // end_timestamp used only when it yields 0.
            long start = longValue(item, "start_timestamp", 0);
            long end = longValue(item, "stop_timestamp", 0);
            if (end == 0) end = longValue(item, "end_timestamp", 0);
            // Entries without a positive start, or ending at or before their start, are dropped.
            if (start <= 0 || end <= start) continue;

            PlayerModels.Programme programme =
                new PlayerModels.Programme();
            programme.channelId = stream.id;
            // Seconds become milliseconds plus the playlist offset: start 1000 with offset 30
            // gives 1,000,000 + 1,800,000 = 2,800,000 ms.
            programme.start = start * 1000L +
                playlist.epgOffsetMinutes * 60_000L;
            programme.end = end * 1000L +
                playlist.epgOffsetMinutes * 60_000L;
            // Title and description go through decodeText, which keeps the raw text when Base64
            // decoding fails.
            programme.title = decodeText(str(item, "title"));
            programme.description = decodeText(str(item, "description"));
            result.add(programme);
        }
        return result;
    }

    private JsonElement xtreamCall (PlayerModels.Playlist playlist,
                                    String action, String query)
        throws IOException
    {
        // Xtream calls send no extra headers and parse the whole reply as one JSON tree.
        return json(xtreamUrl(playlist, action, query), Collections.emptyMap());
    }

    private static String xtreamUrl (PlayerModels.Playlist playlist,
                                     String action, String query)
        throws IOException
    {
        // The query argument is appended raw, so callers pass a leading "&" and encode their own
        // values; action is appended unencoded.
        String result = base(playlist.url) + "/player_api.php?username=" +
            encode(playlist.username) + "&password=" +
            encode(playlist.password);
        if (!action.isEmpty()) result += "&action=" + action;
        return result + query;
    }

    private static void streamXtream (
        PlayerModels.Playlist playlist, String action,
        CatalogueEntry entry)
        throws IOException
    {
        // The body is read as UTF-8 and parsed incrementally rather than loaded into one tree; the
        // reader is closed whether parsing succeeds or not.
        try (Reader reader = new InputStreamReader(
                open(xtreamUrl(playlist, action, ""),
                     Collections.emptyMap()), StandardCharsets.UTF_8))
        {
            readCatalogue(reader, entry);
        }
    }

    /**
     * Requires a top-level array, skips elements that are not objects, passes each object to
     * entry, and rejects anything after the closing bracket.
     */
    static void readCatalogue (Reader reader, CatalogueEntry entry)
        throws IOException
    {
        try
        {
            JsonReader json = new JsonReader(reader);
            if (json.peek() != JsonToken.BEGIN_ARRAY)
                throw new IOException("Provider returned an invalid catalogue");
            json.beginArray();
            while (json.hasNext())
            {
                if (json.peek() != JsonToken.BEGIN_OBJECT)
                {
                    json.skipValue();
                    continue;
                }
                // Only one element is held as a tree at a time, which keeps memory bounded by the
                // largest item rather than the whole list.
                entry.accept(JsonParser.parseReader(json).getAsJsonObject());
            }
            json.endArray();
            if (json.peek() != JsonToken.END_DOCUMENT)
            {
                throw new IOException(
                    "Provider catalogue contains trailing content");
            }
        }
        catch (JsonParseException | IllegalStateException exception)
        {
            // Gson's unchecked parse errors are turned into IOException so callers see one failure
            // type.
            throw new IOException("Provider returned invalid catalogue JSON",
                                  exception);
        }
    }

    private Catalogue stalker (final PlayerModels.Playlist playlist,
                               final PlaylistRefresh.Progress progress)
        throws IOException
    {
        // One Portal session, and so one token, serves every call of this fetch.
        Portal portal = new Portal(playlist);
        Catalogue catalogue = new Catalogue();
        catalogue.epgUrl = playlist.epgUrl;

        progress.step(PlaylistRefresh.Step.LIVE);
        Map<String, String> genres = portal.genres("itv");
        // Live channels come from a single call; the size limit is checked on the whole array
        // before any channel is built.
        JsonArray streams = dataArray(portal.call("itv",
            "get_all_channels", ""));
        // Live counts as complete as soon as that call returns a usable array.
        catalogue.completeKinds.add("live");
        if (streams.size() > 100000)
            throw new IOException("Portal catalogue is too large");
        for (JsonElement element : streams)
        {
            if (!element.isJsonObject()) continue;
            catalogue.channels.add(stalkerChannel(playlist,
                element.getAsJsonObject(), "live", genres));
        }
        normalise(catalogue);
        progress.liveReady(new ArrayList<>(catalogue.channels));

        for (String kind : Arrays.asList("vod", "series"))
        {
            progress.step(kind.equals("vod") ? PlaylistRefresh.Step.FILMS
                : PlaylistRefresh.Step.SERIES);
            Map<String, String> categories = portal.genres(kind);
            // Per kind: seen drops items already taken from earlier pages, total stays -1 until
            // the portal reports a count, and page is declared outside the loop so exhaustion can
            // be detected.
            Set<String> seen = new HashSet<>();
            int total = -1;
            int fetched = 0;
            int page = 1;
            for (; page <= 1000; page++)
            {
                JsonElement response;
                JsonArray data;
                try
                {
                    response = portal.call(kind, "get_ordered_list",
                        "&category=*&sortby=added&p=" + page);
                    data = dataArray(response);
                }
                catch (IOException exception)
                {
                    // A failure on the first page is taken as the portal lacking that kind, which
                    // is then skipped and not marked complete; later failures abort the fetch.
                    if (page == 1) break;
                    throw exception;
                }
                // Any successful page marks the kind as complete, even one that turns out to be
                // empty.
                catalogue.completeKinds.add(kind);
                if (response.isJsonObject())
                {
                    total = integer(response.getAsJsonObject(),
                                    "total_items", -1);
                }
                if (data.isEmpty()) break;

                int accepted = 0;
                for (JsonElement element : data)
                {
                    if (!element.isJsonObject()) continue;
                    PlayerModels.Channel channel = stalkerChannel(playlist,
                        element.getAsJsonObject(), kind, categories);
                    if (!seen.add(channel.id)) continue;
                    catalogue.channels.add(channel);
                    accepted++;
                    if (catalogue.channels.size() > 100000)
                        throw new IOException("Portal catalogue is too large");
                }
                fetched += data.size();
                // Only page on while the portal reports a total not yet reached.
                if (accepted == 0 || total < 0 || fetched >= total)
                    break;
            }
            // Only reached when all 1000 pages ran without a break.
            if (page > 1000)
                throw new IOException("Portal pagination limit exceeded");
        }

        if (catalogue.channels.isEmpty())
            throw new IOException("Portal returned no channels");
        normalise(catalogue);
        return catalogue;
    }

    /**
     * Builds a channel from a portal item using fallback fields: name then title, cmd then cmd_1,
     * logo then screenshot_uri, xmltv_id then epg_id, and the genre id, then category id, then a
     * per-kind default group.
     */
    private static PlayerModels.Channel stalkerChannel (
        PlayerModels.Playlist playlist, JsonObject item, String kind,
        Map<String, String> categories)
    {
        PlayerModels.Channel channel = new PlayerModels.Channel();
        channel.playlistId = playlist.id;
        channel.kind = kind;
        channel.providerId = str(item, "id");
        channel.title = str(item, "name");
        if (channel.title.isEmpty()) channel.title = str(item, "title");
        String command = str(item, "cmd");
        if (command.isEmpty()) command = str(item, "cmd_1");
        channel.url = command;
        channel.logo = str(item, "logo");
        if (channel.logo.isEmpty())
            channel.logo = str(item, "screenshot_uri");
        channel.epgId = str(item, "xmltv_id");
        if (channel.epgId.isEmpty()) channel.epgId = str(item, "epg_id");
        channel.group = categories.getOrDefault(str(item, "tv_genre_id"),
            categories.getOrDefault(str(item, "category_id"),
            kind.equals("live") ? "Live TV"
                : kind.equals("vod") ? "Movies" : "Series"));
        channel.description = str(item, "description");
        channel.catchupDays = integer(item, "tv_archive_duration", 0);
        channel.catchupType = integer(item, "tv_archive", 0) > 0
            ? "stalker" : "";
        // Items without an id get one from their command and title joined by a newline, so such
        // items can only collide when both match.
        channel.id = PlaylistParser.stableId(playlist.id, kind,
            channel.providerId.isEmpty()
                ? command + "\n" + channel.title : channel.providerId);
        return channel;
    }

    private List<PlayerModels.Channel> stalkerEpisodes (
        PlayerModels.Playlist playlist, PlayerModels.Channel series)
        throws IOException
    {
        // Reads only page 1 with season_id=0; each returned object is a season with a "series"
        // array of episode numbers or episode objects.
        JsonArray seasons = dataArray(new Portal(playlist).call("series",
            "get_ordered_list", "&movie_id=" +
            encode(series.providerId) + "&season_id=0&p=1"));
        List<PlayerModels.Channel> result = new ArrayList<>();
        for (JsonElement element : seasons)
        {
            if (!element.isJsonObject()) continue;
            JsonObject season = element.getAsJsonObject();
            JsonElement items = season.get("series");
            if (items == null || !items.isJsonArray()) continue;
            String seasonId = str(season, "id");
            for (JsonElement episodeValue : items.getAsJsonArray())
            {
                // Plain values are used as the number; anything else must be an object with an id,
                // or object() fails the whole call.
                String number = episodeValue.isJsonPrimitive()
                    ? episodeValue.getAsString()
                    : str(object(episodeValue), "id");
                PlayerModels.Channel episode =
                    new PlayerModels.Channel();
                episode.playlistId = playlist.id;
                episode.kind = "episode";
                JsonObject reference = new JsonObject();
                reference.addProperty("movie", series.providerId);
                reference.addProperty("season", seasonId);
                reference.addProperty("episode", number);
                // The reference is stored as JSON text such as
                // {"movie":"12","season":"3","episode":"4"}, which resolve recognises by its
                // leading brace and parses back.
                episode.providerId = reference.toString();
                // Every episode of a season shares the season's command; the episode is told apart
                // by the reference sent in create_link.
                episode.url = str(season, "cmd");
                episode.id = PlaylistParser.stableId(playlist.id, "episode",
                                                     episode.providerId);
                episode.title = "Episode " + number;
                episode.group = series.title + " / " + str(season, "name");
                episode.logo = series.logo;
                result.add(episode);
                if (result.size() > 20000)
                    throw new IOException("Series is too large");
            }
        }
        // Seasons that exist but carry no usable series arrays end in this error rather than an
        // empty list.
        if (result.isEmpty())
        {
            throw new IOException(
                "This portal's series episode format is unsupported");
        }
        return uniqueChannels(result);
    }

    /**
     * Prepares a channel for playback: xtream films get their URL rebuilt from the playlist's
     * current base and credentials, and portal items get a fresh link from create_link.
     */
    public PlayerModels.Channel resolve (PlayerModels.Playlist playlist,
                                         PlayerModels.Channel channel)
        throws IOException
    {
        workerOnly();
        if ("xtream".equals(playlist.kind) && "vod".equals(channel.kind) &&
            channel.providerId.matches("\\d+") && !channel.url.isEmpty() &&
            !playlist.url.isEmpty() && !playlist.username.isEmpty() &&
            !playlist.password.isEmpty())
        {
            // Example: a URL ending "/42.mkv" with provider id 42 gives the file "42.mkv", prefix
            // "42." and extension "mkv"; the rebuild also requires the channel id to match this
            // playlist's stable id.
            String file = channel.url.substring(
                channel.url.lastIndexOf('/') + 1);
            String prefix = channel.providerId + ".";
            if (file.startsWith(prefix) &&
                file.substring(prefix.length()).matches("[A-Za-z0-9]{1,8}") &&
                channel.id.equals(PlaylistParser.stableId(
                    playlist.id, "vod", channel.providerId)))
            {
                // This writes to the caller's channel object rather than a copy.
                channel.url = streamUrl(playlist, "vod",
                    channel.providerId,
                    file.substring(prefix.length()));
            }
        }

        if (!playlist.kind.equals("stalker")) return channel;

        // Each resolve opens a new portal session, handshake and profile included.
        Portal portal = new Portal(playlist);
        // live maps to "itv" and episode to "vod"; other kinds are sent as they are.
        String type = channel.kind.equals("live")
            ? "itv" : channel.kind.equals("episode")
                ? "vod" : channel.kind;
        String query = "&cmd=" + encode(channel.url) +
            "&disable_ad=0&download=0&forced_storage=undefined";
        // Only episodes carrying a JSON reference get the series, movie and season parameters.
        if (channel.kind.equals("episode") &&
            channel.providerId.startsWith("{"))
        {
            JsonObject reference = object(
                JsonParser.parseString(channel.providerId));
            query += "&series=" +
                encode(str(reference, "episode")) + "&movie_id=" +
                encode(str(reference, "movie")) + "&season_id=" +
                encode(str(reference, "season"));
        }
        JsonObject created = object(portal.call(type, "create_link", query));
        String command = str(created, "cmd");
        if (command.isEmpty())
            throw new IOException("Portal did not create a playable link");
        // A leading "ffmpeg", "ffrt" or "auto" word and its spaces are removed, so "ffmpeg <url>"
        // becomes "<url>".
        command = command.trim()
            .replaceFirst("^(?:ffmpeg|ffrt|auto)\\s+", "");
        if (!PlaylistParser.playableUrl(command))
            throw new IOException("Portal returned an unsupported playback command");

        // A Gson round trip copies the channel, so adding the URL and portal headers does not
        // change the caller's object.
        PlayerModels.Channel resolved = new Gson()
            .fromJson(new Gson().toJson(channel),
                      PlayerModels.Channel.class);
        resolved.url = command;
        // The session's cookie, user agents and token travel with the stream so playback uses the
        // same session.
        resolved.headers.putAll(portal.headers);
        return resolved;
    }

    /**
     * One authenticated portal session: the constructor builds the endpoint and headers, performs
     * the handshake and profile request, and every later call sends the same headers.
     */
    private static final class Portal
    {
        final String endpoint;
        final Map<String, String> headers = new LinkedHashMap<>();

        Portal (PlayerModels.Playlist playlist) throws IOException
        {
            // Trims, drops trailing slashes and a final "/c", then appends "/portal.php" unless
            // the path already ends in ".php"; for example "/path/c/" becomes "/path/portal.php".
            String value = playlist.url.trim().replaceAll("/+$", "");
            if (value.endsWith("/c")) value = value.substring(0,
                                                              value.length() - 2);
            endpoint = value.endsWith(".php") ? value : value + "/portal.php";

            // The MAC must be six colon-separated hex pairs in either case; it is upper-cased
            // before going into the cookie.
            if (!playlist.mac.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}"))
                throw new IOException("Enter a valid portal MAC address");
            String mac = playlist.mac.toUpperCase(Locale.ROOT);
            // The cookie carries the device's default time-zone id along with the MAC and
            // language.
            headers.put("Cookie", "mac=" + encode(mac) +
                "; stb_lang=en; timezone=" + encode(
                    TimeZone.getDefault().getID()));
            headers.put("User-Agent",
                        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 " +
                        "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: WiFi");

            // The handshake is sent with an empty token; the returned token must be non-empty and
            // free of CR and LF, since it goes into a header.
            JsonObject handshake = object(call("stb", "handshake", "&token="));
            String token = str(handshake, "token");
            if (token.isEmpty() || token.contains("\r") ||
                token.contains("\n"))
                throw new IOException("Portal handshake failed");
            headers.put("Authorization", "Bearer " + token);
            // The profile reply is not used, but a failed profile call makes the constructor
            // throw.
            call("stb", "get_profile", "&hd=1&num_banks=2&stb_type=MAG250" +
                 "&client_type=STB&image_version=218");
        }

        JsonElement call (String type, String action, String query)
            throws IOException
        {
            // "&" is used when the endpoint already has a query; type, action and query are
            // appended unencoded.
            String url = endpoint + (endpoint.contains("?") ? "&" : "?") +
                "type=" + type + "&action=" + action + query +
                "&JsHttpRequest=1-xml";
            JsonElement element = json(url, headers);
            // Replies wrapped in a "js" member are unwrapped; null, JSON null and non-string
            // primitives count as failure, while strings, arrays and objects pass.
            if (element.isJsonObject() && element.getAsJsonObject().has("js"))
                element = element.getAsJsonObject().get("js");
            if (element == null || element.isJsonNull() ||
                element.isJsonPrimitive() &&
                !element.getAsJsonPrimitive().isString())
                throw new IOException("Portal request failed");
            return element;
        }

        /**
         * Maps id to title for "itv" via get_genres and for other types via get_categories; any
         * failure yields an empty map.
         */
        Map<String, String> genres (String type)
        {
            Map<String, String> result = new HashMap<>();
            try
            {
                for (JsonElement element : dataArray(call(type,
                        type.equals("itv") ? "get_genres" : "get_categories",
                        "")))
                {
                    if (!element.isJsonObject()) continue;
                    result.put(str(element.getAsJsonObject(), "id"),
                               str(element.getAsJsonObject(), "title"));
                }
            }
            catch (IOException ignored) {}
            return result;
        }
    }

    static InputStream open (String value, Map<String, String> headers)
        throws IOException
    {
        // Provider requests: 15 s to connect, 25 s per read, 120 s in total including redirects
        // and reading the body.
        return openTimed(value, headers, 15000, 25000, 120000);
    }

    static InputStream openArtwork (String value) throws IOException
    {
        // Artwork uses shorter limits: 3 s to connect, 5 s per read, 12 s in total.
        return openTimed(value, Collections.emptyMap(), 3000, 5000, 12000);
    }

    /**
     * Carries the HTTP status of a non-2xx, non-redirect reply so callers can react to particular
     * codes.
     */
    static final class HttpFailure extends IOException
    {
        final int statusCode;

        HttpFailure (int statusCode)
        {
            super("Provider request failed (HTTP " + statusCode + ")");
            this.statusCode = statusCode;
        }
    }

    private static InputStream openTimed (String value,
                                          Map<String, String> headers,
                                          int connectMillis,
                                          int readMillis,
                                          long totalMillis)
        throws IOException
    {
        workerOnly();
        // One absolute deadline covers every redirect hop and every later read on the returned
        // stream.
        final long deadline = System.nanoTime() + totalMillis * 1_000_000L;
        URL url;
        try { url = new URL(value); }
        catch (MalformedURLException exception)
        { throw new IOException("Invalid source URL"); }

        // A copy, so removing credentials on a cross-origin redirect leaves the caller's map (such
        // as Portal.headers) untouched.
        Map<String, String> requestHeaders = new LinkedHashMap<>(headers);
        // Counting from 5 down to 0 allows six requests: the first plus at most five redirects.
        for (int remaining = 5; remaining >= 0; remaining--)
        {
            if (System.nanoTime() > deadline ||
                Thread.currentThread().isInterrupted())
            {
                throw new IOException("Provider request timed out or was cancelled");
            }
            // Checked on every hop, so a redirect to any other scheme is refused too.
            if (!url.getProtocol().equals("http") &&
                !url.getProtocol().equals("https"))
            {
                throw new IOException("Only HTTP and HTTPS sources are supported");
            }

            HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectMillis);
            connection.setReadTimeout(readMillis);
            // Redirects are followed by hand so each hop's origin and scheme can be checked.
            connection.setInstanceFollowRedirects(false);
            // Set before the caller's headers, so a User-Agent in the map replaces this one.
            connection.setRequestProperty("User-Agent", "TelvaNix/0.1");
            // Gzip is requested explicitly, so decompression is done below with GZIPInputStream
            // when the reply says gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            for (Map.Entry<String, String> header :
                requestHeaders.entrySet())
                connection.setRequestProperty(header.getKey(),
                                              header.getValue());

            int status;
            try { status = connection.getResponseCode(); }
            catch (IOException exception)
            {
                connection.disconnect();
                throw new IOException("Could not reach the provider", exception);
            }
            if (status >= 300 && status < 400)
            {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null)
                    throw new IOException("Provider redirect is missing a destination");
                // Location is resolved against the current URL, so relative redirects work.
                URL next = new URL(url, location);
                // Credentials are not forwarded to another origin.
                if (!sameOrigin(url, next))
                {
                    requestHeaders.remove("Authorization");
                    requestHeaders.remove("Cookie");
                }
                // Downgrading from https to http is refused; http to https is allowed.
                if (url.getProtocol().equals("https") &&
                    next.getProtocol().equals("http"))
                {
                    throw new IOException("Insecure provider redirect refused");
                }
                url = next;
                continue;
            }
            // Every remaining status outside 200–299, including 1xx, becomes an HttpFailure.
            if (status < 200 || status >= 300)
            {
                connection.disconnect();
                throw new HttpFailure(status);
            }
            // An unknown length (-1) passes here; the size is still enforced while reading.
            if (connection.getContentLength() > MAX_RESPONSE)
            {
                connection.disconnect();
                throw new IOException("Provider response is too large");
            }
            try
            {
                InputStream source = connection.getInputStream();
                if ("gzip".equalsIgnoreCase(
                    connection.getContentEncoding()))
                    source = new GZIPInputStream(source);
                // The limit wraps the decompressed stream, so it caps decoded bytes, not bytes on
                // the wire.
                final InputStream limited = new PlaylistParser
                    .LimitedInputStream(source, MAX_RESPONSE);
                return new FilterInputStream(limited)
                {
                    // Disconnecting on expiry or interruption aborts the transfer; checks run
                    // before and after each read, so a read blocked past the deadline fails when
                    // it returns.
                    private void checkDeadline () throws IOException
                    {
                        if (System.nanoTime() > deadline ||
                            Thread.currentThread().isInterrupted())
                        {
                            connection.disconnect();
                            throw new IOException(
                                "Provider response timed out or was cancelled");
                        }
                    }

                    @Override public int read () throws IOException
                    {
                        checkDeadline();
                        int value = in.read();
                        checkDeadline();
                        return value;
                    }

                    @Override public int read (byte[] buffer, int offset,
                                               int count) throws IOException
                    {
                        checkDeadline();
                        int value = in.read(buffer, offset, count);
                        checkDeadline();
                        return value;
                    }

                    @Override public void close () throws IOException
                    {
                        // Closing the stream also releases the connection, even if closing the
                        // wrapped stream throws.
                        try { super.close(); }
                        finally { connection.disconnect(); }
                    }
                };
            }
            catch (IOException exception)
            {
                // Any failure while setting up the body stream disconnects before rethrowing.
                connection.disconnect();
                throw exception;
            }
        }
        // Reached when all six responses were redirects.
        throw new IOException("Provider sent too many redirects");
    }

    /**
     * Compares scheme, host ignoring case, and the port as written; URL.getPort is -1 when none is
     * given, so an explicit default port counts as a different origin.
     */
    private static boolean sameOrigin (URL first, URL second)
    {
        return first.getProtocol().equals(second.getProtocol()) &&
            first.getHost().equalsIgnoreCase(second.getHost()) &&
            first.getPort() == second.getPort();
    }

    /**
     * A LinkedHashMap keyed by id keeps each id at its first position but holds the last channel
     * seen with it.
     */
    private static List<PlayerModels.Channel> uniqueChannels (
        List<PlayerModels.Channel> source)
    {
        Map<String, PlayerModels.Channel> result = new LinkedHashMap<>();
        for (PlayerModels.Channel channel : source)
            result.put(channel.id, channel);
        return new ArrayList<>(result.values());
    }

    /**
     * Rewrites the list in place, so the reference held in catalogue.channels stays the same.
     */
    private static void normalise (Catalogue catalogue)
    {
        List<PlayerModels.Channel> unique =
            uniqueChannels(catalogue.channels);
        catalogue.channels.clear();
        catalogue.channels.addAll(unique);
    }

    private static JsonElement json (String value,
                                     Map<String, String> headers)
        throws IOException
    {
        // The whole reply is parsed as UTF-8 into one tree; the stream is closed on success and on
        // failure.
        try (Reader reader = new InputStreamReader(open(value, headers),
                StandardCharsets.UTF_8))
        {
            return JsonParser.parseReader(reader);
        }
        catch (JsonParseException | IllegalStateException exception)
        {
            throw new IOException("Provider returned invalid JSON",
                                  exception);
        }
    }

    /**
     * Builds the xmltv.php guide URL from the normalised base and encoded credentials.
     */
    static String defaultXtreamGuide (PlayerModels.Playlist playlist)
        throws IOException
    {
        return base(playlist.url) + "/xmltv.php?username=" +
            encode(playlist.username) + "&password=" +
            encode(playlist.password);
    }

    /**
     * Normalises a provider URL: requires http or https, keeps user info, host and port, drops
     * query and fragment, strips trailing slashes and a final player_api.php, get.php or xmltv.php
     * segment; for example path "/api/player_api.php/" becomes "/api".
     */
    private static String base (String value) throws IOException
    {
        try
        {
            URI uri = new URI(value.trim());
            if (!"http".equals(uri.getScheme()) &&
                !"https".equals(uri.getScheme()))
                throw new IOException("Provider URL must use HTTP or HTTPS");

            String path = Objects.toString(uri.getPath(), "")
                .replaceAll("/+$", "");
            if (path.endsWith("/player_api.php") ||
                path.endsWith("/get.php") ||
                path.endsWith("/xmltv.php"))
                path = path.substring(0, path.lastIndexOf('/'));

            return new URI(uri.getScheme(), uri.getUserInfo(),
                           uri.getHost(), uri.getPort(), path, null, null)
                .toString();
        }
        catch (URISyntaxException exception)
        {
            throw new IOException("Invalid provider URL");
        }
    }

    private static String streamUrl (PlayerModels.Playlist playlist,
                                     String kind, String id,
                                     String extension)
        throws IOException
    {
        // vod maps to the "movie" path segment; other kinds are used as given. Example: kind live,
        // id 42, extension ts gives base + "/live/<user>/<pass>/42.ts" with encoded credentials.
        String path = kind.equals("vod") ? "movie" : kind;
        return base(playlist.url) + "/" + path + "/" +
            encode(playlist.username) + "/" + encode(playlist.password) +
            "/" + id + "." + extension;
    }

    private static String extension (JsonObject item)
    {
        String extension = str(item, "container_extension");
        return EXTENSION.matcher(extension).matches() ? extension : "mp4";
    }

    /**
     * Rejects anything but a JSON object with an IOException instead of Gson's unchecked error.
     */
    private static JsonObject object (JsonElement element)
        throws IOException
    {
        if (element == null || !element.isJsonObject())
            throw new IOException("Provider response has an invalid format");
        return element.getAsJsonObject();
    }

    /**
     * Lenient form: a missing or non-array value becomes an empty array.
     */
    private static JsonArray array (JsonElement element)
    {
        return element == null || !element.isJsonArray()
            ? new JsonArray() : element.getAsJsonArray();
    }

    /**
     * Strict form used where a list is mandatory.
     */
    private static JsonArray requiredArray (JsonElement element)
        throws IOException
    {
        if (element == null || !element.isJsonArray())
            throw new IOException("Provider returned an invalid catalogue");
        return element.getAsJsonArray();
    }

    /**
     * Portal lists come either as a bare array or as an object whose "data" member must be an
     * array.
     */
    private static JsonArray dataArray (JsonElement element)
        throws IOException
    {
        if (element != null && element.isJsonArray())
            return element.getAsJsonArray();
        if (element != null && element.isJsonObject() &&
            element.getAsJsonObject().has("data"))
            return requiredArray(element.getAsJsonObject().get("data"));
        throw new IOException("Portal catalogue format is unsupported");
    }

    /**
     * Missing values and non-primitives give ""; numbers and booleans become their text.
     */
    private static String str (JsonObject object, String name)
    {
        JsonElement element = object.get(name);
        return element == null || !element.isJsonPrimitive()
            ? "" : element.getAsString();
    }

    /**
     * Empty text returns the fallback directly; other text is parsed by PlaylistParser.integer
     * with the same fallback.
     */
    private static int integer (JsonObject object, String name,
                                int fallback)
    {
        String value = str(object, name);
        return value.isEmpty()
            ? fallback : PlaylistParser.integer(value, fallback);
    }

    private static long longValue (JsonObject object, String name,
                                   long fallback)
    {
        // Long.parseLong rejects empty text, decimals and spaces, all of which return the
        // fallback.
        try { return Long.parseLong(str(object, name)); }
        catch (NumberFormatException exception) { return fallback; }
    }

    /**
     * Any input that Base64.decode accepts is decoded as UTF-8; input it rejects is returned
     * unchanged.
     */
    private static String decodeText (String value)
    {
        try
        {
            return new String(Base64.decode(value, Base64.DEFAULT),
                              StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException exception)
        {
            return value;
        }
    }

    private static String encode (String value)
    {
        // Form encoding turns spaces into "+", which is replaced by "%20" so values also fit in
        // path segments; UTF-8 is always supported, so the AssertionError cannot be reached.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException exception)
        { throw new AssertionError(exception); }
    }

    static void workerOnly ()
    {
        // Throws only on the main looper's thread; when no main looper exists the check passes.
        if (Looper.getMainLooper() != null &&
            Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Provider calls must run on a worker thread");
    }

    /**
     * Like a consumer of objects, but allowed to throw IOException, so per-item limits can stop a
     * streamed parse.
     */
    interface CatalogueEntry
    {
        void accept (JsonObject object) throws IOException;
    }
}
