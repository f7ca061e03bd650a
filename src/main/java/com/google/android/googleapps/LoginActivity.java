/*
 * Username and password screen. onCreate first sends any network, server or captcha status on to
 * its own screen; otherwise it builds the form and calls doLoginActivity to fill it.
 * doLoginActivity takes its message from getMessage and shows an editable username only while a
 * new account is being added. It hooks a shared text watcher so that updateWidgetState rechecks
 * the input on every change. submit copies the entered values into mLoginData and calls
 * authenticate, and BaseActivity then routes the result.
 */
package com.google.android.googleapps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Checkin;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Allows the user to enter their username and password.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private TextView mUsernameFixed;
    private TextView mMessage;
    private TextView mBottomMessage;
    private Button mOkButton;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Sanity check.  These should NOT be valid: NETWORK_ERROR, SERVER_ERROR, CAPTCHA
        // mStatus should only be one of these: null, LOGIN_FAIL, BAD_USERNAME, MISSING_APPS,
        // NO_GMAIL
        if (mLoginData.mStatus != null) {
            // Statuses this screen cannot fix are sent on. invokeActivity finishes this activity,
            // and the return skips building the views.
            switch (mLoginData.mStatus) {
                case NETWORK_ERROR:
                case SERVER_ERROR:
                    doErrorActivity();
                    return;
                case CAPTCHA:
                    doCaptchaActivity();
                    return;
            }
        }

        // Has to be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.login_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);

        mMessage = findViewById(R.id.message);
        mBottomMessage = findViewById(R.id.message_bottom);
        mUsernameEdit = findViewById(R.id.username_edit);
        mUsernameFixed = findViewById(R.id.username_fixed);
        mPasswordEdit = findViewById(R.id.password_edit);
        mOkButton = findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });

        // Runs this class's override, which fills the form, rather than opening a new
        // LoginActivity.
        doLoginActivity();
    }

    private void submit() {
        // The username is taken from the field only under the same condition that makes the field
        // editable in doLoginActivity.
        if (mRequestNewAccount && !mAddedNewAccount) {
            mLoginData.mUsername = mUsernameEdit.getText().toString();
            if (mIsYoutubeRequest && mLoginData.mUsername.indexOf('@') < 0) {
                mLoginData.mUsername += "@youtube.com";
            }
        }
        mLoginData.mPassword = mPasswordEdit.getText().toString();
        // Any encrypted password from an earlier attempt is dropped once a new one is typed.
        mLoginData.mEncryptedPassword = null;
        Checkin.logEvent(this.getContentResolver(),
                Checkin.Events.Tag.LOGIN_SERVICE_PASSWORD_ENTERED, "[1]");

        authenticate();
    }

    /**
     * Shared by both edit fields. Only onTextChanged acts, and it recomputes which fields and
     * buttons are enabled.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int after) {
            updateWidgetState();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void doLoginActivity() {
        CharSequence msg = getMessage();
        if (msg == null) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(msg);
        }

        if (mIsYoutubeRequest) {
            mBottomMessage.setVisibility(View.VISIBLE);
            mBottomMessage.setText(R.string.login_activity_create_youtube);
            mBottomMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mBottomMessage.setVisibility(View.GONE);
        }

        if (mLoginData.mStatus == LoginData.Status.LOGIN_FAIL) {
            mPasswordEdit.setText(""); // clear the rejected password
        } else {
            mPasswordEdit.setText(mLoginData.mPassword);
        }
        mPasswordEdit.addTextChangedListener(mTextWatcher);
        mPasswordEdit.setFilters(new InputFilter[] { new LoginFilter.PasswordFilterGMail() });
        // Selecting all on focus lets a newly typed password replace the old one in one go.
        mPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) v).selectAll();
                }
            }
        });

        mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
            // Submits on key-down only, so the matching key-up does not trigger a second submit.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

        mPasswordEdit.selectAll();
        mPasswordEdit.requestFocus();

        // The username is editable only for a new account that has not been added yet; otherwise
        // the known username is shown read-only.
        if (mRequestNewAccount && !mAddedNewAccount) {
            mUsernameFixed.setVisibility(View.GONE);
            mUsernameEdit.setVisibility(View.VISIBLE);
            mUsernameEdit.addTextChangedListener(mTextWatcher);
            mUsernameEdit.setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGeneric() });
            // pre-fill the username if one is already known
            if (!TextUtils.isEmpty(mLoginData.mUsername)) {
                mUsernameEdit.setText(mLoginData.mUsername);
            } else {
                if (mIsYoutubeRequest) {
                    mUsernameEdit.setText("");
                } else {
                    mUsernameEdit.setText("@" +
                            GoogleLoginService.getDefaultDomain(getContentResolver(),
                                    mLoginData.mService));
                }
            }
            mUsernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // only select the part before @
                        EditText tv = (EditText) v;
                        // Only the local part is selected, for example characters 0 to 4 ("name")
                        // in "name@host", so typing replaces it and keeps the domain.
                        int idx = tv.getText().toString().indexOf('@');
                        if (idx < 0) {
                            tv.selectAll();
                        } else {
                            tv.setSelection(0, idx);
                        }
                    }
                }
            });
            // Username focus takes over from the password focus requested above.
            mUsernameEdit.requestFocus();
        } else {
            mUsernameEdit.setVisibility(View.GONE);
            mUsernameFixed.setVisibility(View.VISIBLE);
            mUsernameFixed.setText(mLoginData.mUsername);
        }

        // Sets the initial enabled state before anything is typed.
        updateWidgetState();
    }

    /**
     * Checks conditions in priority order. With no username it explains the new-account request
     * and names the calling app. A bad username or missing apps gets the bad-account text, and no
     * status with no password gets the password-missing text. LOGIN_FAIL, NO_GMAIL or no status
     * gets retry text, with the domain when a new account is requested. Any other status returns
     * null, which hides the message.
     */
    private CharSequence getMessage() {
        CharSequence msg;
        String domain;

        if (mIsYoutubeRequest) {
            domain = "YouTube"; // no need to localize this
        } else {
            domain = GoogleLoginService.getDefaultDomain(getContentResolver(), mLoginData.mService);
        }
        if (TextUtils.isEmpty(mLoginData.mUsername)) {
            // If the user is creating a new account, explain the reason why
            CharSequence callerLabel = null;
            String packageName = getCallingPackage();
            PackageManager pm = getPackageManager();
            // getCallingPackage is null when the activity was not started for a result. In that
            // case the first package registered for the stored calling uid is used.
            if (packageName == null && mCallingUid != 0) {
                String[] packages = pm.getPackagesForUid(mCallingUid);
                if (packages != null && packages.length > 0) {
                    packageName = packages[0];
                }
            }
            if (packageName != null) {
                try {
                    // An unknown package leaves callerLabel null, so the default label below is
                    // used.
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                    callerLabel = pm.getApplicationLabel(ai).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore, leave callerLabel null
                }
            }
            if (callerLabel == null) {
                callerLabel = getText(R.string.login_activity_default_app_label);
            }
            // Template arguments in order: the existing account or "(unknown)", the domain, then
            // the caller label.
            msg = TextUtils.expandTemplate(getText(R.string.login_activity_newaccount_text),
                    mExistingAccount == null ? "(unknown)" : mExistingAccount,
                    domain, callerLabel.toString());
        } else if (mLoginData.mStatus == LoginData.Status.MISSING_APPS ||
                mLoginData.mStatus == LoginData.Status.BAD_USERNAME) {
            msg = getText(R.string.login_activity_badaccount_text);
        } else if ((mLoginData.mStatus == null) && TextUtils.isEmpty(mLoginData.mPassword)) {
            msg = getText(R.string.login_activity_loginfail_text_pwmissing);
        } else if (mLoginData.mStatus == LoginData.Status.LOGIN_FAIL ||
                mLoginData.mStatus == LoginData.Status.NO_GMAIL || mLoginData.mStatus == null) {
            if (mRequestNewAccount) {
                msg = TextUtils.expandTemplate(
                        getText(R.string.login_activity_loginfail_text_both), domain);
            } else {
                msg = getText(R.string.login_activity_loginfail_text_pwonly);
            }
        } else {
            msg = null;
        }

        return msg;
    }

    private void updateWidgetState() {
        boolean goodUsername;
        // The username is checked only while it is editable.
        if (mRequestNewAccount && !mAddedNewAccount) {
            String username = mUsernameEdit.getText().toString();
            int idx = username.indexOf('@');
            if (mIsYoutubeRequest) {
                 // On YouTube requests any non-empty name passes, since submit adds the domain
                 // when '@' is missing.
                 goodUsername = (username.length() > 0);
            } else {
                // Otherwise '@' needs at least one character on each side: "a@b" passes (idx 1 <
                // 2), while "@b" and "a@" fail.
                goodUsername = idx > 0 && idx < username.length() - 1;
            }
            // The password field stays locked until the username is acceptable.
            mPasswordEdit.setEnabled(goodUsername);
            mPasswordEdit.setFocusable(goodUsername);
            mPasswordEdit.setFocusableInTouchMode(goodUsername);
        } else {
            goodUsername = true;
        }
        boolean goodPassword = mPasswordEdit.getText().length() > 0;

        // OK is enabled only when both the username and the password pass their checks.
        mOkButton.setEnabled(goodUsername && goodPassword);
        mOkButton.setFocusable(goodUsername && goodPassword);
    }
}
