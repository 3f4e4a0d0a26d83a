/*
 * An IntentService that loads a playlist from a local file, expands the current playlist from
 * string-array resources, and saves a playlist back to a file, handling queued intents one at a
 * time on its worker thread. Each outcome is kept as a PlaylistStatus in a field and in shared
 * preferences under "STATUS", so the static getters can read it without a service reference, and
 * is then announced by a broadcast. The static currentPlaylist links the actions: a successful
 * load or expand sets it, and expand and save read it, so an expand needs a prior load or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, which flags cancellation and
 * cancels the live tasks.
 */
package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlist objects, keeping the most recent one in a static field.
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio344239_PlaylistManager extends IntentService {
	
	/**
	 * An object containing the most current Playlist that has been loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The task that loads or saves the playlist
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * The task that expands the playlist
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * This should be 'true' if a cancel operation has been requested. See onStartCommand()
	 */
	private volatile boolean cancelled;
	
	/**
	 * Status of the current task or the most recent one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio344239_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio344239_PlaylistManager");
	}
	
	/**
	 * Gets the Playlist of the most recent successful load or expand operation, or the one set with setCurrentPlaylist().
	 * @return The current Playlist, or null if unset.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the value outlives each service instance for as long as the process lives.
		return currentPlaylist;
	}
	
	/**
	 * Loads a Playlist stored in the application's local storage, blocking if necessary.
	 * @param fileName Name of the local file to get the Playlist from.
	 * @param freshnessMinutes Maximum age of the cache in milliseconds, or 0 for any age.
	 * @return A Playlist object, or null if none was loaded.
	 */
	private Playlist loadPlaylist(String fileName, long freshnessMinutes) {
		Playlist result = null;
		final PlaylistStatus errorStatus;
		// Stored in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while readFile runs.
		loadTask = new Playlist.PlaylistLoader();
		if(loadTask != null) try {
			// Taken before reading, so the time spent reading does not add to the computed cache
			// age.
			final long now = System.currentTimeMillis();
			loadTask.readFile(this, fileName);
			// On cancel or interrupt the result stays null and the status is left as the caller
			// set it, LOADING on the LOAD path.
			if(!loadTask.isCancelled() && !loadTask.isInterrupted()) {
				final long cacheAge = now - loadTask.timestamp;
				// The limit is compared directly with the millisecond age: now 10_000_000 and
				// timestamp 9_000_000 give an age of 1_000_000, fresh under the one-day default of
				// 86_400_000 but stale under 500_000; 0 accepts any age, and a negative age
				// (timestamp ahead of now) counts as stale.
				if(freshnessMinutes > 0 && (cacheAge < 0 || cacheAge > freshnessMinutes)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loadTask.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
			setStatus(errorStatus);
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(errorStatus);
		}
		// Null covers stale, missing, failed and cancelled reads alike; callers tell them apart by
		// the status.
		return result;
	}
	
	/**
	 * Gets the status of the most recent operation.
	 * @param ctx Context to use to get preferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the persisted value, so this reflects the last setStatus call even from another
		// component or after the service has stopped; UNKNOWN if nothing was ever written, and
		// valueOf throws if the stored string names no constant.
		SharedPreferences prefs = ctx.getSharedPreferences("com.dordevo.urdutafsir.Audio344239.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist play) {
		// Seeds the playlist that the EXPAND and SAVE actions read.
		currentPlaylist = play;
	}

	/**
	 * Saves a Playlist to the application's local storage.
	 * @param playlist The Playlist object to be saved.
	 * @param fileName Name of the local file to save the Playlist into.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;
		// A null playlist or a null or empty name reports ERROR_SAVING without touching any file.
		if(playlist == null || fileName == null || "".equals(fileName)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loadTask with a loader wrapping the playlist, so a cancel now targets this
			// write.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if(loadTask != null) try {
				loadTask.writeFile(this, fileName);
			} catch (IOException e) { 
				e.printStackTrace();
				error = true;
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The file name in the error broadcast may be null here.
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			Intent bCast = new Intent();
			bCast.setAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bCast.addCategory(Intent.CATEGORY_DEFAULT);
			bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(bCast);
		}
	}
	
	private void setStatus(PlaylistStatus stat) {
		status  = stat;
		// commit writes synchronously, so the status is stored before any broadcast that follows,
		// and receivers calling getStatus see it.
		SharedPreferences prefs = this.getSharedPreferences("com.dordevo.urdutafsir.Audio344239.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent bCast = new Intent();
		bCast.setAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.ERROR");
		bCast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field's current value, so setStatus has to run before this call to
		// report the right outcome.
		bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bCast);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// Like the other two helpers, this reads the persisted status, not the live field.
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a read or write in
		// progress is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loadTask != null && (loadTask.isReading() || loadTask.isWriting())) {
				loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			//Do nothing
		} else {
			final String action = intent.getAction();
			if("com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the file name is checked, so every later outcome overwrites it.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age defaults to one day.
				final long cacheAgeMillis = intent.getLongExtra(
						"com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileName, cacheAgeMillis);
					// Cancellation is checked after loadPlaylist returns and wins over a loaded
					// result, which is then discarded without changing currentPlaylist.
					if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent bCast = new Intent();
							bCast.setAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a load that returned a playlist and
							// was not cancelled.
							currentPlaylist = loadedPlaylist;
							bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bCast);
						}
					} else {
						Intent bCast = new Intent();
						bCast.setAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bCast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader was interrupted without being cancelled.
						bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS", status.name());
						bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(bCast);
					}
				}
			} else if("com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion works from the current playlist; with none set it ends in
				// ERROR_EXPANDING further down.
				final Playlist unexpandedPlaylist = Audio344239_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if(unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// A missing extra leaves 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int folderResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFileName = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME");
					// Needs the flag and a name other than ""; a null name passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFileName)) && 
							(intent.getBooleanExtra("com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before any work starts returns early without building
					// the expander.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if(unexpandedPlaylist != null) {
						final Resources res = getResources();
						if(res != null) {
							// Assigned to the field so onStartCommand and onDestroy can cancel it
							// mid-expansion; the other metadata is copied on before expand runs.
							expandTask = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if(expandTask != null) {
								//Get some data out of the resource
								String[] files = res.getStringArray(folderResId);
								String[] trackTitles = res.getStringArray(trackTitlesResId);
								String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandTask.author = unexpandedPlaylist.author;
								expandTask.language = unexpandedPlaylist.language;
								expandTask.description = unexpandedPlaylist.description;
								expandTask.copyright = unexpandedPlaylist.copyright;
								result = expandTask.expand(files, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// Cancellation checked after expansion overrides any result that was built.
					if(expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(result != null) {
							Intent bCast = new Intent();
							bCast.setAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one before receivers
							// are told.
							currentPlaylist = result;
							bCast.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(bCast);
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(result, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if("com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist, which may be null, in which case savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio344239_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME"));
			} else if("com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.CANCEL".equals(action)) {
				//This is handled by onStartCommand()
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel reaches the live tasks while an
		// earlier intent is still being handled; the flag is not cleared anywhere here, so any
		// later LOAD or EXPAND handled by this same instance is reported as cancelled.
		if(intent != null && "com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, reaching onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
