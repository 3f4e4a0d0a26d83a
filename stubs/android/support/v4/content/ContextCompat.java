// Small stand-in for the support library's ContextCompat (support-v4), written from this app's callers:
// the framework Context's permission check.
package android.support.v4.content;

import android.content.Context;

/**
 * Runtime permission checks
 */
public class ContextCompat {

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
