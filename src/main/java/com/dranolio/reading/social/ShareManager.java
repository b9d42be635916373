/*
 * Runs a web-page share through static state. share() stores the title, URL, summary, image and a
 * wrapped callback, then starts _ShareActivity. launchShare later picks a platform by shareType
 * and calls the share method for the content type, and results delivered as an intent reach that
 * same platform through handleResult. When the wrapped callback reports success, failure or
 * cancel, reset clears the state and recycles the image bitmap. A second share started before the
 * first finishes overwrites the first one's fields.
 */
package com.dranolio.reading.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dranolio.reading.social.share.ShareCallback;
import com.dranolio.reading.social.share.ShareImage;
import com.dranolio.reading.social.wechat.NullSharePlatform;
import com.dranolio.reading.social.wechat.QqSharePlatform;
import com.dranolio.reading.social.wechat.SharePlatform;
import com.dranolio.reading.social.wechat.WeChatShare;
import com.dranolio.reading.social.wechat.WeiboSharePlatform;

public class ShareManager {

    /**
     * Picks the share method in launchShare: 1 is image, 2 is text, 3 is web page; share() always
     * sets 3.
     */
    private static int contentType;

    /**
     * Platform code read by createPlatform: 1 or 2 gives QQ, 3 or 4 gives WeChat, 5 gives Weibo,
     * and any other value gives NullSharePlatform.
     */
    private static int shareType;

    private static ShareImage shareImage;

    private static String title;

    private static String targetUrl;

    public static ShareCallback callback;

    private static String summary;

    private static String text;

    private static SharePlatform platform;

    /**
     * The platform is chosen by shareType, while contentType below picks what kind of content is
     * shared.
     */
    static void launchShare(Activity activity) {
        // Stored in the static field so that handleResult can reach the same platform while the
        // share runs.
        platform = createPlatform(shareType, activity);

        if (callback == null) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            return;
        }

        if (!platform.isInstalled(activity)) {
            // Because this goes through the wrapped callback, the failure also runs reset, which
            // detaches the platform and recycles the image before the activity finishes.
            callback.onFailure(new Exception("The application is not install"));
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            return;
        }

        // A value outside 1 to 3 matches no case, so nothing is shared and the callback is never
        // called.
        switch (contentType) {
            case 3:
                platform.shareWebPage(shareType, title, summary, targetUrl, shareImage, activity, callback);
                break;
            case 1:
                platform.shareImage(shareType, shareImage, activity, callback);
                break;
            case 2:
                platform.shareText(shareType, text, activity, callback);
                break;
        }


    }

    public static void share(Context context, int type, String title, String url, String summary, String imagePath, ShareCallback callback) {

        contentType = 3;
        shareType = type;
        shareImage = new ShareImage(imagePath);
        targetUrl = url;

        ShareManager.summary = summary;
        ShareManager.title = title;
        // Wrapping ensures reset runs on completion; the caller's callback is held until then.
        ShareManager.callback = ShareManager.wrapCallback(callback);

        // launchShare reads only these static fields, so they are all set before the activity
        // starts.
        context.startActivity(_ShareActivity.newIntent(context, _ShareActivity.SHARE_MANAGER_REQUEST));
    }

    private static ShareCallback wrapCallback(ShareCallback callback) {
        return new ResettingShareCallback(callback);
    }

    public static void handleResult(Intent intent) {
        if (null == platform || null == intent) {
            if (null == intent) {
                // For shareType 5 (Weibo in createPlatform) a null intent is not logged; any other
                // type logs a hint about the app id.
                if (shareType != 5) {
                    ShareLog.logError("Handle the result, but the data is null, please check you app id");
                }
            } else {
                ShareLog.logError("Unknown error");
            }
            return;
        }

        platform.handleIntent(intent);
    }

    private static SharePlatform createPlatform(int type, Context context) {
        SharePlatform platform;
        switch (type) {
            case 1:
            case 2:
                platform = new QqSharePlatform(context, "QQ_APP_ID");
                break;
            case 3:
            case 4:
                platform = new WeChatShare(context, "WECHAT_APP_ID");
                break;
            case 5:
                platform = new WeiboSharePlatform(context, "WEIBO_APP_KEY");
                break;
            default:
                platform = new NullSharePlatform();
        }
        return platform;
    }

    /**
     * Clears the per-share state and recycles the image bitmap once, so that bitmap must not be
     * used afterwards. contentType, shareType, summary and text keep their values.
     */
    public static void reset() {
        title = null;
        targetUrl = null;
        callback = null;
        if (shareImage != null && shareImage.getBitmap() != null && !shareImage.getBitmap().isRecycled()) {
            shareImage.getBitmap().recycle();
        }
        shareImage = null;
        if (platform != null) {
            platform.detach();
        }
        platform = null;
    }

    // Holds the caller's callback (which may be an anonymous one that nothing else keeps) until the
    // share finishes, and resets the share state then
    private static class ResettingShareCallback extends ShareCallback {

        private final ShareCallback caller;

        ResettingShareCallback(ShareCallback callback) {
            caller = callback;
        }

        @Override
        public void onSuccess() {
            ShareLog.logInfo("call share success");
            // reset runs before the caller is told, so by then ShareManager.callback and the image
            // are already cleared.
            reset();
            if (caller != null) {
                caller.onSuccess();
            }
        }

        @Override
        public void onFailure(Exception e) {
            ShareLog.logInfo("call share failure");
            reset();
            if (caller != null) {
                caller.onFailure(e);
            }
        }

        @Override
        public void onCancel() {
            ShareLog.logInfo("call share cancel");
            reset();
            if (caller != null) {
                caller.onCancel();
            }
        }

        @Override
        public void onRequest() {
            // onRequest is not an end state, so it forwards the call without resetting and the
            // share stays active.
            ShareLog.logInfo("call share request");
            if (caller != null) {
                caller.onRequest();
            }
        }
    }
}
