package com.dorvanor.sdk.jsbridge;

/**
 * The host of the ad page's WebView.
 */
public class WebViewHost {

    /**
     * Implemented by the host activity: receives the page's events and the results of scripts run
     * in the page.
     */
    public interface WebEventListener {
        /**
         * value is null where the page's URL carries none; the tests record "closeActivity=null".
         */
        void onEvent(String event, String value);
    }
}
