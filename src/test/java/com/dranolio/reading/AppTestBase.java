/*
 * Gives every test class one StubServer for its whole run and a per-test reset of the app's static
 * state, then offers helpers that drive the app within Robolectric's paused main looper. Tests
 * typically open an activity, find its WebView and the bridge object registered as "miui", call
 * bridge methods through page(), and read the page's replies with js() and arg(). Effects of
 * clicks and bridge calls are posted to the main looper rather than run at once, which is why most
 * helpers end with idle(). waitFor() covers work the app does on background threads, such as
 * requests to the server.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.account.auth.LoginManager;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.ClickThrottle;
import com.dranolio.reading.widget.ThemedDialogBuilder;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubserver.Accounts;
import stubserver.StubServer;

/**
 * Runs a test class in the app's host (Robolectric, the app's manifest and NewsApplication) with the
 * stand-in server up for the whole class, and holds the helpers the test classes share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** A news detail page of the stand-in server. */
    protected static final String PAGE = "https://feed.browser.example/news/detail#type=news";

    /**
     * Static because JUnit's class-level hooks are static. Subclasses read it to seed users and
     * comments. A test that stops it must leave a started one here before the class ends.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per test class, so users, comments and records on the server carry over
        // between that class's tests unless a test clears them.
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // The field is null when startServer threw, so there is nothing to stop.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Robolectric gives each test a new Application but the app's statics live on in the JVM: the last
     * accepted click, and ActivityTracker's activities that earlier tests left created or started. This
     * forgets them, as a new process would.
     */
    @Before
    public void freshProcess() {
        unthrottle();
        // Clears the tracker's own static collections in place, so ActivityTracker keeps using the
        // same instances but starts each test with no activities recorded.
        for (String name : new String[] {"createdActivities", "resumedActivities"}) {
            ReflectionHelpers.<Collection<?>>getStaticField(ActivityTracker.class, name).clear();
        }
        // The counter and state are reset together with the collections, so a test does not see
        // activities that an earlier test left behind.
        ReflectionHelpers.setStaticField(ActivityTracker.class, "startedCount", 0);
        ReflectionHelpers.setStaticField(ActivityTracker.class, "stackState", 3);
    }

    /** Runs the main looper's due tasks. */
    protected static void idle() {
        // Runs only what is due at the current fake clock time; the clock is not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and lets the app's background threads work until the condition holds;
     * fails after 10 s. An exception from the condition counts as "not yet".
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep each give the 10 s limit. Each round first drains the main
        // looper, so results that background threads posted back are delivered before the
        // condition is read.
        for (int i = 0; i < 200; i++) {
            idle();
            try {
                // Boolean.TRUE.equals treats a null result as false instead of failing on
                // unboxing.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception notYet) {
                // checked again below
            }
            // A real sleep rather than looper time, because the background threads run on the wall
            // clock.
            Thread.sleep(50);
        }
        // After the last round the condition is checked once more outside the try. An exception
        // there reaches the test with its own message instead of a bare timeout.
        idle();
        if (!Boolean.TRUE.equals(condition.call())) {
            fail("timed out waiting for " + what);
        }
    }

    /** Runs the start with the MIUI web core stand-in in place of the platform WebView. */
    protected static <T> T withMiuiCore(Callable<T> start) throws Exception {
        // The property is set only while start runs and is cleared in the finally, so a start that
        // throws does not leave it set for later tests.
        System.setProperty("miui.webkit.core.version", "65538");
        try {
            return start.call();
        } finally {
            System.clearProperty("miui.webkit.core.version");
        }
    }

    /** Lets the next throttled click through, as if the last accepted one were long ago. */
    protected static void unthrottle() {
        // Worked example: for a current time t ≥ 0 in milliseconds, t − Long.MIN_VALUE / 2 is
        // still a large positive long, while t − Long.MIN_VALUE would wrap to a negative value.
        // Any elapsed-time comparison against this field therefore sees a very long gap.
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastClickTime", Long.MIN_VALUE / 2);
    }

    /** Clicks past the app's rapid-click guard and returns the activity intent the click started. */
    protected static Intent click(Activity activity, View v) {
        unthrottle();
        v.performClick();
        idle();
        // Returns null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the view half a second after the last tap, as a user would. */
    protected static void tap(View view) {
        // Advancing the fake clock by 500 ms runs the tasks due in that span and also puts time
        // between taps, so the rapid-click guard can accept this one. Unlike click(), the stored
        // last-click time is left untouched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.performClick();
        idle();
    }

    /** The page calls the bridge on the WebView's own thread, half a second after the last call or tap. */
    protected static void page(Runnable call) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // With a null result, get() blocks until the call ends and rethrows anything the call
        // threw inside an ExecutionException. A failing bridge call therefore fails the test.
        FutureTask<Void> task = new FutureTask<>(call, null);
        // A fresh non-main thread for each call, so the bridge is called from off the main thread
        // as page script would call it. Work the bridge posts to the main looper runs only in the
        // idle() after get().
        new Thread(task, "JavaBridge").start();
        task.get();
        idle();
    }

    /** Logs in through LoginManager, the OAuth stand-in and the stand-in server. */
    protected static void login(Activity activity) throws Exception {
        // The subscription ignores success and only prints errors. Whether login worked is judged
        // solely by the wait below, which fails after its timeout.
        LoginManager.getInstance().login(activity).subscribe(ok -> { }, Throwable::printStackTrace);
        waitFor("login", () -> AccountManager.getInstance().isLoggedIn());
        idle();
    }

    /** The user the stand-in server made last. */
    protected static Accounts.User newestUser() {
        List<Accounts.User> users = server.accounts().getUsers();
        // Takes the last entry of the server's list; an empty list throws
        // IndexOutOfBoundsException.
        return users.get(users.size() - 1);
    }

    /** Opens the activity on a page url (not from the feed) and runs its due tasks. */
    protected static <T extends Activity> T open(Class<T> type, String url) {
        // setup() takes the activity through create, start and resume before it is returned.
        // from_feed is passed as the string "false", not as a boolean.
        T a = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("url", url).putExtra("from_feed", "false")).setup().get();
        idle();
        return a;
    }

    /** The first view of the type in the tree, depth first; null when there is none. */
    protected static <V> V findView(View v, Class<V> type) {
        // Pre-order search: a view is tested before its children, and children are tried in index
        // order, so the first match in that order wins.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = findView(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a TextView in the tree shows exactly this text. */
    protected static boolean hasText(View v, String text) {
        // Compares the whole text exactly, case included.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The activity's (first) platform WebView. */
    protected static WebView webView(Activity a) {
        return findView(a.getWindow().getDecorView(), WebView.class);
    }

    /** The JS bridge object `miui` the app gave the WebView. */
    protected static MiuiJsApiImpl bridge(WebView webView) {
        // Robolectric's WebView shadow keeps the objects given to addJavascriptInterface by name.
        // The cast fails if "miui" maps to another type.
        return (MiuiJsApiImpl) shadowOf(webView).getJavascriptInterface("miui");
    }

    /** The JS bridge of the activity's page. */
    protected static MiuiJsApiImpl miui(Activity a) {
        return bridge(webView(a));
    }

    /** The last script the app evaluated in the activity's page. */
    protected static String js(Activity a) {
        // Idles first so that scripts the app posted to the main looper have been evaluated before
        // the last one is read.
        idle();
        return shadowOf(webView(a)).getLastEvaluatedJavascript();
    }

    /** The JSON argument of a call of {@code fn} in the script; fails if the script is no such call. */
    protected static JSONObject arg(String script, String fn) throws Exception {
        // Worked example: for script "javascript:page.list({\"count\":12})" and fn "page.list",
        // head is "javascript:page.list(". The text between head and the final character,
        // {"count":12}, is parsed. The final character is dropped unchecked and is taken to be
        // ')'.
        String head = "javascript:" + fn + "(";
        assertTrue(script, script != null && script.startsWith(head));
        return new JSONObject(script.substring(head.length(), script.length() - 1));
    }

    /** The latest dialog, once the due tasks have run. */
    protected static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Checks row `pos` of the dialog's multi-choice list and presses its positive button. */
    protected static void pickAndFinish(Dialog d, int pos) {
        // The item click toggles row pos of the multi-choice list; the view argument is null and
        // the id is set to the position. The positive button is found through ThemedDialogBuilder.
        findView(d.getWindow().getDecorView(), ListView.class).performItemClick(null, pos, pos);
        ThemedDialogBuilder.getButton(d, DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
