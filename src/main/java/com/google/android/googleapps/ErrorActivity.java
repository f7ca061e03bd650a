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

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.error_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);

        mBodyText = (TextView) findViewById(R.id.body_text);

        Button retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                authenticate();
            }
        });

        // The override fills in the message here. Error results from a retry also come back to it,
        // refreshing this screen instead of opening another.
        doErrorActivity();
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
