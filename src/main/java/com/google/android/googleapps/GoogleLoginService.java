/*
 * Runs an Android service that keeps login accounts, cached auth tokens and a device id in a local
 * SQLite database, and talks to remote HTTP endpoints to check passwords, fetch tokens and
 * register the device. Binder clients reach GlsImplementation or AccountsServiceImplementation,
 * chosen in onBind. A credentials request first reads a cached token, and if none is stored it
 * posts the stored encrypted password through getAuthtoken, which caches every token in the reply
 * through saveAuthToken. Saving an SID while some account is still unregistered starts
 * checkRegistration on a new thread, which obtains or reuses the device id. All paths share
 * mOpenHelper, the statements compiled in DatabaseHelper.onOpen and one lazily created
 * mHttpClient, so onCreate must run and the database must have been opened before any of them is
 * used.
 */
package com.google.android.googleapps;

import android.accounts.AccountsServiceConstants;
import android.accounts.IAccountsService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Base64Utils;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Checkin;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.googleapps.LoginData.Status;
import com.google.android.net.GoogleHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One service object serves two binder interfaces and several broadcast receivers, all sharing the
 * same database helper, compiled statements and HTTP client.
 */
public class GoogleLoginService extends Service {
    /**
     * Sent as the user agent on every request, because getHttpClient builds each client with it,
     * including clients that other code gets through the static getHttpClient.
     */
    public static final String USER_AGENT = "GoogleLoginService/1.0";
    private static final String TAG = "GoogleLoginService";
    /**
     * The login and registration endpoints take JSON bodies built with JSONStringer and answer
     * with JSON. The auth endpoint takes a URL-encoded form and answers with newline-separated
     * key=value lines that parseResponse splits.
     */
    private static final String LOGIN_URL = "https://android.clients.google.com/setup/login";
    private static final String REGISTRATION_URL = "https://android.clients.google.com/setup/register";
    private static final String AUTH_URI = "https://android.clients.google.com/auth";

    /**
     * Prefix joined with the partial image path from the auth reply's CaptchaUrl field in
     * getCaptchaData.
     */
    private static final String CAPTCHA_HOST = "https://www.google.com/accounts/";

    /**
     * Joined with a service name to form the permission checkServicePermission demands, after SID
     * has been mapped to OTHER_SERVICES and LSID to ALL_SERVICES.
     */
    private static final String AUTH_PERMISSION_PREFIX =
            "com.google.android.googleapps.permission.GOOGLE_AUTH.";

    private static final String DATABASE_NAME = "accounts.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which migrates
     * only from versions 3 to 6 and rebuilds everything else from scratch.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Sent as the "version" field in every JSON body posted to the login and registration
     * endpoints.
     */
    private static final String SERVER_PROTOCOL_VERSION = "2";
    private static final String BASE_URL = "https://android.clients.google.com/setup";

    /**
     * Despite the name, getHttpClient applies this to the connect, socket-read and connection-pool
     * waits of every request, so each can wait up to 30 seconds.
     */
    private static final int REGISTRATION_TIMEOUT = 30000;  // msec

    private static final String AUTH_PERMISSION =
            "com.google.android.googleapps.permission.GOOGLE_AUTH";
    private static final String PASSWORD_PERMISSION =
            "com.google.android.googleapps.permission.ACCESS_GOOGLE_PASSWORD";

    private static final String ACCOUNTS_PERMISSION =
            "android.permission.GET_ACCOUNTS";

    private static final String PROPERTY_AUTH_SERVER = "login-as-";

    /**
     * Sent as the account source field in every auth form posted by getAuthtoken.
     */
    private static final String GAIA_LOGIN_SOURCE = "android";

    /**
     * Every notification uses this one id, so each new warning replaces the one already shown
     * rather than stacking.
     */
    static final int NOTIFICATION_ID = 0;

    static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = (false && DEBUG);

    /**
     * Also used internally by onCreate, onStart and AccountsServiceImplementation; those calls
     * still pass its permission checks because checkCallingOrSelfPermission accepts the service's
     * own permissions when no binder call is in progress.
     */
    private final GlsImplementation mGlsBinder = new GlsImplementation();
    private final AccountsServiceImplementation mAccountsServiceBinder = new AccountsServiceImplementation();
    /**
     * Created on demand by createHttpClient and closed by discardHttpClient; one instance serves
     * login, registration, auth and captcha requests from every thread.
     */
    private GoogleHttpClient mHttpClient = null;
    private SimWatcher mSimWatcher = null;
    private ServicesWatcher mServicesWatcher = null;
    private PasswordEncrypter mPasswordEncrypter = null;

    /**
     * Compiled in DatabaseHelper.onOpen, so they stay null until the database is first opened.
     * Each is used only inside a block synchronized on itself, because binding parameters and then
     * executing are two steps that concurrent binder threads would otherwise interleave.
     */
    private SQLiteStatement mSaveAuthTokenStmt;
    private SQLiteStatement mGetAuthTokenStmt;
    private SQLiteStatement mCheckAccountStmt;

    // Flag to indicate whether all accounts have been registered with the
    // server. When a new account is saved this is set to false, so that
    // saving an SID triggers a registration check.
    private boolean mAllRegistered = false;

    /**
     * Created in onCreate before anything reads the database; getReadableDatabase and
     * getWritableDatabase on it create, upgrade and open the file on first use.
     */
    private SQLiteOpenHelper mOpenHelper = null;

    /**
     * Broadcast after the account set or a stored password changes, so listeners reread accounts.
     */
    private Intent ACCOUNTS_CHANGED_INTENT =
            new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED");

    private static int guessFlags(String username) {
        int index = username.lastIndexOf('@');
        if (index < 0) {
            return 0;   // unknown, google or hosted?
        } else {
            String domain = username.substring(index + 1).toLowerCase();
            if (domain.equals("gmail.com")
                    || domain.equals("googlemail.com")) {
                return 1;
            } else {
                // any other domain is treated as hosted
                return 2;
            }
        }
    }

    @Override
    public void onCreate() {
        mAllRegistered = false;
        // Only constructs the helper; the database file is not touched until numAccounts below
        // asks for it.
        mOpenHelper = new DatabaseHelper(this);

        // Listens for SIM changes and for storage becoming usable again, so a changed subscriber
        // id clears stored credentials, as SimWatcher shows.
        mSimWatcher = new SimWatcher();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.intent.action.DEVICE_STORAGE_OK");
        registerReceiver(mSimWatcher, filter);

        // Created on the thread running onCreate, so watcher callbacks posted through it run
        // there.
        Handler handler = new Handler();
        mServicesWatcher = new ServicesWatcher(
                getContentResolver(), getPackageManager(), handler);
        // The runnable is handed to PasswordEncrypter, which decides when addInitialAccounts runs;
        // addInitialAccounts itself needs mPasswordEncrypter to encrypt the seeded passwords.
        mPasswordEncrypter = new PasswordEncrypter(getContentResolver(), handler,
                new Runnable() {
                    public void run() {
                        addInitialAccounts();
                    }
                });

        try {
            // This is the first database access, so it may trigger creation or upgrade; a
            // SQLiteException is logged and startup continues rather than failing the service.
            if (numAccounts() == 0) {
                Intent intent = new Intent("android.accounts.LOGIN_ACCOUNTS_MISSING");
                Log.w(TAG, "Device has no accounts: sending " + intent);
                sendBroadcast(intent);
            }
        } catch (SQLiteException ex) {
            Log.e(TAG, "Can't count accounts at startup", ex);
        }

        // Zero means no id, because DatabaseHelper.onCreate seeds the meta row with 0. A stored id
        // is copied to secure settings in hex, for example 255 becomes "ff".
        long androidId = mGlsBinder.getAndroidId();
        if (androidId != 0) {
            Settings.Secure.putString(getContentResolver(),
                    Settings.Secure.ANDROID_ID, Long.toHexString(androidId));
        }
    }

    /**
     * Consumes the one-time initial_hosted and initial_google meta rows that
     * DatabaseHelper.onCreate writes in emulator mode, turning them into accounts with flags 2 and
     * 1.
     */
    private void addInitialAccounts() {
        String initialHosted = null;
        String initialGoogle = null;
        // One statement serves both lookups by rebinding its parameter; SQLiteDoneException means
        // the row is absent and leaves the value null.
        SQLiteStatement stmt = mOpenHelper.getReadableDatabase().compileStatement(
                "SELECT strvalue FROM meta WHERE name = ?");
        try {
            stmt.bindString(1, "initial_hosted");
            try {
                initialHosted = stmt.simpleQueryForString();
            } catch (SQLiteDoneException ex) {
                // ok - it's missing.
            }

            stmt.bindString(1, "initial_google");
            try {
                initialGoogle = stmt.simpleQueryForString();
            } catch (SQLiteDoneException ex) {
                // ok - it's missing.
            }
        } finally {
            stmt.close();
        }
        // With neither row present there is nothing to add and no broadcast is sent.
        if (initialHosted == null && initialGoogle == null) {
            return;
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Adding the accounts and deleting the meta rows commit together, so the rows are consumed
        // exactly once. If saveAccountInternal throws, for example because an account with that
        // flags value already exists, endTransaction rolls everything back and the rows remain.
        db.beginTransaction();
        try {
            if (initialHosted != null) {
                addInitialAccount(db, initialHosted, 2);
            }

            if (initialGoogle != null) {
                addInitialAccount(db, initialGoogle, 1);
            }

            db.execSQL(
                    "DELETE FROM meta WHERE name IN ('initial_hosted', 'initial_google')");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Sent only after a successful commit, since an exception above skips this line.
        sendBroadcast(ACCOUNTS_CHANGED_INTENT);
    }

    private void addInitialAccount(SQLiteDatabase db, String initialGoogle, int flags) {
        if (initialGoogle == null || initialGoogle.length() == 0) {
            return;
        }
        String username, password;
        int colonIdx = initialGoogle.indexOf(':');
        if (colonIdx < 0) {
            username = initialGoogle;
            password = "";
        } else {
            username = initialGoogle.substring(0, colonIdx);
            password = initialGoogle.substring(colonIdx + 1);
        }
        saveAccountInternal(db, username, password, flags);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Releases what onCreate acquired: both receivers or watchers, the HTTP client and the
        // database helper.
        unregisterReceiver(mSimWatcher);
        mServicesWatcher.unregister();
        mPasswordEncrypter.unregister();
        discardHttpClient();
        mOpenHelper.close();
    }

    /** {@inheritDoc} */
    public IBinder onBind(Intent intent) {
        // Intents meant for the accounts service get the single-account view; every other bind
        // gets the full login interface.
        return AccountsServiceConstants.isForAccountsService(intent)
                ? mAccountsServiceBinder : mGlsBinder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Starts with no extras do nothing. Callers without the password permission are ignored
        // silently instead of receiving an exception.
        if (intent.getExtras() != null) {
            try {
                // only allow users with the password permission to access
                // this API.
                checkPasswordPermission();
            } catch (SecurityException e) {
                return;
            }
            
            // When both username and password are given, all accounts are replaced by this one;
            // flags default to 1. The delete and the save each run in their own transaction.
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            int flags = intent.getIntExtra("flags", 1);
            
            if (username != null && password != null) {
                Log.i(TAG, "Clearing all accounts and inserting [" + username + "]");
                mGlsBinder.deleteAllAccounts();
                mGlsBinder.saveUsernameAndPassword(username, password, flags);
            }
        }
    }

    /**
     * Checks the accounts that have not been registered with the server yet
     * and tries to register them, using the SID stored for each of them.
     *
     * @return a RegisterResult constant
     */
    private synchronized RegisterResult checkRegistration() {
        // Stays SUCCESS when no unregistered account has a stored SID, since the loop body then
        // never runs.
        RegisterResult regResult = RegisterResult.SUCCESS;
        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        Cursor cur = null;
        try {
            // Read lazily from meta on the first row and reused for later rows, so the meta query
            // runs at most until a non-zero id is found.
            long androidId = 0;
            db = mOpenHelper.getWritableDatabase();
            // Only unregistered accounts that already have a cached SID are tried; an unregistered
            // account without one waits until saveAuthToken stores its SID.
            cur = db.rawQuery("SELECT accounts.username, authtokens.authtoken" +
                    " FROM accounts JOIN authtokens ON" +
                    " (accounts._id = authtokens.account)" +
                    " WHERE accounts.registered = 0 AND" +
                    " authtokens.service = 'SID'", null);
            while (cur.moveToNext()) {
                String accountToRegister = cur.getString(0);
                String sidToRegister = cur.getString(1);

                // The seeded row holds 0, so a zero result means the device still needs a
                // first-time registration.
                if (androidId == 0) {
                    try {
                        stmt = db.compileStatement("SELECT intvalue" +
                                " FROM meta WHERE name = 'androidId'" );
                        androidId = stmt.simpleQueryForLong();
                        stmt.close();
                    } catch (SQLiteDoneException ex) {
                        // not present -- registered == 0, so must retry
                        // registration.
                        androidId = 0;
                    }
                }

                // No device id yet: register from scratch with this account's SID. On success the
                // id goes to meta and settings and this account is marked registered. On failure
                // androidId stays 0 and regResult keeps the failure, so the next row tries
                // registerNewId again with its own SID.
                if (androidId == 0) {
                    RegisterResult[] regResultPtr = new RegisterResult[1];
                    androidId = registerNewId(sidToRegister, regResultPtr);
                    regResult = regResultPtr[0];
                    if (androidId != 0) {
                        saveAndroidId(getContentResolver(), db, androidId);
                        stmt = db.compileStatement("UPDATE accounts" +
                                " SET registered = 1" +
                                " WHERE username = ?");
                        stmt.bindString(1, accountToRegister);
                        stmt.execute();
                        stmt.close();
                        continue;
                    }
                } else {
                    /**
                     * Try to register by passing the SID of some old, potentially
                     * registered account. Repeatedly try passing old SIDs until
                     * the new account is successfully registered, there are no
                     * more SIDs to try, or we get something other than INVALID_SID
                     * in response to registration.
                     */
                    boolean done = false;
                    // Each pass takes the first SID of an already registered account. INVALID_SID
                    // deletes that stale token so the next pass reaches another; for example, with
                    // stale SIDs A and B, A is deleted, B is deleted, the query then finds nothing
                    // and the loop exits with INVALID_SID still set. SUCCESS or OTHER_FAILURE end
                    // the loop at once.
                    while (!done) {
                        /**
                         *  Create a new compiled SQLiteStatement on every pass
                         *  through the loop, as these cannot be reused after a
                         *  catch of SQLiteDoneException.
                         */
                        stmt = db.compileStatement("SELECT authtokens.authtoken" +
                                " FROM accounts JOIN authtokens ON" +
                                " (accounts._id = authtokens.account)" +
                                " WHERE accounts.registered = 1 AND" +
                                " authtokens.service = 'SID'");
                        try {
                            String registeredSid = stmt.simpleQueryForString();
                            stmt.close();
                            regResult = registerOldId(sidToRegister, androidId,
                                    registeredSid);
                            switch (regResult) {
                                case SUCCESS:
                                    stmt = db.compileStatement("UPDATE accounts" +
                                            " SET registered = 1" +
                                            " WHERE username = ?");
                                    stmt.bindString(1, accountToRegister);
                                    stmt.execute();
                                    stmt.close();
                                    done = true;
                                    break;
                                case INVALID_SID:
                                    stmt = db.compileStatement("DELETE FROM authtokens" +
                                            " WHERE authtoken = ?");
                                    stmt.bindString(1, registeredSid);
                                    stmt.execute();
                                    stmt.close();
                                    break;
                                case OTHER_FAILURE:
                                    done = true;
                                    break;
                            }
                        } catch (SQLiteDoneException ex) {
                            // no registered SID left to try
                            break;
                        }
                    }
                }
            }
            if (stmt != null) {
                stmt.close();
            }

            // Recomputed from the table rather than from the results above, so saveAuthToken stops
            // starting registration threads only once no unregistered account remains.
            stmt = db.compileStatement("SELECT COUNT(*) FROM accounts" +
                    " WHERE registered = 0");
            mAllRegistered = (stmt.simpleQueryForLong() == 0);
        } finally {
            if (stmt != null) stmt.close();
            if (cur != null) cur.close();
        }
        return regResult;
    }

    /**
     * Shows the warning as the single notification id. The intent is copied before
     * FLAG_ACTIVITY_NEW_TASK is added, which starting an activity from a service needs, so the
     * caller's intent is left unchanged. FLAG_CANCEL_CURRENT makes the pending intent carry the
     * new extras instead of an earlier one's.
     */
    private void doNotification(CharSequence message, Intent i) {
        Notification n = new Notification(android.R.drawable.stat_sys_warning,
                null, System.currentTimeMillis());
        n.setLatestEventInfo(this,
                getText(R.string.notification_title),
                message,
                PendingIntent.getActivity(this, 0,
                        new Intent(i).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationManager nm = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, n);
    }

    /**
     * Talks to the https://android.clients.google.com/setup/login server,
     * sending the supplied username and password.  Login status is passed
     * back to the caller in the data.mStatus field.  In the case where the
     * user needs to answer a CAPTCHA, a copy of the CAPTCHA image is returned
     * in data.mCaptchaData.
     *
     * @param data represents the information we currently have about the
     * account
     */
    void loginCheckinServer(LoginData data) {
        // The client must exist before the try block uses mHttpClient.
        createHttpClient();
        JSONStringer logEvent = null;
        try {
            // Built first inside the try so the finally block can always append the final status
            // and log the attempt; only a BAD_REQUEST adds the server's detail before the status.
            logEvent = new JSONStringer().array();
            JSONStringer sw = new JSONStringer().object()
                    .key("version").value(SERVER_PROTOCOL_VERSION)
                    .key("username").value(data.mUsername)
                    .key("password").value(data.mPassword);
            // Bit 1 of the incoming flags adds a "secondary" key with a null value.
            if ((data.mFlags & 1) != 0) {
                sw.key("secondary").value(null);
            }
            // The captcha pair is sent only when both token and answer are non-empty, which means
            // a retry after a CAPTCHA reply.
            if (!TextUtils.isEmpty(data.mCaptchaToken) &&
                    !TextUtils.isEmpty(data.mCaptchaAnswer)) {
                sw.key("captchaToken").value(data.mCaptchaToken)
                    .key("captchaAnswer").value(data.mCaptchaAnswer);
            }
            sw.key("operatorCountry").value(
                    SystemProperties.get("gsm.operator.iso-country"))
              .key("simCountry").value(
                    SystemProperties.get("gsm.sim.operator.iso-country"));
            sw.endObject();
            String json = sw.toString();
            HttpPost postMethod = new HttpPost(LOGIN_URL);
            postMethod.setEntity(new StringEntity(json));
            HttpResponse response = mHttpClient.execute(postMethod);
            int responseCode = response.getStatusLine().getStatusCode();
            // Any non-200 reply is SERVER_ERROR without reading the body; the finally block still
            // logs it.
            if (responseCode != 200) {
                data.mStatus = Status.SERVER_ERROR;
                return;
            }
            String jsonResult = EntityUtils.toString(response.getEntity());
            data.mJsonString = jsonResult;
            JSONObject resultDict = new JSONObject(jsonResult);
            // Status.valueOf throws IllegalArgumentException for a status name not in Status, and
            // that exception is not caught here.
            data.mStatus = Status.valueOf(resultDict.getString("status"));
            // The captcha image arrives base64 in the JSON and is decoded to bytes; the raw JSON
            // is dropped for this case.
            if (data.mStatus == Status.CAPTCHA) {
                data.mCaptchaToken = resultDict.getString("captchaToken");
                data.mCaptchaData =
                    Base64Utils.decodeBase64(resultDict.getString("captchaData"));
                data.mJsonString = null;
            } else if (data.mStatus == Status.SUCCESS) {
                data.mSid = resultDict.optString("SID", null);
                data.mFlags = resultDict.getInt("flags");
                data.mJsonString = jsonResult;
                if (resultDict.has("username")) {
                    data.mUsername = resultDict.getString("username");
                }
                data.mEncryptedPassword = mPasswordEncrypter.encryptPassword(
                        data.mUsername, data.mPassword);
                data.mPassword = PasswordEncrypter.hashPassword(
                        data.mUsername, data.mPassword);
            } else if (data.mStatus == Status.BAD_REQUEST) {
                logEvent.value(resultDict.getString("detail"));
                throw new RuntimeException("server returned BAD_REQUEST: " +
                        resultDict.getString("detail"));
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            // Network failures come back as a status and are not thrown.
            data.mStatus = Status.NETWORK_ERROR;
        } finally {
            try {
                Checkin.logEvent(getContentResolver(),
                    Checkin.Events.Tag.LOGIN_SERVICE_ACCOUNT_TRIED,
                    logEvent.value(data.mStatus)
                        .endArray().toString());
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Synchronized so concurrent callers create only one client; callers then use mHttpClient
     * outside the lock.
     */
    private synchronized void createHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = getHttpClient(getContentResolver());
        }
    }

    private synchronized void discardHttpClient() {
        if (mHttpClient != null) {
            mHttpClient.close();
            mHttpClient = null;
        }
    }

    /**
     * Responses are requested without gzip, and each client gets the same 30-second connect, read
     * and pool-wait timeouts.
     */
    static GoogleHttpClient getHttpClient(ContentResolver resolver) {
        GoogleHttpClient httpClient = new GoogleHttpClient(resolver, USER_AGENT, false /* gzipCapable */);
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, REGISTRATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, REGISTRATION_TIMEOUT);
        ConnManagerParams.setTimeout(params, REGISTRATION_TIMEOUT);
        return httpClient;
    }

    /**
     * Try to register the device with the server for the first time, by
     * posting to https://android.clients.google.com/setup/register with
     * json-formatted data.  The androidId is returned if successful,
     * 0 otherwise.
     *
     * @param sid the sid received from the server
     * @param regResultPtr pointer to a RegisterResult
     *
     * @return androidid
     */
    private long registerNewId(String sid, RegisterResult[] regResultPtr) {
        // Set first so every early return and every non-SUCCESS reply reports OTHER_FAILURE unless
        // replaced.
        regResultPtr[0] = RegisterResult.OTHER_FAILURE;
        createHttpClient();
        try {
            TelephonyManager tman = (TelephonyManager)getSystemService(
                    Context.TELEPHONY_SERVICE);

            // Without a device id there is nothing to register with, so the method returns 0.
            String imeiOrMeid = tman.getDeviceId();
            if (TextUtils.isEmpty(imeiOrMeid)) {
                return 0;
            }

            String serialName;
            // The phone type picks the JSON key for the device id, "meid" for CDMA and "imei" for
            // GSM; any other type returns 0 with OTHER_FAILURE.
            switch (tman.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    serialName = "meid";
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    serialName = "imei";
                    break;
                default:
                    return 0;
            }
            // Sends the account SID, the device id and the device's hardware name, time zone and
            // locale.
            String json = new JSONStringer().object()
                .key("version").value(SERVER_PROTOCOL_VERSION)
                .key("SID").value(sid)
                .key(serialName).value(imeiOrMeid)
                .key("friendlyName").value("phone")
                .key("hardware").value(Build.DEVICE)
                .key("timeZone").value(TimeZone.getDefault().getID())
                .key("locale").value(Locale.getDefault().toString())
            .endObject().toString();
            HttpPost postMethod = new HttpPost(REGISTRATION_URL);
            postMethod.setEntity(new StringEntity(json));
            HttpResponse response = mHttpClient.execute(postMethod);
            // Only SUCCESS returns the server's androidId. NOT_LOGGED_IN maps to INVALID_SID,
            // which lets checkRegistration tell a rejected SID from other failures; those and
            // non-200 replies fall through to return 0.
            if (response.getStatusLine().getStatusCode() == 200) {
                String jsonString = EntityUtils.toString(response.getEntity());
                JSONObject object = new JSONObject(jsonString);
                String status = object.getString("status");
                if ("SUCCESS".equals(status)) {
                    regResultPtr[0] = RegisterResult.SUCCESS;
                    return object.getLong("androidId");
                } else if ("NOT_LOGGED_IN".equals(status)) {
                    regResultPtr[0] = RegisterResult.INVALID_SID;
                } else {
                    regResultPtr[0] = RegisterResult.OTHER_FAILURE;
                }
                Log.w(TAG, "registration result is " + object);
            } else {
                Log.w(TAG, "registration request received: " +
                            response.getStatusLine());
            }
        } catch (JSONException ex) {
            // Malformed JSON is rethrown unchecked, while I/O failures are logged and yield 0 with
            // OTHER_FAILURE.
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            Log.w(TAG, "registering device: " + ex);
        }
        return 0;
    }

    /**
     * Try to register the device with the server by posting to
     * https://android.clients.google.com/setup/register with json-formatted
     * data. This method should only be called after checking that an entry is
     * present in accounts where registered = 1 and service = 'SID'.
     *
     * @param newSid the newly acquired SID
     * @param androidId the Android ID of the device from a legacy (registered = 1) account
     * @param oldSid some legacy SID
     */
    private RegisterResult registerOldId(String newSid, long androidId, String oldSid) {
        RegisterResult regResult;
        createHttpClient();
        try {
            // Proves ownership of an existing device id by sending the new account's SID together
            // with an SID from an account already registered under that id.
            String json = new JSONStringer().object()
                .key("version").value(SERVER_PROTOCOL_VERSION)
                .key("SID").value(newSid)
                .key("androidId").value(androidId)
                .key("otherSID").value(oldSid)
            .endObject().toString();
            HttpPost postMethod = new HttpPost(REGISTRATION_URL);
            postMethod.setEntity(new StringEntity(json));
            HttpResponse response = mHttpClient.execute(postMethod);
            // Same status mapping as registerNewId, but the result is returned directly; non-200
            // replies and I/O errors give OTHER_FAILURE.
            if (response.getStatusLine().getStatusCode() == 200) {
                String jsonString = EntityUtils.toString(response.getEntity());
                JSONObject object = new JSONObject(jsonString);
                String status = object.getString("status");
                if (status.equals("SUCCESS")) {
                    regResult = RegisterResult.SUCCESS;
                } else if (status.equals("NOT_LOGGED_IN")) {
                    regResult = RegisterResult.INVALID_SID;
                } else {
                    Log.w(TAG, "registration result is " + object);
                    regResult = RegisterResult.OTHER_FAILURE;
                }
            } else {
                Log.w(TAG, "registration request received: " +
                            response.getStatusLine());
                regResult = RegisterResult.OTHER_FAILURE;
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            Log.w(TAG, "registering device: " + ex);
            regResult = RegisterResult.OTHER_FAILURE;
        }
        return regResult;
    }

    /**
     * checkCallingOrSelfPermission also passes calls made by the service itself, such as onStart
     * calling into mGlsBinder.
     */
    private void checkPasswordPermission() {
        // only allow apps with the password permission to access passwords
        if (checkCallingOrSelfPermission(PASSWORD_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            String msg = "caller pid " + Binder.getCallingPid() + " uid " +
                Binder.getCallingUid() + " lacks " + PASSWORD_PERMISSION;
            Log.w(TAG, msg);
            throw new SecurityException(msg);
        }
    }

    private void checkServicePermission(String service) {
        // SID and LSID are checked as OTHER_SERVICES and ALL_SERVICES. For a service "xyz", either
        // the ".xyz" or the ".ALL_SERVICES" permission suffices; for LSID the fallback check is
        // skipped because ALL_SERVICES has already failed.
        if (service.equals("SID")) {
            service = "OTHER_SERVICES";
        } else if (service.equals("LSID")) {
            service = "ALL_SERVICES";
        }

        if (checkCallingOrSelfPermission(AUTH_PERMISSION_PREFIX + service) !=
                PackageManager.PERMISSION_GRANTED) {
            // holding ALL_SERVICES grants access to every other service
            if (service.equals("ALL_SERVICES") || 
                    checkCallingOrSelfPermission(AUTH_PERMISSION_PREFIX + "ALL_SERVICES") !=
                    PackageManager.PERMISSION_GRANTED) {
                String msg = "caller pid " + Binder.getCallingPid() + " uid " +
                    Binder.getCallingUid() + " lacks " + AUTH_PERMISSION_PREFIX + service;
                Log.w(TAG, msg);
                throw new SecurityException(msg);
            }
        }
    }

    /**
     * Throws SecurityException to the binder caller, after logging the caller's pid and uid.
     */
    private void checkBinderPermissions(String perm) {
        if (checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            String msg = "caller pid " + Binder.getCallingPid() + " uid " +
                Binder.getCallingUid() + " lacks " + perm;
            Log.w(TAG, msg);
            throw new SecurityException(msg);
        }
    }

    /**
     * Find the default domain to use for a given service.
     */
    static String getDefaultDomain(ContentResolver cr, String service) {
        // The service argument does not affect the result; only whether the use_google_mail secure
        // setting exists, with any value, selects the domain.
        return Settings.Secure.getString(cr, "use_google_mail") != null ?
                "googlemail.com" : "gmail.com";
    }

    /*
     * Maps some services to other services in the production of a username.
     */
    static String getAuthUsername(String username, String service) {
        if ("youtube".equals(service) && username != null) {
            return username.replaceFirst("(?i)@youtube.com$", "");
        } else {
            return username;
        }
    }

    /**
     * Turns a plaintext password into the encrypted form and the hash before storing; the
     * plaintext itself is never written.
     */
    private void saveAccountInternal(SQLiteDatabase db,
                                     String username,
                                     String password,
                                     int flags) {
        String encryptedPassword = mPasswordEncrypter.encryptPassword(username, password);
        String sha1hash = PasswordEncrypter.hashPassword(username, password);
        saveAccountInternal(db, username, encryptedPassword, sha1hash, flags);
    }

    /**
     * Keeps at most one account per flags value and one per username. The flags check throws
     * IllegalStateException, and the UNIQUE username column raises SQLiteConstraintException,
     * which is logged and rethrown. The caller owns any transaction.
     */
    private void saveAccountInternal(SQLiteDatabase db,
                                     String username, String encryptedPassword, String sha1hash,
                                     int flags) {
        // first, make sure we don't already have an account with these flags
        SQLiteStatement checkStmt = null;
        SQLiteStatement insertStmt = null;
        try {
            checkStmt = db.compileStatement("SELECT count(*) FROM accounts WHERE flags == ?");
            checkStmt.bindLong(1, flags);
            if (checkStmt.simpleQueryForLong() > 0) {
                throw new IllegalStateException("can't add account [" + username +
                        "]; already have account with flags = " + flags);
            }
            // New rows start with registered = 0 so checkRegistration picks them up once an SID is
            // cached.
            insertStmt = db.compileStatement("INSERT INTO accounts"
                    + " (username, encryptedpassword, sha1hash, flags, registered)"
                    + " VALUES (?, ?, ?, ?, 0)");

            insertStmt.bindString(1, username);
            insertStmt.bindString(2, encryptedPassword);
            insertStmt.bindString(3, sha1hash);
            insertStmt.bindLong(4, flags);
            insertStmt.execute();
            // until all configured accounts are verified with the server,
            // we cannot infer that all accounts are registered.
            mAllRegistered = false;
        } catch (SQLiteConstraintException ex) {
            Log.w(TAG, "Attempt to add duplicate account '" + username + "'");
            throw ex;
        } finally {
            if (checkStmt != null) {
                checkStmt.close();
            }
            if (insertStmt != null) {
                insertStmt.close();
            }
        }
    }

    /**
     * Returns -1 when no account has this username; the long row id is narrowed to int.
     */
    private int getAccountId(String username) {
        SQLiteStatement accountIdStatement = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            accountIdStatement = db.compileStatement(
                    "SELECT _id FROM accounts WHERE username = ?");
            accountIdStatement.bindString(1, username);
            try {
                return (int)accountIdStatement.simpleQueryForLong();
            } catch (SQLiteDoneException ex) {
    
                // this is ok -- just means that there was no match
                return -1;
            }
        } finally {
            if (accountIdStatement != null) {
                accountIdStatement.close();
            }
        }
    }

    private int numAccounts() {
        SQLiteStatement numAccountsStatement = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            numAccountsStatement = db.compileStatement("SELECT COUNT(*) FROM accounts");
            return (int) numAccountsStatement.simpleQueryForLong();
        } finally {
            if (numAccountsStatement != null) {
                numAccountsStatement.close();
            }
        }
        
    }

    /**
     * INSERT OR REPLACE on the UNIQUE (account, service) pair keeps one token per account and
     * service, with the newest replacing the old.
     */
    private void saveAuthToken(int accountId, String service, String authtoken) {
        synchronized (mSaveAuthTokenStmt) {
            mSaveAuthTokenStmt.bindLong(1, accountId);
            mSaveAuthTokenStmt.bindString(2, service);
            mSaveAuthTokenStmt.bindString(3, authtoken);
            mSaveAuthTokenStmt.execute();
        }
        // The registration check runs on a new thread so the caller, often a binder call, is not
        // held up by network requests. Each SID saved while mAllRegistered is false starts another
        // thread, and the synchronized checkRegistration runs them one after another.
        if (!mAllRegistered && service.equals("SID")) {
            // If the user hasn't registered all accounts with the server yet and
            // we just saved the SID for an account, then this might be a good time
            // to check the registration status.
            new Thread(new Runnable() {
                public void run() {
                    checkRegistration();
                }
            }).start();
        }
    }

    /**
     * Takes the database as an argument so DatabaseHelper.onCreate can call it during creation.
     * INSERT OR REPLACE overwrites the seeded 0 row, and the id is mirrored to secure settings in
     * hex.
     */
    private static void saveAndroidId(ContentResolver resolver, SQLiteDatabase db,
            long androidId) {
        SQLiteStatement insertAndroidIdStmt = null;
        try {
            insertAndroidIdStmt = db.compileStatement(
                    "INSERT OR REPLACE INTO meta (name, intvalue)" +
                    " VALUES (\"androidId\", ?)");
            insertAndroidIdStmt.bindLong(1, androidId);
            insertAndroidIdStmt.execute();
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID,
                    Long.toHexString(androidId));
        } finally {
            if (insertAndroidIdStmt != null) {
                insertAndroidIdStmt.close();
            }
        }
    }

    /**
     * Reports its outcome through data. It starts as LOGIN_FAIL with no token, so any failure not
     * handled below stays LOGIN_FAIL; it reads data.mService, so callers must set it.
     */
    void getAuthtoken(LoginData data, int accountId, ContentResolver resolver) {
        data.mAuthtoken = null;
        data.mStatus = Status.LOGIN_FAIL;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(GaiaLoginKey.ACCOUNT_TYPE.getWire(),
                "HOSTED_OR_GOOGLE"));
        if (
            ("youtube".equals(data.mService)
            || "YouTubeUser".equals(data.mService))
            && data.mUsername.endsWith("@youtube.com")
        ) {
            String username = data.mUsername.substring(0,
                    data.mUsername.length() - "@youtube.com".length());
            params.add(new BasicNameValuePair(
                    GaiaLoginKey.EMAIL.getWire(), username));
        } else {
            params.add(new BasicNameValuePair(
                    GaiaLoginKey.EMAIL.getWire(), data.mUsername));
        }
        // Only the stored encrypted password is sent, never a plaintext one.
        params.add(new BasicNameValuePair(
                GaiaLoginKey.ENCRYPTED_PASSWORD.getWire(), data.mEncryptedPassword));
        // SID and LSID come back as fields of every successful reply, so they need no service
        // parameter; YouTubeUser is requested as "youtube", and any other service is sent by name.
        if ("SID".equals(data.mService)) {
            // no accountService parameter for SID
        } else if ("LSID".equals(data.mService)) {
            // no accountService parameter for LSID
        } else if ("YouTubeUser".equals(data.mService)) {
            params.add(new BasicNameValuePair(
                    GaiaLoginKey.ACCOUNT_SERVICE.getWire(),
                    "youtube"));
        } else {
            params.add(new BasicNameValuePair(
                    GaiaLoginKey.ACCOUNT_SERVICE.getWire(), data.mService));
        }
        params.add(new BasicNameValuePair(
                GaiaLoginKey.ACCOUNT_SOURCE.getWire(), GAIA_LOGIN_SOURCE));
        if (!TextUtils.isEmpty(data.mCaptchaToken) && !TextUtils.isEmpty(data.mCaptchaAnswer)) {
            params.add(new BasicNameValuePair(
                    GaiaLoginKey.CAPTCHA_TOKEN.getWire(), data.mCaptchaToken));
            params.add(new BasicNameValuePair(
                    GaiaLoginKey.CAPTCHA_ANSWER.getWire(), data.mCaptchaAnswer));
        }
        HttpEntity entity = null;
        try {
            // The form encoder's charset is always available, so UnsupportedEncodingException is
            // treated as impossible.
            entity = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        HttpPost post = new HttpPost(AUTH_URI);
        // The content-type header is added explicitly from the entity.
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
        createHttpClient();
        try {
            try {
                HttpResponse resp = mHttpClient.execute(post);
                String response = EntityUtils.toString(resp.getEntity());
                boolean dontLogEventYet = false;
                // The body is parsed before the status check because error replies also carry
                // key=value fields such as Error.
                Map<String, String> responseValues = parseResponse(response);
                if (resp.getStatusLine().getStatusCode() != 200) {
                    String errString = responseValues.get("Error");
                    // A captcha reply clears any earlier image and answer, keeps the new token and
                    // fetches the image; getCaptchaData can still turn the status into
                    // NETWORK_ERROR.
                    if (!dontLogEventYet && errString != null &&
                            errString.equals(GaiaLoginKey.CAPTCHA_REQUIRED.getWire())) {
                        data.mStatus = Status.CAPTCHA;
                        data.mCaptchaToken = responseValues.get("CaptchaToken");
                        data.mCaptchaData = null;
                        data.mCaptchaAnswer = null;
                        getCaptchaData(responseValues.get("CaptchaUrl"), data);
                        dontLogEventYet = true;
                    }
                    // YouTube has no account -- we don't really have an authtoken for them, but
                    // we still want to return SUCCESS so that we can later retrieve other
                    // authtokens.
                    if (!dontLogEventYet && errString != null &&
                            data.mService.equals("youtube") &&
                            errString.equals("NoLinkedYouTubeAccount")) {
                        // The error string itself becomes the returned token and is not cached.
                        data.mStatus = Status.SUCCESS;
                        data.mAuthtoken = errString;
                        dontLogEventYet = true;
                    }
                    if (!dontLogEventYet) {
                        if (errString == null) {
                            Log.w(TAG, "Couldn't get error message from reply:" + response);
                        }
                    }
                    // Any other error leaves LOGIN_FAIL; the finally block still logs.
                    return;
                }
                // The Auth field is cached under the requested service, with YouTubeUser stored as
                // "youtube". A missing Auth field is a server error except for SID and LSID, whose
                // tokens come from their own fields below.
                data.mAuthtoken = responseValues.get("Auth");
                if (data.mAuthtoken == null) {
                    // SID and LSID tokens are taken from their own fields below
                    if (!data.mService.equals("SID") &&
                            !data.mService.equals("LSID")) {
                        Log.w(TAG, "Status 200, but response didn't include auth token");
                        data.mStatus = Status.SERVER_ERROR;
                        return;
                    }
                } else {
                    if ("YouTubeUser".equals(data.mService)) {
                        saveAuthToken(accountId, "youtube",
                                data.mAuthtoken);
                    } else {
                        saveAuthToken(accountId, data.mService, data.mAuthtoken);
                    }
                }
                data.mStatus = Status.SUCCESS;
                // SID, LSID and YouTubeUser fields are cached whenever present, whatever was
                // requested, and become the returned token when they match the requested service.
                // Caching an SID may start the registration check.
                String sid = responseValues.get("SID");
                if (sid != null) {
                    saveAuthToken(accountId, "SID", sid);
                    if (data.mService.equals("SID")) {
                        data.mAuthtoken = sid;
                    }
                }
                String lsid = responseValues.get("LSID");
                if (lsid != null) {
                    saveAuthToken(accountId, "LSID", lsid);
                    if (data.mService.equals("LSID")) {
                        data.mAuthtoken = lsid;
                    }
                }
                String youtubeUser = responseValues.get("YouTubeUser");
                if (youtubeUser != null) {
                    saveAuthToken(accountId, "YouTubeUser", youtubeUser);
                    if (data.mService.equals("YouTubeUser")) {
                        data.mAuthtoken = youtubeUser;
                    }
                }
                return;
            } catch (IOException ex) {
                data.mStatus = Status.NETWORK_ERROR;
                return;
            }
        } finally {
            try {
                // Runs for every outcome, including early returns and network errors, recording
                // status, account id and service.
                Checkin.logEvent(resolver, Checkin.Events.Tag.LOGIN_SERVICE_AUTHENTICATE,
                    new JSONStringer().array()
                    .value(data.mStatus)
                    .value(accountId)
                    .value(data.mService)
                    .endArray().toString());
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Split the response text into key/value pairs.
     */
    private static Map<String, String> parseResponse(String input) {
        // Splits at the first '=' only, so "Auth=ab=c" gives key "Auth" and value "ab=c". Lines
        // without '=' are dropped, and a repeated key keeps its last value.
        HashMap<String, String> map = new HashMap<String, String>();
        for (String s : input.split("\n")) {
            int ix = s.indexOf("=");
            if (ix >= 0) {
                map.put(s.substring(0, ix), s.substring(ix + 1));
            }
        }
        return map;
    }

    /**
     * Fetch the captcha data from the server, and place it into data.mCaptchaData.
     *
     * @param url the partial url for the captcha image
     * @param data captcha image data will be placed into this object
     */
    private void getCaptchaData(String url, LoginData data) {
        // Skipped when image data is already present; getAuthtoken clears it first, so a new
        // captcha is always fetched.
        if (data.mCaptchaData == null) {
            createHttpClient();
            final String imageUrl = CAPTCHA_HOST + url;
            Log.v(TAG, "captcha url is [" + imageUrl + "]");
            try {
                HttpGet method = new HttpGet(imageUrl);
                HttpResponse response = mHttpClient.execute(method);
                Log.v(TAG, "bitmap response is " + response.getStatusLine());
                // The error header makes the fetch count as a network error, so the image bytes
                // are not read.
                if (response.containsHeader("X-Google-Captcha-Error")) {
                    data.mStatus = Status.NETWORK_ERROR;
                    return;
                }
                data.mCaptchaData = EntityUtils.toByteArray(response.getEntity());
            } catch (IOException ex) {
                data.mStatus = Status.NETWORK_ERROR;
                return;
            }
        }
    }

    /**
     * Result from an attempt to register with the GLS service.
     */
    enum RegisterResult { SUCCESS, INVALID_SID, OTHER_FAILURE }


    /**
     * On each SIM or storage broadcast, compares the current subscriber id with the one stored in
     * meta and, when it changed, wipes cached tokens and stored passwords.
     */
    private class SimWatcher extends BroadcastReceiver {
        public void onReceive (Context context, Intent intent) {
            TelephonyManager tman = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            String currentImsi = tman.getSubscriberId();
            // A null id, for example with no SIM ready, leaves everything unchanged.
            if (currentImsi == null) {
                return;
            }

            SQLiteStatement imsiStatement = null;
            // Stays "" when the meta row is missing, so any current id counts as changed and is
            // then stored.
            String imsi = "";
            try {
                imsiStatement = mOpenHelper.getReadableDatabase().compileStatement(
                        "SELECT strvalue FROM meta WHERE name = 'imsi'");
                imsi = imsiStatement.simpleQueryForString();
            } catch (SQLiteDoneException ex) {
                // ok, no imsi in there
            } catch (SQLiteException ex) {
                Log.e(TAG, "failed to get stored IMSI", ex);
                return;
            } finally {
                if (imsiStatement != null) {
                    imsiStatement.close();
                }
            }
            if (!currentImsi.equals(imsi)) {
                SQLiteStatement update = null;
                try {
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

                    // clear all auth tokens, all passwords -- the user will have to input
                    // everything again.
                    // Only do the clear if there was a pre-existing IMSI; a fresh
                    // database stores "initial" as the IMSI.
                    if (!imsi.equals("initial")) {
                        db.execSQL("DELETE from authtokens");
                        db.execSQL("UPDATE accounts SET encryptedpassword = ''");
                    }
                    update = db.compileStatement(
                            "INSERT OR REPLACE INTO meta (name, strvalue) VALUES ('imsi', ?)");
                    update.bindString(1, currentImsi);
                    update.execute();
                } catch (SQLiteException ex) {
                    Log.e(TAG, "failed to update stored IMSI", ex);
                } finally {
                    if (update != null) {
                        update.close();
                    }
                }
            }
        }
    }

    /**
     * Each method checks AUTH_PERMISSION; methods that read or change passwords, or add tokens,
     * also check the password permission.
     */
    private class GlsImplementation extends IGoogleLoginService.Stub {

        public String[] getAccounts() {
            checkBinderPermissions(AUTH_PERMISSION);

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT username FROM accounts", null);
            try {
                // The array is sized from the cursor count, so it holds every username in table
                // order.
                String[] allAccounts = new String[cur.getCount()];
                int i = 0;
                while (cur.moveToNext()) {
                    allAccounts[i++] = cur.getString(0);
                }
                return allAccounts;
            } finally {
                cur.close();
            }
        }

        public String getPrimaryAccount() {
            checkBinderPermissions(AUTH_PERMISSION);

            return getAccount(false);
        }

        /**
         * Unless requireGoogle is set, an account with flags 2 is preferred and flags 1 is the
         * fallback; with requireGoogle only flags 1 is tried. Returns null when nothing matches.
         */
        public String getAccount(boolean requireGoogle) {
            checkBinderPermissions(AUTH_PERMISSION);

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            SQLiteStatement stmt = null;
            try {
                stmt = db.compileStatement("SELECT username FROM accounts"
                        + " WHERE flags == ? LIMIT 1");

                // unless a Google account is required, first try to return a
                // hosted account and fall back to a Google account.
                stmt.bindLong(1, requireGoogle ? 1 : 2);
                try {
                    return stmt.simpleQueryForString();
                } catch (SQLiteDoneException ex) {
                    // nope, no account in the database
                    if (requireGoogle) return null;

                    stmt.bindLong(1, 1);
                    try {
                        return stmt.simpleQueryForString();
                    } catch (SQLiteDoneException ex2) {
                        // nope, no account in the database
                        return null;
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        /** {@inheritDoc} */
        public String peekCredentials(String username, String service) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkServicePermission(service);
            username = getAccount(username);
            return (username == null) ? null : readAuthToken(username, service);
        }

        /** {@inheritDoc} */
        public GoogleLoginCredentialsResult blockingGetCredentials(String username,
                String service, boolean notifyAuthFailure) {
            // A null service means SID, and the permission check uses this default.
            if (service == null) {
                service = "SID";
            }
            checkBinderPermissions(AUTH_PERMISSION);
            checkServicePermission(service);

            GoogleLoginCredentialsResult result = new GoogleLoginCredentialsResult();

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();

            // A null username never resolves to an existing account here. With no account of flags
            // other than 4, and a request that is not youtube-type, the result is an intent for
            // the setup wizard. Otherwise the request is treated as adding a new account.
            if (username == null) {
                SQLiteStatement stmt = null;
                long numNonYoutubeAccounts;
                try {
                    stmt = db.compileStatement("SELECT count(*) FROM accounts WHERE flags != ?");
                    stmt.bindLong(1, 4);
                    numNonYoutubeAccounts = stmt.simpleQueryForLong();
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }

                boolean tryingToGetYouTubeAccount = "youtube".equals(service)
                        || "YouTubeUser".equals(service);

                // if we don't have any gmail/hosted accounts, then we need
                // to start up the login activity.  ignore YouTube accounts
                // in this check.
                if (numNonYoutubeAccounts == 0 && !tryingToGetYouTubeAccount) {
                    LoginData data = new LoginData();
                    data.mService = service;
                    data.mFlags = 1;
                    data.mStatus = Status.LOGIN_FAIL;
                    Intent loginIntent = new Intent(GoogleLoginService.this,
                            RunSetupWizardActivity.class);
                    loginIntent.putExtra("loginData", data);
                    loginIntent.putExtra("existingAccount", getAccount(false));
                    result.setCredentialsIntent(loginIntent);
                    result.setAccount(username);
                    return result;
                } else {
                    SQLiteStatement dupStmt = null;
                    try {
                        dupStmt = db.compileStatement(
                                "SELECT count(*) FROM accounts WHERE flags == ?");
                        // Adding a second account of the same kind is refused: flags 4 for
                        // youtube-type requests, otherwise flags 1.
                        dupStmt.bindLong(1, tryingToGetYouTubeAccount ? 4 : 1);
                        if (dupStmt.simpleQueryForLong() > 0) {
                            // we already have one. throw exception... that it was in
                            // the middle of login is immaterial
                            Log.e(TAG, "duplicate account request from pid " +
                                    Binder.getCallingPid()+ " uid " + Binder.getCallingUid());
                            throw new IllegalStateException("requesting duplicate new account!");
                        }
                    } finally {
                        if (dupStmt != null) dupStmt.close();
                    }
                    LoginData data = new LoginData();
                    data.mService = service;
                    data.mFlags = 1;
                    data.mStatus = Status.LOGIN_FAIL;
                    Intent loginIntent = new Intent(GoogleLoginService.this,
                            LoginActivity.class);
                    loginIntent.putExtra("loginData", data);
                    loginIntent.putExtra("existingAccount", getAccount(false));
                    loginIntent.putExtra("callingUid", Binder.getCallingUid());
                    loginIntent.putExtra("isYoutubeRequest", tryingToGetYouTubeAccount);
                    result.setCredentialsIntent(loginIntent);
                    result.setAccount(username);
                    Log.d(TAG, "notifying (" + notifyAuthFailure +
                            "); no google account in database");
                    // The notification text names the default domain unless this is a youtube-type
                    // request; it is shown only when notifyAuthFailure is set.
                    CharSequence template = tryingToGetYouTubeAccount ? 
                            getText(R.string.notification_new_account_youtube) :
                            TextUtils.expandTemplate(
                                getText(R.string.notification_new_account),
                                getDefaultDomain(getContentResolver(), data.mService));
                    if (notifyAuthFailure) {
                        doNotification(template, loginIntent);
                    }
                    return result;
                }
            }

            // A cached token is returned without any network request.
            String authtoken = readAuthToken(username, service);
            if (authtoken != null) {
                result.setCredentialsString(authtoken);
                result.setAccount(username);
            } else {
                LoginData ldata = new LoginData();
                ldata.mService = service;
                ldata.mUsername = username;
                Cursor cur = null;
                String encryptedPassword = null;
                try {
                    if (username != null) {
                        cur = db.rawQuery("SELECT encryptedpassword, _id FROM accounts"
                                + " WHERE username = ?",
                                new String[]{username});
                    }
                    // An account with an empty stored password, such as one wiped by SimWatcher or
                    // updatePassword, goes straight to LOGIN_FAIL without a server request.
                    if (cur == null || !cur.moveToFirst()) {
                        Log.d(TAG, "no account stored for [" + username + "]");
                        ldata.mStatus = Status.LOGIN_FAIL;
                    } else {
                        encryptedPassword = cur.getString(0);
                        if (!TextUtils.isEmpty(encryptedPassword)) {
                            ldata.mEncryptedPassword = encryptedPassword;
                        }

                        // no encrypted password stored
                        if (ldata.mEncryptedPassword == null) {
                            Log.d(TAG, "no password stored for [" + username + "]");
                            ldata.mStatus = Status.LOGIN_FAIL;
                        } else {
                            int accountId = cur.getInt(1);
                            getAuthtoken(ldata, accountId, getContentResolver());
                            // SUCCESS returns the fresh token. LOGIN_FAIL clears the passwords in
                            // ldata so the login screen asks again. CAPTCHA keeps the token and
                            // image that getAuthtoken stored in ldata. Any other status, such as a
                            // network or server error, suppresses the notification but still
                            // returns the login intent.
                            switch (ldata.mStatus) {
                                case SUCCESS:
                                    result.setCredentialsString(ldata.mAuthtoken);
                                    result.setAccount(ldata.mUsername);
                                    return result;
                                case LOGIN_FAIL:
                                    ldata.mEncryptedPassword = null;
                                    ldata.mPassword = null;
                                    Log.d(TAG, "LOGIN_FAIL " + (encryptedPassword != null));
                                    break;
                                case CAPTCHA:
                                    Log.d(TAG, "CAPTCHA");
                                    break;
                                default:
                                    Log.d(TAG, ldata.mStatus.toString());
                                    notifyAuthFailure = false;
                                    break;
                            }
                        }
                    }
                    Intent loginIntent = new Intent(GoogleLoginService.this,
                            LoginActivity.class);
                    loginIntent.putExtra("loginData", ldata);
                    loginIntent.putExtra("callingUid", Binder.getCallingUid());
                    Log.d(TAG, "notifying (" + notifyAuthFailure + "); login failed");
                    if (notifyAuthFailure) {
                        doNotification(getText(R.string.notification_login_error),
                                loginIntent);
                    }
                    result.setCredentialsIntent(loginIntent);
                    result.setAccount(username);
                    return result;
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
            // Reached only when a cached token was found.
            return result;
        }

        /** {@inheritDoc} */
        public void invalidateAuthToken(String authtokenToInvalidate) {
            checkBinderPermissions(AUTH_PERMISSION);

            // Deletes by token value, whatever account or service holds it; the next
            // blockingGetCredentials then fetches a new one. A null token is ignored.
            if (authtokenToInvalidate != null) {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.beginTransaction();
                SQLiteStatement stmt = null;
                try {
                    stmt = db.compileStatement(
                            "DELETE FROM authtokens WHERE authtoken = ?");
                    stmt.bindString(1, authtokenToInvalidate);
                    stmt.execute();
                    db.setTransactionSuccessful();
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                    db.endTransaction();
                }
            }
        }

        /**
         * Returns 0 both when the meta row is missing and when it still holds the seeded 0.
         */
        public long getAndroidId() {
            checkBinderPermissions(AUTH_PERMISSION);

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            SQLiteStatement stmt = null;
            try {
                stmt = db.compileStatement(
                        "SELECT intvalue FROM meta WHERE name = \"androidId\"" );
                try {
                    return stmt.simpleQueryForLong();
                } catch (SQLiteDoneException ex) {
                    // no android id found
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

            return 0;
        }

        public int waitForAndroidId() {
            // Runs the whole registration pass, including network requests, on the calling thread.
            RegisterResult result = checkRegistration();
            Log.d(TAG, "in waitForAndroidId result=" + result);
            switch (result) {
                case SUCCESS:          return 0;
                case INVALID_SID:      return 1;
                case OTHER_FAILURE:    return -1;
            }
            return -1;
        }

        /**
         * Save a copy of the username and password given by the user.  These are used 
         * to retrieve authtokens as needed.
         */
        public void saveUsernameAndPassword(String username, String password, int flags) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                saveAccountInternal(db, username, password, flags);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            sendBroadcast(ACCOUNTS_CHANGED_INTENT);
        }

        /**
         * Attempts to login to the server with the username and password
         * sent; the outcome is reported in the passed LoginData.
         */
        public void tryNewAccount(LoginData ldata) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            loginCheckinServer(ldata);
        }

        /** {@inheritDoc} */
        public void saveNewAccount(LoginData data) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            if (data == null || data.mStatus != Status.SUCCESS) {
                Log.e(TAG, "call to saveNewAccount() with invalid login data : " +
                        (data == null ? "data was null" : "status was " + data.mStatus.name()));
                return;
            }
            JSONStringer logEvent = null;
            try {
                logEvent = new JSONStringer().array();
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                saveAccountInternal(db,
                        data.mUsername, data.mEncryptedPassword, data.mPassword, data.mFlags);
                // The id is looked up by username afterwards because saveAccountInternal does not
                // return it.
                int accountId = getAccountId(data.mUsername);
                if (accountId == -1) {
                    // unexpected error
                    throw new RuntimeException("failed to find account we just saved");
                }

                // Caching the SID from the login reply can start checkRegistration for the new
                // account.
                if (data.mSid != null) {
                    GoogleLoginService.this.saveAuthToken(accountId, "SID", data.mSid);
                }

                logEvent.value(data.mFlags);
                logEvent.value(accountId);

                // The server reply can ask to switch to the alternate mail domain, which
                // getDefaultDomain then reports.
                if (new JSONObject(data.mJsonString).optBoolean("useGoogleMail", false)) {
                    GoogleMail.switchToGoogleMail(GoogleLoginService.this);
                }
                sendBroadcast(ACCOUNTS_CHANGED_INTENT);
            } catch (JSONException ex) {
                throw new RuntimeException("Couldn't process data.mJsonString", ex);
            } finally {
                try {
                    // Logs the flags, account id and status; when an exception interrupts the try,
                    // the status is appended without the earlier values.
                    Checkin.logEvent(getContentResolver(),
                        Checkin.Events.Tag.LOGIN_SERVICE_ACCOUNT_SAVED,
                        logEvent.value(data.mStatus)
                            .endArray().toString());
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        public void updatePassword(LoginData data) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            // Unknown accounts are reported as BAD_REQUEST through data, not thrown.
            int accountId = getAccountId(data.mUsername);
            if (accountId < 0) {
                data.mStatus = Status.BAD_REQUEST;
                Log.w(TAG, "updatePassword called for unknown account " + data.mUsername);
                return;
            }

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // With neither password given, the stored password, its hash and every cached token of
            // the account are cleared, and no broadcast is sent.
            if (data.mPassword == null && data.mEncryptedPassword == null) {
                // no password given: clear the stored one and its authtokens.
                SQLiteStatement update = db.compileStatement(
                        "UPDATE accounts SET encryptedpassword = '', sha1hash = ''"
                        + " WHERE username = ?");
                update.bindString(1, data.mUsername);
                update.execute();
                update.close();

                SQLiteStatement delete = db.compileStatement(
                        "DELETE FROM authtokens WHERE account == ?");
                delete.bindLong(1, accountId);
                delete.execute();
                delete.close();
            } else {
                // The new password is checked by fetching a token for data.mService with it; only
                // on SUCCESS are the encrypted form and hash written, so a wrong password leaves
                // the old ones in place.
                if (data.mEncryptedPassword == null) {
                    // We need to encrypt the password in order to update
                    // the database.
                    data.mEncryptedPassword = mPasswordEncrypter.encryptPassword(
                            data.mUsername, data.mPassword);
                }
                getAuthtoken(data, accountId, getContentResolver());
                if (data.mStatus == Status.SUCCESS) {
                    SQLiteStatement update = db.compileStatement(
                            "UPDATE accounts"
                            + " SET encryptedpassword = ?, sha1hash = ?"
                            + " WHERE username = ?" );
                    update.bindString(1, data.mEncryptedPassword);
                    update.bindString(2,
                            PasswordEncrypter.hashPassword(data.mUsername, data.mPassword));
                    update.bindString(3, data.mUsername);
                    update.execute();
                    update.close();
                    // let listeners know the account's password changed
                    sendBroadcast(ACCOUNTS_CHANGED_INTENT);
                }
            }
        }

        /**
         * Compares the hash of the candidate with the stored sha1hash. An empty stored hash or an
         * unknown username gives false.
         */
        public boolean verifyStoredPassword(String username, String passwordToTry) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            SQLiteStatement stmt = null;
            try {
                stmt = db.compileStatement("SELECT sha1hash FROM accounts WHERE username = ?");
                stmt.bindString(1, username);
                try {
                    String storedSha1hash = stmt.simpleQueryForString();
                    if (!TextUtils.isEmpty(storedSha1hash))  {
                        String enteredSha1hash = PasswordEncrypter.hashPassword(username,
                                passwordToTry);
                        if (enteredSha1hash.equals(storedSha1hash)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        // no password stored for this user
                        return false;
                    }
                } catch (SQLiteDoneException ex) {
                    // no account stored for this user
                    return false;
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        /**
         * The authtokens_cleanup trigger deletes the account's tokens along with the row. An
         * unknown username deletes nothing but still broadcasts.
         */
        public void deleteOneAccount(String username) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement stmt = null;
            try {
                stmt = db.compileStatement(
                        "DELETE FROM accounts WHERE username = ?");
                stmt.bindString(1, username);
                stmt.execute();
                sendBroadcast(ACCOUNTS_CHANGED_INTENT);
                // this will be committed below, if no exceptions are thrown
                db.setTransactionSuccessful();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                db.endTransaction();
            }
        }

        /**
         * Tokens go with the accounts through the trigger, while meta rows such as the device id
         * and stored subscriber id are kept.
         */
        public void deleteAllAccounts() {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement stmt = null;
            try {
                stmt = db.compileStatement("DELETE FROM accounts");
                stmt.execute();
                sendBroadcast(ACCOUNTS_CHANGED_INTENT);
                // this will be committed below, if no exceptions are thrown
                db.setTransactionSuccessful();
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                db.endTransaction();
            }
        }

        /**
         * Null arguments and unknown accounts are ignored silently. Saving goes through the
         * service's saveAuthToken, so an SID here can start registration.
         */
        public void saveAuthToken(String account, String service, String authtoken) {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();

            if (account == null || service == null || authtoken == null) {
                return;
            }
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement accountIdStatement = null;
            try {
                accountIdStatement = db.compileStatement(
                        "SELECT _id FROM accounts WHERE username = ?");
                accountIdStatement.bindString(1, account);
                try {
                    int accountId = (int)accountIdStatement.simpleQueryForLong();
                    GoogleLoginService.this.saveAuthToken(accountId, service, authtoken);
                } catch (SQLiteDoneException ex) {
                    // this is ok -- just means that there was no match
                }
                db.setTransactionSuccessful();
            } finally {
                if (accountIdStatement != null) {
                    accountIdStatement.close();
                }
                db.endTransaction();
            }
        }

        /**
         * Sync wrapper around SqliteStatement.simpleQueryForString().
         */
        private String readAuthToken(String username, String service) {
            // Uses the shared join statement under its own lock; a missing token returns null.
            if (username == null) {
                return null;
            } else {
                synchronized (mGetAuthTokenStmt) {
                    mGetAuthTokenStmt.bindString(1, username);
                    mGetAuthTokenStmt.bindString(2, service);
                    try {
                        return mGetAuthTokenStmt.simpleQueryForString();
                    } catch (SQLiteDoneException e) {
                        return null;
                    }
                }
            }
        }

        /**
         * Sync wrapper around SqliteStatement.simpleQueryForString().
         */
        private String getAccount(String username) {
            // A null or empty name means the primary account. Any other name is returned only when
            // exactly that username exists, otherwise null.
            if (username == null || username.equals("")) {
                return getAccount(false);
            } else {
                synchronized (mCheckAccountStmt) {
                    mCheckAccountStmt.bindString(1, username);
                    try {
                        return mCheckAccountStmt.simpleQueryForString();
                    } catch (SQLiteDoneException e) {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Exposes at most one account, the primary one with a hosted account preferred. Because the
     * calls go through mGlsBinder, callers also need AUTH_PERMISSION.
     */
    private class AccountsServiceImplementation extends IAccountsService.Stub {
        public String[] getAccounts() {
            checkBinderPermissions(ACCOUNTS_PERMISSION);
            String account = mGlsBinder.getAccount(false);
            // An empty array, never null, when no account exists.
            return account == null ? new String[0] : new String[]{account};
        }

        public boolean shouldUnlock(String account, String password)
                throws RemoteException {
            checkBinderPermissions(AUTH_PERMISSION);
            checkPasswordPermission();
            // Unlocking succeeds only when the password's hash matches the stored one.
            return mGlsBinder.verifyStoredPassword(
                    account, password);
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * The trigger deletes an account's tokens whenever its row is deleted, which
         * deleteOneAccount and deleteAllAccounts rely on.
         */
        private void createAccountsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE accounts ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "username TEXT UNIQUE, "
                    + "encryptedpassword TEXT, sha1hash TEXT, "
                    + "flags INTEGER, "
                    + "registered INTEGER"
                    + ")");
            db.execSQL(
                "CREATE TRIGGER authtokens_cleanup DELETE ON accounts"
                + " BEGIN"
                + "     DELETE FROM authtokens WHERE account = old._id;"
                + " END;");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // UNIQUE (account, service) lets saveAuthToken replace a token with INSERT OR REPLACE.
            db.execSQL("CREATE TABLE authtokens ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account INTEGER, "
                    + "service TEXT, "
                    + "authtoken TEXT, "
                    + "UNIQUE (account, service)"
                    + ")");

            db.execSQL("CREATE TABLE meta ("
                    + "name TEXT PRIMARY KEY, "
                    + "strvalue TEXT, "
                    + "intvalue INTEGER"
                    + ")");

            createAccountsTable(db);

            // Placeholders that other code treats specially: androidId 0 means unregistered, and
            // imsi "initial" keeps SimWatcher from wiping credentials on the first SIM it sees.
            db.execSQL("INSERT INTO meta (name, intvalue) VALUES('androidId', 0);");
            db.execSQL("INSERT INTO meta (name, strvalue) VALUES('imsi', 'initial');");

            String mode = SystemProperties.get("ro.setupwizard.mode");
            // In emulator mode, seed accounts from system properties are parked in meta for
            // addInitialAccounts to consume later.
            if (mode != null && mode.equals("EMULATOR")) {
                SQLiteStatement stmt = null;
                try {
                    stmt = db.compileStatement("INSERT INTO meta (name, strvalue)"
                            + " VALUES (?, ?);");
                    stmt.bindString(1, "initial_hosted");
                    stmt.bindString(2, SystemProperties.get("ro.config.hosted_account"));
                    stmt.execute();

                    stmt.bindString(1, "initial_google");
                    stmt.bindString(2, SystemProperties.get("ro.config.google_account"));
                    stmt.execute();
                } catch (SQLiteException ex) {
                    Log.w(TAG, "failed to insert initial accounts: " + ex);
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
                // The property is parsed as decimal and stored through saveAndroidId with this
                // database, for example "1234" is stored as 1234 and shown in settings as "4d2"; a
                // value that is not a number is logged and skipped.
                String aid = SystemProperties.get("ro.config.android_id");
                if (!TextUtils.isEmpty(aid)) {
                    try {
                        long androidId = Long.parseLong(aid);
                        if (androidId != 0) {
                            saveAndroidId(getContentResolver(), db, androidId);
                        }
                    } catch (NumberFormatException ex) {
                        Log.w(TAG, "bad android id \"" + aid + "\"");
                    }
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only versions 3 to 6 are migrated; any other version is
            // recreated from scratch.
            Cursor cursor;
            // Versions 3 and 4 had no passwords, so empty strings fill both password columns.
            // Version 5 stored a base64 password that is decoded and hashed. Version 6 already
            // stored the hash.
            if (oldVersion == 3 || oldVersion == 4) {
                // old, without passwords
                cursor = db.rawQuery("SELECT username, '', '', flags, registered FROM accounts",
                        null);
            } else if (oldVersion == 5) {
                // Old, with base64-encoded passwords
                cursor = db.rawQuery("SELECT username, encryptedPassword, password, flags, " +
                        "registered FROM accounts", null);
            } else if (oldVersion == 6) {
                // Now, using SHA-1 hashes
                cursor = db.rawQuery("SELECT username, encryptedPassword, sha1hash, flags, " +
                        "registered FROM accounts", null);
            } else {
                // Any other version loses all accounts, tokens and meta rows and starts over as a
                // new database.
                Log.e(TAG, "GLS upgrade from version " +
                        oldVersion + " to version " + newVersion +
                        " not supported");
                db.execSQL("DROP TABLE accounts");
                db.execSQL("DROP TABLE authtokens");
                db.execSQL("DROP TABLE meta");
                onCreate(db);
                return;
            }
            // Rows are copied into memory first because the accounts table is dropped before they
            // are written back.
            Data[] accounts = new Data[cursor.getCount()];
            try {
                int i = 0;
                while (cursor.moveToNext()) {
                    Data d = new Data();
                    accounts[i] = d;
                    d.username = cursor.getString(0);
                    d.encryptedPassword = cursor.getString(1);
                    if (oldVersion == 5) {
                        // Need to base64 decode and then hash
                        String password = new String(Base64Utils.decodeBase64(cursor.getString(2)));
                        d.sha1hash = PasswordEncrypter.hashPassword(d.username, password);
                    } else {
                        d.sha1hash = cursor.getString(2);
                    }
                    d.flags = cursor.getLong(3);
                    d.registered = cursor.getLong(4);
                    i += 1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            Log.d(TAG, "Upgrading GLS from version " + oldVersion + " to version " + newVersion);
            // Recreating the table also installs the cleanup trigger. Rows are reinserted without
            // their old _id, so tokens keyed by account id are deleted rather than kept, while
            // meta rows survive.
            db.execSQL("DROP TABLE accounts");
            createAccountsTable(db);
            db.execSQL("DELETE FROM authtokens");

            SQLiteStatement stmt = db.compileStatement(
                    "INSERT INTO accounts ('username', 'encryptedPassword', 'sha1hash', "
                            + " 'flags', 'registered') VALUES (?, ?, ?, ?, ?)");
            for (Data d :accounts) {
                stmt.bindString(1, d.username);
                stmt.bindString(2, d.encryptedPassword);
                stmt.bindString(3, d.sha1hash);
                stmt.bindLong(4, d.flags);
                stmt.bindLong(5, d.registered);
                stmt.execute();
            }
            stmt.close();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Compiled on every open against this connection; readAuthToken, getAccount(String)
            // and saveAuthToken use them under their own locks.
            mSaveAuthTokenStmt = db.compileStatement(
                    "INSERT OR REPLACE INTO authtokens (account, service, authtoken)"
                            + " VALUES (?, ?, ?)");
            mGetAuthTokenStmt = db.compileStatement(
                    "SELECT authtokens.authtoken FROM accounts, authtokens"
                            + " WHERE accounts.username = ?"
                            + " AND authtokens.service = ?"
                            + " AND accounts._id = authtokens.account");
            mCheckAccountStmt = db.compileStatement(
                    "SELECT username FROM accounts WHERE username = ?");
        }

        /**
         * Holds one account row in memory while onUpgrade rebuilds the accounts table.
         */
        private class Data {

            public String username;
            public String encryptedPassword;
            public String sha1hash;
            public long flags;
            public long registered;
        }
    }
}
