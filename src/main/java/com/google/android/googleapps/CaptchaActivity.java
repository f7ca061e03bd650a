/*
 * Shows a captcha image from the shared login data, collects the typed answer and hands it to
 * authenticate(). onCreate wires the views and ends with doCaptchaActivity, which logs a shown
 * event and draws the image. submit, reached from the OK button or the Enter key, stores the
 * answer, logs an answered event and authenticates.
 */
package com.google.android.googleapps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Checkin;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Implements the captcha entry UI.
 */
public class CaptchaActivity extends BaseActivity {
    protected static final String TAG = "CaptchaActivity";
    /** the image view */
    private ImageView mImageView;

    /** the answer edit view */
    private EditText mAnswer;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.captcha_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);

        mImageView = findViewById(R.id.captcha_imageview);
        mAnswer = findViewById(R.id.captcha_response);
        // Only Enter's ACTION_DOWN is consumed and submits, so one press submits once; the up
        // event and all other keys fall through to the EditText.
        mAnswer.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        consumed = true;
                        submit();
                    }
                }
                return consumed;
            }
        });

        Button b = findViewById(R.id.ok_button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });

        // Runs last because it uses mImageView and mAnswer, which are only assigned above.
        doCaptchaActivity();
    }

    /**
     * handle clicks on the "OK"
     */
    private void submit() {
        mLoginData.mCaptchaAnswer = mAnswer.getText().toString();
        mLoginData.mCaptchaData = null;  // just in case
        // prepare an analytics event the first entry is the CAPTCHA token
        logEvent(mLoginData.mCaptchaAnswer);
        authenticate();
    }

    /** log an analytics event */
    private void logEvent(String answer) {
        try {
            // The array always starts with the captcha token: with token t and answer abc the
            // payload is ["t","abc"], while a null answer gives just ["t"] and picks the shown tag
            // instead of the answered one.
            JSONStringer j = new JSONStringer().array().value(mLoginData.mCaptchaToken);
            if (answer != null) {
                j.value(answer);
            }
            j.endArray();
            Checkin.logEvent(getContentResolver(),
                answer == null
                    ? Checkin.Events.Tag.LOGIN_SERVICE_CAPTCHA_SHOWN
                    : Checkin.Events.Tag.LOGIN_SERVICE_CAPTCHA_ANSWERED,
                j.toString());
        } catch (JSONException ignore) {
            // not expected here, so rethrow unchecked
            throw new RuntimeException(ignore);
        }
    }

    /**
     * Requires mCaptchaData to be non-null, since its length is read; submit clears it, so fresh
     * data must be in place before this runs again. If the bytes cannot be decoded,
     * decodeByteArray returns null and the image view shows nothing.
     */
    @Override
    protected void doCaptchaActivity() {
        // log that we are showing the captcha to the user
        logEvent(null);
        // show the captcha image
        Bitmap img = BitmapFactory.decodeByteArray(
            mLoginData.mCaptchaData, 0, mLoginData.mCaptchaData.length);
        mImageView.setImageBitmap(img);

        // Clears the previous answer so each captcha starts from an empty field.
        mAnswer.setText("");
        mAnswer.requestFocus();
    }
}
