/*
 * Posts a user's comment on a document and reports the outcome to page script. sendComment parses
 * the page's JSON, builds request parameters, calls the comment API on an io thread and checks the
 * reply. On success it passes the returned data string to the script bridge and raises the comment
 * bar count on the main thread. Errors anywhere in the chain reach one handler, which logs the
 * user out on HTTP 401 and reports status -1 to the script.
 */
package com.dranolio.reading.utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.dranolio.reading.R;
import com.dranolio.reading.account.AccountManager;
import com.dranolio.reading.jsbridge.MiuiJsApiImpl;
import com.dranolio.reading.logging.LogManager;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.view.CommentBar;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import retrofit2.HttpException;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentUtils {
    /**
     * The context must be castable to RxAppCompatActivity or the chain throws before subscribing.
     * initJson is a JSON string that must contain "docid".
     */
    @SuppressLint("CheckResult")
    public static void sendComment(final Context context, final MiuiJsApiImpl miuiJsApi, String initJson, final String documents, final CommentBar commentBar) {
        // Parsing, the request and the reply checks all run on the io scheduler; only the
        // subscribe callbacks move to the main thread.
        Observable.just(initJson).subscribeOn(Schedulers.io())
                .map(JSONObject::new)
                .map(jsonObject -> buildCommentParams(jsonObject, documents))
                .flatMap(params -> ApiServices.getCommentApi().addComment(params))
                .doOnNext(s -> {
                    // An empty reply body becomes an error, so the script hears status -1 instead
                    // of a parse failure on an empty string.
                    if (TextUtils.isEmpty(s)) {
                        throw new RuntimeException("sendComment ::postResult cannot be empty!");
                    }
                })
                .map(JSONObject::new)
                .doOnNext(jsonObject -> {
                    // A nonzero status shows the server's desc as a toast, and the filter below
                    // then drops the item, so no script callback, count change or error follows.
                    if (jsonObject.getInt("status") != 0) {
                        ToastUtils.show(jsonObject.getString("desc"));
                    }
                })
                .filter(jsonObject -> jsonObject.getInt("status") == 0)
                .map(jsonObject -> jsonObject.getString("data"))
                .doOnNext(s -> sendCommentCallback(documents, s, 0, miuiJsApi))
                .compose(((RxAppCompatActivity) context).bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    //评论数量+1
                    if (commentBar != null)
                        commentBar.setCommentCount(commentBar.getCommentCount() + 1);
                }, throwable -> {
                    //评论失败
                    if (throwable instanceof HttpException &&
                            ((HttpException) throwable).code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Only a 401 shows the login-invalid toast and logs the account out; every
                        // error, this one included, still goes on to the -1 callback and the
                        // exception log.
                        ToastUtils.show(ActivityTracker.getAppContext().getString(R.string.login_invalid));
                        AccountManager.getInstance().logout();
                    }
                    throwable.printStackTrace();
                    // Status -1 with a null reviewId tells the script the comment failed.
                    sendCommentCallback(documents, null, -1, miuiJsApi);
                    LogManager.logException(throwable);
                });
    }


    /**
     * Maps the page JSON to request fields: docid becomes docId, the comment text goes in
     * documents, and a fixed appId is added.
     */
    private static Map<String, String> buildCommentParams(JSONObject jsonObject, String content) {
        Map<String, String> params = new HashMap<>();
        try {
            // A missing docid fails the send, which reports status -1 to JS; title and url
            // default to "".
            params.put("docId", jsonObject.getString("docid"));
            params.put("documents", content);
            params.put("title", jsonObject.optString("title"));
            params.put("url", jsonObject.optString("url"));
            params.put("appId", "YOUR_APP_ID");
            return params;
        } catch (Throwable throwable) {
            LogManager.logException(throwable);
            // Rethrowing inside the map step routes the chain to sendComment's error handler.
            throw new IllegalArgumentException("sendComment :: no docid", throwable);
        }
    }

    /**
     * Builds the reply for the script's addCommentCallback from status, review id, text, current
     * user name and icon, and creation time in epoch milliseconds. Any throwable is only logged,
     * so this never breaks the Rx chain or the error handler that call it.
     */
    private static void sendCommentCallback(String documents, String reviewId, int status, MiuiJsApiImpl miuiJsApi) {
        try {
            JSONObject jResult = new JSONObject();
            jResult.put("status", status);
            // org.json drops a key whose value is null, so on failure the reply has no reviewId
            // field at all.
            jResult.put("reviewId", reviewId);
            jResult.put("documents", documents);
            jResult.put("userName", AccountManager.getInstance().getUserInfo().getNickName());
            jResult.put("createTime", System.currentTimeMillis());
            jResult.put("icon", AccountManager.getInstance().getUserInfo().getIcon());
            miuiJsApi.callJsWithArg("addCommentCallback", jResult, null);
        } catch (Throwable throwable) {
            LogManager.logException(throwable);
        }
    }
}
