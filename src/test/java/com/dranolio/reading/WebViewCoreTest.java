/*
 * Tests BaseWebView.create's choice of core and the behaviour of each view it returns. A plain
 * create gives an android.webkit.WebView, and a create inside withMiuiCore must give the
 * com.miui.webkit_api one. For that view, the listener must hear start then finish for a load, and
 * evaluateJavascript must record its script. For both cores, destroy must end the cookie
 * HandlerThread that onPause started.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.HandlerThread;

import com.dranolio.reading.webview.BaseWebView;
import com.dranolio.reading.webview.WebViewListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The web core under every web page: BaseWebView's choice of core, and the MIUI core's page events. */
public class WebViewCoreTest extends AppTestBase {

    /** Platform WebView without a MIUI core; from core 65538 on, the MIUI core (MiuiWebView) loads, reports start and finish, and evaluates. */
    @Test
    public void coreChoiceAndMiuiPageEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(BaseWebView.create(context).getView() instanceof android.webkit.WebView);
        BaseWebView web = withMiuiCore(() -> BaseWebView.create(context));
        assertTrue(web.getView() instanceof com.miui.webkit_api.WebView);

        List<String> events = new ArrayList<>();
        web.setListener(new WebViewListener() {
            @Override
            public void onPageStarted(String url) {
                events.add("start " + url);
            }

            @Override
            public void onPageFinished(String url) {
                events.add("finish " + url);
            }
        });
        web.loadUrl(PAGE);
        idle();
        assertEquals(Arrays.asList("start " + PAGE, "finish " + PAGE), events);
        // The script is recorded exactly as passed, javascript: prefix included.
        web.evaluateJavascript("javascript:page.ping()", null);
        assertEquals(Collections.singletonList("javascript:page.ping()"),
                ((com.miui.webkit_api.WebView) web.getView()).getEvaluatedScripts());

        // destroy quits the cookie thread that a pause started, on either core
        for (BaseWebView view : new BaseWebView[] {BaseWebView.create(context), web}) {
            view.onPause();
            // handlerThread is read by reflection after onPause has started it, and before
            // destroy.
            HandlerThread cookieThread = ReflectionHelpers.getField(view, "handlerThread");
            view.destroy();
            // The 5 s bound on join makes a thread that never quits fail the assertion instead of
            // hanging the test.
            cookieThread.join(5000);
            assertFalse(cookieThread.isAlive());
        }
    }
}
