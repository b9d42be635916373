/*
 * Subclasses pick which of the four calls to handle; AppSharePlatform calls onRequest before it
 * starts a share and one outcome after it.
 */
package com.dranolio.reading.social.share;

/**
 * Result of one share. onRequest comes first, then one of onSuccess, onFailure or onCancel. The
 * methods do nothing here; override the ones you need.
 */
public class ShareCallback {

    public void onSuccess() {
    }

    public void onFailure(Exception e) {
    }

    public void onCancel() {
    }

    public void onRequest() {
    }
}
