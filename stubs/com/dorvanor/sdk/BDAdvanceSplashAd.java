package com.dorvanor.sdk;

import android.app.Activity;

/**
 * Stand-in for the ad networks behind the SDK's splash ad (an ad service, not rebuilt). A load
 * answers on the calling thread: failed without a live activity, else loaded and shown. Clicks,
 * closes and deeplinks come only from a person using a real ad.
 */
public class BDAdvanceSplashAd {
    private final Activity activity;
    private BDAdvanceSplashListener listener;

    public BDAdvanceSplashAd(Activity activity, String adId) {
        this.activity = activity;
    }

    public BDAdvanceSplashAd setCsjAcceptedSize(int width, int height) {
        return this;
    }

    public void setSplashListener(BDAdvanceSplashListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (activity == null || activity.isFinishing()) {
            listener.onAdFailed(-1, "no activity to show the ad in");
            return;
        }
        listener.onAdSuccess();
        listener.onAdShow();
    }
}
