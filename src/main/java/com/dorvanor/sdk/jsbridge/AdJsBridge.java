/*
 * Connects a WebView page to native ads by reading the commands the page sends as bxm URLs.
 * handleUrl forwards simple page signals to the WebEventListener, and it starts splash,
 * interaction or full-screen video ads by id. Each ad's listener reports its lifecycle back to the
 * page by calling named JavaScript functions through executeJs. The ad id is first run through
 * escapeJs so it fits inside a double-quoted script string. A webView must be set before any
 * result can reach the page, and a splash container must be set before splash ads load. Full video
 * takes two steps: a loadFullVideoAd URL, then a later showFullVideoAd URL, linked through
 * fullVideoAd and fullVideoLoaded.
 */
package com.dorvanor.sdk.jsbridge;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorvanor.sdk.BDAdvanceFullVideoAd;
import com.dorvanor.sdk.BDAdvanceFullVideoListener;
import com.dorvanor.sdk.BDAdvanceInteractionAd;
import com.dorvanor.sdk.BDAdvanceInteractionListener;
import com.dorvanor.sdk.BDAdvanceSplashAd;
import com.dorvanor.sdk.BDAdvanceSplashListener;
import com.dorvanor.sdk.util.UrlParams;

/**
 * 广告的桥jsBridge
 *
 */
public class AdJsBridge {

    /**
     * Context passed to the constructor of every ad object.
     */
    public Activity activity;

    /**
     * Target of executeJs; while it is null, every JavaScript notification is dropped without
     * error.
     */
    public WebView webView;

    /**
     * Receives the page signals and the outcome of each executed script; every use checks it for
     * null first.
     */
    public WebViewHost.WebEventListener callback;

    /**
     * Made visible on splash success and hidden on failure or close; loadSplashAd does nothing
     * while it is null.
     */
    public FrameLayout splashContainer;

    /**
     * True only between a full video's onAdLoad and the next show or reload, so showFullVideo
     * never shows an ad that is unloaded or already shown.
     */
    public boolean fullVideoLoaded = false;

    /**
     * Holds only the latest full video ad; each new load replaces it.
     */
    public BDAdvanceFullVideoAd fullVideoAd;

    public AdJsBridge(Activity activity) {
        this.activity = activity;
    }

    public AdJsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * For a null status, escapeJs returns null and string concatenation puts the text null inside
     * the quotes.
     */
    public void notifyStartActStatus(String status) {
        executeJs("javascript:onStartActStatus(\"" + escapeJs(status) + "\")");
    }

    /**
     * Escapes a value so it can sit in a double-quoted JavaScript string literal inside a
     * javascript: URL, and returns null for null; for example a"b becomes a\"b.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getAuthority();
        if ("bxm".equals(scheme) && host != null) {
            // A bxm URL with no authority, like an unknown host, returns false.
            switch (host) {
                case "closeActivity":
                    // 关闭界面
                    if (this.callback != null) {
                        callback.onEvent("closeActivity", null);
                    }
                    return true;
                case "showCloseBtn":
                    // 显示关闭按钮
                    if (this.callback != null) {
                        callback.onEvent("showCloseBtn", null);
                    }
                    return true;
                case "showTitle":
                    // 显示标题
                    handleShowTitle(url);
                    return true;
                case "isLoadJsSuc":
                    // H5JS加载完成
                    if (this.callback != null) {
                        callback.onEvent("isLoadJsSuc", null);
                    }
                    return true;
                case "interstitiaLoadDatas":
                    // H5JS准备加载数据
                    if (this.callback != null) {
                        callback.onEvent("interstitiaLoadDatas", null);
                    }
                    return true;
                case "interstitiaLoadSucess":
                    // H5JS加载成功
                    if (this.callback != null) {
                        callback.onEvent("interstitiaLoadSucess", null);
                    }
                    return true;
                case "interstitialClick":
                    // 点击上报
                    if (this.callback != null) {
                        callback.onEvent("interstitialClick", null);
                    }
                    return true;
                case "loadSplashAd":
                    // 加载开屏
                    String splashId = UrlParams.getParam(url, "adid");
                    if (TextUtils.isEmpty(splashId)) {
                        executeJs("javascript:onSplashBackFailed(\"-1\")");
                    } else {
                        loadSplashAd(splashId);
                    }
                    return true;
                case "loadInteractionAd":
                    // 加载插屏
                    String interactionId = UrlParams.getParam(url, "adid");
                    if (TextUtils.isEmpty(interactionId)) {
                        executeJs("javascript:onInteractionBackFailed(\"-1\")");
                    } else {
                        loadInteractionAd(interactionId);
                    }
                    return true;
                case "loadFullVideoAd":
                    // 加载视频
                    String videoId = UrlParams.getParam(url, "adid");
                    if (TextUtils.isEmpty(videoId)) {
                        executeJs("javascript:onFullVideoBackFailed(\"-1\")");
                    } else {
                        loadFullVideoAd(videoId);
                    }
                    return true;
                case "showFullVideoAd":
                    // 显示视频
                    String showId = UrlParams.getParam(url, "adid");
                    if (TextUtils.isEmpty(showId)) {
                        executeJs("javascript:onFullVideoBackFailed(\"-1\")");
                    } else {
                        showFullVideo();
                    }
                    return true;
            }
        }
        return false;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setCallback(WebViewHost.WebEventListener callback) {
        this.callback = callback;
    }

    public void setSplashContainer(FrameLayout container) {
        this.splashContainer = container;
    }

    /**
     * Below KitKat there is no evaluateJavascript, so the script runs via loadUrl and the listener
     * gets a null result at once. Otherwise the listener gets the script's return value later. In
     * both cases the event name is the whole script text.
     */
    public void executeJs(final String js) {
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.loadUrl(js);
                if (this.callback != null) {
                    callback.onEvent(js, null);
                }
            } else {
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //此处为 js 返回的结果
                        if (callback != null) {
                            callback.onEvent(js, value);
                        }
                    }
                });
            }
        }
    }

    private void handleShowTitle(String url) {
        // Only a non-empty type parameter is forwarded as the showTitle event.
        String type = UrlParams.getParam(url, "type");
        if (!TextUtils.isEmpty(type) && this.callback != null) {
            callback.onEvent("showTitle", type);
        }
    }

    private void loadFullVideoAd(final String adId) {
        // Cleared first, so a showFullVideoAd that arrives before the new load finishes does
        // nothing.
        fullVideoLoaded = false;
        final String jsAdId = escapeJs(adId);
        fullVideoAd = new BDAdvanceFullVideoAd(activity, adId);
        fullVideoAd.setBdAdvanceFullVideoListener(new BDAdvanceFullVideoListener() {
            @Override
            public void onAdClicked() {
                executeJs("javascript:onFullVideoBackClicked(\"" + jsAdId + "\")");
            }

            @Override
            public void onAdClose() {
                executeJs("javascript:onFullVideoBackClose(\"" + jsAdId + "\")");
            }

            @Override
            public void onAdFailed(int code, String msg) {
                // The id and the code are packed into one string argument; for example id 42 with
                // code 5 gives onFullVideoBackFailed("42,5").
                executeJs("javascript:onFullVideoBackFailed(\"" + jsAdId + "," + code + "\")");
            }

            @Override
            public void onAdLoad() {
                executeJs("javascript:onFullVideoBackSuccess(\"" + jsAdId + "\")");
                // Set only after the page is told of success, and it is the only place that
                // enables showFullVideo.
                fullVideoLoaded = true;
            }

            @Override
            public void onAdShow() {
                executeJs("javascript:onFullVideoBackShow(\"" + jsAdId + "\")");
            }

            @Override
            public void onDeeplinkCallback(boolean success) {
                // Passes the raw adId because notifyDpStatus escapes it itself; the escaped copy
                // would end up with doubled backslashes.
                notifyDeeplink(adId, success);
            }

            @Override
            public void onSkippedVideo() {
                executeJs("javascript:onFullVideoBackSkip(\"" + jsAdId + "\")");
            }

            @Override
            public void onVideoComplete() {
                executeJs("javascript:onFullVideoBackComplete(\"" + jsAdId + "\")");
            }
        });
        fullVideoAd.loadAD();
    }

    /**
     * Unlike full video, the interaction ad is shown as soon as it loads, so the page never sends
     * a show command for it.
     */
    private void loadInteractionAd(final String adId) {
        final String jsAdId = escapeJs(adId);
        final BDAdvanceInteractionAd interactionAd = new BDAdvanceInteractionAd(activity, adId);
        interactionAd.setBdAdvanceInteractionListener(new BDAdvanceInteractionListener() {
            @Override
            public void onAdClicked() {
                executeJs("javascript:onInteractionBackClicked(\"" + jsAdId + "\")");
            }

            @Override
            public void onAdClose() {
                executeJs("javascript:onInteractionBackClose(\"" + jsAdId + "\")");
            }

            @Override
            public void onAdFailed(int code, String msg) {
                executeJs("javascript:onInteractionBackFailed(\"" + jsAdId + "," + code + "\")");
            }

            @Override
            public void onAdShow() {
                executeJs("javascript:onInteractionBackShow(\"" + jsAdId + "\")");
            }

            @Override
            public void onAdSuccess() {
                executeJs("javascript:onInteractionBackSuccess(\"" + jsAdId + "\")");
                // The page hears onInteractionBackSuccess before showAd is called.
                interactionAd.showAd();
            }

            @Override
            public void onDeeplinkCallback(boolean success) {
                notifyDeeplink(adId, success);
            }
        });
        interactionAd.loadAD();
    }

    /**
     * The listener is attached fluently after setting an accepted size of 1080 by 1920. Each
     * callback calls the matching onSplashBack* page function with the escaped id.
     */
    private void loadSplashAd(final String adId) {
        if (splashContainer == null) {
            return;
        }
        final String jsAdId = escapeJs(adId);
        BDAdvanceSplashAd splashAd = new BDAdvanceSplashAd(activity, adId);
        splashAd.setCsjAcceptedSize(1080, 1920).setSplashListener(new BDAdvanceSplashListener() {
            @Override
            public void onAdClicked() {
                executeJs("javascript:onSplashBackClicked(\"" + jsAdId + "\")");
            }

            @Override
            public void onAdFailed(int code, String str) {
                executeJs("javascript:onSplashBackFailed(\"" + jsAdId + "," + code + "\")");
                // The container stays hidden on failure and close and is shown only after a
                // successful load.
                splashContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdShow() {
                executeJs("javascript:onSplashBackShow(\"" + jsAdId + "\")");
            }

            @Override
            public void onAdSuccess() {
                executeJs("javascript:onSplashBackSuccess(\"" + jsAdId + "\")");
                splashContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClose() {
                executeJs("javascript:onSplashBackClose(\"" + jsAdId + "\")");
                splashContainer.setVisibility(View.GONE);
            }

            @Override
            public void onDeeplinkCallback(boolean success) {
                notifyDeeplink(adId, success);
            }
        });
        splashAd.loadAD();
    }

    /**
     * Maps the deeplink outcome to status 1 for success and -2 for failure.
     */
    public void notifyDeeplink(String adId, boolean success) {
        if (success) {
            notifyDpStatus(adId, "1");
        } else {
            notifyDpStatus(adId, "-2");
        }
    }

    /**
     * Sends one "id,status" string; for example adId 7 with a successful deeplink calls
     * onDPStatus("7,1").
     */
    public void notifyDpStatus(String adId, String message) {
        executeJs("javascript:onDPStatus(\"" + escapeJs(adId) + "," + escapeJs(message) + "\")");
    }

    /**
     * Shows each loaded video at most once; the flag is cleared so that a repeated show request
     * needs a fresh loadFullVideoAd.
     */
    private void showFullVideo() {
        if (fullVideoAd != null && fullVideoLoaded) {
            fullVideoAd.showAd();
            fullVideoLoaded = false;
        }
    }
}
