/*
 * Runs each request on the IntentService worker thread. It opens the private file named by the
 * FILENAME extra, parses its JSON into an AudioCacheMap and broadcasts it with the LOADED action,
 * or broadcasts ERROR when reading or parsing fails.
 */
package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache's index from a file in the app's files directory
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName;
        final Intent broadcast;

        fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
        broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back so a receiver can tell which index a reply answers.
        broadcast.putExtra("com.dordevo.urdutafsir.extra.FILENAME", fileName);
        try {
            broadcast.putExtra("com.dordevo.urdutafsir.extra.AUDIO_CACHE",
                    AudioCacheMap.fromJson(Playlist.readText(openFileInput(fileName))));
            broadcast.setAction("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // No index saved yet: start with an empty cache
            broadcast.putExtra("com.dordevo.urdutafsir.extra.AUDIO_CACHE", new AudioCacheMap());
            broadcast.setAction("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast.setAction("com.dordevo.urdutafsir.AudioCacheLoader.broadcast.ERROR");
        }
        // Exactly one broadcast goes out for each request, whatever the outcome.
        sendBroadcast(broadcast);
    }
}
