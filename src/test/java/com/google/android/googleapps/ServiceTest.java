/*
 * Drives GoogleLoginService through its IGoogleLoginService binder and its accounts binder inside
 * a Robolectric host, and checks what each call stores, returns, broadcasts and refuses. Every
 * test gets a new Host in setUp, whose server knows the three username/password pairs given there.
 * A test calls bind() before touching gls. The helpers tryNew and addNew run the new-account flow,
 * tryNewAccount and then saveNewAccount, on one LoginData that the service fills in. registered
 * reads the accounts table directly. Tests that build an old database or bind without a key set
 * that state up before binding.
 */
package com.google.android.googleapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountsServiceConstants;
import android.accounts.IAccountsService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.googleapps.LoginData.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/** The service's calls, through the binders that SERVICE_INTENT and the accounts intent bind. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Saved with flags 1 throughout, the flags the server reports for this gmail.com address.
     */
    static final String ALICE = "alice@gmail.com";
    /**
     * Saved with flags 2, the flags the server reports for this address in loginServerStatuses.
     * listsAccountsHostedFirst treats her as the hosted account.
     */
    static final String CAROL = "carol@example.com";

    /**
     * Built anew for each test. It gives access to the application, the service controller, the
     * sign-in server and the settings.
     */
    Host host;
    /**
     * Null until bind() or bindWithoutKey() has run, so every test binds before its first service
     * call.
     */
    IGoogleLoginService gls;

    @Before
    public void setUp() throws Exception {
        host = new Host(ALICE, "secret", CAROL, "pw", "bob@googlemail.com", "pw2");
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that fails partway.
        host.stop();
    }

    void bind() {
        // Host.bind() returns the host itself, as StartExample's chained call shows. Its gls field
        // holds the bound service binder.
        gls = host.bind().gls;
    }

    /**
     * Only the username and password are set. The service writes mStatus, mFlags, mSid and captcha
     * data back into this same object, which callers then read.
     */
    LoginData tryNew(String username, String password) throws Exception {
        LoginData data = new LoginData();
        data.mUsername = username;
        data.mPassword = password;
        gls.tryNewAccount(data);
        return data;
    }

    /**
     * saveNewAccount takes the LoginData exactly as tryNewAccount left it, so both calls must run
     * in this order on one object.
     */
    LoginData addNew(String username, String password) throws Exception {
        LoginData data = tryNew(username, password);
        gls.saveNewAccount(data);
        return data;
    }

    /**
     * Binds the same service a second time with the accounts intent, giving the IAccountsService
     * view of the same stored accounts.
     */
    IAccountsService accounts() {
        return IAccountsService.Stub.asInterface(
                host.controller.get().onBind(AccountsServiceConstants.SERVICE_INTENT));
    }

    /**
     * Flags 0 opens the file read-write. longForQuery throws when no row matches, so the account
     * must already be saved.
     */
    long registered(String username) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                host.app.getDatabasePath("accounts.db").getPath(), null, 0);
        try {
            return android.database.DatabaseUtils.longForQuery(db,
                    "SELECT registered FROM accounts WHERE username = ?", new String[] {username});
        } finally {
            // Closed in finally, so the handle is released even when the query throws.
            db.close();
        }
    }

    @Test
    public void addsNewAccountWithPasswordHashAndSid() throws Exception {
        bind();
        LoginData data = addNew(ALICE, "secret");
        assertEquals(Status.SUCCESS, data.mStatus);
        // Saving a new account must broadcast LOGIN_ACCOUNTS_CHANGED on the application.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                i -> "android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(i.getAction())));
        assertEquals(1, data.mFlags);
        assertArrayEquals(new String[] {ALICE}, gls.getAccounts());
        assertTrue(gls.verifyStoredPassword(ALICE, "secret"));
        assertEquals(data.mSid, gls.peekCredentials(ALICE, "SID"));
        // The service fetches a mail token from the server with the stored password. This server's
        // tokens begin with Auth.mail-.
        assertTrue(gls.blockingGetCredentials(ALICE, "mail", false)
                .getCredentialsString().startsWith("Auth.mail-"));
        // The default mail domain follows the saved account's address: gmail.com here, then
        // googlemail.com once only bob's account exists.
        assertEquals("gmail.com", GoogleLoginService.getDefaultDomain(
                host.app.getContentResolver(), "mail"));

        // Emptying the store first makes bob's account the only one that decides the domain.
        gls.deleteAllAccounts();
        addNew("bob@googlemail.com", "pw2");
        assertEquals("googlemail.com", GoogleLoginService.getDefaultDomain(
                host.app.getContentResolver(), "mail"));
    }

    @Test
    public void loginServerStatuses() throws Exception {
        bind();
        assertEquals(Status.LOGIN_FAIL, tryNew(ALICE, "wrong").mStatus);
        assertEquals(Status.BAD_USERNAME, tryNew("nobody@gmail.com", "x").mStatus);
        // The test expects the next ALICE sign-in to be answered with a captcha, and keeps the
        // answer that is returned here.
        String answer = host.server.armCaptcha(ALICE);
        LoginData data = tryNew(ALICE, "secret");
        assertEquals(Status.CAPTCHA, data.mStatus);
        assertNotNull(data.mCaptchaData);
        // The retry reuses the same LoginData, which now also carries mCaptchaAnswer, and it
        // succeeds.
        data.mCaptchaAnswer = answer;
        gls.tryNewAccount(data);
        assertEquals(Status.SUCCESS, data.mStatus);
        // CAROL's sign-in reports flags 2, where ALICE's reports 1.
        assertEquals(2, tryNew(CAROL, "pw").mFlags);
    }

    @Test
    public void getsTokenFromServerThenFromStore() throws Exception {
        bind();
        // Stores an account directly, with its flags as the last argument and no server sign-in.
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        GoogleLoginCredentialsResult first = gls.blockingGetCredentials(ALICE, "mail", false);
        assertEquals(ALICE, first.getAccount());
        assertTrue(first.getCredentialsString().startsWith("Auth.mail-"));
        // After the first fetch the token sits in the store. peekCredentials therefore sees it,
        // and a second blocking call returns the same string.
        assertEquals(first.getCredentialsString(), gls.peekCredentials(ALICE, "mail"));
        assertEquals(first.getCredentialsString(),
                gls.blockingGetCredentials(ALICE, "mail", false).getCredentialsString());
    }

    @Test
    public void failuresGiveIntents() throws Exception {
        bind();
        // With no account saved, a null account and true as the last argument give an intent to
        // the setup wizard instead of a token.
        Intent setup = gls.blockingGetCredentials(null, "mail", true).getCredentialsIntent();
        assertEquals(RunSetupWizardActivity.class.getName(), setup.getComponent().getClassName());

        // A stored password that the server rejects.
        gls.saveUsernameAndPassword(ALICE, "stale", 1);
        GoogleLoginCredentialsResult result = gls.blockingGetCredentials(ALICE, "mail", true);
        // The failed fetch returns no token, only a LoginActivity intent whose loginData names the
        // account.
        assertNull(result.getCredentialsString());
        Intent login = result.getCredentialsIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(ALICE, ((LoginData) login.getParcelableExtra("loginData")).mUsername);
        NotificationManager nm =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With true as the last argument, the failure also posts exactly one notification.
        assertEquals(1, shadowOf(nm).size());

        // a captcha in the way hands the image on to the login screen
        gls.saveUsernameAndPassword(CAROL, "pw", 2);
        host.server.armCaptcha(CAROL);
        // Even with false as the last argument, the intent's LoginData keeps the CAPTCHA status
        // and the captcha data.
        LoginData data = gls.blockingGetCredentials(CAROL, "mail", false)
                .getCredentialsIntent().getParcelableExtra("loginData");
        assertEquals(Status.CAPTCHA, data.mStatus);
        assertNotNull(data.mCaptchaData);
    }

    @Test
    public void youTubeWithoutLinkedAccountStillSucceeds() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        // For youtube the service returns the string NoLinkedYouTubeAccount as the credentials
        // instead of failing.
        assertEquals("NoLinkedYouTubeAccount",
                gls.blockingGetCredentials(ALICE, "youtube", false).getCredentialsString());
    }

    @Test
    public void invalidatesToken() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        String token = gls.blockingGetCredentials(ALICE, "mail", false).getCredentialsString();
        // Invalidation takes the token value alone and drops it from the store. The next fetch
        // therefore goes to the server and returns a different token.
        gls.invalidateAuthToken(token);
        assertNull(gls.peekCredentials(ALICE, "mail"));
        assertNotEquals(token,
                gls.blockingGetCredentials(ALICE, "mail", false).getCredentialsString());
    }

    @Test
    public void listsAccountsHostedFirst() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        // With only one account saved, that account is the primary one.
        assertEquals(ALICE, gls.getPrimaryAccount());
        gls.saveUsernameAndPassword(CAROL, "pw", 2);
        // getAccounts lists ALICE first here, but getPrimaryAccount prefers the hosted CAROL once
        // she exists.
        assertArrayEquals(new String[] {ALICE, CAROL}, gls.getAccounts());
        assertEquals(CAROL, gls.getPrimaryAccount());
        // getAccount(false) also gives the hosted account, while getAccount(true) gives ALICE.
        assertEquals(CAROL, gls.getAccount(false));
        assertEquals(ALICE, gls.getAccount(true));
    }

    @Test
    public void updatesPassword() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "old", 1);
        LoginData data = new LoginData();
        data.mUsername = ALICE;
        data.mService = "mail";
        data.mPassword = "wrong";
        // A password the server rejects sets LOGIN_FAIL and leaves the stored password as it was.
        gls.updatePassword(data);
        assertEquals(Status.LOGIN_FAIL, data.mStatus);
        assertTrue(gls.verifyStoredPassword(ALICE, "old"));

        data.mPassword = "secret";
        // Cleared before the retry, so that, as on the first attempt, only mPassword is set.
        data.mEncryptedPassword = null;
        gls.updatePassword(data);
        assertEquals(Status.SUCCESS, data.mStatus);
        assertTrue(gls.verifyStoredPassword(ALICE, "secret"));
        // A successful update also stores the token fetched for mService, and peekCredentials
        // returns it.
        assertEquals(data.mAuthtoken, gls.peekCredentials(ALICE, "mail"));

        // A LoginData with a username but no password clears the stored password and the account's
        // tokens.
        LoginData clear = new LoginData();
        clear.mUsername = ALICE;
        gls.updatePassword(clear);
        assertFalse(gls.verifyStoredPassword(ALICE, "secret"));
        assertNull(gls.peekCredentials(ALICE, "mail"));

        // An account that was never saved gives BAD_REQUEST.
        LoginData unknown = new LoginData();
        unknown.mUsername = "nobody@gmail.com";
        gls.updatePassword(unknown);
        assertEquals(Status.BAD_REQUEST, unknown.mStatus);
    }

    @Test
    public void verifiesStoredPasswordAndUnlocks() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        assertTrue(gls.verifyStoredPassword(ALICE, "secret"));
        // The check is case-sensitive, and it returns false for an account that is not saved.
        assertFalse(gls.verifyStoredPassword(ALICE, "Secret"));
        assertFalse(gls.verifyStoredPassword(CAROL, "pw"));
        // The accounts binder's shouldUnlock answers from the same stored password.
        assertTrue(accounts().shouldUnlock(ALICE, "secret"));
        assertFalse(accounts().shouldUnlock(ALICE, "nope"));
    }

    @Test
    public void deletesAccountsWithTheirTokens() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        gls.saveUsernameAndPassword(CAROL, "pw", 2);
        gls.saveAuthToken(ALICE, "mail", "t1");
        gls.saveAuthToken(CAROL, "mail", "t2");
        gls.deleteOneAccount(ALICE);
        assertArrayEquals(new String[] {CAROL}, gls.getAccounts());
        // Re-adding ALICE shows that her old mail token was deleted with the account, while
        // CAROL's token stays.
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        assertNull(gls.peekCredentials(ALICE, "mail"));
        assertEquals("t2", gls.peekCredentials(CAROL, "mail"));
        gls.deleteAllAccounts();
        assertEquals(0, gls.getAccounts().length);
        // deleteAllAccounts removes tokens too: the re-added CAROL has none.
        gls.saveUsernameAndPassword(CAROL, "pw", 2);
        assertNull(gls.peekCredentials(CAROL, "mail"));
    }

    @Test
    public void savesTokenFromCaller() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        // Tokens from the caller are stored per account and service. One for an account that is
        // not saved is dropped without an exception.
        gls.saveAuthToken(ALICE, "cl", "given");
        gls.saveAuthToken("nobody@gmail.com", "cl", "lost");
        assertEquals("given", gls.peekCredentials(ALICE, "cl"));
        // The blocking call returns the stored token rather than a new Auth.cl- token from the
        // server.
        assertEquals("given", gls.blockingGetCredentials(ALICE, "cl", false)
                .getCredentialsString());
    }

    @Test
    public void savesUsernameAndPasswordFromStartIntent() throws Exception {
        bind();
        // CAROL is saved first to show that the start intent replaces existing accounts:
        // afterwards only ALICE is listed.
        gls.saveUsernameAndPassword(CAROL, "pw", 2);
        // startCommand takes flags 0 and start id 1. The later start uses id 2.
        host.controller.withIntent(new Intent().putExtra("username", ALICE)
                .putExtra("password", "secret")).startCommand(0, 1);
        assertArrayEquals(new String[] {ALICE}, gls.getAccounts());
        assertTrue(gls.verifyStoredPassword(ALICE, "secret"));

        // without the password permission the start intent is ignored
        shadowOf(host.app).denyPermissions(Host.PERMISSION + "ACCESS_GOOGLE_PASSWORD");
        host.controller.withIntent(new Intent().putExtra("username", CAROL)
                .putExtra("password", "pw")).startCommand(0, 2);
        // Still only ALICE: the refused intent changed neither account.
        assertArrayEquals(new String[] {ALICE}, gls.getAccounts());
    }

    @Test
    public void registersDevice() throws Exception {
        bind();
        addNew(ALICE, "secret");
        // The test expects 0 from waitForAndroidId once registration has succeeded.
        assertEquals(0, gls.waitForAndroidId());
        long androidId = gls.getAndroidId();
        assertNotEquals(0, androidId);
        // The id is stored in ANDROID_ID as Long.toHexString gives it: lower case, no leading
        // zeros. For example, 255 is stored as ff.
        assertEquals(Long.toHexString(androidId), Settings.Secure.getString(
                host.app.getContentResolver(), Settings.Secure.ANDROID_ID));

        // a second account registers with the first one's SID and keeps the id
        addNew(CAROL, "pw");
        assertEquals(0, gls.waitForAndroidId());
        assertEquals(1, registered(CAROL));
        // The second account's registration keeps the id from the first.
        assertEquals(androidId, gls.getAndroidId());
    }

    @Test
    public void oldSidThatServerNoLongerTakesIsDropped() throws Exception {
        bind();
        addNew(ALICE, "secret");
        assertEquals(0, gls.waitForAndroidId());
        // Replaces ALICE's SID with one the server does not take, so CAROL's registration with it
        // fails.
        gls.saveAuthToken(ALICE, "SID", "SID-forgotten");
        addNew(CAROL, "pw");
        // The rejected SID is cleared without the test calling anything, so the test polls until
        // peekCredentials returns null.
        Host.waitFor(() -> {
            try {
                return gls.peekCredentials(ALICE, "SID") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // CAROL stays unregistered after the failed attempt.
        assertEquals(0, registered(CAROL));
    }

    @Test
    public void accountsServiceNeedsGetAccounts() throws Exception {
        bind();
        // The accounts binder lists nothing until an account exists. Once the caller lacks
        // GET_ACCOUNTS, it throws SecurityException.
        assertEquals(0, accounts().getAccounts().length);
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        assertArrayEquals(new String[] {ALICE}, accounts().getAccounts());
        shadowOf(host.app).denyPermissions("android.permission.GET_ACCOUNTS");
        assertThrows(SecurityException.class, () -> accounts().getAccounts());
    }

    @Test
    public void newSimClearsTokensAndPasswords() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        gls.saveAuthToken(ALICE, "mail", "t1");
        TelephonyManager tm =
                (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        Intent simChanged = new Intent("android.intent.action.SIM_STATE_CHANGED");
        // Host.idle() after each broadcast lets the SIM_STATE_CHANGED receiver run before the
        // checks.
        shadowOf(tm).setSubscriberId("310150123456789");
        host.app.sendBroadcast(simChanged);
        Host.idle();
        // The first subscriber id the service sees leaves the tokens alone.
        assertEquals("t1", gls.peekCredentials(ALICE, "mail"));

        // A different subscriber id clears the tokens. The next fetch returns an intent rather
        // than a token.
        shadowOf(tm).setSubscriberId("310150999999999");
        host.app.sendBroadcast(simChanged);
        Host.idle();
        assertNull(gls.peekCredentials(ALICE, "mail"));
        assertNotNull(gls.blockingGetCredentials(ALICE, "mail", false).getCredentialsIntent());
    }

    @Test
    @Config(shadows = Host.PlatformPackageManager.class)
    public void definesPermissionPerServicesKey() throws Exception {
        bind();
        // A services setting holds a label, then ||, then a description. The service defines
        // GOOGLE_AUTH.<key> with that label.
        host.setting("google_services:reader", "Reader||Read your feeds");
        // A value without || defines no permission, so looking it up throws NameNotFoundException.
        host.setting("google_services:broken", "no separator");
        PackageManager pm = host.app.getPackageManager();
        String name = Host.PERMISSION + "GOOGLE_AUTH.reader";
        assertEquals("Reader", pm.getPermissionInfo(name, 0).loadLabel(pm).toString());
        assertThrows(PackageManager.NameNotFoundException.class,
                () -> pm.getPermissionInfo(Host.PERMISSION + "GOOGLE_AUTH.broken", 0));
    }

    @Test
    public void emulatorAddsInitialAccountsOnceKeyIsReady() throws Exception {
        // Emulator mode with ALICE's credentials written as address:password, an empty hosted
        // account and a fixed android id.
        ShadowSystemProperties.override("ro.setupwizard.mode", "EMULATOR");
        ShadowSystemProperties.override("ro.config.google_account", ALICE + ":secret");
        ShadowSystemProperties.override("ro.config.hosted_account", "");
        ShadowSystemProperties.override("ro.config.android_id", "4660");
        // Bound with no public key set: the id comes from the property at once, but the account is
        // not added yet.
        gls = host.bindWithoutKey().gls;
        assertEquals(4660, gls.getAndroidId());
        assertEquals(0, gls.getAccounts().length);
        // Once the server's public key is in the setting, the pending account is added and listed
        // straight away.
        host.setting(PasswordEncrypter.PUBLIC_KEY_SETTING, host.server.getPublicKey());
        assertArrayEquals(new String[] {ALICE}, gls.getAccounts());
        assertTrue(gls.verifyStoredPassword(ALICE, "secret"));
    }

    /**
     * Recreates accounts.db with an older three-table schema and stamps it with the given version,
     * so the next bind upgrades from that version.
     */
    SQLiteDatabase oldDatabase(int version) {
        host.app.deleteDatabase("accounts.db");
        SQLiteDatabase db = host.app.openOrCreateDatabase("accounts.db", 0, null);
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, username TEXT UNIQUE,"
                + " encryptedPassword TEXT, password TEXT, sha1hash TEXT, flags INTEGER,"
                + " registered INTEGER)");
        db.execSQL("CREATE TABLE authtokens (_id INTEGER PRIMARY KEY, account INTEGER,"
                + " service TEXT, authtoken TEXT, UNIQUE (account, service))");
        db.execSQL("CREATE TABLE meta (name TEXT PRIMARY KEY, strvalue TEXT, intvalue INTEGER)");
        // setVersion writes SQLite's user_version, the number that decides where the upgrade
        // starts.
        db.setVersion(version);
        return db;
    }

    @Test
    public void upgradesVersionFiveKeepingAccounts() throws Exception {
        // The version 5 row keeps the password Base64-encoded in the password column and has no
        // sha1hash, yet it must still verify after the upgrade.
        SQLiteDatabase db = oldDatabase(5);
        db.execSQL("INSERT INTO accounts (username, encryptedPassword, password, flags,"
                + " registered) VALUES (?, 'e', ?, 1, 1)",
                new Object[] {ALICE, Base64.encodeToString("secret".getBytes(), Base64.NO_WRAP)});
        db.close();
        // Binding after the close makes the service open the prepared file and upgrade it.
        bind();
        assertArrayEquals(new String[] {ALICE}, gls.getAccounts());
        assertTrue(gls.verifyStoredPassword(ALICE, "secret"));
    }

    @Test
    public void upgradeRulesPerOldVersion() throws Exception {
        String hash = PasswordEncrypter.hashPassword(ALICE, "secret");
        for (int version = 2; version <= 6; version++) {
            SQLiteDatabase db = oldDatabase(version);
            db.execSQL("INSERT INTO accounts (username, encryptedPassword, password, sha1hash,"
                    + " flags, registered) VALUES (?, 'e', 'c2VjcmV0', ?, 1, 1)",
                    new Object[] {ALICE, hash});
            db.close();
            bind();
            // Worked expectations: from version 2 the account is gone; from versions 3 and 4 it
            // stays but its password no longer verifies; from 5 and 6 both survive.
            assertEquals("version " + version, version == 2 ? 0 : 1, gls.getAccounts().length);
            assertEquals("version " + version, version >= 5,
                    gls.verifyStoredPassword(ALICE, "secret"));
            // Destroying the controller lets the next round bind a new service over the next
            // prepared file.
            host.controller.destroy();
        }
        // Cleared after the loop, because its service has already been destroyed.
        host.controller = null;
    }

    @Test
    public void serviceTokensNeedTheirPermissions() throws Exception {
        bind();
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        gls.saveAuthToken(ALICE, "SID", "sid");
        gls.saveAuthToken(ALICE, "LSID", "lsid");
        gls.saveAuthToken(ALICE, "mail", "auth");
        // Without ALL_SERVICES, both SID and mail are refused.
        shadowOf(host.app).denyPermissions(Host.PERMISSION + "GOOGLE_AUTH.ALL_SERVICES");
        assertThrows(SecurityException.class, () -> gls.peekCredentials(ALICE, "SID"));
        assertThrows(SecurityException.class, () -> gls.peekCredentials(ALICE, "mail"));
        // OTHER_SERVICES together with GOOGLE_AUTH.mail opens SID and mail, but LSID still needs
        // ALL_SERVICES.
        shadowOf(host.app).grantPermissions(Host.PERMISSION + "GOOGLE_AUTH.OTHER_SERVICES",
                Host.PERMISSION + "GOOGLE_AUTH.mail");
        assertEquals("sid", gls.peekCredentials(ALICE, "SID"));
        assertEquals("auth", gls.peekCredentials(ALICE, "mail"));
        assertThrows(SecurityException.class, () -> gls.peekCredentials(ALICE, "LSID"));
        shadowOf(host.app).grantPermissions(Host.PERMISSION + "GOOGLE_AUTH.ALL_SERVICES");
        assertEquals("lsid", gls.peekCredentials(ALICE, "LSID"));
    }

    @Test
    public void duplicateAccountsAreRefused() throws Exception {
        bind();
        // With only the hosted account saved, a null account and true give LoginActivity rather
        // than the setup wizard.
        gls.saveUsernameAndPassword(CAROL, "pw", 2);
        Intent login = gls.blockingGetCredentials(null, "mail", true).getCredentialsIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        gls.saveUsernameAndPassword(ALICE, "secret", 1);
        // Once ALICE exists, a second account with flags 1 is refused with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> gls.saveUsernameAndPassword("dave@gmail.com", "x", 1));
        // Saving ALICE again with other flags breaks a database constraint instead of updating her
        // row.
        assertThrows(SQLiteConstraintException.class,
                () -> gls.saveUsernameAndPassword(ALICE, "x", 4));
        // With both accounts saved, a null account and false no longer picks one, and the call
        // throws.
        assertThrows(IllegalStateException.class,
                () -> gls.blockingGetCredentials(null, "mail", false));
    }
}
