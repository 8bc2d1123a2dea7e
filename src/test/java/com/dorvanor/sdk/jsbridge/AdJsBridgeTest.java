package com.dorvanor.sdk.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdJsBridgeTest {

    private Activity activity;
    private WebView webView;
    private FrameLayout container;
    private AdJsBridge bridge;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        container = new FrameLayout(activity);
        // Starts invisible, so a splash show is seen as a change to VISIBLE and a failure as a
        // change to GONE.
        container.setVisibility(View.INVISIBLE);
        bridge = new AdJsBridge(activity, webView);
        bridge.setSplashContainer(container);
        // Records each event as event=value, so an event with no value shows up as event=null.
        bridge.setCallback((event, value) -> events.add(event + "=" + value));
    }

    private String lastJs() {
        // Null until some script has been evaluated in this WebView.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageEventsReachTheListener() {
        List<String> names = Arrays.asList("closeActivity", "showCloseBtn", "isLoadJsSuc",
                "interstitiaLoadDatas", "interstitiaLoadSucess", "interstitialClick");
        for (String name : names) {
            assertTrue(bridge.handleUrl("bxm://" + name));
        }
        // showTitle hands its type parameter on as the value; an empty type is handled but reaches
        // no listener, since the expected list holds only showTitle=2.
        assertTrue(bridge.handleUrl("bxm://showTitle?type=2"));
        assertTrue(bridge.handleUrl("bxm://showTitle?type="));
        // Only the bxm scheme with a double slash and a known name is handled: another scheme, an
        // unknown name or bxm: without the slashes is refused.
        assertFalse(bridge.handleUrl("https://closeActivity"));
        assertFalse(bridge.handleUrl("bxm://openSettings"));
        assertFalse(bridge.handleUrl("bxm:closeActivity"));

        assertEquals(Arrays.asList("closeActivity=null", "showCloseBtn=null", "isLoadJsSuc=null",
                "interstitiaLoadDatas=null", "interstitiaLoadSucess=null", "interstitialClick=null",
                "showTitle=2"), events);
    }

    @Test
    public void splashAdShowsTheContainerAndHidesItOnFailure() {
        assertTrue(bridge.handleUrl("bxm://loadSplashAd?adid=s1"));
        // A load that succeeds tells the page the ad was shown, with its id, and makes the
        // container visible.
        assertEquals("javascript:onSplashBackShow(\"s1\")", lastJs());
        assertEquals(View.VISIBLE, container.getVisibility());

        // A finishing activity makes the load fail with code -1, which the page gets after the id,
        // and the container is hidden.
        activity.finish();
        bridge.handleUrl("bxm://loadSplashAd?adid=s1");
        assertEquals("javascript:onSplashBackFailed(\"s1,-1\")", lastJs());
        assertEquals(View.GONE, container.getVisibility());

        // Without an adid only the failure code is sent.
        bridge.handleUrl("bxm://loadSplashAd");
        assertEquals("javascript:onSplashBackFailed(\"-1\")", lastJs());
    }

    @Test
    public void interactionAdIsShownOnceLoaded() {
        assertTrue(bridge.handleUrl("bxm://loadInteractionAd?adid=i1"));
        assertEquals("javascript:onInteractionBackShow(\"i1\")", lastJs());

        bridge.handleUrl("bxm://loadInteractionAd");
        assertEquals("javascript:onInteractionBackFailed(\"-1\")", lastJs());
    }

    @Test
    public void fullVideoAdIsShownOncePerLoad() {
        assertTrue(bridge.handleUrl("bxm://showFullVideoAd?adid=v1"));
        // Showing a video that was never loaded sends the page nothing.
        assertNull(lastJs());

        assertTrue(bridge.handleUrl("bxm://loadFullVideoAd?adid=v1"));
        assertEquals("javascript:onFullVideoBackSuccess(\"v1\")", lastJs());
        bridge.handleUrl("bxm://showFullVideoAd?adid=v1");
        assertEquals("javascript:onFullVideoBackShow(\"v1\")", lastJs());

        // A marker script makes it possible to see that a second show of the same load sends
        // nothing new.
        webView.evaluateJavascript("mark", null);
        bridge.handleUrl("bxm://showFullVideoAd?adid=v1");
        assertEquals("mark", lastJs());

        bridge.handleUrl("bxm://loadFullVideoAd");
        assertEquals("javascript:onFullVideoBackFailed(\"-1\")", lastJs());
    }

    @Test
    public void answersToThePageAreEscaped() {
        // Quotes, backslashes and newlines are escaped before the text goes inside the JavaScript
        // string literal.
        bridge.notifyStartActStatus("a\"b\\c\nd");
        assertEquals("javascript:onStartActStatus(\"a\\\"b\\\\c\\nd\")", lastJs());

        // A deeplink result adds 1 for success or -2 for failure after the id, and single quotes
        // are escaped too.
        bridge.notifyDeeplink("x'1", true);
        assertEquals("javascript:onDPStatus(\"x\\'1,1\")", lastJs());
        bridge.notifyDeeplink("x", false);
        assertEquals("javascript:onDPStatus(\"x,-2\")", lastJs());
    }
}
