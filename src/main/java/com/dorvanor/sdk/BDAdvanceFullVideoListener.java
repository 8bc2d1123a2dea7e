/*
 * Receives a full-screen video ad's events, from load or failure through show, skip or completion
 * to close.
 */
package com.dorvanor.sdk;

public interface BDAdvanceFullVideoListener {
    void onAdClicked();

    void onAdClose();

    void onAdFailed(int code, String msg);

    void onAdLoad();

    void onAdShow();

    void onDeeplinkCallback(boolean success);

    void onSkippedVideo();

    void onVideoComplete();
}
