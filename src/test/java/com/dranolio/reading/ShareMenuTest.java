/*
 * Drives the page-facing menu and share flows of a DetailActivity under Robolectric, calling
 * MiuiJsApiImpl as the page script would (openMenu, share, onLongClickImage). Each test then
 * checks the dialogs, started intents, toasts, prefs and files that result. openMenu builds the
 * dialog from MENU, click finds the share row or the menu list inside it and taps one item, and
 * runShare follows the Intent the host started into _ShareActivity. install registers packages
 * with the shadow package manager for the rest of the test, so shareToApps checks the
 * not-installed cases before it installs anything. shareEvents counts the tracker hits the test
 * server recorded.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.dranolio.reading.activity.DetailActivity;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.social.ShareManager;
import com.dranolio.reading.social._ShareActivity;
import com.dranolio.reading.social.share.ShareCallback;
import com.dranolio.reading.utils.url.UrlParser;
import com.dranolio.reading.widget.ThemedDialogBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

/** Share and menu from the page, saving an image and the social share to other apps. */
public class ShareMenuTest extends AppTestBase {
    /**
     * The tests rely on item positions following this JSON's arrays: share targets qq, moments,
     * weibo, link, more are share-row positions 0 to 4, and menus like, collect, fontSize,
     * dislike, report are menu-list positions 0 to 4. like starts false and collect true, so one
     * tap sends the flipped value. The dislike and report reasons are JSON arrays held inside
     * strings, escaped twice; "Fake" is what the report screen must show.
     */
    private static final String MENU = "{\"docid\":\"d9\",\"item_type\":\"news\",\"share\":{\"target\":[\"qq\",\"moments\","
            + "\"weibo\",\"link\",\"more\"],\"title\":\"Title\",\"url\":\"https://feed.browser.example/n/9\",\"text\":\"Summary\","
            + "\"dataUri\":\"https://feed.browser.example/icons/n9.png\"},\"like\":{\"status\":false},"
            + "\"collect\":{\"status\":true},\"menus\":[\"like\",\"collect\",\"fontSize\",\"dislike\",\"report\"],"
            + "\"dislike\":{\"reasons\":\"[\\\"Old\\\"]\"},\"report\":{\"reasons\":\"[\\\"Fake\\\"]\"}}";

    /**
     * Each call shows a new dialog and returns it through dialog(); tests reopen the menu after an
     * item that closes it, such as dislike or a share target.
     */
    private static Dialog openMenu(MiuiJsApiImpl miui) throws Exception {
        unthrottle();
        miui.openMenu(MENU);
        return dialog();
    }

    /** Clicks item `position` of the share row (row 0) or of the menu list (row 1). */
    private static void click(Dialog d, int row, int position) {
        // Only the menu list has an id; the share row is found as child 0 of that list's
        // grandparent, so this lookup breaks if the dialog layout nests the two rows differently.
        View menu = d.findViewById(R.id.switcher_list);
        RecyclerView list = row == 1 ? (RecyclerView) menu
                : (RecyclerView) ((android.view.ViewGroup) menu.getParent().getParent()).getChildAt(0);
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // the list gets an explicit measure and layout first; the wide 2000 by 400 size leaves
        // room for all five items to be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 400);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * ApplicationInfo carries the same package name as PackageInfo; the install is never undone,
     * so every later share in the same test sees the app as present.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the _ShareActivity the host started; returns what it handed on (null: nothing). */
    private static Intent runShare(Activity host) {
        // getNextStartedActivity removes the intent it returns, so each call handles exactly one
        // started share. _ShareActivity is only created, never resumed, and must already be
        // finishing: the handoff to the target app happens inside onCreate. A null result means it
        // finished without starting anything, as when the target app is missing.
        Intent start = shadowOf(host).getNextStartedActivity();
        assertEquals(_ShareActivity.class.getName(), start.getComponent().getClassName());
        _ShareActivity s = Robolectric.buildActivity(_ShareActivity.class, start).create().get();
        Intent out = shadowOf(s).getNextStartedActivity();
        assertTrue(s.isFinishing());
        return out;
    }

    /** openMenu's dialog tells the page like / collect toggles, re-zooms the page by the font-size bar, and opens dislike and report. */
    @Test
    public void menuFromPage() throws Exception {
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        // Maps the menu's like and collect actions to the page functions page.like and
        // page.collect; the assertions then read the argument the app passed to each.
        miui.registerFunctionList("{\"like\":\"page.like\",\"collect\":\"page.collect\"}");
        Dialog d = openMenu(miui);
        // like starts false in MENU, so the tap sends status true together with the docid d9.
        click(d, 1, 0);
        assertTrue(arg(js(a), "page.like").getBoolean("status"));
        assertEquals("d9", arg(js(a), "page.like").getString("docid"));
        // collect starts true, so the tap sends false.
        click(d, 1, 1);
        assertFalse(arg(js(a), "page.collect").getBoolean("status"));

        click(d, 1, 2);
        SeekBar seek = d.findViewById(R.id.switcher_seek_bar);
        assertEquals(View.VISIBLE, seek.getVisibility());
        // setProgress alone does not call onStopTrackingTouch, so the listener is fetched by
        // reflection and called directly. At the top step this stores text scale 3 and sets the
        // WebView's text zoom to 180.
        seek.setProgress(seek.getMax());
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(seek, "mOnSeekBarChangeListener").onStopTrackingTouch(seek);
        assertEquals(3, NewsSettingsPrefs.getTextScaleSize());
        assertEquals(180, webView(a).getSettings().getTextZoom());
        // In font-size mode the positive button is labelled back; it returns to the menu list and
        // leaves the dialog showing.
        Button back = (Button) ThemedDialogBuilder.getButton(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.dialog_share_button_back), back.getText().toString());
        back.performClick();
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.switcher_list).getVisibility());

        // dislike closes the dialog and shows its reasons in a popup window; the popup is
        // dismissed before the menu is reopened.
        click(d, 1, 3);
        assertFalse(d.isShowing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        // report needs a fresh dialog because dislike closed the previous one; its screen lists
        // the "Fake" reason from MENU.
        click(openMenu(miui), 1, 4);
        assertTrue(hasText(dialog().getWindow().getDecorView(), "Fake"));
    }

    /** share() and the dialog's QQ, Moments and Weibo targets hand the page to the app; not installed fails or shows the toast; copy link and more; one share sends one share event. */
    @Test
    public void shareToApps() throws Exception {
        DetailActivity a = open(DetailActivity.class, PAGE);
        MiuiJsApiImpl miui = miui(a);
        // With no app installed, share() for wechat starts _ShareActivity, and that activity hands
        // nothing on.
        miui.share("Title", "Summary", "https://feed.browser.example/n/9", "", "wechat");
        idle();
        assertNull(runShare(a));
        // One-element arrays let the anonymous callbacks write results back, since they can
        // capture only effectively final locals.
        Exception[] failure = new Exception[1];
        ShareCallback callback = new ShareCallback() {
            @Override
            public void onFailure(Exception e) {
                failure[0] = e;
            }
        };
        // ShareManager.share for platform 5 with nothing installed reports an exception to
        // onFailure and starts no app.
        ShareManager.share(a, 5, "Title", "https://feed.browser.example/n/9", "Summary", "", callback);
        assertNull(runShare(a));
        assertTrue(failure[0] != null);
        Dialog d = openMenu(miui);
        // The first share-row target, not installed, shows the not_install_app toast and keeps the
        // dialog open.
        click(d, 0, 0);
        assertEquals(a.getString(R.string.not_install_app, "QQ", "QQ"), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        // From here all three packages exist, so each share reaches its app.
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        install("com.sina.weibo");
        miui.share("Title", "Summary", "https://feed.browser.example/n/9", "", "wechat");
        idle();
        Intent sent = runShare(a);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        // EXTRA_TEXT is the summary and the URL joined by a newline; the title goes in
        // EXTRA_SUBJECT.
        assertEquals("Summary\nhttps://feed.browser.example/n/9", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // a callback that only the share holds still hears the result
        boolean[] shared = new boolean[1];
        ShareManager.share(a, 5, "Title", "https://feed.browser.example/n/9", "Summary", "", new ShareCallback() {
            @Override
            public void onSuccess() {
                shared[0] = true;
            }
        });
        // Asks for a collection before _ShareActivity runs, so the assertion below fails if
        // nothing in the share path keeps the anonymous callback reachable.
        System.gc();
        runShare(a);
        assertTrue(shared[0]);
        // a share for no platform closes its host
        assertTrue(Robolectric.buildActivity(_ShareActivity.class, _ShareActivity.newIntent(a, 1)).create().get().isFinishing());
        // The package order matches share-row positions 0 to 2; each tap closes the dialog and
        // hands the page to that package.
        String[] apps = {"com.tencent.mobileqq", "com.tencent.mm", "com.sina.weibo"};
        for (int i = 0; i < apps.length; i++) {
            d = openMenu(miui);
            click(d, 0, i);
            assertFalse(d.isShowing());
            sent = runShare(a);
            assertEquals(apps[i], sent.getPackage());
            assertEquals("Summary\nhttps://feed.browser.example/n/9", sent.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Position 3 is link and puts only the URL on the clipboard.
        click(openMenu(miui), 0, 3);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://feed.browser.example/n/9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Position 4 is more: the activity itself starts a chooser, with no _ShareActivity, and
        // the wrapped intent's text is the bare URL.
        click(openMenu(miui), 0, 4);
        sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent more = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://feed.browser.example/n/9", more.getStringExtra(Intent.EXTRA_TEXT));
        // Tracker events arrive asynchronously, hence the wait. Position 0 was tapped twice, once
        // while not installed, yet the qq count must be exactly one.
        waitFor("share events", () -> shareEvents("qq") > 0 && shareEvents("moments") > 0 && shareEvents("weibo") > 0);
        for (String target : new String[] {"qq", "moments", "weibo"}) {
            assertEquals(target, 1, shareEvents(target));
        }
    }

    /** How many 菜单操作 / 分享 events for the share target reached the tracker. */
    private static long shareEvents(String target) {
        return server.getEvents().stream().filter(e -> "菜单操作".equals(e.query.get("e_c"))
                && "分享".equals(e.query.get("e_a")) && target.equals(e.query.get("e_n"))).count();
    }

    /** A long-pressed image is downloaded through Glide, moved into Pictures/news, scanned and toasted. */
    @Test
    public void saveImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailActivity a = open(DetailActivity.class, PAGE);
        String url = server.iconUrl("photo", 0x336699);
        miui(a).onLongClickImage(url);
        Dialog d = dialog();
        assertTrue(hasText(d.getWindow().getDecorView(), a.getString(R.string.dialog_message_save)));
        clickText(d.getWindow().getDecorView(), a.getString(R.string.dialog_message_save));
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "news/" + UrlParser.getFileName(url) + ".jpg");
        String saved = a.getString(R.string.save_image_success_hint);
        waitFor("saved image", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // The file is named .jpg, but its bytes 1 to 3 must read PNG, as at the start of the PNG
        // signature: the server's image is kept as it was, not re-encoded.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(target)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        // findFirst().get() throws if no media-scan broadcast was sent, so this line also checks
        // that one was.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(target), scan.getData());
    }

    /**
     * Searches the whole view tree and clicks every TextView whose text matches, Buttons included,
     * not just the first one found.
     */
    private static void clickText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
