package android.util;

/**
 * Stand-in for the vivo system class that answers which screen features the device has (a device,
 * not rebuilt). No feature unless a test sets the device's feature bits.
 */
public class FtFeature {
    public static int features = 0;

    public static boolean isFeatureSupport(int feature) {
        return (features & feature) != 0;
    }
}
