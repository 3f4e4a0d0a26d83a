// Small stand-in for the support library's FragmentActivity (support-v4), written from this app's callers:
// a framework Activity that hands the retained-instance call to onRetainCustomNonConfigurationInstance().
package android.support.v4.app;

import android.app.Activity;

/**
 * Base activity of the app's screens
 */
public class FragmentActivity extends Activity {

    /** The object to keep across a configuration change; none here */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** The framework's call, answered by {@link #onRetainCustomNonConfigurationInstance()} */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
