/*
 * Checks the row context-menu action that copies a track to shared storage and makes it the
 * default ringtone, notification or alarm sound. Before each test, external storage is mounted,
 * storage writing is granted and the WRITE_SETTINGS app op is allowed. Each test that checks a
 * refusal or failure turns one of these off or blocks the copy. select() builds a menu item whose
 * group picks the sound type and whose id picks the row, gives it to the screen and pumps.
 * defaultSound() follows the system default URI back into the media store and checks the copy's
 * folder, name, type flag and bytes. Outcomes are also read from the last broadcast and the latest
 * toast.
 */
package com.dordevo.urdutafsir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private AppHost host;
    private Audio344227 screen;

    @Before
    public void openWithStorageAndRights() {
        host = new AppHost();
        // A copy needs mounted storage; the refusal test unmounts it later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The op is allowed before the screen opens. The dialog test denies it afterwards.
        allowWriteSettings(true);
        screen = host.open(Audio344227.class);
    }

    private void allowWriteSettings(boolean allowed) {
        // The op is set for this process's uid and package. MODE_ERRORED is the denied state that
        // triggers the permission dialog.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // The row's context menu item of that group (1 ringtone, 2 notification, 3 alarm)
    private void select(int group, int position) {
        RoboMenuItem item;

        // The item id is the row's position in the list.
        item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Pumping runs the work the screen posted, so the result is in place before the
        // assertions.
        host.pump();
    }

    // The default sound of that type: a media store row with the flag, for a file of that name in that folder
    private byte[] defaultSound(int type, String flag, String folder, String name) throws IOException {
        Uri uri;

        // Returns null while no default of that type is set, which the other tests assert.
        uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        // The data path, display name and type flag are requested in this order and read back as
        // columns 0, 1 and 2.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Only the name of the copy's parent folder is checked, not its full path.
            assertEquals(folder, new File(row.getString(0)).getParentFile().getName());
            assertEquals(name, row.getString(1));
            // A flag value of 1 marks the media store row as a sound of that type.
            assertEquals(1, row.getInt(2));
        }
        // The bytes are read through the content resolver from the default URI so callers can
        // compare them with the source.
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts;

        broadcasts = shadowOf(host.app).getBroadcastIntents();
        // Only the newest broadcast is checked; earlier ones are ignored.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarmSound() throws IOException {
        // These three arrays run in parallel: group i + 1 goes with types[i], flags[i] and
        // folders[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] track;

        // The source bytes come straight from the bundled asset so each copy can be compared with
        // them.
        try (InputStream in = host.app.getAssets().open(
                "Audio344227/playlist_818205_27966_344227/surah_al_fatiha_part1.wav")) {
            track = in.readAllBytes();
        }
        for (int i = 0; i < 3; i++) {
            // Row 0 is set through groups 1, 2 and 3 in turn. Each copy keeps the asset's file
            // name and lands in that type's folder.
            select(i + 1, 0);
            assertArrayEquals(track, defaultSound(types[i], flags[i], folders[i], "surah_al_fatiha_part1.wav"));
            assertEquals("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensTheSettingsScreenAndGoesOnWhenGranted() throws IOException {
        AlertDialog dialog;
        ShadowActivity.IntentForResult settings;

        // With the op denied, asking for a notification sound for row 1 shows a dialog instead of
        // copying.
        allowWriteSettings(false);
        select(2, 1);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        // The positive button starts the system write-settings screen for this package and waits
        // for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();

        settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.dordevo.urdutafsir", settings.intent.getDataString());
        // Nothing has been set yet, because the copy waited for permission.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // The op is allowed before the result arrives, so on RESULT_OK the screen carries on with
        // the waiting request. Row 1 (part 2) then becomes the notification sound.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, "surah_al_fatiha_part2.wav");
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithTheirToasts() {
        // Row 3 is the live stream. Asking for an alarm sound is refused, and the toast names that
        // sound type.
        select(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, even the bundled row 0 is refused, and the toast names the
        // ringtone type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        // No insert reached the content resolver, so nothing was added to the media store.
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void downloadedTrackIsCopiedFromItsCachedFile() throws IOException {
        File cached;
        // Small marker bytes: if the default sound contains them, it was copied from the cache.
        byte[] track = {1, 2, 3, 4};

        // Row 2 is a remote track: its download sits in the cache, so nothing is fetched
        cached = new File(new AudioCacheMap().createPath(
                screen.getResources().getStringArray(R.array.Audio344227_track_files)[2]));
        // The cache path's folders may not exist yet in a new test.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), track);

        // Group 3 (alarm) for row 2. The copy keeps the remote file's .mp3 name.
        select(3, 2);
        assertArrayEquals(track, defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, "surah_al_fatiha_part3.mp3"));
    }

    @Test
    public void failedCopyBroadcastsErrorWithItsMessageAndKeepsTheDefault() throws IOException {
        Intent error;

        // A file where the Ringtones folder should be: the copy can't be written
        Files.write(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES).toPath(),
                new byte[0]);

        // Writing into a plain file used as a folder fails. The ERROR broadcast's message then
        // starts with the exception's class name.
        select(1, 0);
        error = lastBroadcast();
        assertEquals("com.dordevo.urdutafsir.SetRingtoneService.ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE")
                .startsWith(FileNotFoundException.class.getName()));
        // The failed copy leaves no ringtone default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
