/*
 * EntitlementManager is exercised against AccountServiceStub on port 443, with a key store
 * installed and fixed ANDROID_ID and BOOT_COUNT settings. Sign-up, sign-out and sign-in keep one
 * stored session and move a global account generation. Access stays refused until the account is
 * paid, and an offline lease goes only to a paid account. Support reports and shared playlists
 * pass through the service, and an unreachable service yields a refused access rather than an
 * exception. AccountLibrary gives each signed-in account its own library scope and repository.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import app.telvanix.stubs.AccountServiceStub;
import app.telvanix.stubs.AndroidKeyStoreStub;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntitlementManagerTest {
    private static final String MAIL = "viewer@mail.example";
    private static final String PASSWORD = "correct horse battery";
    private AccountServiceStub service;
    private Context context;
    private EntitlementManager manager;

    @Before public void setUp() throws Exception {
        // The key store must be in place before EntitlementManager is built, as the session it
        // stores may depend on keys.
        AndroidKeyStoreStub.install();
        service = AccountServiceStub.start(443);
        context = RuntimeEnvironment.getApplication();
        // A fixed device identity keeps the device list at one entry across sign-ins on this
        // phone.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c1e0b7d4a36");
        // A non-negative boot count lets the device hold an offline lease; the paid test later
        // sets it to -1 to remove that ability.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        manager = new EntitlementManager(context);
    }

    @After public void tearDown() {
        service.stop();
    }

    @Test public void signUpSignOutSignInKeepTheSessionAndMoveTheGeneration() throws Exception {
        // The generation is a static counter, so each change is measured against the value read
        // just before.
        long before = EntitlementManager.accountGeneration();
        manager.signUp(MAIL, PASSWORD);
        String account = manager.resolveLibraryAccount();
        // The library account id is 1 to 128 URL-safe characters.
        assertTrue(account.matches("[A-Za-z0-9_-]{1,128}"));
        assertNotEquals(before, EntitlementManager.accountGeneration());
        // A new manager reads the stored session, as after a restart.
        EntitlementManager.Overview overview = new EntitlementManager(context).overview();
        assertTrue(overview.signedIn);
        assertEquals(MAIL, overview.account.email);
        assertFalse(overview.account.emailVerified);
        assertEquals(1, overview.devices.size());
        // The device key must be at least 8 characters long.
        assertTrue(overview.devices.get(0).key.length() >= 8);

        manager.signOut();
        // Signed out, the library account resolves to an empty string, not null.
        assertEquals("", manager.resolveLibraryAccount());
        assertFalse(manager.overview().signedIn);

        long signedOut = EntitlementManager.accountGeneration();
        manager.signIn(MAIL, PASSWORD);
        assertNotEquals(signedOut, EntitlementManager.accountGeneration());
        // Signing in again gives back the same account id, and the device list stays at one rather
        // than adding a second entry.
        assertEquals(account, manager.resolveLibraryAccount());
        assertEquals(1, manager.overview().devices.size());
        // A wrong password surfaces as IOException from the service call.
        assertThrows(java.io.IOException.class, () -> manager.signIn(MAIL, PASSWORD + "!"));
    }

    @Test public void badCredentialsAreRefusedBeforeAnyRequest() throws Exception {
        // "short" is 5 characters, too short for the password rule.
        assertThrows(IllegalArgumentException.class, () -> manager.signUp(MAIL, "short"));
        assertThrows(IllegalArgumentException.class, () -> manager.signUp("not-an-address", PASSWORD));
        // 129 characters is one past the accepted maximum length.
        assertThrows(IllegalArgumentException.class, () -> manager.signUp(MAIL, "x".repeat(129)));
        // The service's accounts map stays empty, showing that validation threw before any
        // request.
        assertTrue(accounts().isEmpty());
        assertEquals("", manager.resolveLibraryAccount());
    }

    @Test public void accessIsUnpaidUntilTheAccountIsPaidAndTrialsAreRefused() throws Exception {
        // Before any sign-in, a play request is refused with a non-empty explanation.
        EntitlementManager.Access trial = manager.request("session-1", "play");
        assertFalse(trial.allowed);
        assertFalse(trial.message.isEmpty());

        manager.signUp(MAIL, PASSWORD);
        EntitlementManager.Access unpaid = manager.check();
        assertFalse(unpaid.allowed);
        assertEquals("unpaid", unpaid.accessKind);
        assertFalse(manager.request("session-1", "play").allowed);
        assertFalse(manager.offlineAccess().allowed);

        // RecordingJobsTest.paid changes the account held by the service, and the next check reads
        // the new state.
        RecordingJobsTest.paid(service);
        EntitlementManager.Access access = manager.check();
        assertTrue(access.allowed);
        assertFalse(access.isTrial());
        // canRecord follows the access it came from: the earlier unpaid access still refuses while
        // the paid one allows.
        assertFalse(unpaid.canRecord());
        assertTrue(access.canRecord());
        // The offline lease goes to a paid account only, and is then held on the device.
        EntitlementManager.OfflineStatus offline = manager.offlineAccess();
        assertTrue(offline.allowed);
        assertTrue(offline.online);
        // The lease is scoped to the signed-in library account, and currentOffline then reports it
        // without a new request.
        assertEquals(manager.resolveLibraryAccount(), offline.scope);
        assertTrue(manager.currentOffline().allowed);
        // A phone that cannot hold a lease is told the licence's reason, not that the service is unreachable.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        assertTrue(manager.offlineAccess().message.startsWith("Offline downloads need Android 7 or later"));
    }

    @Test public void supportReportsAndSharedPlaylistsGoToTheService() throws Exception {
        // Support reports can be sent while signed out and return an id of TPR followed by 24
        // lowercase hex digits.
        assertTrue(manager.send("Other: picture stops", new JsonObject()).matches("TPR-[a-f0-9]{24}"));
        // Playlists need a signed-in account; asking without one throws IOException.
        assertThrows(java.io.IOException.class, () -> manager.playlists());
        manager.signUp(MAIL, PASSWORD);
        EntitlementManager.Playlists playlists = manager.playlists();
        PlaylistMerge.Document empty = playlists.fetch();
        assertEquals(manager.resolveLibraryAccount(), empty.accountId);
        PlaylistMerge.Record record = new PlaylistMerge.Record();
        record.id = "shared-1";
        record.name = "Home";
        PlaylistMerge.Document written = playlists.put(empty.revision, List.of(record));
        // A write at the current revision moves the revision up by exactly one.
        assertEquals(empty.revision + 1, written.revision);
        assertEquals("Home", playlists.fetch().playlists.get(0).name);
        // Writing again at the old revision is a stale write and raises
        // PlaylistSynchronizer.Conflict.
        assertThrows(PlaylistSynchronizer.Conflict.class, () -> playlists.put(empty.revision, List.of()));
        manager.signOut();
        // After sign-out, the playlists handle reports it is no longer current.
        assertFalse(playlists.current());
    }

    @Test public void anUnreachableServiceGivesARefusedAccessWithItsReason() {
        service.stop();
        EntitlementManager.Access access = manager.check();
        assertFalse(access.allowed);
        // The refusal carries a reachability message and the call does not throw.
        assertTrue(access.message.contains("could not be reached"));
        assertFalse(manager.request("session-1", "play").allowed);
    }

    @Test public void eachSignedInAccountOpensItsOwnLibrary() throws Exception {
        manager.signUp(MAIL, PASSWORD);
        String first = manager.resolveLibraryAccount();
        // Before any claim, the empty scope is not owned by anyone.
        assertFalse(AccountLibrary.ownsScope(context, ""));
        AccountLibrary.claimAuthenticated(context, first);
        // The first account claimed takes the empty scope, so opening its library gives that
        // scope.
        assertEquals("", AccountLibrary.currentScope(context));
        assertEquals("", AccountLibrary.open(context, first).scope);
        manager.signOut();
        // Signing out moves the current scope to guest.
        assertEquals("guest", AccountLibrary.currentScope(context));
        manager.signUp("second@mail.example", PASSWORD);
        String second = manager.resolveLibraryAccount();
        AccountLibrary.claimAuthenticated(context, second);
        AccountLibrary.Bound bound = AccountLibrary.open(context, second);
        assertEquals(AccountLibrary.currentScope(context), bound.scope);
        // A later account gets its own scope, "a" followed by 64 hex digits. Its repository
        // differs from the first account's.
        assertTrue(bound.scope.matches("a[0-9a-f]{64}"));
        assertNotEquals(AccountLibrary.open(context, first).repository, bound.repository);
    }

    private Map<?, ?> accounts() throws Exception {
        // The service keeps accounts in a private field, so reflection reads it to check that
        // nothing was stored.
        Field accounts = AccountServiceStub.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        return (Map<?, ?>) accounts.get(service);
    }
}
