/*
 * Receives an interaction ad's events: the load's success or failure, then its show, click, close
 * and deeplink result.
 */
package com.dorvanor.sdk;

public interface BDAdvanceInteractionListener {
    void onAdClicked();

    void onAdClose();

    void onAdFailed(int code, String msg);

    void onAdShow();

    void onAdSuccess();

    void onDeeplinkCallback(boolean success);
}
