/*
 * Checks the settings screen and the About screen: summaries derived from stored prefs, switches
 * that write prefs and turn push on or off, a single-choice dialog for the video reminder, and the
 * links About opens. click() from the base class returns the intent a view started, which
 * aboutPage follows into AboutActivity and then to the document pages.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.dranolio.reading.activity.AboutActivity;
import com.dranolio.reading.activity.CommonWebViewActivity;
import com.dranolio.reading.activity.SettingActivity;
import com.dranolio.reading.prefs.NewsSettingsPrefs;
import com.dranolio.reading.view.PreferenceItem;
import com.dranolio.reading.widget.ThemedDialogBuilder;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingsTest extends AppTestBase {

    /** The settings page shows its summaries and its switches and the video-reminder list take effect. */
    @Test
    public void settingsSwitchesAndSummaries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's start registers push in the background; let it finish first
        waitFor("app setup", () -> new File(app.getDir("miui_webview", Context.MODE_PRIVATE), "Local Storage").list().length > 0);
        // A text scale of 2 reads back as the summary 大.
        NewsSettingsPrefs.setTextScaleSize(2);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("大", summary(s.findViewById(R.id.setting_text_size)));
        assertEquals("v1.0.0", summary(s.findViewById(R.id.setting_check_update)));
        assertEquals("每次提醒", summary(s.findViewById(R.id.setting_no_wifi_video)));

        // Switching push off must leave no regId, and switching it back on must produce one again.
        click(s, s.findViewById(R.id.setting_push));
        assertFalse(NewsSettingsPrefs.isPushEnabled());
        assertNull(MiPushClient.getRegId(app));
        click(s, s.findViewById(R.id.setting_push));
        assertTrue(NewsSettingsPrefs.isPushEnabled());
        assertNotNull(MiPushClient.getRegId(app));

        click(s, s.findViewById(R.id.setting_back_refresh));
        assertFalse(NewsSettingsPrefs.isClickBackRefresh());

        click(s, s.findViewById(R.id.setting_no_wifi_video));
        // The dialog's ListView is found in its decor view; picking position 0 stores 0, changes
        // the summary to 仅提醒一次 and closes the dialog.
        ListView list = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(0, NewsSettingsPrefs.getNoWifiVideoAlert());
        assertEquals("仅提醒一次", summary(s.findViewById(R.id.setting_no_wifi_video)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With no item checked (index -1), the builder reports no selected item.
        assertNull(new ThemedDialogBuilder(s, ThemedDialogBuilder.DialogStyle.LIST)
                .setSingleChoiceItems(new String[] {"a"}, -1, null).getSelectedItem());

        // styled text reads back as its text
        PreferenceItem size = s.findViewById(R.id.setting_text_size);
        // Html.fromHtml yields styled text, and the getters return only its plain characters.
        size.setTitle(Html.fromHtml("<b>字号</b>"));
        size.setSummary(Html.fromHtml("<i>大</i>"));
        assertEquals("字号", size.getTitle());
        assertEquals("大", size.getSummary());
    }

    /** About opens AboutActivity with the version; privacy and EULA open their pages. */
    @Test
    public void aboutPage() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent i = click(s, s.findViewById(R.id.setting_about));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
        // The version label puts the version name 1.0.0 after 版本号, the same version the update row
        // shows as v1.0.0.
        assertEquals("版本号 1.0.0", ((TextView) about.findViewById(R.id.setting_about_version)).getText().toString());

        TextView privacy = about.findViewById(R.id.setting_about_privacy);
        i = click(about, privacy);
        assertEquals(CommonWebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://www.docs.example/res/doc/privacy/cn.html", i.getStringExtra("general_url"));
        // The privacy link passes its own text as the page title.
        assertEquals(privacy.getText().toString(), String.valueOf(i.getCharSequenceExtra("general_title")));
        i = click(about, about.findViewById(R.id.setting_about_eula));
        assertEquals("http://www.docs.example/res/doc/eula/cn.html", i.getStringExtra("general_url"));
    }

    private static String summary(PreferenceItem item) {
        return item.getSummary();
    }
}
