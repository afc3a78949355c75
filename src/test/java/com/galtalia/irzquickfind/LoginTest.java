/*
 * Tests Login against the local tracking server that Host starts fresh for each test. Each test
 * launches Login through Host, drives its form or settings panel, and runs the main looper until
 * the reply shows up as an error text, a toast or a started Main. Checks read the views, toasts,
 * the server's recorded captchas and reports, and the user table. The order of steps within a test
 * matters, because sign-in results, captcha counts and the saved server carry over from one step
 * to the next.
 */
package com.galtalia.irzquickfind;

import static com.galtalia.irzquickfind.Host.shown;
import static com.galtalia.irzquickfind.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The rule starts the server with its own data before each test and stops services, activities
     * and the server after it.
     */
    @Rule
    public final Host host = new Host();

    String error(Login login) {
        return ((TextView) login.findViewById(R.id.tvAuthError)).getText().toString();
    }

    /**
     * An error field is recognized by comparing its background's constant state with that of the
     * error drawable.
     */
    boolean red(Login login, int id) {
        return login.findViewById(id).getBackground().getConstantState()
                .equals(login.getDrawable(R.drawable.edit_text_error).getConstantState());
    }

    void signIn(Login login, String name, String password) throws InterruptedException {
        type(login, R.id.etLogin, name);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnAuth).performClick();
        // A sign-in ends either with the form shown again, carrying an error, or with a started
        // activity.
        host.waitFor("the reply", () -> shown(login, R.id.llAuth) || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void launcherIntentStartsLoginWhichShowsTheFormOnNoauth() throws Exception {
        // The manifest must resolve the launcher intent to Login.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.context.getPackageName());
        List<ResolveInfo> found = host.context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(Login.class.getName(), found.get(0).activityInfo.name);

        Login login = host.form();
        // Once the form is up, the progress bar is gone and the settings link is visible.
        assertFalse(shown(login, R.id.progressBar));
        assertTrue(shown(login, R.id.tvSettings));
    }

    @Test
    public void liveSessionOpensMainWithoutTheForm() throws Exception {
        // The first sign-in stores a live session, so the second launch goes to Main without
        // showing the form.
        host.signIn();
        Login again = host.launch();
        Main main = host.next(Main.class);
        assertFalse(shown(again, R.id.llAuth));
        assertEquals("demo", ((TextView) main.findViewById(R.id.tvUser)).getText().toString());
    }

    @Test
    public void serverSettingsPanel() throws Exception {
        // Port 1 refuses connections, so Login keeps retrying and shows the retry toast.
        host.useServer("http://127.0.0.1:1");
        Login login = host.launch();
        // an unreachable server: the retry message, and retries
        host.waitFor("the retry message", () -> "Connection timeout, retrying..".equals(ShadowToast.getTextOfLatestToast()));

        login.findViewById(R.id.tvSettings).performClick();
        assertTrue(shown(login, R.id.llSettings));
        // A value that isn't a server is rejected with the connection error, and the panel stays
        // open.
        type(login, R.id.etServer, "not a server");
        login.findViewById(R.id.rlSave).performClick();
        assertEquals(login.getString(R.string.tvConnectionError), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(login, R.id.llSettings));

        // with no scheme, http
        type(login, R.id.etServer, "127.0.0.1:" + host.server.port());
        login.findViewById(R.id.rlSave).performClick();
        assertFalse(shown(login, R.id.llSettings));
        assertEquals(host.url(), login.user.getServer());

        // A path after the host is dropped, so the saved server is the bare URL.
        type(login, R.id.etServer, host.url() + "/some/path");
        login.findViewById(R.id.rlSave).performClick();
        assertFalse(shown(login, R.id.llSettings));
        assertEquals(host.url(), login.user.getServer());
        // the next retry goes to the new server
        host.waitFor("the sign-in form", () -> shown(login, R.id.llAuth));

        login.findViewById(R.id.tvSettings).performClick();
        // Unchecking the custom server falls back to the main server and stores 0.
        login.findViewById(R.id.cbUseCustomServer).performClick();
        login.findViewById(R.id.rlSave).performClick();
        assertEquals("https://web.tracker.example", login.user.getServer());
        assertEquals(0, host.count("select use_custom_server from user"));

        login.findViewById(R.id.tvSettings).performClick();
        login.findViewById(R.id.rlCancel).performClick();
        assertFalse(shown(login, R.id.llSettings));
    }

    @Test
    public void retriesStopWithTheScreenAndStartAgainWithIt() throws Exception {
        host.useServer("http://127.0.0.1:1");
        host.launch();
        ActivityController<?> screen = host.activities.get(0);
        host.waitFor("the retry message", () -> ShadowToast.shownToastCount() > 0);
        // While the screen is stopped, no toasts appear over about two retry periods; after
        // restart and resume they come back.
        screen.pause().stop();
        int shown = ShadowToast.shownToastCount();
        long later = System.currentTimeMillis() + 2500;
        host.waitFor("two retries' time", () -> System.currentTimeMillis() > later);
        assertEquals(shown, ShadowToast.shownToastCount());

        screen.restart().resume();
        host.waitFor("the retries again", () -> ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void localChecksNeedThreeToFortyEightCharacters() throws Exception {
        Login login = host.form();
        // "ab" has two characters, one below the minimum, and 49 characters is one above the
        // maximum of 48; the login field loses its red once the login is valid.
        signIn(login, "ab", "demo123");
        assertEquals(login.getString(R.string.tvLoginError), error(login));
        assertTrue(red(login, R.id.etLogin));

        signIn(login, "demo", "x".repeat(49));
        assertEquals(login.getString(R.string.tvPasswordError), error(login));
        assertTrue(red(login, R.id.etPassword));
        assertFalse(red(login, R.id.etLogin));
    }

    @Test
    public void serverErrorCodesShowTheirMessages() throws Exception {
        Login login = host.form();
        // An unknown login, a wrong password and an inactive account each bring their own message;
        // the last marks both fields.
        signIn(login, "nobody", "demo123");
        assertEquals(login.getString(R.string.tvLoginError), error(login));
        signIn(login, "demo", "wrong-password");
        assertEquals(login.getString(R.string.tvPasswordError), error(login));
        signIn(login, "blocked", "blocked123");
        assertEquals(login.getString(R.string.tvNoActive), error(login));
        assertTrue(red(login, R.id.etLogin) && red(login, R.id.etPassword));
    }

    @Test
    public void signingInOpensMainWithTheUser() throws Exception {
        Main main = host.signIn();
        assertEquals("demo", main.user.login);
        assertEquals("demo", ((TextView) main.findViewById(R.id.tvUser)).getText().toString());
        // The stored session must be longer than ten characters, which an empty or missing cookie
        // can't satisfy.
        assertTrue(host.count("select length(session) from user where login = ?", "demo") > 10);
    }

    @Test
    public void quotesAndBackslashesInThePasswordSignIn() throws Exception {
        // The password carries a quote and a backslash, and the server must still receive it
        // unchanged.
        assertEquals("quote", host.signIn("quote", "pa\"ss\\word").user.login);
    }

    @Test
    public void sessionCookieWithoutAttributesIsKept() throws Exception {
        // The server sends the session cookie without any attributes, and Login must still store
        // it.
        host.server.cookieAttributes = "";
        host.form();
        assertTrue(host.count("select length(session) from user") > 10);
    }

    @Test
    public void captchaAfterThreeFailedTries() throws Exception {
        Login login = host.form();
        // Three failed tries don't bring the captcha; the fourth does.
        for (int i = 0; i < 3; i++) signIn(login, "demo", "wrong-password");
        assertFalse(shown(login, R.id.llCaptcha));

        signIn(login, "demo", "wrong-password");
        assertTrue(shown(login, R.id.llCaptcha));
        host.waitFor("the captcha image", () -> ((ImageView) login.findViewById(R.id.imCaptcha)).getDrawable() != null);
        String first = host.server.lastCaptcha;

        // A wrong code gets the captcha error, and the server issues a new code, which the test
        // waits for before signing in.
        type(login, R.id.etCaptcha, "0");
        signIn(login, "demo", "demo123");
        assertEquals(login.getString(R.string.tvCaptchaError), error(login));

        host.waitFor("a new code", () -> !first.equals(host.server.lastCaptcha));
        type(login, R.id.etCaptcha, host.server.lastCaptcha);
        signIn(login, "demo", "demo123");
        assertNotNull(host.next(Main.class));
    }

    @Test
    public void noNetworkShowsItsMessageAndRetries() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network Login shows its message, keeps the form hidden and retries; once
        // the network is back, a retry shows the form.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.useServer(host.url());
        Login login = host.launch();
        host.waitFor("the no-network message", () -> "No internet connection or network unavailable.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(login, R.id.llAuth));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.waitFor("the retry's form", () -> shown(login, R.id.llAuth));
    }

    @Test
    public void errorReportsReachTheServer() throws Exception {
        // the caller goes on while the report server is slow to answer
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            long start = System.currentTimeMillis();
            App.e(new IllegalStateException("slow"));
            assertTrue(System.currentTimeMillis() - start < 5000);
            silent.setSoTimeout(5000);
            silent.accept().close();
        }
        System.setProperty("https.proxyPort", String.valueOf(host.server.port()));
        // With the proxy back on the test server, one report arrives carrying the exception's
        // message in its trace.
        App.e(new IllegalStateException("report me"));
        host.waitFor("the report", () -> host.server.reports.size() == 1);
        assertEquals("2", host.server.reports.get(0).get("type"));
        assertTrue(host.server.reports.get(0).get("trace").contains("report me"));
    }
}
