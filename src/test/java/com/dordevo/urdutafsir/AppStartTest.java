/*
 * For each activity the manifest lists under this package's launcher category, opens it through
 * one shared AppHost and checks it. The check covers its title against its label, at least one
 * row, a seek bar and a visible Play control; the test also prints the rows and the visible
 * controls. The count of launcher entries is pinned at four, so adding or removing an entry fails
 * before any screen opens.
 */
package com.dordevo.urdutafsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: opens each launcher screen of the manifest as the device would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void eachLauncherScreenShowsItsTitleTracksAndControls() throws Exception {
        AppHost host;
        Intent launcher;
        List<ResolveInfo> entries;

        host = new AppHost();
        // Limited to the app's own package, so only its launcher entries are counted.
        launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(4, entries.size());

        for (ResolveInfo entry : entries) {
            Activity screen;
            List<View> rows;

            // Screens open one after another on the same host, so later screens find the services
            // holding whatever state earlier ones left.
            screen = host.open(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            rows = AppHost.rows(screen);
            System.out.println("== " + entry.activityInfo.name + ": " + screen.getTitle());
            for (View row : rows) {
                System.out.println("   " + AppHost.text(row, R.id.title) + " | " + AppHost.text(row, R.id.description));
            }
            // The control line lists the visible buttons in a fixed order; for example, with only
            // pause hidden it reads "[prev][play][stop][next][shuffle][repeat]". The current time
            // text follows it.
            System.out.println("   controls: " + controls(screen) + " | " + AppHost.text(screen.getWindow().getDecorView(), R.id.time_current));

            // The title must equal the launcher label as the package manager loads it.
            assertEquals(entry.activityInfo.loadLabel(host.app.getPackageManager()).toString(), screen.getTitle().toString());
            assertFalse(rows.isEmpty());
            assertNotNull(screen.findViewById(R.id.seekbar));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    /**
     * Builds the bracketed names of the visible controls. ids and names are paired by index, so
     * both arrays must keep the same length and order.
     */
    private static String controls(Activity screen) {
        StringBuilder text;
        int[] ids = { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat };
        String[] names = { "prev", "play", "pause", "stop", "next", "shuffle", "repeat" };

        text = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                text.append('[').append(names[i]).append(']');
            }
        }
        return text.toString();
    }
}
