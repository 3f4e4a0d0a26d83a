// Small stand-in for the support library's MenuItemCompat (support-v4, obfuscated as g), written from this
// app's callers: shows or removes the refresh progress on a menu item through its action view.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Refresh progress on a menu item
 */
public class g {

    /** Removes the progress: the item shows its icon again */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows an indeterminate progress bar in place of the item's icon */
    public static void b(MenuItem item) {
        ProgressBar progressBar;

        // A MenuItem gives its menu's Context only to the views it inflates: inflate a plain one to reach it
        item.setActionView(android.R.layout.simple_list_item_1);
        progressBar = new ProgressBar(item.getActionView().getContext());
        progressBar.setIndeterminate(true);
        item.setActionView(progressBar);
    }
}
