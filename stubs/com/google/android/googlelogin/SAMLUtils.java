// Stand-in for the client library's SAMLUtils: the start URL of a domain's web sign-in.
package com.google.android.googlelogin;

import android.net.Uri;

public class SAMLUtils {
    static final String PRODUCTION_HOST = "https://www.google.com";
    static final String TEST_HOST = "https://test.google.com";
    /** Where the web sign-in ends; the final redirect carries the SID as a query parameter. */
    static final String DONE_PATH = "/accounts/WebLoginDone";

    public static String makeWebLoginStartUrl(boolean useTestServer, String domain) {
        String host = useTestServer ? TEST_HOST : PRODUCTION_HOST;
        return Uri.parse(host + "/a/" + Uri.encode(domain) + "/ServiceLogin").buildUpon()
                .appendQueryParameter("continue", host + DONE_PATH)
                .build().toString();
    }
}
