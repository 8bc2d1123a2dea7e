/*
 * Decides once whether the device screen has a notch, using the activity that the Unity player
 * currently holds. hasNotch picks a detection path from the lower-cased manufacturer name. Huawei,
 * Honor, vivo and Xiaomi use vendor APIs reached by reflection, OPPO a system feature flag,
 * Samsung a framework resource, and every other brand the DisplayCutout of the window insets. The
 * answer is kept in static fields and returned on later calls without detecting again.
 */
package com.garrevo.notchscreenfit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class NotchScreenHelper {

    //屏幕是否被执行过 notch 检测
    private static boolean hasExecuteNotch;
    //设备是否有 notch
    private static boolean isNotch;
    private static final int VIVO_NOTCH = 0x00000020;//是否有凹槽
    private static final int VIVO_FILLET = 0x00000008;//是否有圆角

    /**
     * Runs detection only on the first call and caches the result. A false that came from a lookup
     * failing inside its catch block is cached too.
     */
    public static boolean hasNotch() {
        if (!hasExecuteNotch) {
            isNotch = false;
            
            Activity activity = UnityPlayer.currentActivity;
            // Lower-casing lets, for example, "HUAWEI" match BRAND_HUAWEI. Brands with no case
            // here, smartisan among them, fall to the DisplayCutout check.
            String manufacturer = Build.MANUFACTURER.toLowerCase();

            switch (manufacturer) {
                case BRAND_HUAWEI:
                case BRAND_HONOR:
                    isNotch = hasNotchAtHuawei(activity);
                    break;
                case BRAND_OPPO:
                    isNotch = hasNotchAtOPPO(activity);
                    break;
                case BRAND_VIVO:
                    isNotch = hasNotchAtVivo(activity);
                    break;
                case BRAND_XIAOMI:
                    isNotch = hasNotchAtXiaoMi(activity);
                    break;
                case BRAND_SAMSUNG:
                    isNotch = hasNotchSamsung(activity);
                    break;
                default:
                    isNotch = isOtherBrandHasNotch(activity);
                    break;
            }
            // Set only after a branch returns, so if a branch throws, the next call detects again.
            hasExecuteNotch = true;
        }
        return isNotch;
    }

    /**
     * 小米 Xiaomi
     *
     * @return true if the system property ro.miui.notch is 1
     */
    private static boolean hasNotchAtXiaoMi(Activity activity) {
        // Stays 0 when the manufacturer differs or reflection fails, which gives false.
        int result = 0;
        if (Build.MANUFACTURER.equalsIgnoreCase(BRAND_XIAOMI)) {
            try {
                ClassLoader classLoader = activity.getClassLoader();
                @SuppressWarnings("rawtypes")
                Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
                Method get = SystemProperties.getMethod("getInt", String.class, int.class);
                // getInt is static, so invoke ignores the receiver. The property reads as 0 when
                // unset.
                result = (int) get.invoke(SystemProperties, "ro.miui.notch", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1 == result;
    }

    /**
     * 华为 Huawei
     */
    private static boolean hasNotchAtHuawei(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // A missing class or method throws into the catch, leaving ret false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * OPPO
     */
    private static boolean hasNotchAtOPPO(Activity activity) {
        // A notch is reported only if the device declares this feature name.
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * vivo
     */
    private static boolean hasNotchAtVivo(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // VIVO_NOTCH selects which feature isFeatureSupport is asked about.
            ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * samsung
     */
    private static boolean hasNotchSamsung(Activity activity) {
        if (Build.MANUFACTURER.equalsIgnoreCase(BRAND_SAMSUNG)) {
            try {
                Resources resources = activity.getResources();
                //config_mainBuiltInDisplayCutout 是刘海屏Rect 安全区域的配置参数名称，使用该方式可以获取刘海屏安全区域信息
                @SuppressLint("InternalInsetResource")
                int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
                String rectString = null;
                // getIdentifier returns 0 for an unknown resource, so rectString stays null and
                // the result is false. An empty string also counts as no notch.
                if (resourceId > 0) {
                    rectString = resources.getString(resourceId);
                }
                return !TextUtils.isEmpty(rectString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean isOtherBrandHasNotch(Activity activity) {
        //通过 WindowInsets 的 DisplayCutout 获取，只适用于 Android P 及以上
        if (null == activity || null == activity.getWindow()) {
            return false;
        }
        // getRootWindowInsets needs API 23 and returns null while the decor view is not attached.
        // A call made that early yields false, which hasNotch then caches.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (null == windowInsets) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (null == displayCutout) {
            return false;
        }
        List<Rect> boundingRects = displayCutout.getBoundingRects();
        // A cutout with at least one bounding rect counts as a notch.
        return (null != boundingRects) && boundingRects.size() > 0;
    }

    //品牌 huawei
    private static final String BRAND_HUAWEI = "huawei";
    /**
     * Honor shares the Huawei detection path in hasNotch.
     */
    private static final String BRAND_HONOR = "honor";
    //品牌 vivo
    private static final String BRAND_VIVO = "vivo";
    //品牌 oppo
    private static final String BRAND_OPPO = "oppo";
    //品牌 xiaomi
    private static final String BRAND_XIAOMI = "xiaomi";
    //品牌 SAMSUNG
    private static final String BRAND_SAMSUNG = "samsung";
    //品牌 smartisan
    private static final String BRAND_SMARTISAN = "smartisan";

}
