/*
 * Builds the surroundings that GoogleLoginService and its screens run against under Robolectric.
 * The constructor starts a sign-in server with the given accounts, points the url: Gservices
 * settings at it, grants the app's permissions and sets telephony values. bind then creates the
 * service and exposes its binder as gls. Nested shadow classes replace platform pieces, and a test
 * opts into them through @Config. Tests call stop to tear both down, and idle or waitFor to run
 * main-looper work posted by the service's worker threads.
 */
package com.google.android.googleapps;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Gservices;
import android.telephony.TelephonyManager;
import android.webkit.WebView;


import com.google.android.googlelogin.GoogleLoginServiceConstants;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowWebView;

import signin.SignInServer;

/**
 * The host's part, as the platform and other apps would play it: the sign-in server stand-in,
 * the Gservices settings, the app's own permissions, the device, and the bound service.
 */
public class Host {
    /**
     * Prefix of the app's own permission names; the constructor appends the suffixes when it
     * grants them.
     */
    static final String PERMISSION = "com.google.android.googleapps.permission.";

    /** The platform's part of addPermission, which Robolectric leaves out: it defines it. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PlatformPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected boolean addPermission(PermissionInfo info) {
            // Records the info so later package-manager queries return it, and always reports
            // success.
            addPermissionInfo(info);
            return true;
        }
    }

    /** The platform's accounts: every account of the type has the features asked for. */
    @Implements(AccountManager.class)
    public static class PlatformAccountManager extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType,
                String authTokenType, String[] features, Activity activity,
                Bundle addAccountOptions, Bundle getAuthTokenOptions,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            // Only the first account of the type is used, and features are never checked, so any
            // account of the type matches.
            Account[] accounts = getAccountsByType(accountType);
            if (accounts.length > 0) {
                return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity,
                        callback, handler);
            }
            // no account, and no activity to add one with: the answer names none
            AccountManagerFuture<Bundle> none = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean mayInterruptIfRunning) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                // Neither getResult blocks; each returns an empty Bundle with no account name or
                // token in it.
                public Bundle getResult() { return new Bundle(); }
                public Bundle getResult(long timeout, TimeUnit unit) { return new Bundle(); }
            };
            // The callback runs later on the main looper, not inline, so the caller sees it only
            // after idle or waitFor. The callback must not be null.
            new Handler(Looper.getMainLooper()).post(() -> callback.run(none));
            return none;
        }
    }

    /** The platform's activity manager, for the configuration it reports. */
    @Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
    public static class PlatformActivityManager {
        /**
         * Every getConfiguration call returns this same object, so a test can set a field such as
         * mcc and the next query sees it.
         */
        public static final Configuration configuration = new Configuration();

        @Implementation
        protected static IActivityManager getDefault() {
            // Only getConfiguration has an answer; every other method returns null, so only
            // methods with a reference return type can go through this proxy.
            return (IActivityManager) Proxy.newProxyInstance(
                    IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class},
                    (proxy, method, args) ->
                            method.getName().equals("getConfiguration") ? configuration : null);
        }
    }

    /** The browser engine's part: the height of the page it laid out. */
    @Implements(WebView.class)
    public static class PlatformWebView extends ShadowWebView {
        /**
         * Static, so one value serves every WebView; a test sets it before the page is drawn.
         */
        public static int contentHeight;

        @Implementation
        protected int getContentHeight() {
            return contentHeight;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final SignInServer server;
    public ServiceController<GoogleLoginService> controller;
    public IGoogleLoginService gls;

    /** Starts the sign-in server with the given accounts, as "address", "password", ... */
    public Host(String... accounts) throws Exception {
        server = new SignInServer();
        // Arguments pair up as address then password: Host(A, "p", B, "q") adds A at i = 0 and B
        // at i = 2. An odd count throws ArrayIndexOutOfBoundsException at the last address.
        for (int i = 0; i < accounts.length; i += 2) {
            server.addAccount(accounts[i], accounts[i + 1]);
        }
        server.start();
        // Registers the Gservices provider so the inserts made by setting reach it; this must come
        // before the first setting call.
        Robolectric.setupContentProvider(Gservices.class, Gservices.AUTHORITY);
        // Each url: value is a prefix and, after a space, the URL that takes its place, so
        // requests for that prefix go to the local server.
        setting("url:android_clients", "https://android.clients.google.com/ "
                + server.getBaseUrl() + "/");
        setting("url:accounts", "https://www.google.com/accounts/ "
                + server.getBaseUrl() + "/accounts/");
        // Permission checks in the service see these grants, so calls coming from the test pass
        // them.
        shadowOf(app).grantPermissions(PERMISSION + "GOOGLE_AUTH",
                PERMISSION + "ACCESS_GOOGLE_PASSWORD", PERMISSION + "GOOGLE_AUTH.ALL_SERVICES",
                "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Fixed telephony values make anything the service derives from them the same in every
        // run.
        shadowOf(tm).setDeviceId("490154203237518");
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    /** Publishes the server's key, then creates and binds the service. */
    public Host bind() {
        // The key is in Gservices before the service is created, so it is there for the first
        // load; bindWithoutKey skips this step for tests that need no key.
        setting(PasswordEncrypter.PUBLIC_KEY_SETTING, server.getPublicKey());
        return bindWithoutKey();
    }

    public Host bindWithoutKey() {
        Intent intent = GoogleLoginServiceConstants.SERVICE_INTENT;
        controller = Robolectric.buildService(GoogleLoginService.class, intent).create();
        // onBind is called directly and its binder registered for the intent, so gls and any
        // bindService on this intent reach the same service instance.
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, GoogleLoginService.class), binder);
        gls = IGoogleLoginService.Stub.asInterface(binder);
        // Runs what the service posted to the main looper while being created, before a test calls
        // it.
        idle();
        return this;
    }

    public void setting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        app.getContentResolver().insert(Gservices.CONTENT_URI, values);
        // The insert notifies observers of Gservices.CONTENT_URI, and idle runs their onChange, so
        // the service sees the new value before setting returns.
        idle();
    }

    public void stop() {
        // controller is still null when neither bind method ran.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the worker threads answer. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 polls 25 ms apart, about ten seconds, running main-looper tasks between checks
        // so results posted by worker threads are delivered.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // The check is made once more after the loop, so a condition that became true on the last
        // pass still succeeds.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void waitForFinish(Activity activity) throws InterruptedException {
        // Once isFinishing is true, the result code and result intent of the screen can be read.
        waitFor(activity::isFinishing);
    }
}
