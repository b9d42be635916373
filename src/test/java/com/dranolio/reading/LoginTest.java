/*
 * Exercises sign-in, session checks and logout end to end against the stub server that AppTestBase
 * provides as `server`. Each test starts from the account state reloaded in the @Before method,
 * with the server accepting login codes. It then drives activities and fragments built with
 * Robolectric and waits on UI, preference, cookie or server-side state. The private helpers look
 * up the signed-in user in the server's account list and the first recorded request with a given
 * path, so they only give results after a login and after requests have been recorded.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.AccountPrefs;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.activity.CommonWebViewActivity;
import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.activity.SettingActivity;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.miui.webkit_api.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubserver.Accounts.User;
import stubserver.StubServer;
import stubserver.StubServer.Recorded;

public class LoginTest extends AppTestBase {
    @Before
    public void loggedOut() {
        // Runs before every test, so each one starts from the AccountManager state reloaded here
        // rather than one left in memory by an earlier test.
        AccountManager.getInstance().reloadUserInfo();
        // refusedCodeFailsLogin turns code rejection on; switching it off here keeps that from
        // making later tests' logins fail.
        server.accounts().rejectAllCodes(false);
    }

    /** The Mine page's login entry signs in; the user and cookies are saved and sent to trusted hosts. */
    @Test
    public void loginFromMinePage() throws Exception {
        // This is the nickname the stub server hands out for the next login, and the wait below
        // keys on it appearing in tv_userName.
        server.nextNickName("书虫");
        MainActivity main = MineTest.startMain();
        View page = MineTest.openMine(main).getView();
        // Clicking the login entry is the whole sign-in step; nothing else in the test supplies a
        // code, so the flow runs through the app and the stub server on its own.
        page.findViewById(R.id.txt_mi_login).performClick();
        TextView name = page.findViewById(R.id.tv_userName);
        waitFor("name shown", () -> "书虫".contentEquals(name.getText()));
        // Once the user is signed in, the login channel row is hidden, the inverse of
        // refusedCodeFailsLogin, where it stays VISIBLE.
        assertEquals(View.GONE, page.findViewById(R.id.login_channel_layout).getVisibility());

        // user() matches on the userId the app now holds, so it would return null before the login
        // finished; the name wait above makes sure it has.
        User u = user();
        assertEquals("书虫", u.nickName);
        assertTrue(AccountPrefs.getUserJson().contains(u.businessToken));
        // The cookie for the hot.browser.example host must carry the same business_token that the
        // server issued and the prefs JSON holds.
        assertTrue(CookieManager.getInstance().getCookie("https://hot.browser.example/x")
                .contains("business_token=" + u.businessToken));
        // Clearing the records first means find() can only match a check request sent by the call
        // below, not one made during startup or login.
        server.clearRecords();
        LoginManager.getInstance().checkLoginStatus();
        // The wait passes only when the recorded /api/user/check request carried the
        // business_token cookie, which shows the session cookie reaches the API as well as web
        // pages.
        waitFor("check sent with the session", () -> u.businessToken.equals(find("/api/user/check").cookies.get("business_token")));
    }

    /** The daily check keeps a live session; a 401 logs out with the login_invalid toast. */
    @Test
    public void dailyLoginCheck() throws Exception {
        // login() from AppTestBase runs the sign-in from a SettingActivity, so the daily check has
        // a live session to test.
        login(Robolectric.buildActivity(SettingActivity.class).setup().get());
        // A last-check time of 0 makes the check due, so the next MainActivity start runs it, and
        // the wait then sees the stored time move above 0.
        CommonPrefs.setLastLoginCheckTime(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("checked", () -> CommonPrefs.getLastLoginCheckTime() > 0);
        assertTrue(AccountManager.getInstance().isLoggedIn());

        // expireSession returns true only if the user had a session to expire, which confirms the
        // next check will meet an expired session.
        assertTrue(server.expireSession(user().userId));
        // The time must be reset again, or the value stored by the first check would keep the
        // second start from checking.
        CommonPrefs.setLastLoginCheckTime(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("logged out", () -> !AccountManager.getInstance().isLoggedIn());
        waitFor("toast", () -> app().getString(R.string.login_invalid).equals(ShadowToast.getTextOfLatestToast()));

        // With the server out of reach the check fails with the connection's own error.
        server.stop();
        try {
            // blockingFirst rethrows a checked failure such as IOException wrapped in a
            // RuntimeException, so the connection error is found as the cause.
            ApiServices.getAccountApi().checkStatus().blockingFirst();
            fail("checked without a server");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), e.getCause() instanceof IOException);
        } finally {
            // Restarting in finally gives later tests a running server even when the assertion
            // fails; the new instance replaces the stopped one in the shared field.
            server = StubServer.start();
        }
    }

    /** Logout from settings asks, calls the server, clears account and cookies, and pages hear onLogout. */
    @Test
    public void logoutFromSettings() throws Exception {
        // This web page is opened before logout on the same host whose cookie must be gone
        // afterwards.
        Intent page = new Intent(app(), CommonWebViewActivity.class).putExtra("general_url", "https://feed.browser.example/p");
        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class, page).setup().get();
        // The WebView is taken as child 1 of content_layout, so a change to that layout's child
        // order breaks this lookup.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(R.id.content_layout)).getChildAt(1);
        // Registering onLogout as pageLogout is what lets the later wait find pageLogout in the
        // evaluated JavaScript.
        bridge(webView).registerFunctionList("{\"onLogout\":\"pageLogout\"}");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        login(settings);
        User u = user();
        // A fresh SettingActivity is built after login so that its logout row reflects the
        // logged-in state; the first one was set up while logged out.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View logout = settings.findViewById(R.id.setting_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());

        click(settings, logout);
        // The logout only happens after the positive button of the latest dialog is pressed.
        ThemedDialogBuilder.getButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        // Both sides must agree: the app's AccountManager and the stub server's record for this
        // user.
        waitFor("logged out", () -> !AccountManager.getInstance().isLoggedIn() && !server.accounts().isLoggedIn(u.userId));
        waitFor("page told", () -> shadowOf(webView).getLastEvaluatedJavascript().contains("pageLogout"));
        assertEquals(View.GONE, logout.getVisibility());
        assertNull(CookieManager.getInstance().getCookie("https://feed.browser.example/"));
        // Cleared prefs may read back as null or as empty, and either counts.
        assertTrue(AccountPrefs.getUserJson() == null || AccountPrefs.getUserJson().isEmpty());
    }

    /** A code the server refuses gives the login_failed toast and no user. */
    @Test
    public void refusedCodeFailsLogin() throws Exception {
        server.accounts().rejectAllCodes(true);
        MainActivity main = MineTest.startMain();
        View page = MineTest.openMine(main).getView();
        page.findViewById(R.id.txt_mi_login).performClick();
        waitFor("toast", () -> main.getString(R.string.login_failed_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // The login entry is still shown, as it was before the click.
        assertEquals(View.VISIBLE, page.findViewById(R.id.login_channel_layout).getVisibility());
    }

    /**
     * Finds the stub server account whose userId equals the app's current user, or returns null
     * when none matches.
     */
    private static User user() {
        for (User u : server.accounts().getUsers()) {
            if (u.userId.equals(AccountManager.getInstance().getUserInfo().getUserId())) {
                return u;
            }
        }
        return null;
    }

    /**
     * Returns the first recorded request with this exact path, or null; records pile up until
     * clearRecords, so the earliest match wins.
     */
    private static Recorded find(String path) {
        for (Recorded r : server.getRequests()) {
            if (r.path.equals(path)) {
                return r;
            }
        }
        return null;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
