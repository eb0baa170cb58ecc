/*
 * Searches a fixed list of channels by title, ignoring case and accents and treating each run of
 * other characters as one space. The constructor copies the list and normalises each raw name up
 * front. The normalised display title from CataloguePresentation.displayTitle is computed on first
 * use and cached per index. search and suggestion check the cheap raw form first and then the
 * display form. Both poll the cancellation callback once per channel and stop early.
 */
package app.telvanix.player;

import java.util.Objects;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

/** Normalises and searches the in-memory title index. */
final class TitleSearchIndex {
    /**
     * Index-aligned with the three arrays below.
     */
    private final List<PlayerModels.Channel> channels;
    private final String[] raw;
    /**
     * Entries stay null until display first needs them.
     */
    private final String[] clean;
    private final String[] original;
    TitleSearchIndex(List<PlayerModels.Channel> source,
                     Function<PlayerModels.Channel, String> rawName) {
        channels = new ArrayList<>(source);
        original = new String[source.size()];
        raw = new String[source.size()];
        clean = new String[source.size()];
        for (int i = 0; i < source.size(); i++) {
            original[i] = Objects.toString(rawName.apply(source.get(i)), "");
            raw[i] = normalise(original[i]);
        }
    }

    static String normalise(String input) {
        String value = Objects.toString(input, "");
        // Pure-ASCII input skips lowercasing and NFD. Other input is lowercased with Locale.ROOT
        // and decomposed, so accents become separate marks that the loop drops: "Café" becomes
        // "cafe".
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 127) { ascii = false; break; }
        }
        if (!ascii) value = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(value.length());
        boolean separator = false;
        for (int i = 0; i < value.length();) {
            int code = value.codePointAt(i);
            i += Character.charCount(code);
            int type = Character.getType(code);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK) continue;
            boolean letterOrDigit = ascii
                    ? (code >= 'a' && code <= 'z') || (code >= 'A' && code <= 'Z')
                    || (code >= '0' && code <= '9') : Character.isLetterOrDigit(code);
            if (letterOrDigit) {
                // Separators collapse to one space, and leading or trailing ones vanish: "
                // BBC-One! " becomes "bbc one".
                if (separator && out.length() > 0) out.append(' ');
                separator = false;
                // The ASCII path skipped toLowerCase, so uppercase letters are folded here.
                if (ascii && code >= 'A' && code <= 'Z') code += 'a' - 'A';
                out.appendCodePoint(code);
            } else {
                separator = true;
            }
        }
        return out.toString();
    }

    private String display(int index) {
        if (clean[index] == null) clean[index] = normalise(CataloguePresentation.displayTitle(
                channels.get(index), original[index]));
        return clean[index];
    }

    /**
     * Each token must begin a word, at position 0 or after a space. "one" matches "bbc one hd" but
     * not "phone"; the loop moves past each occurrence that is inside a word.
     */
    private static boolean complete(String text, String[] tokens) {
        for (String token : tokens) {
            boolean found = false;
            for (int from = 0; (from = text.indexOf(token, from)) >= 0; from++) {
                if (from == 0 || text.charAt(from - 1) == ' ') { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    /** Results are ranked exact, title-prefix, then contains. */
    List<PlayerModels.Channel> search(String query, Predicate<PlayerModels.Channel> visible,
                                      BooleanSupplier cancelled) {
        String q = normalise(query);
        if (q.isEmpty()) return Collections.emptyList();
        // Normalised text has single inner spaces, so no term is empty.
        String[] terms = q.split(" ");
        ArrayList<PlayerModels.Channel> exact = new ArrayList<>(), prefix = new ArrayList<>(),
                contains = new ArrayList<>();
        for (int i = 0; i < raw.length; i++) {
            // Cancellation returns null, unlike the empty list returned for an empty query.
            if (cancelled.getAsBoolean()) return null;
            // The raw form is tested first so display is only computed for likely matches.
            if (!visible.test(channels.get(i)) || !complete(raw[i], terms)) continue;
            String value = display(i);
            if (!complete(value, terms)) continue;
            (value.equals(q) ? exact : value.startsWith(q) ? prefix : contains).add(channels.get(i));
        }
        // When nothing matched at word starts and the query has 3 or more characters, plain
        // substrings count too, so "hone" finds "phone".
        if (exact.isEmpty() && prefix.isEmpty() && contains.isEmpty() && q.length() >= 3) {
            for (int i = 0; i < raw.length; i++) {
                if (cancelled.getAsBoolean()) return null;
                if (visible.test(channels.get(i)) && raw[i].contains(q) && display(i).contains(q))
                    contains.add(channels.get(i));
            }
        }
        // The exact list is reused as the result, followed by the prefix and contains matches.
        exact.addAll(prefix);
        exact.addAll(contains);
        return exact;
    }

    String suggestion(String query) { return suggestion(query, () -> false); }

    String suggestion(String query, BooleanSupplier cancelled) {
        String q = normalise(query);
        // Only a single word of 4–40 characters gets a suggestion.
        if (q.length() < 4 || q.length() > 40 || q.contains(" ")) return "";
        String best = "";
        for (int index = 0; index < raw.length; index++) {
            if (cancelled.getAsBoolean()) return "";
            String text = raw[index];
            for (int start = 0; start < text.length();) {
                int end = text.indexOf(' ', start);
                if (end < 0) end = text.length();
                // Candidate words differ in length from the query by at most one.
                if (Math.abs(end - start - q.length()) <= 1 && oneEdit(q, text, start, end)) {
                    String word = text.substring(start, end);
                    // Keeps the alphabetically smallest candidate, and only if it is also a whole
                    // word of the display title.
                    if (best.isEmpty() || word.compareTo(best) < 0) {
                        String visible = " " + display(index) + " ";
                        if (visible.contains(" " + word + " ")) best = word;
                    }
                }
                start = end + 1;
            }
        }
        return best;
    }

    private static boolean oneEdit(String expected, String actual, int start, int end) {
        int targetLength = end - start;
        int expectedIndex = 0, actualIndex = start, edits = 0;
        while (expectedIndex < expected.length() && actualIndex < end) {
            if (expected.charAt(expectedIndex) == actual.charAt(actualIndex)) {
                expectedIndex++;
                actualIndex++;
                continue;
            }
            if (++edits > 1) return false;
            // On a mismatch the longer side advances, or both sides when lengths are equal.
            // "spots" against "sports" skips the r in the target and then matches the rest, giving
            // one edit.
            if (expected.length() >= targetLength) expectedIndex++;
            if (targetLength >= expected.length()) actualIndex++;
        }
        // Unmatched tails count as edits: "news" against "new" leaves one character, so edits
        // becomes 1.
        edits += expected.length() - expectedIndex + end - actualIndex;
        // Identical words give 0 edits and are rejected, so a correctly spelled query gets no
        // suggestion.
        return edits == 1;
    }
}
