/*
 * Raw Predicate over strings that asks MainActivity.matchesPersonalCatalogueKey whether each one
 * matches the key fixed at construction.
 */
package app.telvanix.player;

import java.util.function.Predicate;

public final class PersonalCatalogueKeyPredicate implements Predicate {
    public final String key;

    public PersonalCatalogueKeyPredicate(String key) {
        this.key = key;
    }

    @Override
    public final boolean test(Object obj) {
        return MainActivity.matchesPersonalCatalogueKey(this.key, (String) obj);
    }
}
