// Stand-in for the old platform's android.provider.Checkin, which SDK 35 lacks: it only logs
// the analytics events that the app reports.
package android.provider;

import android.content.ContentResolver;
import android.util.Log;

public final class Checkin {
    private static final String TAG = "Checkin";

    public static final class Events {
        /** The event tags the app logs. */
        public enum Tag {
            LOGIN_SERVICE_ACCOUNT_TRIED,
            LOGIN_SERVICE_ACCOUNT_SAVED,
            LOGIN_SERVICE_AUTHENTICATE,
            LOGIN_SERVICE_CAPTCHA_ANSWERED,
            LOGIN_SERVICE_CAPTCHA_SHOWN,
            LOGIN_SERVICE_PASSWORD_ENTERED,
        }
    }

    /**
     * The resolver is ignored here, whereas the platform's Checkin inserted the event through it.
     */
    public static void logEvent(ContentResolver resolver, Events.Tag tag, String value) {
        Log.i(TAG, tag + " " + value);
    }
}
