package com.dorvanor.sdk;

import android.app.Activity;

/**
 * Stand-in for the ad networks behind the SDK's full-screen video ad (an ad service, not rebuilt).
 * A load answers on the calling thread: failed without a live activity, else loaded; a show is
 * shown. Clicks, closes, skips, completion and deeplinks come only from a person using a real ad.
 */
public class BDAdvanceFullVideoAd {
    private final Activity activity;
    private BDAdvanceFullVideoListener listener;

    public BDAdvanceFullVideoAd(Activity activity, String adId) {
        this.activity = activity;
    }

    public void setBdAdvanceFullVideoListener(BDAdvanceFullVideoListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (activity == null || activity.isFinishing()) {
            listener.onAdFailed(-1, "no activity to show the ad in");
            return;
        }
        listener.onAdLoad();
    }

    public void showAd() {
        listener.onAdShow();
    }
}
