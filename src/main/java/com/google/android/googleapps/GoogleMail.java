/*
 * One static call writes "1" to the secure setting use_google_mail. The context must be allowed to
 * write secure settings, or putString fails.
 */
package com.google.android.googleapps;

import android.content.Context;
import android.provider.Settings;

/**
 * Where the login server says so, the default domain of new addresses becomes googlemail.com.
 */
class GoogleMail {
    static void switchToGoogleMail(Context context) {
        // GoogleLoginService.getDefaultDomain reads this setting.
        Settings.Secure.putString(context.getContentResolver(), "use_google_mail", "1");
    }
}
