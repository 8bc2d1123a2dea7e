package com.garrevo.notchscreenfit;

import android.app.Activity;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: does Unity's part, an activity as UnityPlayer.currentActivity, then asks as Unity's C#
 * does. Run with: mvn -q test -Dtest=NotchExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotchExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Does Unity's part: the activity is set before hasNotch is asked.
        UnityPlayer.currentActivity = activity;
        // The answer depends on Build.MANUFACTURER, which is printed beside it.
        System.out.println("manufacturer " + Build.MANUFACTURER + ": hasNotch() = " + NotchScreenHelper.hasNotch());
    }
}
