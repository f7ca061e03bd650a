/*
 * Drives the sign-in, captcha, error, enterprise web, setup-wizard and settings screens under
 * Robolectric. Each screen is started from the intent that the service or an earlier screen would
 * produce, against a fresh Host with three server accounts and the key published. Helpers start a
 * screen, type into its fields and click. They then wait on the main looper until it finishes,
 * returning its result or the next screen's intent, which the test starts in turn. Network
 * outcomes come from pointing url:android_clients at the local server, at a socket that never
 * answers, or at a port with no listener.
 */
package com.google.android.googleapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The screens, started from their intents, typed into and clicked as a person would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String ALICE = ServiceTest.ALICE;
    /**
     * CAROL is the hosted address that newAccountFlagsRule expects to be refused as a new account.
     */
    static final String CAROL = ServiceTest.CAROL;

    Host host;

    @Before
    public void setUp() throws Exception {
        // Arguments pair address and password; the third account is reached only by its bare name
        // in newAccountFlagsRule.
        host = new Host(ALICE, "secret", CAROL, "pw", "yt@youtube.com", "tube").bind();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the server's port and the service are
        // released before the next Host starts.
        host.stop();
    }

    /** The LoginData that the service's new-account intents carry. */
    static LoginData newAccount(String service) {
        // Flags 1 and LOGIN_FAIL with no username make LoginActivity show the new-account form:
        // the username field holds only the default domain and the password field is disabled.
        LoginData data = new LoginData();
        data.mService = service;
        data.mFlags = 1;
        data.mStatus = LoginData.Status.LOGIN_FAIL;
        return data;
    }

    Intent intent(Class<?> screen, LoginData data) {
        // Every screen here reads its attempt from the loginData extra.
        return new Intent(host.app, screen).putExtra("loginData", data);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, resume and visible, so its views exist and
        // its start-up work has run.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static LoginActivity signIn(Intent intent, String username, String password) {
        LoginActivity activity = start(LoginActivity.class, intent);
        type(activity, R.id.username_edit, username);
        type(activity, R.id.password_edit, password);
        // The attempt answers from a worker thread, so callers wait for the outcome with finished,
        // next or waitFor.
        activity.findViewById(R.id.ok_button).performClick();
        return activity;
    }

    static Intent finished(Activity activity, int resultCode) throws Exception {
        // The wait comes first because the result code is read only once the screen is finishing.
        // The returned intent is null when the screen set only a code.
        Host.waitForFinish(activity);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    static Intent next(Activity activity, Class<?> screen) throws Exception {
        Host.waitForFinish(activity);
        // getNextStartedActivity takes the intent off the queue, so each started screen is
        // returned once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Depth-first, children in index order: the first WebView found wins, and null means the
        // tree has none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void signsInNewAccountAndAnswersCaller() throws Exception {
        Intent result = finished(signIn(intent(LoginActivity.class, newAccount("mail")),
                ALICE, "secret"), Activity.RESULT_OK);
        assertEquals(ALICE, result.getStringExtra("authAccount"));
        // Server tokens begin with Auth. and the service name, which is what this prefix check
        // relies on.
        assertTrue(result.getStringExtra("authtoken").startsWith("Auth.mail-"));
        assertEquals(ALICE, host.gls.getAccounts()[0]);
    }

    @Test
    public void messagesPerStatus() throws Exception {
        // existingAccount puts that address, the default domain and the default app label into the
        // ^1, ^2 and ^3 slots of the new-account text.
        Intent fresh = intent(LoginActivity.class, newAccount("mail"))
                .putExtra("existingAccount", CAROL);
        assertEquals(host.app.getString(R.string.login_activity_newaccount_text)
                .replace("^1", CAROL).replace("^2", "gmail.com")
                .replace("^3", host.app.getString(R.string.login_activity_default_app_label)),
                text(start(LoginActivity.class, fresh), R.id.message));

        // Each row is a status, the requestNewAccount extra and the message expected, with ^1
        // filled by the default domain. A null status selects the missing-password text.
        Object[][] cases = {
            {LoginData.Status.BAD_USERNAME, false, R.string.login_activity_badaccount_text},
            {LoginData.Status.MISSING_APPS, false, R.string.login_activity_badaccount_text},
            {null, false, R.string.login_activity_loginfail_text_pwmissing},
            {LoginData.Status.LOGIN_FAIL, false, R.string.login_activity_loginfail_text_pwonly},
            {LoginData.Status.NO_GMAIL, true, R.string.login_activity_loginfail_text_both},
        };
        for (Object[] c : cases) {
            LoginData data = new LoginData();
            data.mUsername = ALICE;
            data.mService = "mail";
            data.mStatus = (LoginData.Status) c[0];
            LoginActivity activity = start(LoginActivity.class, intent(LoginActivity.class, data)
                    .putExtra("requestNewAccount", (Boolean) c[1]));
            // The status is the assertion message, so a failing row names itself; String.valueOf
            // prints the null row as null.
            assertEquals(String.valueOf(c[0]), host.app.getString((Integer) c[2])
                    .replace("^1", "gmail.com"), text(activity, R.id.message));
        }
        LoginData data = new LoginData();
        data.mUsername = ALICE;
        data.mStatus = LoginData.Status.SUCCESS;
        // With SUCCESS there is nothing to report, so the message view is GONE.
        assertEquals(View.GONE, start(LoginActivity.class, intent(LoginActivity.class, data))
                .findViewById(R.id.message).getVisibility());
    }

    @Test
    public void okNeedsValidUsernameAndPassword() {
        LoginActivity activity = start(LoginActivity.class,
                intent(LoginActivity.class, newAccount("mail")));
        View ok = activity.findViewById(R.id.ok_button);
        assertEquals("@gmail.com", text(activity, R.id.username_edit));
        assertFalse(activity.findViewById(R.id.password_edit).isEnabled());
        // Rows are username, password and the expected enabled state of OK. It needs text on both
        // sides of an @ and a non-empty password, so "a@b"/"p" is the only row that enables it.
        String[][] cases = {
            {"a@b", "", "false"}, {"a@b", "p", "true"}, {"@b", "p", "false"},
            {"a@", "p", "false"}, {"ab", "p", "false"},
        };
        for (String[] c : cases) {
            type(activity, R.id.username_edit, c[0]);
            type(activity, R.id.password_edit, c[1]);
            // Both fields are retyped for each row, so every case is judged on its own values and
            // not on what the previous row left.
            assertEquals(c[0] + "/" + c[1], Boolean.parseBoolean(c[2]), ok.isEnabled());
        }
    }

    @Test
    public void newAccountFlagsRule() throws Exception {
        // a hosted address is no new Google account: the screen asks again, nothing is saved
        LoginActivity activity = signIn(intent(LoginActivity.class, newAccount("mail")),
                CAROL, "pw");
        // The refusal arrives from the background attempt, so the test waits for the message;
        // checking at once would find it still hidden.
        Host.waitFor(() -> activity.findViewById(R.id.message).getVisibility() == View.VISIBLE
                && text(activity, R.id.message).contains("wrong"));
        assertFalse(activity.isFinishing());
        assertEquals(CAROL, text(activity, R.id.username_edit));
        assertEquals(0, host.gls.getAccounts().length);

        // YouTube: the name alone gets @youtube.com, and flags 4 are what it takes
        Intent youtube = intent(LoginActivity.class, newAccount("youtube"))
                .putExtra("isYoutubeRequest", true);
        Intent result = finished(signIn(youtube, "yt", "tube"), Activity.RESULT_OK);
        assertEquals("yt@youtube.com", result.getStringExtra("authAccount"));
        assertTrue(result.getStringExtra("authtoken").startsWith("Auth.youtube-"));
    }

    @Test
    public void cancellingProgressStopsAttempt() throws Exception {
        // Port 0 picks a free port with a backlog of one on loopback: the connection is queued but
        // never read, so the request hangs and the progress dialog stays up to be cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.setting("url:android_clients", "https://android.clients.google.com/ "
                    + "http://127.0.0.1:" + silent.getLocalPort() + "/");
            LoginActivity activity = signIn(intent(LoginActivity.class, newAccount("mail")),
                    ALICE, "secret");
            // The latest dialog is the attempt's progress; cancelling it must finish the screen
            // without waiting for the hanging request.
            ShadowDialog.getLatestDialog().cancel();
            // Dialog.cancel delivers its cancel callback through the main looper, so idle runs it
            // before the checks.
            Host.idle();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void captchaAnswerSignsInAgain() throws Exception {
        // armCaptcha makes the server demand a captcha on ALICE's next sign-in and returns the
        // answer that clears it.
        String answer = host.server.armCaptcha(ALICE);
        // The sign-in screen hands over by starting CaptchaActivity and finishing, so next finds
        // that intent.
        Intent captcha = next(signIn(intent(LoginActivity.class, newAccount("mail")),
                ALICE, "secret"), CaptchaActivity.class);
        CaptchaActivity activity = start(CaptchaActivity.class, captcha);
        assertNotNull(((ImageView) activity.findViewById(R.id.captcha_imageview)).getDrawable());
        type(activity, R.id.captcha_response, answer);
        activity.findViewById(R.id.ok_button).performClick();
        // Submitting the right answer signs in again and ends in RESULT_OK for the same account.
        assertEquals(ALICE, finished(activity, Activity.RESULT_OK).getStringExtra("authAccount"));
    }

    @Test
    public void errorRetrySignsInAgainKeepingCallerExtras() throws Exception {
        // Kept so the working server can be restored before retry.
        String login = "https://android.clients.google.com/ " + host.server.getBaseUrl() + "/";
        // Port 1 on loopback normally has no listener, so the connection is refused and the
        // attempt goes to ErrorActivity.
        host.setting("url:android_clients", "https://android.clients.google.com/ "
                + "http://127.0.0.1:1/");
        Bundle extras = new Bundle();
        extras.putString("from", "caller");
        // callerExtras must pass through LoginActivity, ErrorActivity and the retry, and come back
        // in the final result.
        Intent error = next(signIn(intent(LoginActivity.class, newAccount("mail"))
                .putExtra("callerExtras", extras), ALICE, "secret"), ErrorActivity.class);
        ErrorActivity activity = start(ErrorActivity.class, error);
        assertTrue(text(activity, R.id.body_text).contains(ALICE));

        // The URL is restored before the click so that the retry reaches the server.
        host.setting("url:android_clients", login);
        activity.findViewById(R.id.retry_button).performClick();
        Intent result = finished(activity, Activity.RESULT_OK);
        assertEquals(ALICE, result.getStringExtra("authAccount"));
        assertEquals("caller", result.getBundleExtra("callerExtras").getString("from"));
    }

    static LoginData carol() {
        // Address and password are already filled in, and there is no status, as a screen receives
        // them when it picks up an existing attempt.
        LoginData data = new LoginData();
        data.mUsername = CAROL;
        data.mPassword = "pw";
        data.mService = "mail";
        return data;
    }

    @Test
    public void enterpriseWebSignInCompletes() throws Exception {
        // CAROL is saved first with the password "old", so the final check shows the web sign-in
        // replaced it with the one in LoginData.
        host.gls.saveUsernameAndPassword(CAROL, "old", 2);
        EnterpriseLoginActivity activity = start(EnterpriseLoginActivity.class,
                intent(EnterpriseLoginActivity.class, carol()));
        WebView web = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl()
                .startsWith("https://www.google.com/a/example.com/ServiceLogin"));
        // Hands the page's WebLoginDone redirect to the screen's client, which takes this URL as
        // the end of the web sign-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://www.google.com/accounts/WebLoginDone?SID=web-sid");
        // The progress view is checked right after the redirect, while the token is still being
        // fetched.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_progress).getVisibility());
        Intent result = finished(activity, Activity.RESULT_OK);
        assertTrue(result.getStringExtra("authtoken").startsWith("Auth.mail-"));
        assertTrue(host.gls.verifyStoredPassword(CAROL, "pw"));
    }

    @Test
    public void webErrorThenRetryGoesBackToWebSignIn() throws Exception {
        EnterpriseLoginActivity activity = start(EnterpriseLoginActivity.class,
                intent(EnterpriseLoginActivity.class, carol()));
        WebView web = activity.findViewById(R.id.webview);
        // A load error from the page sends the screen on to EnterpriseErrorActivity.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", "https://x/");
        EnterpriseErrorActivity error = start(EnterpriseErrorActivity.class,
                next(activity, EnterpriseErrorActivity.class));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                error.findViewById(R.id.body_text).getLayoutParams().height);
        assertFalse(error.getWindow().hasFeature(Window.FEATURE_LEFT_ICON));
        error.findViewById(R.id.retry_button).performClick();
        Intent again = next(error, EnterpriseLoginActivity.class);
        // Retry carries the same LoginData back, so the web sign-in restarts for CAROL.
        assertEquals(CAROL, ((LoginData) again.getParcelableExtra("loginData")).mUsername);
    }

    /** An account that the platform's AccountManager holds, with its tokens. */
    void addAccount(String name) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(host.app)).addAccount(account);
        // Both tokens are set so a lookup through PlatformAccountManager can answer; an account
        // added without them makes the lookup fail, as wizardCancelAndResultIntent shows.
        AccountManager.get(host.app).setAuthToken(account, "SID", "sid");
        AccountManager.get(host.app).setAuthToken(account, "mail", "auth");
    }

    @Test
    @Config(shadows = Host.PlatformAccountManager.class)
    public void setupWizardAddsAccountThenReturnsIt() throws Exception {
        // With no account saved, the service answers with an intent for the setup screen instead
        // of credentials.
        Intent intent = host.gls.blockingGetCredentials(null, "SID", false)
                .getCredentialsIntent();
        RunSetupWizardActivity activity = start(RunSetupWizardActivity.class, intent);
        // The wizard is started in the background, so the test waits for it; peek leaves it queued
        // for getNextStartedActivity.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.setupwizard.AccountIntroActivity",
                wizard.getComponent().getClassName());

        // The account must exist before the result arrives, since the screen looks it up when it
        // gets the result.
        addAccount(ALICE);
        // Delivers the wizard's result to the screen's onActivityResult, as if the wizard had
        // finished.
        shadowOf(activity).receiveResult(wizard, Activity.RESULT_OK, null);
        Intent result = finished(activity, Activity.RESULT_OK);
        assertEquals(ALICE, result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    @Config(shadows = Host.PlatformAccountManager.class)
    public void wizardCancelAndResultIntent() throws Exception {
        // an account whose token the platform can't get: the lookup fails, nothing to return
        shadowOf(AccountManager.get(host.app)).addAccount(new Account(CAROL, "com.google"));
        finished(start(RunSetupWizardActivity.class,
                intent(RunSetupWizardActivity.class, carol())), Activity.RESULT_CANCELED);

        Intent bootstrap = intent(RunSetupWizardActivity.class, carol())
                .putExtra("bootstrapMode", true);
        RunSetupWizardActivity activity = start(RunSetupWizardActivity.class, bootstrap);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // 1 is RESULT_FIRST_USER; in bootstrap mode that code still ends the screen with
        // RESULT_CANCELED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 1, null);
        finished(activity, Activity.RESULT_CANCELED);

        addAccount(CAROL);
        Bundle extras = new Bundle();
        extras.putString("from", "caller");
        // FLAG_MUTABLE lets the screen fill in the account name and the caller's extras when it
        // sends the intent.
        PendingIntent pending = PendingIntent.getBroadcast(host.app, 0,
                new Intent("caller.RESULT"), PendingIntent.FLAG_MUTABLE);
        RunSetupWizardActivity returning = start(RunSetupWizardActivity.class,
                intent(RunSetupWizardActivity.class, carol()).putExtra("callerExtras", extras)
                        .putExtra("resultIntent", pending));
        Host.waitForFinish(returning);
        // The answer goes out as a broadcast through the PendingIntent, and the caller's extras
        // arrive as top-level extras, so the sent intent is found by its action.
        Intent sent = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "caller.RESULT".equals(i.getAction())).findFirst().get();
        assertEquals(CAROL, sent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("caller", sent.getStringExtra("from"));
    }

    static String termsUrl(Host host) {
        SettingsTosActivity activity = start(SettingsTosActivity.class,
                new Intent(host.app, SettingsTosActivity.class));
        return shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    @Test
    @Config(shadows = Host.PlatformActivityManager.class)
    public void termsPageFillsLocaleIntoUrl() {
        // With an empty SIM country the URL still gets us, lower-cased; the language comes from
        // the default locale, en here.
        shadowOf(TelephonyManager.getDefault()).setSimCountryIso("");
        assertEquals("http://www.google.com/intl/en_us/mobile/android/basic/phone-legal.html",
                termsUrl(host));
        // A SIM country replaces the country part, lower-cased: GB gives en_gb.
        shadowOf(TelephonyManager.getDefault()).setSimCountryIso("GB");
        assertEquals("http://www.google.com/intl/en_gb/mobile/android/basic/phone-legal.html",
                termsUrl(host));
        // In a settings_tos_url template, %s is language_country, %y the language, %z the country
        // and %m the MCC. With mcc still 0, %m falls back to en_gb; after mcc = 234 it becomes
        // 234.
        host.setting("settings_tos_url", "http://tos.test/%s/%y/%z/%m");
        assertEquals("http://tos.test/en_gb/en/gb/en_gb", termsUrl(host));
        Host.PlatformActivityManager.configuration.mcc = 234;
        assertEquals("http://tos.test/en_gb/en/gb/234", termsUrl(host));
    }

    @Test
    public void contributorsPageFromGservices() {
        // The pretty URL is the text shown in the error message, while settings_contributors_url
        // is the page that loads.
        host.setting("settings_contributors_url", "http://contributors.test/list");
        host.setting("settings_contributors_pretty_url", "contributors.test");
        SettingsContributorsActivity activity = start(SettingsContributorsActivity.class,
                new Intent(host.app, SettingsContributorsActivity.class));
        WebView web = webView(activity.getWindow().getDecorView());
        assertEquals("http://contributors.test/list", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", "http://x/");
        ViewGroup layout = (ViewGroup) web.getParent();
        // The error message is the layout's last child, placed after the WebView.
        TextView message = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(message.getText().toString().contains("contributors.test"));
    }

    @Test
    @Config(shadows = Host.PlatformWebView.class)
    public void teamPageScrollsPausesAndCloses() throws Exception {
        // 60 pixels to scroll past the last screen: two seconds
        Host.PlatformWebView.contentHeight = 780;
        ActivityController<SettingsTeamActivity> controller = Robolectric.buildActivity(
                SettingsTeamActivity.class, new Intent(host.app, SettingsTeamActivity.class))
                .setup();
        View team = controller.get().findViewById(R.id.wvteam);
        // Only the draw calls matter, so a 10 by 10 bitmap is enough to draw into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        team.draw(canvas);
        team.draw(canvas);
        // Time spent paused must not count: after 2.5 s paused the screen has not finished, though
        // the scroll needs only two seconds.
        controller.pause();
        Thread.sleep(2500);
        controller.resume();
        team.draw(canvas);
        assertFalse(controller.get().isFinishing());
        // Another 2.5 s while resumed passes the two seconds, so the next draw finishes the
        // screen.
        Thread.sleep(2500);
        team.draw(canvas);
        assertTrue(controller.get().isFinishing());
    }
}
