/*
 * Gives each account its own storage scope, so its playlists and UI preferences stay apart from
 * other accounts, and shares one PlayerRepository per scope. A single ownership record in
 * SecretStore names the legacy owner, the account that keeps the original unscoped library. Until
 * claimAuthenticated or quarantineUnassigned writes that record, open refuses any non-empty
 * account id. open, claimAuthenticated and currentScope all report a damaged record as an
 * IOException and never rewrite it. scope turns the owner and the current account into a scope
 * string, and open caches the repository for that scope weakly.
 */
package app.telvanix.player;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Maps every sign-in identity to its own isolated playlist and preference partition. */
final class AccountLibrary {
    /**
     * A Context that implements this sets the scope itself, and currentScope then returns it
     * without reading the ownership record.
     */
    interface ScopedContext { String accountStorageScope(); }

    static final class Bound {
        final PlayerRepository repository;
        final String preferences;
        final String scope;
        Bound(PlayerRepository repository, String scope) {
            this.scope = scope;
            this.repository = repository;
            // The empty scope keeps the base preference file name, and every other scope gets its
            // own file. For example, "guest" becomes "telvanix_ui_guest".
            this.preferences = scope.isEmpty() ? "telvanix_ui" : "telvanix_ui_" + scope;
        }
    }

    private static final Gson JSON = new Gson();
    /**
     * Keyed by "<no-backup dir>:<scope>". Weak values let an unused repository be collected, and
     * open then builds a new one. Only the synchronized open touches the map.
     */
    private static final Map<String, WeakReference<PlayerRepository>> REPOSITORIES = new HashMap<>();

    /**
     * Stored as JSON under "account-ownership". Only version 1 with a non-empty legacyOwner that
     * passes validateAccount is accepted.
     */
    static final class Ownership {
        String legacyOwner;
        int version = 1;
    }

    /**
     * Synchronized so two callers cannot both miss the cache and build two repositories for one
     * scope.
     */
    static synchronized Bound open(Context context, String accountId) throws IOException {
        validateAccount(accountId);
        String stored = new SecretStore(context).read("account-ownership");
        Ownership ownership = null;
        if (stored != null) {
            try {
                ownership = JSON.fromJson(stored, Ownership.class);
                // The IOException thrown here is not a RuntimeException, so it leaves the method
                // unwrapped. The catch below wraps only parse and other runtime failures.
                if (ownership == null || ownership.version != 1 || ownership.legacyOwner == null ||
                        ownership.legacyOwner.isEmpty()) {
                    throw new IOException("Saved account ownership is damaged. Your libraries were retained.");
                }
                validateAccount(ownership.legacyOwner);
            } catch (RuntimeException e) {
                throw new IOException("Saved account ownership could not be opened. Your libraries were retained.", e);
            }
        }
        // Without a record only the signed-out id "" may open, and it gets the unscoped library
        // because scope(null, "") returns "".
        if (ownership == null && !accountId.isEmpty()) {
            throw new IOException("Sign in before assigning the existing library to an account.");
        }
        String scope = scope(ownership == null ? null : ownership.legacyOwner, accountId);
        String key = context.getNoBackupFilesDir().getAbsolutePath() + ":" + scope;
        WeakReference<PlayerRepository> reference = REPOSITORIES.get(key);
        PlayerRepository repository = reference == null ? null : reference.get();
        if (repository == null) {
            repository = new PlayerRepository(context, scope, true);
            REPOSITORIES.put(key, new WeakReference<>(repository));
        }
        return new Bound(repository, scope);
    }

    /**
     * The first signed-in account becomes the legacy owner. An existing record is only checked,
     * never replaced, so later accounts keep hashed scopes.
     */
    static synchronized void claimAuthenticated(Context context, String accountId) throws IOException {
        validateAccount(accountId);
        if (accountId.isEmpty()) throw new IOException("Account identity is missing.");
        SecretStore store = new SecretStore(context);
        String stored = store.read("account-ownership");
        if (stored == null) {
            Ownership ownership = new Ownership();
            ownership.legacyOwner = accountId;
            store.write("account-ownership", JSON.toJson(ownership));
            return;
        }
        try {
            Ownership ownership = JSON.fromJson(stored, Ownership.class);
            if (ownership == null || ownership.version != 1 || ownership.legacyOwner == null ||
                    ownership.legacyOwner.isEmpty()) {
                throw new IOException("Saved account ownership is damaged. Your libraries were retained.");
            }
            validateAccount(ownership.legacyOwner);
        } catch (RuntimeException e) {
            throw new IOException("Saved account ownership could not be opened. Your libraries were retained.", e);
        }
    }

    /**
     * The random owner "unassigned-<uuid>" is 47 valid characters and matches no real id. Every
     * signed-in account then gets a hashed scope and signed-out use gets "guest".
     */
    static synchronized void quarantineUnassigned(Context context) throws IOException {
        SecretStore store = new SecretStore(context);
        if (store.read("account-ownership") == null) {
            Ownership ownership = new Ownership();
            ownership.legacyOwner = "unassigned-" + UUID.randomUUID();
            store.write("account-ownership", JSON.toJson(ownership));
        }
    }

    /**
     * A context that supplies its own scope wins. Otherwise the scope is recomputed from the
     * resolved account and the ownership record, with the same damage checks as open, and a
     * signed-in id is refused while no ownership record exists.
     */
    static String currentScope(Context context) throws IOException {
        if (context instanceof ScopedContext) {
            return ((ScopedContext) context).accountStorageScope();
        }
        String account = new EntitlementManager(context).resolveLibraryAccount();
        String stored = new SecretStore(context).read("account-ownership");
        if (stored == null && !account.isEmpty()) {
            throw new IOException("Sign in before assigning the existing library to an account.");
        }
        if (stored == null) return scope(null, account);
        try {
            Ownership ownership = JSON.fromJson(stored, Ownership.class);
            if (ownership == null || ownership.version != 1 || ownership.legacyOwner == null ||
                    ownership.legacyOwner.isEmpty()) {
                throw new IOException("Account ownership could not be opened.");
            }
            return scope(ownership.legacyOwner, account);
        } catch (RuntimeException e) {
            throw new IOException("Account ownership could not be opened.", e);
        }
    }

    /**
     * Failing to work out the current scope counts as not owning it.
     */
    static boolean ownsScope(Context context, String scope) {
        try {
            return scope.equals(currentScope(context));
        } catch (IOException e) {
            return false;
        }
    }

    // The legacy owner keeps the unscoped library; other accounts get a hashed scope, signed-out users "guest".
    static String scope(String legacyOwner, String accountId) throws IOException {
        validateAccount(accountId);
        // For example, owner "alice" with id "bob" gives "a" plus the 64 hex digits of
        // SHA-256("bob"), 65 characters in all. Id "alice", or no owner at all, gives "".
        if (legacyOwner != null && !legacyOwner.equals(accountId)) {
            if (accountId.isEmpty()) return "guest";
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(StandardCharsets.UTF_8));
                StringBuilder result = new StringBuilder("a");
                // item & 255 maps the signed byte into 0..255, so %02x always prints two digits:
                // byte -1 becomes "ff".
                for (byte item : hash) result.append(String.format(Locale.ROOT, "%02x", item & 255));
                return result.toString();
            } catch (GeneralSecurityException e) {
                throw new IOException("Account storage is unavailable.", e);
            }
        }
        return "";
    }

    static void validateAccount(String accountId) throws IOException {
        // Null is refused and "" (signed out) passes. Any other id must be 1 to 128 letters,
        // digits, underscores or hyphens.
        if (accountId == null || (!accountId.isEmpty() && !accountId.matches("[A-Za-z0-9_-]{1,128}"))) {
            throw new IOException("Account identity is invalid. Sign in again.");
        }
    }
}
