package com.dorvanor.sdk;

import android.app.Activity;

/**
 * Stand-in for the ad networks behind the SDK's interaction ad (an ad service, not rebuilt). A load
 * answers on the calling thread: failed without a live activity, else loaded; a show is shown.
 * Clicks, closes and deeplinks come only from a person using a real ad.
 */
public class BDAdvanceInteractionAd {
    private final Activity activity;
    private BDAdvanceInteractionListener listener;

    public BDAdvanceInteractionAd(Activity activity, String adId) {
        this.activity = activity;
    }

    public void setBdAdvanceInteractionListener(BDAdvanceInteractionListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (activity == null || activity.isFinishing()) {
            listener.onAdFailed(-1, "no activity to show the ad in");
            return;
        }
        listener.onAdSuccess();
    }

    public void showAd() {
        listener.onAdShow();
    }
}
