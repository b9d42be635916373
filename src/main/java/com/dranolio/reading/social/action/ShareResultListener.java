/*
 * Receives one share's outcome; ShareHandler.execute reports every attempt through onFailure.
 */
package com.dranolio.reading.social.action;

/**
 * Result of a ShareDispatcher share.
 */
public interface ShareResultListener {

    void onSuccess();

    void onFailure(Exception e);

    void onCancel();
}
