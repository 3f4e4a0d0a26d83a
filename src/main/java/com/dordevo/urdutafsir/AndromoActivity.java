package com.dordevo.urdutafsir;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the screen's content, its toolbar (the framework ActionBar) with Up to the
 * parent screen, reports the toolbar's colours and asks for ads a while after the screen starts.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Delay between the screen starting and {@link #onDelayedAdLoad()} */
    private static final long AD_LOAD_DELAY = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable swatchRunnable = new Runnable() {
        @Override
        public final void run() {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary),
                    0xFFFFFFFF);
        }
    };

    private final Runnable adLoadRunnable = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };


    /**
     * Implemented by the screens
     */

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** True if Up may lead to the parent screen */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout */
    protected abstract void setContentView();

    /** Class names of the screens Up leads to, the first other than this one is used */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();


    /**
     * Standard activity methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final ActionBar actionBar;

        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassName() != null);
            }

            // The toolbar's colours are known once the screen is created
            handler.post(swatchRunnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        handler.postDelayed(adLoadRunnable, AD_LOAD_DELAY);
    }

    @Override
    protected void onStop() {
        super.onStop();

        handler.removeCallbacks(adLoadRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(swatchRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String parentClassName;
        final Intent intent;

        if (item.getItemId() == android.R.id.home) {
            // Up: back to the parent screen
            parentClassName = getParentClassName();
            if (parentClassName != null) {
                intent = new Intent();
                intent.setClassName(this, parentClassName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ends the screens' onCreateOptionsMenu: the framework's menu creation */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Toolbar and ads
     */

    /** Sets the toolbar's title */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's colour and its icon colour (0xFFFFFFFF: none set) */
    protected void onToolbarSwatchReady(int previousToolbarColor, int overrideToolbarIconColor) {}

    /** Called a while after the screen starts */
    public void onDelayedAdLoad() {}

    // The first parent screen that is not this one, or null
    private String getParentClassName() {
        final String[] classNames;

        classNames = getParentClassNamesArray();
        for (String className : classNames) {
            if (!className.equals(getClass().getName())) {
                return className;
            }
        }
        return null;
    }


    /**
     * Tells which theme family a context's theme belongs to
     */
    public static class ThemeHelper {

        /**
         * True if the context's theme is of the named family (e.g. "material"): the theme's alert dialog
         * theme is named after its family (ThemeOverlay.Material..., Theme.Holo...).
         */
        public boolean isThemeActive(Context context, String name) {
            final TypedValue value;

            value = new TypedValue();
            return context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true)
                    && value.resourceId != 0
                    && context.getResources().getResourceEntryName(value.resourceId)
                            .toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
        }
    }
}
