package com.google.android.googleapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Gservices;
import android.telephony.TelephonyManager;


import com.google.android.googlelogin.GoogleLoginServiceConstants;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import signin.SignInServer;

/**
 * The host's part, as the platform and other apps would play it: the sign-in server stand-in,
 * the Gservices settings, the app's own permissions, the device, and the bound service.
 */
public class Host {
    static final String PERMISSION = "com.google.android.googleapps.permission.";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SignInServer server;
    public ServiceController<GoogleLoginService> controller;
    public IGoogleLoginService gls;

    /** Starts the sign-in server with the given accounts, as "address", "password", ... */
    public Host(String... accounts) throws Exception {
        server = new SignInServer();
        for (int i = 0; i < accounts.length; i += 2) {
            server.addAccount(accounts[i], accounts[i + 1]);
        }
        server.start();
        Robolectric.setupContentProvider(Gservices.class, Gservices.AUTHORITY);
        setting("url:android_clients", "https://android.clients.google.com/ "
                + server.getBaseUrl() + "/");
        setting("url:accounts", "https://www.google.com/accounts/ "
                + server.getBaseUrl() + "/accounts/");
        shadowOf(app).grantPermissions(PERMISSION + "GOOGLE_AUTH",
                PERMISSION + "ACCESS_GOOGLE_PASSWORD", PERMISSION + "GOOGLE_AUTH.ALL_SERVICES",
                "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("490154203237518");
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    /** Publishes the server's key, then creates and binds the service. */
    public Host bind() {
        setting(PasswordEncrypter.PUBLIC_KEY_SETTING, server.getPublicKey());
        return bindWithoutKey();
    }

    public Host bindWithoutKey() {
        Intent intent = GoogleLoginServiceConstants.SERVICE_INTENT;
        controller = Robolectric.buildService(GoogleLoginService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, GoogleLoginService.class), binder);
        gls = IGoogleLoginService.Stub.asInterface(binder);
        idle();
        return this;
    }

    public void setting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        app.getContentResolver().insert(Gservices.CONTENT_URI, values);
        idle();
    }

    public void stop() {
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
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void waitForFinish(Activity activity) throws InterruptedException {
        waitFor(activity::isFinishing);
    }
}
