/*
 * Shows a web page, whose URLs come from Gservices, inside an alert-style dialog, with a fallback
 * message if loading fails.
 */
package com.google.android.googleapps;

import android.os.Bundle;
import android.view.KeyEvent;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.google.android.util.GoogleWebContentHelper;

/**
 * @hide
 */
public class SettingsContributorsActivity extends AlertActivity {
    private GoogleWebContentHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new GoogleWebContentHelper(this);
        mHelper.setUrlsFromGservices("settings_contributors_url",
                            "settings_contributors_pretty_url");
        mHelper.setUnsuccessfulMessage(
                getString(R.string.settings_contributors_activity_unsuccessful_message));
        mHelper.loadUrl();

        // Prepare to call into the super class (AlertActivity)
        AlertController.AlertParams alertParams = mAlertParams;
        alertParams.mTitle = getString(R.string.settings_contributors_activity_title);
        // The helper's layout goes into the alert parameters before setupAlert, which builds the
        // dialog from those parameters.
        alertParams.mView = mHelper.getLayout();

        setupAlert();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the helper consumes stop here; all others reach the normal dialog handling.
        return mHelper.handleKey(event) ? true : super.dispatchKeyEvent(event);
    }
}
