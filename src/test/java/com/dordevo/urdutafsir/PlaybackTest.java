/*
 * Tests playback by tapping Audio344227's rows and controls, then reading state back from the real
 * AudioService and the screen's views. Every track reports ten seconds to the shadow media player.
 * playFor advances the main looper's clock, so track ends and seek bar updates happen without real
 * waiting. Options are chosen through onOptionsItemSelected. checked() inflates the options menu
 * afresh and runs onPrepareOptionsMenu to see which item the screen marks. Repeat and shuffle
 * modes are also read from the AudioActivity shared preferences, which the screen uses for screens
 * opened later.
 */
package com.dordevo.urdutafsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playing from Audio344227's rows and music controls through the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Part 3's URL, used to give that track no media so that playing it fails.
     */
    private static final String PART3 = "http://tafsir.example.com/urdu/Audio344227/surah_al_fatiha_part3.mp3";

    private AppHost host;
    private Audio344227 screen;

    @Before
    public void openScreen() {
        // Every track lasts ten seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        // A new host for each test gives each test fresh services.
        host = new AppHost();
        screen = host.open(Audio344227.class);
    }

    private void tapRow(int row) {
        AppHost.rows(screen).get(row).performClick();
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * The RoboMenuItem carries only the id, which is all the screen's handler is given.
     */
    private void choose(int menuItemId) {
        screen.onOptionsItemSelected(new RoboMenuItem(menuItemId));
        host.pump();
    }

    /**
     * Advances the looper's clock by millis and runs the delayed tasks that fall due, then
     * delivers started intents.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String shown(int id) {
        return AppHost.text(screen.getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The current index in the playlist the service holds, not the row the screen marks.
     */
    private int playing() {
        return host.audioService.getPlaylist().getCurrentIndex();
    }

    private boolean checked(int menuItemId) {
        Menu menu;

        // A PopupMenu supplies an empty Menu to inflate into; onPrepareOptionsMenu then sets the
        // check marks as the screen would before showing the menu.
        menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(menuItemId).isChecked();
    }

    private String kept(String key) {
        // Mode 0 is MODE_PRIVATE; the result is null when the key was never written.
        return host.app.getSharedPreferences("com.dordevo.urdutafsir.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void tappingARowPlaysIt() {
        SeekBar seekBar;

        // Tapping row 1 plays its track at once: the state is Playing, its title is shown and
        // Pause replaces Play.
        tapRow(1);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Surah Al-Fatiha, part 2", host.audioService.getCurrentItem().title);
        assertEquals("Surah Al-Fatiha, part 2", shown(R.id.track_title));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));

        // After 5500 ms on the clock, the progress divided by 1000 is 5 and the time reads 0:05 of
        // 0:10. The seek bar's maximum is the 10000 ms duration.
        playFor(5500);
        seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        assertEquals(5, seekBar.getProgress() / 1000);
        assertEquals("0:05", shown(R.id.time_current));
        assertEquals("0:10", shown(R.id.time_total));

        // While one is paused, a tapped row plays its own track
        click(R.id.pause);
        // The position starts at 0 for the new track instead of carrying over the paused one's.
        tapRow(0);
        assertEquals("Surah Al-Fatiha, part 1", host.audioService.getCurrentItem().title);
        assertEquals(0, host.audioService.getPosition() / 1000);
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void playOnAnotherScreenPlaysItsOwnTrackNotThePausedOne() {
        Audio344258 other;

        // After a pause on this screen, Play on Audio344258 must start that screen's first track,
        // not resume the paused one.
        tapRow(1);
        click(R.id.pause);
        other = host.open(Audio344258.class);
        other.findViewById(R.id.play).performClick();
        host.pump();
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Surah Al-Imran, part 1", host.audioService.getCurrentItem().title);
        assertEquals("Surah Al-Imran, part 1", AppHost.text(other.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void pausePlayStopNextPreviousAndSeek() {
        SeekBar seekBar;

        tapRow(0);
        // After 3000 ms, then pause and play, the position still reads 3 seconds.
        playFor(3000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // The paused time blinks
        assertTrue(!visible(R.id.time_current));
        // 500 ms after the pause the time shows again.
        playFor(500);
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals(3, host.audioService.getPosition() / 1000);
        assertTrue(visible(R.id.pause) && visible(R.id.time_current));

        seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a drag would, with fromUser true, which moves the
        // player to 7000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        host.pump();
        assertEquals(7000, host.audioService.getPosition());
        assertEquals("0:07", shown(R.id.time_current));

        // While playing, next and previous play the track beside
        click(R.id.next);
        // Next from index 0 gives index 1 and keeps playing.
        assertEquals(1, playing());
        assertEquals("Surah Al-Fatiha, part 2", shown(R.id.track_title));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        click(R.id.prev);
        assertEquals("Surah Al-Fatiha, part 1", shown(R.id.track_title));

        // Stop is chosen from the options menu here; the control's own Stop is clicked at the end
        // of the test.
        choose(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals("0:00", shown(R.id.time_current));

        // While stopped, they move the current track, which the list marks and Play plays
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        // Next, next, previous from index 0 leaves index 1 while stopped. Row 1's icon is visible
        // and row 0's is not.
        assertTrue(AppHost.rows(screen).get(1).findViewById(R.id.icon).getVisibility() == View.VISIBLE);
        assertTrue(AppHost.rows(screen).get(0).findViewById(R.id.icon).getVisibility() != View.VISIBLE);
        click(R.id.play);
        assertEquals("Surah Al-Fatiha, part 2", shown(R.id.track_title));

        // The music controls' Stop
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }

    @Test
    public void repeatIndicatorAndMenuSwitchShowAndKeepTheModeThatTrackEndsFollow() {
        ImageView indicator;

        indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // One click from a fresh start gives ONE_TRACK, stored by name under REPEAT_MODE and shown
        // with the repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals("ONE_TRACK", kept("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertTrue(checked(R.id.repeat_mode_single));
        tapRow(0);
        // With ONE_TRACK, after ten seconds track 0 plays again from index 0.
        playFor(10000);
        assertEquals(0, playing());
        assertEquals(AudioService.State.Playing, host.audioService.getState());

        choose(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", kept("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_all));
        // With ALL_TRACKS, the end of the last row, index 3, wraps to index 0 and playback
        // continues.
        tapRow(3);
        playFor(10000);
        assertEquals(0, playing());
        assertEquals(AudioService.State.Playing, host.audioService.getState());

        // A click from ALL_TRACKS gives OFF, and the last track's end then stops playback.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        tapRow(3);
        playFor(10000);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());

        // A screen opened later shows the kept mode
        choose(R.id.repeat_mode_single);
        // A new screen instance reads the kept preference and checks the single-repeat item.
        screen = host.open(Audio344227.class);
        assertTrue(checked(R.id.repeat_mode_single));
    }

    @Test
    public void shuffleIndicatorAndMenuSwitchShowAndKeepTheModeThatNextAndPreviousFollow() {
        ImageView indicator;
        ColorFilter off;
        int tries = 0;
        int second;
        List<Integer> order;
        List<Integer> back;

        indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The indicator's filter while shuffle is off, compared later to see it change and change
        // back.
        off = indicator.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertNotEquals(off, indicator.getColorFilter());
        assertEquals("SHUFFLE", kept("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_on));

        // Switching shuffle on makes a new order from the current track: find one that leads Next from row 0
        // elsewhere than row 1 (the odds that 20 orders all lead to row 1 are 3^-20)
        choose(R.id.repeat_mode_all);
        tapRow(0);
        // Each pass reshuffles from row 0 by choosing shuffle on again, reads where Next goes,
        // then returns with Previous. The loop ends at the first order whose second track is not
        // row 1, and fails after 20 tries.
        do {
            assertTrue(++tries <= 20);
            choose(R.id.shuffle_mode_on);
            click(R.id.next);
            second = playing();
            click(R.id.prev);
        } while (second == 1);

        // Track ends follow that order, previous goes back along it
        order = new ArrayList<>(Arrays.asList(playing()));
        // Three track ends with ALL_TRACKS on. The four indices visited must begin with 0 and then
        // second, and sorted they must read 0 to 3, so each track appears once.
        for (int i = 0; i < 3; i++) {
            playFor(10000);
            order.add(playing());
        }
        assertEquals(Arrays.asList(0, second), order.subList(0, 2));
        assertEquals(Arrays.asList(0, 1, 2, 3), order.stream().sorted().toList());
        // Stepping back three times with Previous and inserting each index at the front must
        // rebuild the same order.
        back = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            back.add(0, playing());
            click(R.id.prev);
        }
        back.add(0, playing());
        assertEquals(order, back);

        // Turning shuffle off restores SEQUENTIAL, its stored name, the checked item and the
        // original colour filter.
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals("SEQUENTIAL", kept("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(off, indicator.getColorFilter());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorAsTitle() {
        MediaInfo breaking;

        // Part 3 has no media to play; the others break after two seconds
        breaking = new MediaInfo(10000, 0);
        breaking.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The provider returns null for part 3, so the shadow player has no media for it; the
        // other tracks get the breaking info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(PART3)) ? null : breaking);
        tapRow(2);
        // Part 3 fails at once: the title reads "Unable to play" before the track's title, the
        // service is Stopped and Play is visible.
        assertEquals("Unable to play Surah Al-Fatiha, part 3", shown(R.id.track_title));
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertTrue(visible(R.id.play));

        tapRow(0);
        // After 3000 ms, the error scheduled at 2000 ms has fired, giving the same kind of title
        // and the Stopped state.
        playFor(3000);
        assertEquals("Unable to play Surah Al-Fatiha, part 1", shown(R.id.track_title));
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }
}
