/*
 * Boots the real application under Robolectric and waits until the main screen has loaded. It then
 * prints the application class, the bottom tab titles, the selected tab and the first tab's URL,
 * and writes a PNG of the whole window. Control runs from setup(), through the background loading
 * of the tabs, to a polling wait. That wait uses firstTabUrl, which looks into the first
 * fragment's web view for the URL it was asked to load.
 */
package com.dranolio.reading;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dranolio.reading.activity.MainActivity;
import com.dranolio.reading.fragment.BaseWebFragment;
import com.dranolio.reading.view.bottomlayout.BottomTabLayout;
import com.dranolio.reading.webview.BaseWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the app (NewsApplication, then MainActivity from the manifest) under Robolectric
 * with the stand-in server running, prints what the main screen shows and saves a screenshot to
 * target/start-screen.png. Run with {@code mvn -q test -Dtest=Start}.
 */
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the layout
        // exists and tab loading has begun.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomTabLayout tabs = activity.findViewById(R.id.bottom_tab_layout);

        // The tabs are loaded on a background thread and posted back to the main looper.
        waitFor("the main screen", () -> tabs.getChildCount() > 0 && firstTabUrl(activity) != null);

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Bottom tabs (" + tabs.getChildCount() + "):");
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // A tab without the title view prints null instead of throwing.
            TextView title = tabs.getChildAt(i).findViewById(R.id.tv_bottom_tab_title);
            System.out.println("  " + i + ": " + (title == null ? null : title.getText()));
        }
        // Read after the wait, so it reflects the selection made once loading finished.
        int selected = tabs.getCurrentPosition();
        System.out.println("Selected tab: " + selected
                + (tabs.getCurrentTab() != null ? " (" + tabs.getCurrentTab().getName() + ")" : ""));
        System.out.println("First tab's web view loads: " + firstTabUrl(activity));

        View decor = activity.getWindow().getDecorView();
        // Native graphics mode makes this draw real pixels at the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream does not create folders, so target
        // must already exist.
        File png = new File("target", "start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath()
                + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** The URL the first tab's web view was last told to load, or null while there is none. */
    private static String firstTabUrl(MainActivity activity) throws Exception {
        Fragment fragment = activity.getFragmentAt(0);
        // Returning null while the first tab is missing or is not a web fragment keeps the wait
        // polling.
        if (!(fragment instanceof BaseWebFragment)) {
            return null;
        }
        BaseWebView delegate = ((BaseWebFragment) fragment).getWebDelegate();
        View view = delegate == null ? null : delegate.getView();
        if (view instanceof android.webkit.WebView) {
            // Under Robolectric the platform WebView is used unless a MIUI core version is set.
            return shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
        }
        if (view != null) {
            // The MIUI renderer's stand-in keeps its own URL.
            Object url = view.getClass().getMethod("getUrl").invoke(view);
            return url == null ? null : url.toString();
        }
        return null;
    }
}
