// Stand-in for the account service at BuildConfig.ACCESS_SERVER_URL (https://account.media.example),
// which cannot be had here. A loopback HTTPS server that keeps accounts in memory: sign-up, sign-in,
// sessions, devices, verification and recovery messages, export and deletion, support reports and
// each account's shared playlists document. It is no billing or licence service: every access check
// answers unpaid, and every trial lease is refused; the recording permission and the offline lease go
// only to an account whose paid flag a test has set.
// It serves with the build's stand-in key (see LoopbackHttps); the Robolectric runs map the host
// name to 127.0.0.1 with -Djdk.net.hosts.file and trust the certificate with -Djavax.net.ssl.trustStore.
package app.telvanix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccountServiceStub {
    static final String SITE = "https://account.media.example";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        final String id = "acct_" + hex(12);
        final String email;
        final String password;
        final long created = System.currentTimeMillis();
        boolean verified;
        /** Never set by the service itself. */
        boolean paid;
        /** Messages the service would have e-mailed. */
        final List<String> mail = new ArrayList<>();
        /** Device key by the client's own device identity, and when each key was last used. */
        final Map<String, String> keys = new HashMap<>();
        final Map<String, Long> seen = new LinkedHashMap<>();
        long revision;
        JsonArray playlists = new JsonArray();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Session {
        final Account account;
        final String device;

        Session(Account account, String device) {
            this.account = account;
            this.device = device;
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Accounts by e-mail, sessions by token. */
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private AccountServiceStub(int port) throws Exception {
        server = LoopbackHttps.create(port);
        server.setExecutor(executor);
        server.createContext("/v1/", exchange -> {
            int status = 200;
            JsonObject reply;
            try (InputStream input = exchange.getRequestBody()) {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
                reply = answer(exchange.getRequestURI().getPath().substring("/v1/".length()), body, token);
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = message(refusal.getMessage());
            } catch (RuntimeException invalid) {
                status = 400;
                reply = message("The request could not be read.");
            }
            byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(data);
            }
        });
        server.start();
    }

    /** Serves on 127.0.0.1 at the given port (443 for the app's fixed address). */
    public static AccountServiceStub start(int port) throws Exception {
        return new AccountServiceStub(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("Account service stand-in on https://127.0.0.1:" + port);
    }

    private synchronized JsonObject answer(String name, JsonObject body, String token) throws Refusal {
        Session session = sessions.get(token);
        if (session != null) session.account.seen.put(session.device, System.currentTimeMillis());
        switch (name) {
            case "signup": {
                String email = text(body, "email");
                String password = text(body, "password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 12 || password.length() > 128)
                    throw new Refusal(400, "Enter a valid email and a password of 12 to 128 characters.");
                if (accounts.containsKey(email.toLowerCase())) throw new Refusal(409, "An account already exists for this email.");
                Account account = new Account(email, password);
                accounts.put(email.toLowerCase(), account);
                account.mail.add("Verify your email: code " + hex(4));
                return signIn(account, text(body, "device"));
            }
            case "signin": {
                Account account = accounts.get(text(body, "email").toLowerCase());
                if (account == null || !account.password.equals(text(body, "password")))
                    throw new Refusal(403, "The email or password is incorrect.");
                return signIn(account, text(body, "device"));
            }
            case "access":
                return access(session, "");
            case "trial":
                // A paid account needs no preview; everyone else is refused the trial lease.
                return access(session, "Free preview is not available from this service.");
            case "recover": {
                Account account = accounts.get(text(body, "email").toLowerCase());
                if (account != null) account.mail.add("Reset your password: code " + hex(4));
                return message("If an account exists for that email, recovery instructions have been sent.");
            }
            case "support": {
                JsonObject report = new JsonObject();
                report.addProperty("description", text(body, "description"));
                report.add("report", body.get("report"));
                report.addProperty("reference", "TPR-" + hex(12));
                reports.add(report);
                JsonObject reply = new JsonObject();
                reply.addProperty("reference", report.get("reference").getAsString());
                return reply;
            }
            default:
                break;
        }
        if (session == null) throw new Refusal(401, "Your session has ended. Sign in again.");
        Account account = session.account;
        switch (name) {
            case "signout":
                sessions.remove(token);
                return message("Signed out.");
            case "account": {
                JsonObject reply = new JsonObject();
                reply.addProperty("signedIn", true);
                JsonObject summary = new JsonObject();
                summary.addProperty("email", account.email);
                summary.addProperty("emailVerified", account.verified);
                summary.addProperty("deletionPending", false);
                reply.add("account", summary);
                reply.add("devices", devices(account));
                return reply;
            }
            case "verify":
                if (account.verified) return message("This email is already verified.");
                account.mail.add("Verify your email: code " + hex(4));
                return message("A verification email was sent to " + account.email + ".");
            case "device-remove": {
                String key = text(body, "key");
                if (account.seen.remove(key) == null) throw new Refusal(404, "That device is not registered.");
                account.keys.values().remove(key);
                sessions.values().removeIf(other -> other.account == account && other.device.equals(key));
                return message("Device removed.");
            }
            case "delete":
                if (!account.password.equals(text(body, "password"))) throw new Refusal(403, "The password is incorrect.");
                if (!"DELETE".equals(text(body, "confirmation"))) throw new Refusal(400, "Type DELETE to confirm.");
                accounts.values().remove(account);
                sessions.values().removeIf(other -> other.account == account);
                return message("Account deleted.");
            case "export": {
                JsonObject reply = new JsonObject();
                reply.addProperty("id", account.id);
                reply.addProperty("email", account.email);
                reply.addProperty("emailVerified", account.verified);
                reply.addProperty("created", account.created);
                reply.add("devices", devices(account));
                reply.add("playlists", document(account));
                return reply;
            }
            case "portal":
                return url(SITE + "/account/subscription");
            case "checkout": {
                String plan = text(body, "plan");
                if (!plan.equals("monthly") && !plan.equals("yearly")) throw new Refusal(400, "Choose a monthly or yearly plan.");
                return url(SITE + "/checkout?plan=" + plan);
            }
            case "offline": {
                JsonObject reply = new JsonObject();
                reply.addProperty("signedIn", true);
                reply.addProperty("role", account.paid ? "subscription" : "unpaid");
                reply.addProperty("suspended", false);
                reply.addProperty("allowed", account.paid);
                reply.addProperty("serverNow", System.currentTimeMillis());
                reply.addProperty("expiresAt", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000);
                reply.addProperty("message", account.paid ? "Offline downloads are available."
                        : "Offline downloads come with a subscription.");
                return reply;
            }
            case "playlists":
                return document(account);
            case "playlists-put":
                if (body.get("revision").getAsLong() != account.revision)
                    throw new Refusal(409, "Playlists changed on another device.");
                account.playlists = body.getAsJsonArray("playlists");
                account.revision++;
                return document(account);
            default:
                throw new Refusal(404, "Unknown request.");
        }
    }

    /** The client's device identity keeps one key per account, so signing in again reuses it. */
    private JsonObject signIn(Account account, String device) {
        String key = account.keys.computeIfAbsent(device, ignored -> hex(8));
        account.seen.put(key, System.currentTimeMillis());
        String token = hex(24);
        sessions.put(token, new Session(account, key));
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("accountId", account.id);
        reply.addProperty("device", key);
        return reply;
    }

    /** Unpaid unless a test has set the account paid; only a paid account may record. */
    private static JsonObject access(Session session, String refusal) {
        boolean paid = session != null && session.account.paid;
        JsonObject reply = new JsonObject();
        reply.addProperty("allowed", paid);
        reply.addProperty("record", paid);
        reply.addProperty("accessKind", paid ? "subscription" : session == null ? "signed-out" : "unpaid");
        reply.addProperty("message", paid ? "Subscription active." : !refusal.isEmpty() ? refusal : session == null
                ? "Sign in or create an account, then subscribe on the website."
                : "No active subscription. Subscribe on the website, then check your access.");
        reply.addProperty("serverNow", System.currentTimeMillis());
        return reply;
    }

    private static JsonArray devices(Account account) {
        JsonArray devices = new JsonArray();
        for (Map.Entry<String, Long> entry : account.seen.entrySet()) {
            JsonObject device = new JsonObject();
            device.addProperty("key", entry.getKey());
            device.addProperty("lastSeen", entry.getValue());
            devices.add(device);
        }
        return devices;
    }

    private static JsonObject document(Account account) {
        JsonObject document = new JsonObject();
        document.addProperty("accountId", account.id);
        document.addProperty("revision", account.revision);
        document.add("playlists", account.playlists.deepCopy());
        return document;
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    private static JsonObject url(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("url", text);
        return reply;
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && body.get(name).isJsonPrimitive() ? body.get(name).getAsString() : "";
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }
}
