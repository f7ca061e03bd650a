/*
 * Runs a browser-based sign-in for the domain of the entered account inside an embedded WebView,
 * driven by a WebLoginView that reports back through the Callback methods. Every onResume starts
 * the web login from its start URL and every onPause stops it, so returning to the screen begins a
 * fresh attempt. A completed login stores the returned sid and calls authenticate(), during which
 * showProgress swaps the page for an in-layout sign-in progress panel. Any web error opens
 * EnterpriseErrorActivity, whose retry restarts this login.
 */
package com.google.android.googleapps;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.googlelogin.SAMLUtils;
import com.google.android.googlelogin.WebLoginView;

public class EnterpriseLoginActivity extends BaseActivity
        implements WebLoginView.Callback {
    private static final String TAG  = "EnterpriseLoginActivity";

    private WebView mWebView;
    private View mWebProgressUI;
    private TextView mProgressTitle;
    private TextView mProgressMessage;
    private View mNonWebUI;
    private View mCancelButton;
    private View mBackButton;
    private View mBottomBar;
    private WebLoginView mWebLoginView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.enterprise_login_activity);

        ImageView lockIcon = findViewById(R.id.webview_lock_icon);
        lockIcon.setImageDrawable(Resources.getSystem().getDrawable(
                android.R.drawable.ic_secure));

        // Back button in the title bar.
        mBackButton = findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Cancel button at the bottom of the screen.
        mCancelButton = findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mNonWebUI = findViewById(R.id.nowebview);
        mWebView = findViewById(R.id.webview);
        mWebProgressUI = findViewById(R.id.webview_progress);
        mProgressTitle = findViewById(R.id.progress_title);
        mProgressMessage = findViewById(R.id.verbose_progress_message);
        mBottomBar = findViewById(R.id.bottom_bar);

        // The helper gets the web view, its progress widgets, both buttons, the title views and
        // the bottom bar, and this activity as the callback for completion and errors.
        mWebLoginView = new WebLoginView(mWebView, mWebProgressUI,
                findViewById(R.id.webview_progress_bar), mBackButton, mCancelButton,
                findViewById(R.id.webview_title),
                findViewById(R.id.webview_title_text),
                mBottomBar, this);
        // Must follow the lookups above because it touches every one of those views; it leaves
        // only the back button visible and does not change the bottom bar.
        showWebProgressUi();
    }

    /**
     * Reads a system property and falls back to false when it is unset.
     */
    private static boolean useTestGaia() {
        return SystemProperties.getBoolean("ro.setupwizard.test_gaia", false);
    }

    @Override
    protected void doEnterpriseLoginActivity() {
        showWebProgressUi();
        String domainName = mLoginData.mUsername.split("@")[1];
        String startUrl = SAMLUtils.makeWebLoginStartUrl(useTestGaia(), domainName);
        if (LOCAL_LOGV) {
            Log.v(TAG, "Starting web login for " + startUrl);
        }
        // The domain is passed along with the start URL.
        mWebLoginView.login(startUrl, domainName);
    }

    private void showWebProgressUi() {
        mProgressTitle.setText(getString(R.string.webview_progress_title));
        mProgressMessage.setText(getString(R.string.webview_progress_verbose_message));
        mWebView.setVisibility(View.GONE);
        mWebProgressUI.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mBackButton.setVisibility(View.VISIBLE);
        mNonWebUI.setVisibility(View.GONE);
    }

    @Override
    public void onWebLoginCompleted(String sid) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Web login completed ");
        }
        // The sid is stored before authenticate() so the login data already holds it when that
        // call runs.
        mLoginData.mSid = sid;
        authenticate();
    }

    @Override
    public void onWebLoginError(WebLoginView.Error error,
            int errorCode, String description) {
        if (LOCAL_LOGV) {
            Log.v(TAG, "Got web login error " + error.toString() + " "
                    + errorCode + " " + description);
        }
        // The error kind, code and description are only logged; every error leads to the same
        // error screen.
        doErrorActivity();
    }

    @Override
    protected void doErrorActivity() {
        invokeActivity(EnterpriseErrorActivity.class);
    }

    @Override
    protected void onPause() {
        if (LOCAL_LOGV) Log.v(TAG, "EnterpriseLoginView - onPause");
        // Stops the web login before the superclass pause; onResume restarts it from the beginning
        // rather than resuming it.
        mWebLoginView.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (LOCAL_LOGV) {
            Log.v(TAG, "EnterpriseLoginView - onResume");
        }
        super.onResume();
        // Runs after super.onResume, so each return to the foreground starts a new web login from
        // the start URL.
        doEnterpriseLoginActivity();
    }

    @Override
    protected void showProgress() {
        // Replaces the back button with the cancel button and shows the bottom bar, so finish()
        // stays reachable while authentication runs.
        mNonWebUI.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        mProgressTitle.setText(getString(R.string.sign_in_title));
        mProgressMessage.setText(getString(R.string.sign_in_message));
        mWebProgressUI.setVisibility(View.VISIBLE);
        mBackButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgress() {
        // showProgress uses the in-layout progress UI rather than a dialog,
        // so there is no dialog to dismiss here
    }
}
