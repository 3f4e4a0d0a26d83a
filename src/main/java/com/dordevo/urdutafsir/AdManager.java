package com.dordevo.urdutafsir;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad service here, so no ads are shown and the ad container
 * stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {}

    /** Would load ads into the container: leaves it empty and hidden */
    public static void loadAds(Activity activity, LinearLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    /** Would refresh ads when a screen restarts: nothing to refresh */
    public static void onActivityRestart() {}
}
