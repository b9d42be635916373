/*
 * Base listener whose methods do nothing; subclasses override only the events they need.
 */
package com.dranolio.reading.webview;

public class WebViewListener {
    public void onPageStarted(String url) {
    }

    public void onPageFinished(String url) {
    }

    public void onProgressChanged(int percentage) {
    }

    public void onReceivedTitle(String title) {
    }

    /**
     * Returning false lets the view load the URL itself.
     */
    public boolean shouldOverrideUrl(String url) {
        return false;
    }
}
