// Small stand-in for the support library's ActivityCompat (support-v4), written from this app's callers:
// the framework Activity's permission calls.
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime permission requests
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
