/*
 * Runs playlist work on IntentService's single worker thread, one queued intent at a time: LOAD
 * reads a playlist file, EXPAND builds a fuller playlist from string-array resources onto the
 * current one, and SAVE writes the current playlist to a file. Each step stores its stage in a
 * private SharedPreferences file, so the static status helpers can answer from any context without
 * a service instance, and each reports its outcome by broadcast. The loaded or expanded playlist
 * sits in a static field shared across the process, so EXPAND and SAVE rely on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, which flips volatile
 * flags the worker checks.
 */
package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio344227_PlaylistManager extends IntentService {

    
    /**
     * Process-wide, outliving any one service instance; replaced after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Whichever loader ran last, reader or writer; volatile so a cancel from the main thread is
     * seen by the worker.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean        cancelled;
    
    public Audio344227_PlaylistManager() {
        super("Audio344227_PlaylistManager");
    }

    /**
     * Returns the playlist or null; null covers a cancelled or interrupted read, a stale file and
     * a read error, which leave the status at LOADING, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist present = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // Check if we were asked to exit
                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    // Check file age
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off, and a timestamp in the
                    // future counts as stale. Example: with the one-day default, a file two days
                    // old has an age of 172,800,000 ms, over 86,400,000, so status becomes STALE
                    // and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        present = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return present;
    }
    
    /**
     * Returns the status last written by setStatus, or UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = aContextWrapper.getSharedPreferences(
                "com.dordevo.urdutafsir.Audio344227.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isLoading(ContextWrapper aContextWrapper) {
        PlaylistStatus status = getStatus(aContextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving too, since an expansion can end in a save when the save-after
     * flag is set.
     */
    static boolean isSaving(ContextWrapper aContextWrapper) {
        PlaylistStatus status = getStatus(aContextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper aContextWrapper) {
        return getStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Updates both the field and the stored copy; commit writes synchronously, so getStatus called
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.dordevo.urdutafsir.Audio344227.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running write is left alone so the file being saved is not cut off; reads and the
        // expander are still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                // Try to interrupt loader
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Try to interrupt expander
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Stored before the filename is checked, so getStatus reports loading for the whole
            // read.
            if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME");
                final long maxAge = intent
                        .getLongExtra("com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: a playlist read before CANCEL arrived is
                    // dropped and not made current.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist find it; the status stays FRESH from
                            // loadPlaylist.
                            setCurrentPlaylist(loaded);
                            broadcast.putExtra(
                                    "com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // No playlist loaded, so don't broadcast a playlist id
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded, for example STALE or NOT_FOUND.
                        broadcast.putExtra(
                                "com.dordevo.urdutafsir.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra(
                                "com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = getCurrentPlaylist();
                // Without a current playlist, expansion ends as ERROR_EXPANDING with an error
                // broadcast that has neither filename nor id.
                if (playlist != null) {
                    String  playlistId = playlist.id;
                    // Each id defaults to 0, which is never a valid resource id, so callers must
                    // pass all four array ids for getStringArray to succeed.
                    int     filesResId  = intent.getIntExtra(
                            "com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID", 0);
                    int     titlesResId = intent.getIntExtra(
                            "com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int     descsResId  = intent.getIntExtra(
                            "com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int     typesResId  = intent.getIntExtra(
                            "com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String  filename    = intent.getStringExtra(
                            "com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving can still be asked for;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter   = !"".equals(filename);
                    saveAfter = saveAfter && intent.getBooleanExtra(
                            "com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked once before building; a CANCEL arriving during expansion is caught
                    // afterward through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                            descsResId);
                            String[] types = resources.getStringArray(typesResId);
                            Playlist.PlaylistExpander pe = expander;
                            pe.baseUrl = playlist.baseUrl;
                            pe.fileExtension = playlist.fileExtension;
                            pe.author = playlist.author;
                            pe.language = playlist.language;
                            expanded = pe.expand(files, titles, descriptions,
                                    types).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // EXPANDED is stored and the playlist made current and broadcast before
                        // any save, so receivers learn of the expansion even if the save then
                        // fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.PLAYLIST_ID",
                                            expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfter) {
                            // Moves the status on to SAVING and then SAVED or ERROR_SAVING, with
                            // its own broadcast.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever playlist is current; with none, or with no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), 
                    intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME"));
            } else if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
        
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it stores ERROR_SAVING and
     * broadcasts an error carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist savePlaylist, String filename) {
        if (savePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Putting the writer in the loader field lets CANCEL reach it, while onDestroy spares
            // it because status is SAVING.
            loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                // Broadcast save intent
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can flag a load or
            // expansion already running on the worker.
            if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
