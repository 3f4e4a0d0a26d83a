/*
 * Runs each request on the IntentService worker thread. It takes the parcelled AudioCacheMap and
 * the file name from the intent, writes the map's JSON as UTF-8 to that private file, and
 * broadcasts SAVED or ERROR, each carrying the file name.
 */
package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache's index to a file in the app's files directory
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName;
        final AudioCacheMap cache;
        final Intent broadcast;

        fileName = intent.getStringExtra("com.dordevo.urdutafsir.extra.FILENAME");
        // The map arrives rebuilt from its parcelled JSON, without a status listener.
        cache = intent.getParcelableExtra("com.dordevo.urdutafsir.extra.AUDIO_CACHE");
        broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dordevo.urdutafsir.extra.FILENAME", fileName);
        // MODE_PRIVATE replaces any earlier content, and the stream is closed whether or not the
        // write succeeds.
        try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
            broadcast.setAction("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast.setAction("com.dordevo.urdutafsir.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
