package com.huawei.android.util;

/**
 * Stand-in for the Huawei system class that answers whether the screen has a notch (a device, not
 * rebuilt). No notch unless a test sets the device's answer.
 */
public class HwNotchSizeUtil {
    public static boolean notchInScreen = false;

    public static boolean hasNotchInScreen() {
        return notchInScreen;
    }
}
