package com.b.a.g.target;

import android.graphics.drawable.Drawable;

import com.imageloader.core.request.Request;

/**
 * Receives an image load's resource and follows its request's lifecycle. Z is the resource type of
 * the load; these callbacks hand over Drawables.
 */
public interface Target<Z> {

    void setRequest(Request request);

    Request getRequest();

    void onLoadStarted(Drawable placeholder);

    void onLoadFailed(Drawable errorDrawable);

    void onResourceReady(Drawable resource);

    void onLoadCleared();

    void onStart();

    void onStop();
}
