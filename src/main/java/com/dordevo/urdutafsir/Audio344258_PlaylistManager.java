/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome by broadcast. A static current playlist is
 * shared by all three: LOAD sets it from a file read by a PlaylistLoader, EXPAND uses it as a
 * template to build a new playlist from string-array resources and replaces it, and SAVE writes it
 * out. Every step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static helpers can check progress from any context. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag and cancel the active loader or expander while
 * a request is still running.
 */
package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio344258_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is read through getCurrentPlaylist; it is
	 * replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, so volatile
	 * makes the change visible; nothing resets it during this instance's lifetime.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last value passed to setStatus, so the error and not-loaded broadcasts can
	 * include it without reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	public Audio344258_PlaylistManager() {
		super("Audio344258_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel or interrupt (status left for the caller to judge), on a stale cache,
	 * a missing file or an I/O error; only a built playlist gets FRESH.
	 */
	private Playlist loadPlaylist(String inputFilename, long maxCacheAgeMS) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	    	try {
	    		// Time is sampled before reading, so the time the read takes doesn't count toward
	    		// the file's age.
	    		long currentTimeMS = System.currentTimeMillis();  		
	    		loader.readFile(this, inputFilename);
	    		if (loader.isCancelled() || loader.isInterrupted()) {
	    			return null;    			
	    		}
	    		
		    	// Check for stale playlist
	    		long playlistAgeMS = currentTimeMS - loader.timestamp;
	    		// A max age of zero or less turns the check off. With the one-day default of
	    		// 86,400,000 ms, a file stamped 90,000,000 ms ago is stale; a negative age,
	    		// meaning a timestamp in the future, is stale too.
	    		if (maxCacheAgeMS > 0) {
	    			if (playlistAgeMS < 0 || playlistAgeMS > maxCacheAgeMS) {
	        			setStatus(PlaylistStatus.STALE);
	        			return null;
	    			}
	    		}
	    		
	    		pl = loader.createPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException extends IOException, so this catch must stay first to
	    		// report NOT_FOUND instead of ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		
		return pl;
	}

	/**
	 * Works without the service instance because it reads the persisted value; it gives UNKNOWN
	 * when nothing has been stored yet. Stored strings come from setStatus as enum names, so
	 * valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dordevo.urdutafsir.Audio344258.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusStr);
		}
		
		return s;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;		
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast; otherwise the playlist is wrapped in a loader, written, and PLAYLIST_SAVED is
	 * sent with the filename.
	 */
	private void savePlaylist(Playlist pl, String outputFilename) {
		if (pl == null || outputFilename == null || "".equals(outputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		
		try {
			loader.writeFile(this, outputFilename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", outputFilename);
			sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.dordevo.urdutafsir.Audio344258.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first; each caller here
	 * does.
	 */
	private void broadcastError(String outputFilename, String playlistId) {
    	Intent errIntent = new Intent();
    	errIntent.setAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.ERROR");
    	errIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS", status.name());
    	
    	if (outputFilename != null) {
    		errIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", outputFilename);
    	}
    	
    	if (playlistId != null) {
    		errIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	
		sendBroadcast(errIntent);
	}

	/**
	 * Like the two helpers below, this gives false when no status has been stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus s = getStatus(context);
		
		isExpanding = (s == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus s = getStatus(context);
		
		isLoadingOrExpanding = (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus s = getStatus(context);
		
		isSavingOrExpanding = (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
		
		return isSavingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is left to finish when the service is destroyed; otherwise an active
		// read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String inputFilename = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME");
			
			Playlist pl = null;
			// Defaults to one day when the intent gives no max age.
			final long maxCacheAgeMS = intent.getLongExtra("com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			// LOADING was already stored above, so an empty or missing filename replaces it with
			// ERROR_LOADING.
			if (inputFilename == null || "".equals(inputFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(inputFilename, null);
				return;
			}
			
			// first try to load existing playlist
			pl = loadPlaylist(inputFilename, maxCacheAgeMS);
			
			// loadPlaylist also returns null when cancelled, so this check must come before the
			// null test or a cancel would be broadcast as not loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(inputFilename, null);
				return;
			}
			
			// The status extra carries what loadPlaylist recorded, such as STALE or NOT_FOUND, so
			// receivers can decide whether to rebuild the playlist.
			if (pl == null) {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS", status.name());
				playlistNotLoadedIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", inputFilename);
				sendBroadcast(playlistNotLoadedIntent);
				return;
			}
			
			if (pl != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers calling getCurrentPlaylist see the new
				// playlist; the status stays FRESH.
				currentPlaylist = pl;
				playlistLoadedIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", inputFilename);
				sendBroadcast(playlistLoadedIntent);
			}
		
		} else if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist pl = null;
			Playlist oldPl = null;
			
			// Get template playlist from current playlist
			oldPl = currentPlaylist;
			
	    	// EXPAND needs a playlist already loaded or set as a template.
	    	if (oldPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
	    	}
	    	
	    	// Kept apart so the later error broadcasts can name the template playlist.
	    	String oldPlId = oldPl.id;
	    	
	    	// Each of the four array ids must be supplied; the default 0 isn't a resource id, and
	    	// getStringArray throws Resources.NotFoundException for an id that doesn't exist.
	    	int playlistFilesResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID", 0);
	    	int playlistTitlesResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	int playlistDescrsResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	int playlistTrackTypesResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	String outputFilename = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME");
	    	// A null filename passes this test, and savePlaylist then turns it into ERROR_SAVING.
	    	final boolean shouldSaveAfterExpand = (!"".equals(outputFilename)) && intent.getBooleanExtra("com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
	    	if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPl.id);
				return;
	    	} else {
	    		
		    	if (oldPl != null) {
			    	Resources res = getResources();
		
			    	if (res != null) {
			    		// The expander takes the template's id and title; its other metadata is
			    		// copied below before expanding.
			    		expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.title);
			    		
				    	if (expander != null) {
				        	String[] trackFiles  = res.getStringArray(playlistFilesResId);
				        	String[] trackTitles = res.getStringArray(playlistTitlesResId);
				        	String[] trackDescrs = res.getStringArray(playlistDescrsResId);
				        	String[] trackTypes  = res.getStringArray(playlistTrackTypesResId);              	
				        	
				        	expander.description = oldPl.description;
				        	expander.link        = oldPl.link;
				        	expander.author      = oldPl.author;
				        	expander.imageUrl    = oldPl.imageUrl;
				        	
				        	// The four arrays are passed in parallel, so entries at the same index
				        	// describe one track.
				        	pl = expander.expand(trackFiles, trackTitles, trackDescrs, trackTypes).build();
				    	}
			    	}
		    	}
	    	}
	    	
	    	// Checked after expanding because a CANCEL may arrive while expand runs.
	    	if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlId);
				return;			
	    	}
	    	
			if (pl != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
				Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = pl;
				playlistExpandedIntent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.PLAYLIST_ID", pl.id);
				sendBroadcast(playlistExpandedIntent);

				// Saving follows the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (shouldSaveAfterExpand) {
					savePlaylist(pl, outputFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlId);
			}
			
		} else if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING
			// instead.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME"));
		
		} else if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	// Do this in onStartCommand rather than onHandleIntent to allow
	// cancellation of a currently executing intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread right away, even while onHandleIntent is busy with an
			// earlier intent; stopSelf then leads to onDestroy.
			if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
