/*
 * Raw Predicate over strings that tests each one against the fixed name via
 * MainActivity.matchesPersonalCatalogueName; non-string input fails the cast.
 */
package app.telvanix.player;

import java.util.function.Predicate;

public final class PersonalCatalogueNamePredicate implements Predicate {
    public final String name;

    public PersonalCatalogueNamePredicate(String name) {
        this.name = name;
    }

    @Override
    public final boolean test(Object obj) {
        return MainActivity.matchesPersonalCatalogueName(this.name, (String) obj);
    }
}
