// Stand-in for the client library's GoogleLoginServiceConstants: the intent that binds
// GoogleLoginService. It names the app's package, as SDK 35 binds no implicit service intent.
package com.google.android.googlelogin;

import android.content.Intent;

public class GoogleLoginServiceConstants {
    public static final Intent SERVICE_INTENT =
            new Intent("com.google.android.googleapps.GoogleLoginService")
                    .setPackage("com.google.android.googleapps");
}
