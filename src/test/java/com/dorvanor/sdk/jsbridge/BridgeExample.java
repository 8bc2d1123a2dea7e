/*
 * Plays the host activity of an ad page: it hands the bridge each page URL in turn and prints
 * whether the URL was handled and which script the page got back. It then posts JSON to
 * StubBackend and waits on the main looper for the callback before printing the answer. The video
 * is loaded before it is shown, because a show of an ad that was never loaded sends the page
 * nothing.
 */
package com.dorvanor.sdk.jsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorvanor.sdk.net.HttpHelper;
import com.dorvanor.sdk.net.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: plays the host activity of an ad page, hands the bridge the URLs the page opens and
 * prints what the page is sent back; then posts a request to the stand-in back end.
 * Run with: mvn -q test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        FrameLayout splashContainer = new FrameLayout(activity);
        AdJsBridge bridge = new AdJsBridge(activity, webView);
        bridge.setSplashContainer(splashContainer);
        bridge.setCallback(new WebViewHost.WebEventListener() {
            @Override
            public void onEvent(String event, String value) {
                System.out.println("host event: " + event + " " + value);
            }
        });

        // closeActivity and showTitle reach only the host listener, so for them the page should
        // get nothing.
        String[] urls = {"bxm://loadFullVideoAd?adid=video-1", "bxm://showFullVideoAd?adid=video-1",
                "bxm://loadSplashAd?adid=splash-1", "bxm://showTitle?type=1", "bxm://closeActivity"};
        for (String url : urls) {
            // The script from before the call is compared with the one after it, so a script left
            // over from an earlier URL is not reported again.
            String before = shadowOf(webView).getLastEvaluatedJavascript();
            boolean handled = bridge.handleUrl(url);
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            System.out.println(url + " -> handled " + handled + ", page got "
                    + (js == null || js.equals(before) ? "nothing" : js));
        }

        StubBackend backend = new StubBackend();
        final String[] answer = new String[1];
        // The back end echoes the plain JSON, and a result of 0 is what lets it come back as
        // onSuccess; the tests show that a nonzero result arrives as onError.
        HttpHelper.postJson("POST", backend.url("/api/ads"), "{\"result\":0,\"slot\":\"video-1\"}",
                new HttpHelper.StringCallback() {
                    @Override
                    public void onSuccess(String result) {
                        answer[0] = "onSuccess " + result;
                    }

                    @Override
                    public void onError(int code, Exception e) {
                        answer[0] = "onError " + code + " " + e.getMessage();
                    }
                });
        // The callback is posted to the main looper, so the looper is idled between 10 ms sleeps,
        // up to 1000 rounds, until an answer arrives.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        backend.stop();
        System.out.println("postJson " + backend.url("/api/ads") + " -> " + answer[0]);
    }
}
