/*
 * Handles each request on the IntentService worker thread: it opens the track's bytes from an
 * asset, the cached download or the network, copies them into the public folder for the sound
 * type, registers the copy in the media store and makes it the default for that type. On Android
 * 10 and later the copy is written through the media store row; before that it is written as a
 * file and then inserted. Any IOException or runtime exception ends in an ERROR broadcast instead
 * of RINGTONE_SET.
 */
package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the public folder of that kind of
 * sound, adds it to the media store and makes it the default sound of its type, then broadcasts how it went
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA = "com.dordevo.urdutafsir.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item;
        final int type;
        final String name;
        final ContentValues values;
        final Uri uri;

        item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        // A missing type means ringtone.
        type = intent.getIntExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // A failure opening the item, including a null item, is caught below like any other.
        try (InputStream in = open(item, intent.getStringExtra(EXTRA + "AUDIO_FOLDER"))) {
            name = Uri.parse(item.uri).getLastPathSegment();
            values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Only the flag matching the type is true; other types leave all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder; the copy is written through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // E.g. a notification sound lands under the Notifications folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not add " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    // Drop the row of the incomplete copy
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                final File file;

                file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), name);
                // Creates the sound-type folder if it does not exist yet.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // Inserted only after the copy completes, with the file's absolute path in DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                        values);
                if (uri == null) {
                    throw new IOException("The media store did not add " + file);
                }
            }
            // A refusal thrown here as a runtime exception also ends as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            final Intent error;

            error = new Intent(EXTRA + "ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            // Same message key as FileDownloader's error broadcast.
            error.putExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(error);
            return;
        }
        sendBroadcast(new Intent(EXTRA + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer;
        int n;

        buffer = new byte[8192];
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    // A bundled track from its asset folder, a downloaded one from its cached file, any other from its URL
    private InputStream open(AudioItem item, String folder) throws IOException {
        final File cached;

        // Assets are read from the folder given in AUDIO_FOLDER.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // The path the cache map gives for the URL; if that file exists it is read instead of the
        // network.
        cached = new File(new AudioCacheMap().createPath(item.uri));
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        return new URL(item.uri).openStream();
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any type other than notification or alarm, including ringtone, uses the Ringtones
            // folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
