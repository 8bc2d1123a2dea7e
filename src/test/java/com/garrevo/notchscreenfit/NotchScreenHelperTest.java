/*
 * Tests NotchScreenHelper.hasNotch, which asks the system of the phone's maker and keeps the first
 * answer in a static flag for the life of the process. Each check sets Build.MANUFACTURER and
 * clears that flag through reflection, while the device answers sit in static fields that setUp
 * resets before every test.
 */
package com.garrevo.notchscreenfit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.FtFeature;

import com.huawei.android.util.HwNotchSizeUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotchScreenHelperTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Static fields outlive a test, so each test starts with no Huawei notch and no vivo
        // feature bits.
        HwNotchSizeUtil.notchInScreen = false;
        FtFeature.features = 0;
    }

    /** Asks afresh, as the first call of a process on a phone of that maker. */
    private static boolean ask(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        // Clearing the private flag makes the next call ask the system again instead of returning
        // the kept answer.
        ReflectionHelpers.setStaticField(NotchScreenHelper.class, "hasExecuteNotch", false);
        return NotchScreenHelper.hasNotch();
    }

    @Test
    public void firstAnswerIsKept() {
        HwNotchSizeUtil.notchInScreen = true;
        assertTrue(ask("HUAWEI"));
        HwNotchSizeUtil.notchInScreen = false;
        // With the flag left set, the first answer stays even after the device's own answer
        // changes.
        assertTrue(NotchScreenHelper.hasNotch());
    }

    @Test
    public void eachMakerAsksItsOwnSystem() {
        assertFalse(ask("HUAWEI"));
        HwNotchSizeUtil.notchInScreen = true;
        assertTrue(ask("HUAWEI"));
        // HONOR reads the same Huawei answer.
        assertTrue(ask("HONOR"));

        assertFalse(ask("vivo"));
        FtFeature.features = 0x00000008; // rounded corners only
        assertFalse(ask("vivo"));
        // Only bit 0x20 turns the vivo answer to true; 0x08 leaves it false.
        FtFeature.features = 0x00000020;
        assertTrue(ask("vivo"));

        assertFalse(ask("Xiaomi"));
        // Xiaomi reads the system property ro.miui.notch, and 1 gives a notch.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(ask("Xiaomi"));

        assertFalse(ask("OPPO"));
        // OPPO checks a system feature of the package manager.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(ask("OPPO"));

        // every maker's own system now says notch; another maker reads the window's DisplayCutout
        assertFalse(ask("Google"));
    }
}
