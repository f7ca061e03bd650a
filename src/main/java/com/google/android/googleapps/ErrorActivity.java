/*
 * Error screen for network and server failures. It builds its layout, shows a message naming the
 * account, and its retry button calls authenticate again with the LoginData it was started with,
 * so BaseActivity routes the new result as before.
 */
package com.google.android.googleapps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Displays an error message and a retry button.
 */
public class ErrorActivity extends BaseActivity {

    private static final String TAG = "ErrorActivity";

    private TextView mBodyText;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features have to be requested before setContentView, which is why the icon setup
        // is split around it.
        if (isDialog()) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        setContentView(getContentViewId());
        if (isDialog()) {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    android.R.drawable.ic_dialog_alert);
        }

        mBodyText = findViewById(R.id.body_text);

        Button retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retry();
            }
        });

        // Fills in the message. The override below replaces the base version, which would start
        // yet another ErrorActivity.
        doErrorActivity();
    }

    protected int getContentViewId() {
        return R.layout.error_activity;
    }

    /** Whether the screen takes the dialog decoration: the left icon and the alert drawable. */
    protected boolean isDialog() {
        // Always true here, so the window always gets the left alert icon.
        return true;
    }

    protected void retry() {
        authenticate();
    }

    @Override
    protected void doErrorActivity() {
        String username = mLoginData.mUsername;
        if (mIsYoutubeRequest &&
            username.endsWith("@youtube.com")) {
            username = username.substring(0,
                    username.length() - "@youtube.com".length());
        }
        mBodyText.setText(TextUtils.expandTemplate(
                getText(R.string.error_activity_message), username));
    }
}
