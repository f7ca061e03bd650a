/*
 * Shared base for the login screens. onCreate binds the login service and restores the request
 * state, either from the launching intent or from the saved bundle, and sets a cancelled result in
 * advance. authenticate shows a progress dialog and starts AuthThread, which tests, saves and
 * updates the account through the bound service and then posts its LoginData back through
 * mHandler. onAuthenticationResult either returns the token with finishLogin or moves to the
 * error, login or captcha screen through invokeActivity, which passes the same state on as intent
 * extras. onDestroy releases the binding made in onCreate.
 */
package com.google.android.googleapps;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceConstants;

/**
 * A base class for implementing login activities.
 */
public class BaseActivity extends AccountAuthenticatorActivity {

    private static final String TAG = "BaseActivity";

    protected static final boolean LOCAL_LOGV = false;
    protected static final boolean DEBUG = false;

    /**
     * Worker started by authenticate. The thread clears it when it ends, and the progress dialog's
     * cancel listener checks it.
     */
    private AuthThread mAuthThread = null;
    /**
     * Login service proxy. It is set in onServiceConnected and cleared on disconnect; AuthThread
     * and finishLogin call it directly.
     */
    private IGoogleLoginService mGls = null;
    private ServiceConnection mConnection = null;
    /**
     * Built while the activity is constructed on the main thread, so runnables that AuthThread
     * posts here run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Request state. invokeActivity carries it to the next screen and onSaveInstanceState keeps
     * it, so each screen in the chain sees the same values.
     */
    protected LoginData mLoginData = null;
    protected boolean mRequestNewAccount = false;
    protected boolean mIsYoutubeRequest = false;
    protected boolean mAddedNewAccount = false;
    protected String mExistingAccount = null;
    protected boolean mBootstrapMode = false;

    /**
     * The caller's extras, put back under callerExtras in every result intent.
     */
    private Bundle mRequestExtras = null;
    /**
     * Zero when the intent has no callingUid; LoginActivity uses it to look up the calling
     * package.
     */
    protected int mCallingUid = 0;

    protected BaseActivity() {}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Keeps mGls in step with the binding; BIND_AUTO_CREATE starts the service if it is not
        // running.
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                mGls = IGoogleLoginService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName className) {
                mGls = null;
            }
        };
        bindService(GoogleLoginServiceConstants.SERVICE_INTENT, mConnection,
                BIND_AUTO_CREATE);

        // First launch reads from the intent. After recreation the same values come from
        // onSaveInstanceState's bundle, where the caller extras sit under requestExtras instead of
        // callerExtras.
        if (icicle == null) {
            Intent intent = getIntent();
            mRequestExtras = intent.getBundleExtra("callerExtras");
            mLoginData = intent.getParcelableExtra("loginData");
            // With no requestNewAccount extra, a new account is assumed exactly when the username
            // is null. mLoginData is dereferenced here, so the intent must carry loginData.
            mRequestNewAccount = intent.getBooleanExtra("requestNewAccount",
                    (mLoginData.mUsername == null));
            mAddedNewAccount = intent.getBooleanExtra("addedNewAccount", false);
            mExistingAccount = intent.getStringExtra("existingAccount");
            mCallingUid = intent.getIntExtra("callingUid", 0);
            mIsYoutubeRequest = intent.getBooleanExtra("isYoutubeRequest", false);
        } else {
            mRequestExtras = icicle.getBundle("requestExtras");
            mLoginData = icicle.getParcelable("loginData");
            mRequestNewAccount = icicle.getBoolean("requestNewAccount");
            mAddedNewAccount = icicle.getBoolean("addedNewAccount");
            mExistingAccount = icicle.getString("existingAccount");
            mCallingUid = icicle.getInt("callingUid");
            mIsYoutubeRequest = icicle.getBoolean("isYoutubeRequest");
        }

        // Taken from the intent on every create; it is not kept in the saved bundle.
        mBootstrapMode = getIntent().getBooleanExtra("bootstrapMode", false);

        if (mIsYoutubeRequest) {
          setTitle(R.string.ui_activity_title_youtube);
        }

        // return CANCELED if the activity is closed with a back button
        Intent intent = new Intent();
        intent.putExtra("callerExtras", mRequestExtras);
        setResult(Activity.RESULT_CANCELED, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mConnection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys here must match the ones read back in onCreate's restore branch.
        super.onSaveInstanceState(outState);
        outState.putBundle("requestExtras", mRequestExtras);
        outState.putParcelable("loginData", mLoginData);
        outState.putBoolean("requestNewAccount", mRequestNewAccount);
        outState.putBoolean("addedNewAccount", mAddedNewAccount);
        outState.putString("existingAccount", mExistingAccount);
        outState.putInt("callingUid", mCallingUid);
        outState.putBoolean("isYoutubeRequest", mIsYoutubeRequest);
    }

    /**
     * Returns the token and account name to the caller. For the "youtube" service it also returns
     * the YouTubeUser credential, which stays null if the remote call fails. It then cancels
     * the service's notification.
     */
    protected void finishLogin() {
        Intent intent = new Intent();
        intent.putExtra("callerExtras", mRequestExtras);
        intent.putExtra("authtoken", mLoginData.mAuthtoken);
        intent.putExtra("authAccount", mLoginData.mUsername);
        // mService is dereferenced, so it must be non-null by now.
        if (mLoginData.mService.equals("youtube")) {
            String youtubeUser = null;
            try {
                youtubeUser = mGls.peekCredentials(mLoginData.mUsername,
                        "YouTubeUser");
            } catch (RemoteException e) {
                Log.e(TAG, "GLS died: " + e);
            }
            intent.putExtra("YouTubeUser", youtubeUser);
        }
        // Replaces the RESULT_CANCELED that onCreate set.
        setResult(Activity.RESULT_OK, intent);

        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(GoogleLoginService.NOTIFICATION_ID);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gives the same indeterminate progress dialog; showProgress and
        // hideProgress use id 0.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.ui_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        // Cancelling interrupts the worker and closes the screen. Because run checks
        // isInterrupted, the interrupted thread then posts no result.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mAuthThread != null) {
                    mAuthThread.interrupt();
                    finish();
                }
            }
        });
        return dialog;
    }

    protected void authenticate() {
        // Cleared before AuthThread is built from mLoginData, so a token left from an earlier
        // attempt is not carried into the new one.
        mLoginData.mAuthtoken = null;

        // show a progress dialog and do the authentication in a worker thread
        showProgress();
        // The thread's fields read mLoginData and mAddedNewAccount here, at construction; later
        // changes to the activity's fields do not reach it.
        mAuthThread = new AuthThread();
        mAuthThread.start();
    }

    /** Shows that an attempt is running; a screen with its own progress panel overrides it. */
    protected void showProgress() {
        showDialog(0);
    }

    protected void hideProgress() {
        dismissDialog(0);
    }

    // Called once the authentication thread is done
    private void onAuthenticationResult(LoginData result,
            boolean addedNewAccount) {
        // Runs on mHandler's thread and takes the worker's LoginData as the activity's own state.
        mLoginData = result;
        mAddedNewAccount = addedNewAccount;

        // On CANCELLED the dialog is left as it is and the activity only finishes.
        if (mLoginData.mStatus != LoginData.Status.CANCELLED) {
            hideProgress();
        }

        // Network and server errors go to ErrorActivity. Rejected credentials, a bad username,
        // missing apps and NO_GMAIL go to LoginActivity, and a captcha challenge goes to
        // CaptchaActivity.
        switch (mLoginData.mStatus) {
            case SUCCESS:
                finishLogin();
                break;
            case NETWORK_ERROR:
            case SERVER_ERROR:
                doErrorActivity();
                break;
            case LOGIN_FAIL:
            case BAD_USERNAME:
            case MISSING_APPS:
            case NO_GMAIL:
                doLoginActivity();
                break;
            case CAPTCHA:
                doCaptchaActivity();
                break;
            case CANCELLED:
                finish();
                break;
            default:
                Log.e(TAG, "onAuthenticationResult: unknown status: "
                        + mLoginData.mStatus);
        }
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT passes this activity's pending result to the new screen, so
     * whichever screen finishes last answers the original caller. This activity finishes at once.
     */
    protected void invokeActivity(Class target) {
        Intent intent = new Intent(this, target);
        intent.putExtra("loginData", mLoginData);
        intent.putExtra("callerExtras", mRequestExtras);
        intent.putExtra("requestNewAccount", mRequestNewAccount);
        intent.putExtra("addedNewAccount", mAddedNewAccount);
        intent.putExtra("existingAccount", mExistingAccount);
        intent.putExtra("isYoutubeRequest", mIsYoutubeRequest);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        startActivity(intent);
        finish();
    }

    protected void doErrorActivity() {
        invokeActivity(ErrorActivity.class);
    }

    protected void doLoginActivity() {
        invokeActivity(LoginActivity.class);
    }

    protected void doCaptchaActivity() {
        invokeActivity(CaptchaActivity.class);
    }

    protected void doEnterpriseLoginActivity() {
        invokeActivity(EnterpriseLoginActivity.class);
    }

    // Separate thread to perform authentication
    private class AuthThread extends Thread {

        public AuthThread() {
            // Named so the worker can be told apart in thread listings.
            super("GLS.AuthThread");
        }

        /**
         * Built from the activity's LoginData when the thread is constructed. The worker sets
         * status and password on this object and hands it to onAuthenticationResult.
         */
        private LoginData mLoginData = new LoginData(BaseActivity.this.mLoginData);
        private boolean mAddedNewAccount = BaseActivity.this.mAddedNewAccount;

        @Override
        public void run() {
            try {
                // The password may be cleared while testing the new account,
                // so save it here so we can add it back to mLoginData before
                // updating the password.
                String password = mLoginData.mPassword;

                // Only a new account that has not been added yet is tested and saved first;
                // otherwise the flow goes straight to updatePassword.
                if (mRequestNewAccount && !mAddedNewAccount) {
                    // if requesting a new account, first test the account
                    try {
                        // The outcome is read from mLoginData's status and flags after this call.
                        BaseActivity.this.mGls.tryNewAccount(mLoginData);
                        if (mLoginData.mStatus == LoginData.Status.SUCCESS) {
                            Log.v(TAG, "new account flags = " + mLoginData.mFlags);
                            // The account is saved only when mFlags is exactly 4 on a YouTube
                            // request or 1 otherwise. Any other value, for example 1 on a YouTube
                            // request, becomes NO_GMAIL with the password cleared, which sends the
                            // user back to LoginActivity.
                            if (mLoginData.mFlags
                                    == (mIsYoutubeRequest ? 4 : 1)) {
                                BaseActivity.this.mGls.saveNewAccount(mLoginData);
                            } else {
                                mLoginData.mStatus = LoginData.Status.NO_GMAIL;
                                mLoginData.mPassword = null;
                            }
                        }
                    } catch (RemoteException e) {
                        // A failed remote call is reported as NETWORK_ERROR.
                        Log.e(TAG, "adding new account", e);
                        mLoginData.mStatus = LoginData.Status.NETWORK_ERROR;
                    } catch (IllegalStateException e) {
                        // An IllegalStateException is reported as CANCELLED, which makes
                        // onAuthenticationResult just finish.
                        Log.e(TAG, "adding new account", e);
                        mLoginData.mStatus = LoginData.Status.CANCELLED;
                    }
                    // Any status other than success skips updatePassword; the finally block still
                    // posts the result.
                    if (mLoginData.mStatus != LoginData.Status.SUCCESS) return;
                    // Recorded so that a later attempt from another screen does not test and save
                    // the same account again.
                    mAddedNewAccount = true;
                }

                try {
                    // Puts back the password saved above, in case the NO_GMAIL branch cleared it.
                    mLoginData.mPassword = password;
                    BaseActivity.this.mGls.updatePassword(mLoginData);
                } catch (RemoteException e) {
                    Log.e(TAG, "updating account password: " + e);
                    mLoginData.mStatus = LoginData.Status.NETWORK_ERROR;
                }
            } finally {
                // An interrupted thread means the dialog was cancelled and the activity has
                // finished, so nothing is posted.
                if (!isInterrupted()) {
                    // return back to the looper thread
                    mHandler.post(new Runnable() {
                        public void run() {
                            onAuthenticationResult(mLoginData, mAddedNewAccount);
                        }
                    });
                }
                // Cleared on the worker thread once the result is queued or skipped.
                mAuthThread = null;
            }
        }
    }
}
