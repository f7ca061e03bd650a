/*
 * Ensures an account with the requested feature exists and hands its details back to the caller.
 * onCreate starts tryAccount, which asks AccountManager for an auth token asynchronously. The
 * callback then either launches the setup wizard activity, returns a cancelled result, or returns
 * the token bundle. When the wizard comes back, onActivityResult either cancels or calls
 * tryAccount again, so the lookup and the wizard can alternate until an account is found or the
 * user gives up. returnResult is the single exit point: it uses a caller-supplied PendingIntent
 * when one is present and setResult otherwise.
 */
package com.google.android.googleapps;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Activity responsible for ensuring that the primary account is set. If it's not set
 * then it will display an activity to add an account, and then returns when that's done.
 * Otherwise, the activity just returns to the caller.
 * <p>
 * The calling activity can provide a RESULT_INTENT and/or optional message to be
 * included on the AccountIntroActivity, if an account has not been added yet.
 */
public class RunSetupWizardActivity extends BaseActivity {

    private static final String TAG = "RunSetupWizard";
    private static final boolean LDEBUG = false;

    private static final String COM_ANDROID_SETUPWIZARD = "com.android.setupwizard";
    private static final String ACCOUNT_INTRO_ACTIVITY =
            "com.android.setupwizard.AccountIntroActivity";

    private static final int RESULT_USER_CANCELED = 1;

    private static final int RUN_SETUPWIZARD_REQUEST = 201;

    // The string extra to add to the AccountInfoActivity intent.
    private static final String OPTIONAL_MESSAGE = "optional_message";
    private static final String GLS_OPTION_DATA = "glsOptionData";

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        // Runs only on first creation, so a restored activity does not start a second lookup or
        // wizard on top of the one already in flight.
        if (instance == null) {
            // Make sure the primary account is set; if it's not, setup wizard is shown.
            // If that all succeeds, return the primary account information.
            tryAccount();
        }
    }

    // Tries to return an AccountAuthenticatorResult with name and account type
    // for the given service.  If there's no account (or a new one was requested),
    // it will run Setup Wizard to create a new one.
    //
    // This method is called from both the oncreate and onactivityforresult, so it could
    // be in a loop if authtoken is unable to get an account.
    private void tryAccount() {

        // Default to SID... Ideally the AuthenticatorActivity should set the
        // desired service type.
        String service = (mLoginData.mService == null) ? "SID" : mLoginData.mService;

        if (LDEBUG)  Log.d(TAG, "*** Get Feature " + service);
        // With a null activity and a null handler, AccountManager launches no UI itself and
        // delivers the callback on the main thread. Only accounts of this type that carry the
        // listed feature qualify.
        AccountManager.get(this).getAuthTokenByFeatures("com.google", service,
                new String[] {"legacy_hosted_or_google"}, null, null, null,
                new AccountManagerCallback<Bundle>() {

            @Override
            public void run(AccountManagerFuture<Bundle> future) {

                // Any lookup failure leaves both bundle and authAccount null. The branch below
                // then launches the wizard in bootstrap mode, and otherwise returns a cancelled
                // result unless a new account was requested.
                Bundle bundle = null;
                String authAccount = null;
                try {
                    bundle = future.getResult();
                    authAccount = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                } catch (OperationCanceledException e) {
                } catch (IOException e) {
                } catch (AuthenticatorException e) {
                }

               if ((mBootstrapMode && TextUtils.isEmpty(authAccount))
                       || (!mBootstrapMode && mRequestNewAccount) ) {
                    if (LDEBUG) Log.d(TAG, "*** ready to launch setup wizard");
                    launchSetupWizard();
                    // Cleared so that, outside bootstrap mode, the tryAccount triggered by the
                    // wizard's result returns the account instead of relaunching the wizard.
                    mRequestNewAccount = false;
                } else if (bundle == null) {
                    // the lookup failed, so there is no account to return
                    returnResult(RESULT_CANCELED, null);
                    finish();
                } else {
                    // the account already exists, just return.
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    // Caller extras are merged last, so any key they share with the account bundle
                    // overrides the account's value.
                    Bundle callerExtras = getIntent().getBundleExtra("callerExtras");
                    if (callerExtras != null) {
                        intent.putExtras(callerExtras);
                    }
                    returnResult(RESULT_OK, intent);
                    if (LDEBUG) Log.d(TAG, "***2 FINISH");
                    finish();
                }
            }
        }, null);
    }

    /**
     * Run the setup wizard activity.
     */
    private void launchSetupWizard() {
        if (LDEBUG) Log.d(TAG, "***1 launch setup wizard");

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setClassName(COM_ANDROID_SETUPWIZARD, ACCOUNT_INTRO_ACTIVITY);
        // Forwards the caller's message, or null when it sent none.
        intent.putExtra(OPTIONAL_MESSAGE, getIntent().getCharSequenceExtra(OPTIONAL_MESSAGE));
        // The caller's entire extras bundle travels with the wizard request under this key.
        intent.putExtra(GLS_OPTION_DATA, getIntent().getExtras());
        if (LDEBUG) Log.d(TAG, "***2 intent=" + intent.toString());
        startActivityForResult(intent, RUN_SETUPWIZARD_REQUEST);
    }

    /**
     * Success extras are also recorded as the authenticator result. The outcome then goes either
     * to the caller's PendingIntent or to setResult, never both.
     */
    private void returnResult(int resultCode, Intent data) {
        // If result is OK, add the extras to the AccountAuthenticatorResult
        if (resultCode == RESULT_OK) {
            setAccountAuthenticatorResult(data != null ? data.getExtras() : null);
        }

        PendingIntent resultIntent = getIntent().getParcelableExtra("resultIntent");
        if (resultIntent != null) {
            try {
                resultIntent.send(this, resultCode, data);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "*** pending intent was canceled" + e);
                e.printStackTrace();
                // If the PendingIntent can no longer be sent, the activity's own result falls back
                // to cancelled.
                setResult(RESULT_CANCELED, null);
            }
        } else {
            setResult(resultCode, data);
        }
    }

    /**
     * Get the result from the setup wizard.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the wizard request is ever started from here, so any other code is treated as a
        // programming error.
        if (requestCode != RUN_SETUPWIZARD_REQUEST) {
            throw new IllegalStateException("Bad request code:" + requestCode);
        }

        // The wizard's own cancel code differs from RESULT_CANCELED and ends the flow. A plain
        // cancel (wizard skipped) retries the lookup just as success does. Any other result code
        // does nothing and leaves the activity open.
        if (resultCode == RESULT_USER_CANCELED) {
            // Didn't add an account... quit.
            returnResult(RESULT_CANCELED, data);
            if (LDEBUG) Log.d(TAG, "*** FINISH 3");
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            // setup wizard skipped. Go ahead and use tryAccount again
            tryAccount();
        } else if (resultCode == RESULT_OK) {
            // setup wizard was launched and the user added an account. Go ahead and
            // call tryAccount again
            tryAccount();
        }
    }
}
