/*
 * Prints the result that the caller receives from one LoginActivity sign-in instead of asserting
 * on it, so the run passes whatever the outcome, unless something throws.
 */
package com.google.android.googleapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the sign-in server stand-in with one account, the service bound as
 * the platform binds it, and LoginActivity opened for a new account as the service's intents
 * open it. It types the address and password, presses OK and prints what the caller receives.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void signIn() throws Exception {
        Host host = new Host("alice@gmail.com", "secret").bind();
        LoginData data = new LoginData();
        data.mService = "mail";
        // Flags 1, as the server reports for a gmail.com address in ServiceTest.
        data.mFlags = 1;
        data.mStatus = LoginData.Status.LOGIN_FAIL;
        Intent intent = new Intent(host.app, LoginActivity.class).putExtra("loginData", data);
        LoginActivity activity =
                Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.username_edit)).setText("alice@gmail.com");
        ((EditText) activity.findViewById(R.id.password_edit)).setText("secret");
        activity.findViewById(R.id.ok_button).performClick();
        // The result intent is read only after the activity has finished.
        Host.waitForFinish(activity);
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("authAccount=" + result.getStringExtra("authAccount"));
        System.out.println("authtoken=" + result.getStringExtra("authtoken"));
        // Stopped here because this class has no tearDown; an exception above skips this step.
        host.stop();
    }
}
