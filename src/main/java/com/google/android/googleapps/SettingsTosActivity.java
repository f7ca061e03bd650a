/*
 * Shows the terms-of-service page in an alert-style dialog. onCreate reads the page URL and the
 * display URL from Gservices, falling back to a built-in URL when the page URL is missing. It then
 * fills placeholders in that URL from the device locale, the SIM country and the configured mobile
 * country code. The finished URL goes to a web content helper whose layout becomes the dialog's
 * view, and key events are offered to the helper first.
 */
package com.google.android.googleapps;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Gservices;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.google.android.util.GoogleWebContentHelper;

import java.util.Locale;

/**
 * @hide
 */
public class SettingsTosActivity extends AlertActivity {
    private static final String TAG = "SettingsTosActivity";
    protected static final boolean LOCAL_LOGV = Log.isLoggable(TAG, Log.VERBOSE);
    private static final String GOOGLE_LEGAL_TOP_URL =
                        "http://www.google.com/intl/%s/mobile/android/basic/phone-legal.html";
    private static final String LEGAL_BASE_URL = "http://www.google.com/intl/%s/mobile/android/";
    private GoogleWebContentHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retrieve the sourceUrl and prettyUrl from Gservices. If Gservices doesn't
        // have a sourceUrl then use the fallback url.
        String prettyUrl = Gservices.getString(getContentResolver(),
                                       "settings_tos_pretty_url");
        String sourceUrl = Gservices.getString(getContentResolver(),
                                        "settings_tos_url");
        if (TextUtils.isEmpty(sourceUrl)) {
            String fallbackUrl = GOOGLE_LEGAL_TOP_URL;
            if (LOCAL_LOGV) {
                Log.v(TAG, "settings_tos_url"
                        + " not in gservices, using fallback: " + fallbackUrl);
            }
            sourceUrl = fallbackUrl;
        }
        // Replace the %s with the language and country.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry();
        TelephonyManager manager = TelephonyManager.getDefault();
        if (manager != null) {
            if (!TextUtils.isEmpty(manager.getSimCountryIso())) {
                // String containing simcountry code
                country = manager.getSimCountryIso();
            }
        }
        country = country.toLowerCase();

        // Substitute the mobile country code if requested (%m) in the URL. If not
        // available, replace with "%s" so we can replace intl code later.
        if (sourceUrl.contains("%m")) {
            try {
                IActivityManager am = ActivityManagerNative.getDefault();
                Configuration config = am.getConfiguration();
                if (config.mcc != 0) {
                    sourceUrl = sourceUrl.replace("%m", Integer.toString(config.mcc));
                } else {
                    sourceUrl = sourceUrl.replace("%m", "%s");
                }
            } catch (Exception e) {}
        }

        if (sourceUrl.contains("%s")) {
            // Every occurrence is replaced; language en with SIM country US gives en_us.
            sourceUrl = sourceUrl.replace("%s", language + "_" + country);
        }
        // %y takes only the language and %z only the country, for example en and us.
        if (sourceUrl.contains("%y")) {
            sourceUrl = sourceUrl.replace("%y", language);
        }
        if (sourceUrl.contains("%z")) {
            sourceUrl = sourceUrl.replace("%z", country);
        }

        mHelper = new GoogleWebContentHelper(this);
        mHelper.setUrls(sourceUrl, prettyUrl);
        mHelper.setUnsuccessfulMessage(
                getString(R.string.settings_tos_activity_unsuccessful_message));
        mHelper.loadUrl();

        // Prepare to call into the super class (AlertActivity)
        AlertController.AlertParams alertParams = mAlertParams;
        alertParams.mTitle = getString(R.string.settings_tos_activity_title);
        alertParams.mView = mHelper.getLayout();

        setupAlert();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The helper sees every key first; only keys it does not consume go on to the dialog.
        return mHelper.handleKey(event) ? true : super.dispatchKeyEvent(event);
    }
}
