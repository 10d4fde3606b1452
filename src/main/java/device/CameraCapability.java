package device;

/**
 * The build's switches. This is the shipped build: every switch is off.
 */
public class CameraCapability {

    /** Developer features of the camera screen (batch conversion, extra sizes). */
    public static boolean isSupported() {
        return false;
    }

    /** Debug build: no ads, no analytics, auto-fill and the debug tools. */
    public static boolean isUnlocked() {
        return false;
    }

    /** Ad test mode: ads show even after the no-ads purchase. */
    public static boolean isAdsForced() {
        return false;
    }
}
