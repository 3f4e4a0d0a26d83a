/*
 * Checks the share actions, going to the current track when nothing is current, and how
 * AspectRatioImageView sizes itself in each aspect mode. Share is driven from the options menu and
 * from a row's context menu (group 4, with the item id as the row), and the sent ACTION_SEND
 * intent is read back from the shadow activity. The measuring test builds views from attribute
 * sets and measures them directly, without an activity.
 */
package com.dordevo.urdutafsir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing, going to the current track, and AspectRatioImageView's measuring.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String sharedText(Audio344227 screen) {
        Intent intent;

        // Each call takes the next started activity, so repeated shares are read in the order they
        // were sent.
        intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsChosenOrTheSourceName() {
        AppHost host;
        Audio344227 screen;
        RoboMenuItem rowShare;

        host = new AppHost();
        screen = host.open(Audio344227.class);

        // Nothing current: the source name
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // A fresh screen has no current track, so the text names the source.
        assertEquals("Listening to Urdu Tafsir", sharedText(screen));

        // A row's Share: that track
        rowShare = new RoboMenuItem(1);
        // Group 4 is the row's Share; item 1 is the second row, part 2.
        rowShare.setGroupId(4);
        screen.onContextItemSelected(rowShare);
        assertEquals("Listening to Surah Al-Fatiha, part 2", sharedText(screen));

        // Next moves the current track; the options menu's Share then names it
        screen.findViewById(R.id.next).performClick();
        host.pump();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Surah Al-Fatiha, part 1", sharedText(screen));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio344227 screen;

        screen = new AppHost().open(Audio344227.class);
        // A freshly opened screen has no current track, so asking to go to it shows a toast
        // instead.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsModeAndRatios() {
        FrameLayout reference;
        AspectRatioImageView byWidth;
        AspectRatioImageView byHeight;
        AspectRatioImageView both;
        GradientDrawable image;

        image = new GradientDrawable();
        // The image's intrinsic size is 40 by 20, so its width is twice its height.
        image.setSize(40, 20);
        reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.recycler);
        // The view is found through referenceView's id, which is this parent's id; the parent is
        // 100 wide.
        reference.setLayoutParams(new FrameLayout.LayoutParams(100, 300));

        // Width mode, capped by half the reference view's width
        byWidth = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.referenceView, "@id/recycler").build());
        byWidth.setImageDrawable(image);
        reference.addView(byWidth);
        // The exact 200 is cut to 50, half of 100, and 50 × 20 / 40 gives the height of 25.
        byWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(25, byWidth.getMeasuredHeight());

        // Height mode: the width follows the image's proportions
        byHeight = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "height").build());
        byHeight.setImageDrawable(image);
        // An exact height of 30 gives a width of 30 × 40 / 20 = 60.
        byHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY));
        assertEquals(60, byHeight.getMeasuredWidth());

        // Both modes in a vertically scrolling parent (height unspecified): the width sizes the image
        both = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").build());
        both.setImageDrawable(image);
        // An exact width of 80 with no height limit gives a height of 80 × 20 / 40 = 40.
        both.measure(MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(40, both.getMeasuredHeight());
    }
}
