package com.b.a.g.target;

import android.graphics.drawable.Drawable;

import com.imageloader.core.request.Request;

/**
 * Holds the request for a target and gives every load and lifecycle callback an empty body, so
 * subclasses override only the ones they need.
 */
public abstract class BaseTarget<Z> implements Target<Z> {
    private Request request;

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return this.request;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }

    @Override
    public void onResourceReady(Drawable resource) {
    }

    @Override
    public void onLoadCleared() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
