package app.telvanix.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Group keys and display titles of the catalogue pages. A group key is "All groups" (every item),
 * "@telvanix:uk" (items of UK groups), "@telvanix:br:all" (items of Brazilian groups) or a
 * provider group as providerGroupKey gives it.
 */
final class CataloguePresentation {
    /** A first word naming the UK, as in "UK: News" or "|GB| Sport". */
    private static final Pattern UK = Pattern.compile(
            "(?iu)^[^\\p{L}\\p{N}]*(?:uk|gb|gbr|united kingdom)(?:$|[^\\p{L}\\p{N}]).*");
    private static final Pattern BRAZIL = Pattern.compile(
            "(?iu)^[^\\p{L}\\p{N}]*(?:br|bra|brasil|brazil)(?:$|[^\\p{L}\\p{N}]).*");
    /** A provider tag before the title: "UK: ", "|EN| ", "[FR] " or "DE - ". */
    private static final Pattern PREFIX = Pattern.compile(
            "^\\s*(?:\\[[^\\]]{1,12}\\]|\\|[^|]{1,12}\\||[A-Z]{2,3}\\s*[:|]|[A-Z]{2,3}\\s+-)\\s*");
    /** A version tag after a film's title: " 4K", " (HD)", " [MULTI-SUB]". */
    private static final Pattern VERSION = Pattern.compile(
            "(?i)\\s*[\\[(|]?\\s*(?<![\\p{L}\\p{N}])(?:4K|UHD|FHD|HD|SD|HEVC|H\\.?26[45]|MULTI(?:[- ]?SUBS?)?)\\s*[\\])|]?\\s*$");

    private CataloguePresentation() {
    }

    /**
     * "All groups" first; with grouped items, then the UK and Brazil keys when such groups exist,
     * then every provider group in first-seen order.
     */
    static List<String> groups(List<PlayerModels.Channel> channels, boolean grouped) {
        List<String> result = new ArrayList<>();
        result.add("All groups");
        if (!grouped) return result;
        Set<String> providerGroups = new LinkedHashSet<>();
        boolean uk = false;
        boolean brazil = false;
        for (PlayerModels.Channel channel : channels) {
            String key = providerGroupKey(channel.group);
            uk |= UK.matcher(key).matches();
            brazil |= BRAZIL.matcher(key).matches();
            providerGroups.add(key);
        }
        if (uk) result.add("@telvanix:uk");
        if (brazil) result.add("@telvanix:br:all");
        result.addAll(providerGroups);
        return result;
    }

    /** The UK group when there is one, else the Brazil group when there is one, else all. */
    static String initialGroup(List<PlayerModels.Channel> channels, String page, boolean grouped) {
        List<String> groups = groups(channels, grouped);
        if (groups.contains("@telvanix:uk")) return "@telvanix:uk";
        if (groups.contains("@telvanix:br:all")) return "@telvanix:br:all";
        return "All groups";
    }

    static String groupLabel(String key) {
        if ("@telvanix:uk".equals(key)) return "UK";
        if ("@telvanix:br:all".equals(key)) return "Brasil";
        if (key == null || key.isEmpty()) return "Ungrouped";
        return key;
    }

    /** The provider's group name trimmed, with runs of spaces made one. */
    static String providerGroupKey(String group) {
        return Objects.toString(group, "").trim().replaceAll("\\s+", " ");
    }

    /**
     * The fallback name (or the item's title when it is blank) without a provider tag before it,
     * and for films and series without version tags after it. Never null.
     */
    static String displayTitle(PlayerModels.Channel channel, String fallback) {
        String name = fallback == null || fallback.trim().isEmpty()
                ? Objects.toString(channel.title, "") : fallback;
        String clean = PREFIX.matcher(name).replaceFirst("").trim();
        if (!"live".equals(channel.kind)) {
            for (String shorter; !(shorter = VERSION.matcher(clean).replaceFirst("")).equals(clean);)
                clean = shorter;
        }
        return clean.isEmpty() ? name.trim() : clean;
    }

    /**
     * One entry a film: versions whose display titles read the same collapse into the first. The
     * list is new and mutable and holds the same objects.
     */
    static List<PlayerModels.Channel> filmTitles(List<PlayerModels.Channel> films) {
        Map<String, PlayerModels.Channel> titles = new LinkedHashMap<>();
        for (PlayerModels.Channel film : films) {
            String key = TitleSearchIndex.normalise(displayTitle(film, film.title));
            titles.putIfAbsent(key.isEmpty() ? "\u0000" + film.id : key, film);
        }
        return new ArrayList<>(titles.values());
    }
}
