package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding,
 * and saving playlists asynchronously. The class is designed to
 * be a central point where every part of an application can notify
 * itself when a playlist state changes - loading, expanding,
 * saving, etc. UIs should create their own BroadcastReceiver to be
 * reactive to those events.
 */
public class Audio344264_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives this service instance and can be read from other components
     * in the same process.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // Information about playlist status sharedprefs
    private static String PREFS_FILE_NAME = "com.dordevo.urdutafsir.Audio344264.PlaylistManager";
    private static String PREFS_STATUS_KEY = "STATUS";

    // Special intent actions
    public static final String ACTION_LOAD = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.ERROR";

    // ACTION_LOAD params
    public static final String EXTRA_FILENAME = "com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // ACTION_EXPAND params
    public static final String EXTRA_FILES_RES_ID = "com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast params
    public static final String EXTRA_PLAYLIST_ID = "com.dordevo.urdutafsir.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dordevo.urdutafsir.PlaylistManager.extra.STATUS";

    public Audio344264_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio344264_PlaylistManager");
    }

    /**
     * Returns current playlist instance
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Loads the playlist from storage
	 *
	 * @param maxPlaylistAgeMillisecs	if difference between current time moment and
	 *									playlist last change is more than this, playlist will not
	 *									be used (STALE status) and NULL will be returned.
	 *									Set to negative number to omit this feature.
	 *
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null) {

			try {
                // The time is taken before the read, so the time spent reading is not counted as
                // playlist age.
                long currentMillisecs = System.currentTimeMillis();
				fileStore.readFile(this, playlistFileName);

				// If the read was cancelled or interrupted, no status is set here, so it stays
				// LOADING and null is returned.
				if(!fileStore.isCancelled()
					&& !fileStore.isInterrupted())
				{
                    long playlistAgeMillisecs = currentMillisecs - fileStore.timestamp;
					// Zero or negative disables the age check. Otherwise the age must lie in [0,
					// max]: with a one-day max (86400000), a file changed 2 hours ago (age
					// 7200000) is FRESH, while a timestamp in the future gives a negative age and
					// counts as STALE.
					if(maxPlaylistAgeMillisecs <= 0
						|| (playlistAgeMillisecs >= 0
							&& playlistAgeMillisecs <= maxPlaylistAgeMillisecs))
					{
						loadedPlaylist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return loadedPlaylist;
	}

    /**
     * Returns an instantaneous status of the playlist
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences p = context.getSharedPreferences(PREFS_FILE_NAME, 0);
        if(p != null
            && p.contains(PREFS_STATUS_KEY))
        {
            // Stored values only come from setStatus via name(), so valueOf round-trips them;
            // renaming an enum constant would make valueOf throw IllegalArgumentException for a
            // value already stored.
            s = PlaylistStatus.valueOf(p.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    /**
     * Sets Playlist instance.
     * Be careful with it!
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves playlist to storage
     */
	private void savePlaylist(Playlist playlist, String playlistFileName) {

		// Rejected before SAVING is set, so a bad call goes straight to ERROR_SAVING with an error
		// broadcast.
		if(playlist == null
			|| playlistFileName == null
			|| "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}

		// Saving is marked before writing so onDestroy leaves this write alone.
		setStatus(PlaylistStatus.SAVING);

		fileStore = new Playlist.PlaylistLoader(playlist);

		if (fileStore == null) {
			return;
		}

		// Write playlist file from the playlist
		try {
			fileStore.writeFile(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);

			// Finally, notify the world we have saved the playlist
			Intent savedNotificationIntent  = new Intent();
			savedNotificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			// Every category in a broadcast must also be in a receiver's filter, so receivers must
			// add CATEGORY_DEFAULT to match.
			savedNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedNotificationIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			sendBroadcast(savedNotificationIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	/**
	 * Sets new playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

        SharedPreferences p = getSharedPreferences(PREFS_FILE_NAME, 0);
        if(p != null) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putString(PREFS_STATUS_KEY, newStatus.name());
                // commit() writes synchronously, so a static getStatus call from another component
                // sees the new status as soon as this returns.
                e.commit();
            }
        }
	}

	/**
	 * Sends the broadcast notifying the world about the ERROR action.
	 * Helper function.
	 */
	private void broadcastError(String playlistFileName, String playlistID) {
		// Finally, notify the world about the error
		Intent savedNotificationIntent  = new Intent();
		savedNotificationIntent.setAction(BROADCAST_ERROR);
		savedNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the error status before calling this.
		savedNotificationIntent.putExtra(EXTRA_STATUS, status.name());
		if(playlistFileName != null) {
			savedNotificationIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if(playlistID != null) {
			savedNotificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(savedNotificationIntent);
	}

    /**
     * Returns true if playlist is currently expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The local named after the enum obscures the type, so the constants are reached as static
        // members through the variable; this still compiles and compares enum constants.
        PlaylistStatus PlaylistStatus = getStatus(context);
        return (PlaylistStatus == PlaylistStatus.LOADING || PlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus PlaylistStatus = getStatus(context);
        return (PlaylistStatus == PlaylistStatus.SAVING || PlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // If it's still loading, tell it to stop if it can be stopped
        if(status != PlaylistStatus.SAVING
            && fileStore != null
            && (fileStore.isReading()
            || fileStore.isWriting()))
        {
            fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // If it's still expanding, stop expanding
        if(expander != null
            && (expander.isRunning()
            || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than one day is treated as STALE.
            long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if(playlistFileName == null
				|| "".equals(playlistFileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}

            Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxPlaylistAgeMillisecs);

            // Don't proceed if we have cancelled it
            if(cancelled
                || (fileStore != null && fileStore.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
                return;
            }

            if(loadedPlaylist != null) { // If it has been loaded successfully, notify the world
                if(loadedPlaylist != null) {
					// Finally, make it a current playlist and
                    // notify the world we have loaded the playlist
                    Intent loadedNotificationIntent = new Intent();
                    loadedNotificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(loadedPlaylist);
					loadedNotificationIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    sendBroadcast(loadedNotificationIntent);
                }
            }
            else { // If it couldn't be loaded, notify the world we couldn't load it
                Intent notLoadedNotificationIntent = new Intent();
                notLoadedNotificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the read stopped early.
                notLoadedNotificationIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedNotificationIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                sendBroadcast(notLoadedNotificationIntent);

            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Get basic playlist properties
            Playlist playlists = getCurrentPlaylist();
            String playlistID = null;
            if(playlists != null) {
                playlistID = playlists.id;
            }
            else {
				// We can't continue, there is no playlist assigned
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
                return;
            }

            // Get extra information
            int allFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int allTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int allDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int allTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null file name passes this check; with the save flag set, savePlaylist then
            // rejects it and broadcasts ERROR_SAVING.
            if (!"".equals(playlistFileName)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            Playlist expandedPlaylist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlists.id);
				return;
			}
            else if (playlists != null) {

                Resources res = getResources();
                if (res != null) {

                    expander = new Playlist.PlaylistExpander(playlists.id, playlists.title);
                    if (expander != null) {

                        // All four ids must be passed; the default 0 is not a valid resource id,
                        // and getStringArray throws Resources.NotFoundException for it.
                        String[] allFiles = res.getStringArray(allFilesResId);
                        String[] allTitles = res.getStringArray(allTitlesResId);
                        String[] allDescriptions = res.getStringArray(allDescriptionsResId);
                        String[] allTrackTypes = res.getStringArray(allTrackTypesResId);

                        // The expander carries over the current playlist's metadata, so the
                        // expanded playlist keeps the same description, language, author and
                        // version.
                        expander.description = playlists.description;
                        expander.language = playlists.language;
                        expander.author = playlists.author;
                        expander.version = playlists.version;

                        expandedPlaylist = expander
                                .expand(allFiles, allTitles, allDescriptions, allTrackTypes)
                                .build();
                    }
                }
            }

            // The expander can be cancelled from the main thread while expand() runs; this is
            // checked before any result is used.
            if(expander != null
                && expander.isCancelled())
            {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
                return;
            }

			if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				if(expandedPlaylist != null) {
					// Finally, make the expanded playlist
					// a current playlist and notify the world
					Intent expandedNotificationIntent = new Intent();
					expandedNotificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loading, the current playlist is replaced before receivers are told.
					setCurrentPlaylist(expandedPlaylist);
					expandedNotificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(expandedNotificationIntent);
				}

				// Saving comes after the EXPANDED broadcast, so listeners get EXPANDED first and
				// then SAVED or ERROR.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, playlistFileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist may change this to ERROR_SAVING if there is no current playlist or no
            // file name.
            setStatus(PlaylistStatus.SAVING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), playlistFileName);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent, because IntentService runs intents
            // one at a time on its worker thread; this method runs on the main thread, so the
            // flags below reach work that is already running.
            if (ACTION_CANCEL.equals(action)) {
                // Set cancelled = true flag in order to
                // not proceed if the parts of this service
                // we are currently running have any logic
                // to check if they have been cancelled.
                cancelled = true;

                // Mark the loader task as cancelled
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                // Stop the expander task
                if (expander != null) {
                    expander.cancel();
                }

                // All cancelling is done, can stop itself
                stopSelf();
            }

        }

        // The cancel intent is still queued to the worker thread; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
