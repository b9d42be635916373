/*
 * Builds the About screen: two text links open the privacy and EULA documents in
 * CommonWebViewActivity, titled with the tapped label and with the title bar shown. A version line
 * is filled from the package version name plus an optional build number. initContent wires the
 * views, and postInit then styles the status bar over the inflated toolbar.
 */
package com.dranolio.reading.activity;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.dranolio.reading.R;
import com.dranolio.reading.DebugHelper;
import com.dranolio.reading.utils.PackageUtils;
import com.dranolio.reading.utils.StatusBarUtils;

public class AboutActivity extends SwipeBackActivity {
    private TextView privacyView;
    private TextView eulaView;
    private TextView versionView;

    @Override
    protected void initContent() {
        setContentView(R.layout.activty_about);
        privacyView = findViewById(R.id.setting_about_privacy);
        privacyView.setOnClickListener(v -> CommonWebViewActivity.start(v.getContext(), privacyView.getText(), "http://www.docs.example/res/doc/privacy/cn.html", true));

        eulaView = findViewById(R.id.setting_about_eula);
        eulaView.setOnClickListener(v -> CommonWebViewActivity.start(v.getContext(), eulaView.getText(), "http://www.docs.example/res/doc/eula/cn.html", true));

        versionView = findViewById(R.id.setting_about_version);
        String version = PackageUtils.getVersionName();
        // If the version name is empty, the layout's default text is left as it is.
        if (!TextUtils.isEmpty(version)) {
            // replace removes every lowercase v, so a version name of v3.2.1 is shown as 3.2.1
            // inside the formatted resource string.
            String displayText = getString(R.string.setting_about_version, version.replace("v", ""));
            displayText += (TextUtils.isEmpty(DebugHelper.getBuildNumber()) ? "" : " 构建号: " + DebugHelper.getBuildNumber());
            versionView.setText(displayText);
        }
    }

    @Override
    protected void postInit() {
        super.postInit();
        StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
        StatusBarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        StatusBarUtils.setStatusBarLightMode(this, true);
    }
}
