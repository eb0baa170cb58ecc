/*
 * Wraps the account service's operations around one POST helper, call, which reads the stored
 * session, adds this device's identity and the bearer token, and turns error statuses into Failure
 * exceptions. Sign-up and sign-in go through authenticate, which checks the credentials locally,
 * checks the shape of the returned session and stores it. Sign-out, deletion and any 401 answer
 * clear the session. Each store or clear moves a shared generation counter under one lock, and
 * Playlists compares that counter with the value it captured to tell whether its account is still
 * current. Access checks and trial requests turn failures into refused Access values, while
 * offline leases are kept in step with OfflineLicence on the device.
 */
package app.telvanix.player;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client of the account service at BuildConfig.ACCESS_SERVER_URL. Every call is a JSON POST to
 * /v1/{name}, with the session's token as a bearer credential; a refusal answers with an HTTP error
 * status and a JSON "message". The session is kept in SecretStore, so it survives a restart.
 */
public final class EntitlementManager {
    private static final Gson JSON = new Gson();
    private static final String SESSION = "account-session";
    /**
     * Serialises session writes together with the generation bump in remember, so a store and its
     * count cannot interleave with another change.
     */
    private static final Object LOCK = new Object();
    /** Moves on every sign-in, sign-out and deletion, so work started for one account can notice. */
    private static volatile long generation;

    /**
     * Gson fills this from the access and trial answers, so field names must match the service's
     * JSON keys; a new instance is refused because allowed defaults to false.
     */
    public static final class Access {
        boolean allowed;
        String message = "";
        String accessKind = "";
        boolean testing;
        long serverNow;
        long trialLeaseExpiresAt;
        long trialRemainingMs;
        boolean trialPlaying;
        /** Recording permission, granted by the service apart from playback access. */
        boolean record;

        boolean isTrial() { return "trial".equals(accessKind); }

        /**
         * Both grants are needed: a record flag on a refused Access still gives false.
         */
        boolean canRecord() { return allowed && record; }
    }

    /**
     * Gson fills signedIn, account and devices from the account answer, and overview() sets access
     * afterwards.
     */
    public static final class Overview {
        Access access;
        boolean signedIn;
        AccountSummary account;
        List<Device> devices = new ArrayList<>();
    }

    public static final class AccountSummary {
        String email = "";
        boolean emailVerified;
        boolean deletionPending;
    }

    public static final class Device {
        String key = "";
        long lastSeen;
    }

    /**
     * Built only by offline(): scope and binding are both empty when signed out, and binding alone
     * is empty when the licence could not be read.
     */
    public static final class OfflineStatus {
        final boolean allowed;
        final boolean online;
        final String scope;
        final String binding;
        final long now;
        final long expiresAt;
        final String message;

        OfflineStatus(boolean allowed, boolean online, String scope, String binding, long now,
                long expiresAt, String message) {
            this.allowed = allowed;
            this.online = online;
            this.scope = scope;
            this.binding = binding;
            this.now = now;
            this.expiresAt = expiresAt;
            this.message = message;
        }
    }

    /** The stored sign-in: the service's token, its account id and this device's key there. */
    private static final class Session {
        /**
         * authenticate stores a Session only when all three fields are present.
         */
        String token;
        String accountId;
        String device;
    }

    /** An HTTP refusal; status 0 for a failure before any answer. */
    private static final class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Context context;

    public EntitlementManager(Context context) {
        // Keeps the application context when getApplicationContext returns one, and the given
        // context only when it returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Playlists.current compares this value with the one it captured, so any sign-in or sign-out
     * in between marks its work stale.
     */
    static long accountGeneration() { return generation; }

    /** The e-mail must look like an address and the password must be 12 to 128 characters. */
    static void validateCredentials(String email, String password) {
        if (email == null || email.length() > 254 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new IllegalArgumentException("Enter a valid account email.");
        }
        if (password == null || password.length() < 12 || password.length() > 128) {
            throw new IllegalArgumentException("Use an account password of 12 to 128 characters.");
        }
    }

    /** The signed-in account's id, or "" when signed out or when the stored session is unreadable. */
    String resolveLibraryAccount() {
        Session session = session();
        return session == null ? "" : session.accountId;
    }

    /**
     * Sign-up and sign-in differ only in the endpoint name passed to authenticate.
     */
    void signUp(String email, String password) throws IOException { authenticate("signup", email, password); }

    void signIn(String email, String password) throws IOException { authenticate("signin", email, password); }

    /** The session is forgotten here even when the service cannot be told. */
    void signOut() throws IOException {
        // When already signed out, no request is sent and the generation does not move.
        if (session() == null) return;
        try {
            // Sent before the session is forgotten, so call still attaches the bearer token of the
            // session being ended.
            call("signout", new JsonObject());
        } catch (IOException ignored) {
            // The service expires the session on its own.
        }
        // Forgetting the session moves the generation, so Playlists objects made for it stop
        // reporting current.
        remember(null);
    }

    /** Never throws: a failure comes back as a refused Access whose message says what happened. */
    Access check() {
        try {
            // RuntimeException also covers an answer that Gson cannot map onto Access.
            return JSON.fromJson(call("access", new JsonObject()), Access.class);
        } catch (IOException | RuntimeException e) {
            return failed(e);
        }
    }

    /** TrialPlayerSession's gateway: "play", "pause" or "stop" for one playback session. */
    Access request(String session, String action) {
        JsonObject body = new JsonObject();
        body.addProperty("session", session);
        body.addProperty("action", action);
        try {
            // The trial endpoint answers with the same fields as an access check, including the
            // trial lease and remaining time.
            return JSON.fromJson(call("trial", body), Access.class);
        } catch (IOException | RuntimeException e) {
            return failed(e);
        }
    }

    /** Access is checked first, so a revoked session already reads as signed out here. */
    Overview overview() throws IOException {
        Access access = check();
        // When signed out, no account request is made and the fields keep their defaults: signedIn
        // false, account null, devices empty. When signed in, a failed account request throws even
        // though check() did not.
        Overview overview = session() == null ? new Overview()
                : JSON.fromJson(call("account", new JsonObject()), Overview.class);
        overview.access = access;
        return overview;
    }

    void removeDevice(String key) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        // The answer is ignored; only a refusal reaches the caller, as a Failure.
        call("device-remove", body);
    }

    void deleteAccount(String password, String confirmation) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("password", password);
        body.addProperty("confirmation", confirmation);
        call("delete", body);
        // The session is forgotten only after the service accepts; a refused deletion throws first
        // and leaves it stored.
        remember(null);
    }

    String requestPasswordRecovery(String email) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        return call("recover", body).get("message").getAsString();
    }

    String resendVerification() throws IOException {
        return call("verify", new JsonObject()).get("message").getAsString();
    }

    /**
     * Returns the whole answer as JSON text instead of picking one field.
     */
    String exportAccount() throws IOException { return call("export", new JsonObject()).toString(); }

    /**
     * Built locally, with no request.
     */
    String accountWebsiteUrl() { return BuildConfig.ACCESS_SERVER_URL + "/account"; }

    String subscriptionPortalUrl() throws IOException {
        return call("portal", new JsonObject()).get("url").getAsString();
    }

    String checkoutUrl(String plan) throws IOException {
        // Checked before any request, so a build without web purchase links never asks the service
        // for a checkout.
        if (!BuildConfig.ALLOW_WEB_PURCHASE_LINKS) throw new IOException("Subscriptions are not sold in this app. Visit the TelvaNix website.");
        JsonObject body = new JsonObject();
        body.addProperty("plan", plan);
        return call("checkout", body).get("url").getAsString();
    }

    /** SupportReportDialog's sender: the service answers with the report's reference. */
    String send(String description, JsonObject report) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("description", description);
        body.add("report", report);
        return call("support", body).get("reference").getAsString();
    }

    /** The offline lease held on this device, read without the network. */
    OfflineStatus currentOffline() { return offline(false, "Connect and check your account online to use offline downloads."); }

    /**
     * Asks the service for an offline lease. A grant is stored, a refusal clears the stored lease,
     * and an outage keeps it, answering from the device as currentOffline does.
     */
    OfflineStatus offlineAccess() {
        Session session = session();
        // Signed out: answered from the device alone, reported as not online.
        if (session == null) return currentOffline();
        try {
            JsonObject answer = call("offline", new JsonObject());
            String message = answer.has("message") ? answer.get("message").getAsString() : "Offline downloads are not available.";
            // A lease is issued only when the policy finds the account eligible and the service
            // also sets allowed.
            if (OfflineLicencePolicy.eligible(answer.get("signedIn").getAsBoolean(), answer.get("role").getAsString(),
                    answer.get("suspended").getAsBoolean()) && answer.get("allowed").getAsBoolean()) {
                try {
                    // Issues the lease for this device's binding with the service's expiry and
                    // clock, so the local check can use server time.
                    OfflineLicence.issue(context, binding(session), session.accountId,
                            answer.get("expiresAt").getAsLong(), answer.get("serverNow").getAsLong());
                } catch (IOException refused) {
                    // This phone cannot hold the lease: the licence's own reason, not an outage.
                    OfflineLicence.clear(context);
                    message = refused.getMessage();
                }
            } else {
                // Ineligible or not allowed: any stored lease is removed.
                OfflineLicence.clear(context);
            }
            // Online is true here even when the lease was refused, because the service did answer.
            return offline(true, message);
        } catch (IOException | RuntimeException e) {
            // OfflineLicencePolicy.outage decides from the exception and its HTTP status (0 when
            // not a Failure) whether this was an outage; only a non-outage clears the lease, and
            // the stored lease is then reported as it stands.
            if (!OfflineLicencePolicy.outage(e, e instanceof Failure ? ((Failure) e).status : 0)) OfflineLicence.clear(context);
            return offline(false, failed(e).message);
        }
    }

    /** Storage and the service's side of PlaylistSynchronizer for the account signed in now. */
    Playlists playlists() throws IOException {
        Session session = session();
        // A PlaylistSynchronizer needs an account id for both its storage name and its currency
        // check, so signing out stops it here.
        if (session == null) throw new IOException("Sign in to share playlists across devices.");
        return new Playlists(session.accountId);
    }

    final class Playlists implements PlaylistSynchronizer.Remote, PlaylistSynchronizer.Storage {
        private final String account;
        /**
         * Captured once at construction; any later remember() makes current() false.
         */
        private final long started = generation;

        Playlists(String account) { this.account = account; }

        @Override public PlaylistMerge.Document fetch() throws IOException {
            return JSON.fromJson(call("playlists", new JsonObject()), PlaylistMerge.Document.class);
        }

        @Override public PlaylistMerge.Document put(long expectedRevision, List<PlaylistMerge.Record> playlists) throws IOException {
            JsonObject body = new JsonObject();
            body.addProperty("revision", expectedRevision);
            body.add("playlists", JSON.toJsonTree(playlists));
            try {
                return JSON.fromJson(call("playlists-put", body), PlaylistMerge.Document.class);
            } catch (Failure failure) {
                // A 409 means the expected revision is out of date and becomes the synchronizer's
                // Conflict; any other refusal passes through unchanged.
                if (failure.status == 409) throw new PlaylistSynchronizer.Conflict();
                throw failure;
            }
        }

        /**
         * Both must hold, so signing out and back into the same account still reads as stale,
         * because the generation moved.
         */
        @Override public boolean current() { return started == generation && account.equals(resolveLibraryAccount()); }

        @Override public String accountId() { return account; }

        @Override public PlaylistSynchronizer.State read() throws IOException {
            String text = new SecretStore(context).read(name());
            // Null when nothing has been written for this account yet.
            return text == null ? null : JSON.fromJson(text, PlaylistSynchronizer.State.class);
        }

        @Override public void write(PlaylistSynchronizer.State state) throws IOException {
            new SecretStore(context).write(name(), JSON.toJson(state));
        }

        /** One state file per account, so switching accounts never opens another's state. */
        private String name() {
            // nameUUIDFromBytes gives a name-based UUID, so the same account id always maps to the
            // same file name without the id itself appearing in it.
            return "playlist-sync-" + UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8));
        }
    }

    private OfflineStatus offline(boolean online, String refused) {
        Session session = session();
        // The refused message is not used here; signing in is the first need.
        if (session == null) return new OfflineStatus(false, online, "", "", 0L, 0L, "Sign in online to use offline downloads.");
        try {
            String binding = binding(session);
            OfflineLicence.Snapshot snapshot = OfflineLicence.snapshot(context, binding, session.accountId);
            // The caller's refused message shows only when the snapshot does not allow offline
            // use.
            return new OfflineStatus(snapshot.allowed(), online, session.accountId, binding, snapshot.now,
                    snapshot.expiresAt, snapshot.allowed() ? "Offline downloads are available." : refused);
        } catch (IOException e) {
            // A binding or licence read error is reported as refused with its own message and an
            // empty binding.
            return new OfflineStatus(false, online, session.accountId, "", 0L, 0L, e.getMessage());
        }
    }

    private static String binding(Session session) throws IOException {
        return OfflineLicence.binding(BuildConfig.ACCESS_SERVER_URL, session.accountId, session.device);
    }

    private void authenticate(String name, String email, String password) throws IOException {
        // Throws IllegalArgumentException before any request, so callers must catch that as well
        // as IOException.
        validateCredentials(email, password);
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        Session session = JSON.fromJson(call(name, body), Session.class);
        // Example: an accountId of "abc-123" passes, while one containing "/" or longer than 128
        // characters fails, as does any missing field; nothing is stored then.
        if (session == null || session.token == null || session.device == null || session.accountId == null
                || !session.accountId.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("The account service sent no valid session.");
        remember(session);
    }

    private static Access failed(Exception e) {
        Access access = new Access();
        access.accessKind = "unavailable";
        // A Failure keeps the service's message, or the unreadable-answer text from call; any
        // other error, such as a timeout or an answer Gson cannot map, gets the generic connection
        // text.
        access.message = e instanceof Failure ? e.getMessage()
                : "The account service could not be reached. Check your connection and try again.";
        return access;
    }

    private Session session() {
        try {
            String text = new SecretStore(context).read(SESSION);
            return text == null ? null : JSON.fromJson(text, Session.class);
        } catch (IOException | RuntimeException e) {
            // An unreadable stored session is treated as signed out.
            return null;
        }
    }

    /** Stores or forgets the session; either way the account generation moves on. */
    private void remember(Session session) throws IOException {
        synchronized (LOCK) {
            SecretStore store = new SecretStore(context);
            if (session == null) store.delete(SESSION);
            else store.write(SESSION, JSON.toJson(session));
            // Moves even when the store write or delete throws? No: a throw skips this line, so
            // the generation moves only after the store succeeds.
            generation++;
        }
    }

    private JsonObject call(String name, JsonObject body) throws IOException {
        Session session = session();
        // Every request names this device through PreviewIdentity's value derived from the Android
        // ID; the caller's body object is changed in place, and an empty string is sent when no
        // value comes back.
        String device = PreviewIdentity.forAndroidId(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        body.addProperty("device", device == null ? "" : device);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.ACCESS_SERVER_URL + "/v1/" + name).openConnection();
        try {
            // Timeouts of 15 seconds to connect and 20 to read; a timeout surfaces as an
            // IOException that is not a Failure.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The length is the UTF-8 byte count, not the character count, so multi-byte text is
            // announced correctly.
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Requests sent while signed out carry no Authorization header.
            if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session.token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int status = connection.getResponseCode();
            JsonObject answer;
            // Statuses of 400 and above are read from the error stream so the service's JSON
            // message can still be parsed.
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                 Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                answer = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (RuntimeException unreadable) {
                throw new Failure(status, "The account service sent an unreadable answer (" + status + ").");
            }
            // A refused session is over: this device is signed out until it signs in again.
            if (status == 401 && session != null) remember(null);
            if (status >= 400) {
                throw new Failure(status, answer.has("message") ? answer.get("message").getAsString()
                        : "The account service refused the request (" + status + ").");
            }
            return answer;
        } finally {
            // Runs after both a returned answer and a throw.
            connection.disconnect();
        }
    }
}
