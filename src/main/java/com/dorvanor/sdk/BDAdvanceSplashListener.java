/*
 * Receives a splash ad's events: the load's success or failure, then its show, click, close and
 * deeplink result.
 */
package com.dorvanor.sdk;

public interface BDAdvanceSplashListener {
    void onAdClicked();

    void onAdFailed(int code, String msg);

    void onAdShow();

    void onAdSuccess();

    void onClose();

    void onDeeplinkCallback(boolean success);
}
