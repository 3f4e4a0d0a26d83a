/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService and keeps
 * per-track cache state in sync through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays and bundled assets, or loaded and expanded by
 * Audio344264_PlaylistManager, whose broadcasts deliver the finished list back here. Taps and
 * context-menu choices become intents to the playback service, and that service's broadcasts
 * update the seek bar, title text and play/pause buttons, but only while it holds a playlist with
 * the same source as the one shown. Both services connect asynchronously after onStart, so nearly
 * every path null-checks audioService before use, and onStop undoes the bindings and receiver
 * registrations. Repeat and shuffle modes are persisted in shared preferences and copied onto both
 * the local and the service playlist.
 */
package com.dordevo.urdutafsir;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevo.urdutafsir.Playlist.ShuffleMode;
import com.dordevo.urdutafsir.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-bar click listener plus the adapter's row-click and context-menu
 * callbacks, so this activity handles every user action on the list and the transport buttons
 * itself.
 */
public class Audio344264 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// For managing the activity
	private static AndromoActivity.ThemeHelper sHelper = new AndromoActivity.ThemeHelper();

	private static boolean sFirstRun = true;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog once per id and
	 * onPrepareDialog refills it each time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	// The folder of the bundled tracks under assets
	private static final String ASSET_FOLDER = "Audio344264/playlist_818205_27966_344264";

	// For identifying requested permissions
	private static final int RINGTONE_PERMISSION_CODE = 1;
	/**
	 * These codes are used both as the request code for the storage permission request and, in
	 * requestWriteAndSet and onRequestPermissionsResult, to pick ringtone, notification or alarm
	 * as the sound type.
	 */
	private static final int NOTIFICATION_PERMISSION_CODE = 2;
	private static final int ALARM_PERMISSION_CODE = 3;

	/**
	 * Request code for the system "modify system settings" screen; onActivityResult matches it to
	 * resume a pending set-as-sound action.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// For storing info while waiting for permission to be granted
	private int pendingPermissionCode = -1;
	/**
	 * Row index waiting on a permission; -1 means nothing is pending, and it is cleared together
	 * with pendingPermissionCode on every outcome path.
	 */
	private int pendingPermissionPosition = -1;

	/**
	 * Stays -1 until onCreate asks SourceNames for it; used only to build the fallback "listening
	 * to" share text when no track text is available.
	 */
	int defaultSourceId = -1;

	private StreamMode streamType = StreamMode.STREAM;

	// For showing or hiding the context menu entries
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;

	// For controlling the display of the share and refresh buttons
	private boolean showShareButton = true;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before onCreateOptionsMenu has found the refresh
	 * item; onCreateOptionsMenu then starts the spinner and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track resource arrays contain tracks that the playlist manager must expand; it
	 * decides whether the playlist is loaded, saved and re-expanded through the manager or built
	 * directly from resources.
	 */
	private boolean playlistExpandable;

	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart does not issue a
	 * second bind while the first connection callback is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Null until playerConnection delivers the service and again after onDestroy, which is why
	 * callers check it before every use.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;
	/**
	 * Holds the boolean returned by bindService in onStart, so it is true from the bind request
	 * onward rather than only after the connection arrives.
	 */
	private boolean cacheServiceBound;
	private MetadataTask pendingCacheTask;
	/**
	 * The most recent reconciliation task; each new one overwrites this reference, and onStop
	 * cancels whichever is stored here.
	 */
	private CacheUpdateTask cacheUpdateTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Set when the framework asks to retain a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	private Toast toast = null;

	// For displaying track info when requested
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after the dialog is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stream uri for which remote metadata should not be fetched; isNewHtml compares against it,
	 * and when it matches, the dialog shows basic info instead of starting a RemoteMetadataTask.
	 * It is kept in the saved state bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; onSaveInstanceState stores it, and a non-null value after
	 * recreation marks the start as a configuration change so onPrepareDialog restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask metadataTask;

	// For tinting stuff
	private int toolbarColor;
	/**
	 * Default tints until applyThemeColors derives them from the toolbar theme or from the swatch
	 * text colour.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	private ImageButton playButton;
	private ImageButton pauseButton;

	// For updating the progress bar while playing
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// For making the paused time blink
	private boolean blinkOn = false;
	/**
	 * Each tick flips blinkOn and applies the previous value, so the current-time label alternates
	 * between visible and invisible while paused; callers stop it and force the label visible when
	 * playback resumes, stops or prepares.
	 */
	private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});


	// Display rotation at creation
	private int displayRotation = -1;

	/**
	 * Reset to false in onCreate; when true, the service connection or refreshList starts track 0
	 * and clears it again.
	 */
	private boolean resumePending;

	/**
	 * On connect, reconciles playlists: an empty service receives this screen's list, a service
	 * holding a list with the same source is adopted so index and state match what it plays, and a
	 * service playing some other list is left untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Setup object information
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// Setup object state
			serviceBound = true;
			setupSeekBar();

			// A pause that happened before binding produces no new state broadcast here, so the
			// blink is started from the service's current state.
			if (audioService.getState() == AudioService.State.Paused) {
				if (null != blinker) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null  || servicePlaylist.size() == 0) {
					// Set playlist in service
					audioService.setPlaylist(playlist);
					audioService.playbackMode = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.hasSameSource(servicePlaylist) ) {
					playlist = servicePlaylist;
					audioService.playbackMode = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (resumePending) {
					playTrackAt(0);
					resumePending = false;
				}
			}

			// Indicators are redrawn from the stored preferences once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * On connect, points the cache service at this screen's cache file, hands it to the adapter
	 * for row status display, and starts a CacheUpdateTask to reconcile the cached statuses with
	 * the current playback state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Setup object information
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			// Setup object state
			cacheServiceBound = true;
			audioCacheService.onFileSelected("Audio344264_cache.dat");
			if (null != recyclerView.getAdapter()) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
			}

			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}

	};


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
	 * one, a missing saved playlist triggers expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Whether the service should take the new playlist
				boolean startPlaying = true;
				// Because && binds tighter than ||, this reads "no service, or a service playing a
				// playlist from another source". Example: service bound with no playlist gives
				// startPlaying true; service bound playing a different source gives false.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().hasSameSource(playlist)) {
					startPlaying = false;
				}

				// Get the current repeat and shuffle modes
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();

				// Get the playlist
				Playlist newPlaylist = Audio344264_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// updateServicePlaylist first maps the service's current track into the new
					// list; when startPlaying holds, the service is given the list again directly.
					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is written back through the manager's save
					// action.
					savePlaylist();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playbackMode = 0;
					}

					setupSeekBar();

					// Restarts the paused-time blink if the service is paused on this playlist,
					// because setupSeekBar alone does not start it.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (null != blinker) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was available, so the manager is asked to build one from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Whether the service should take the new playlist
				boolean startPlaying = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().hasSameSource(playlist)) {
					startPlaying = false;
				}

				// Get the current repeat and shuffle modes
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();


				// Get the playlist
				Playlist newPlaylist = Audio344264_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playbackMode = 0;
					}
				}

				// Runs whether or not a playlist came back, so the spinner started by
				// expandPlaylist is stopped on every PLAYLIST_EXPANDED broadcast.
				stopRefreshAnimation();
			}
			else if ("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; valueOf throws IllegalArgumentException for
				// a name that PlaylistStatus does not define.
				String statusAsString = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS");
				if (statusAsString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dordevo.urdutafsir.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Reflects playback service events in the control bar; every broadcast is ignored unless the
	 * service is playing a playlist with this screen's source.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dordevo.urdutafsir.broadcast.STATE_CHANGED".equals(action)) {

				String stateAsString = intent.getStringExtra("com.dordevo.urdutafsir.extra.STATE");
				intent.getIntExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);

				switch (AudioService.State.valueOf(stateAsString)) {

				case Playing:
					setupSeekBar();
					updatePlayPauseButtons(true);

					if (null != blinker && null != currentTimeView) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (null != blinker) {
						blinker.start();
					}
					break;

				case Stopped:
					// onStop sets seekBar to null, so it is looked up again before being reset to
					// the start.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if (null != blinker && null != currentTimeView) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// After a stop the title is blanked, except when it already shows the no_track
					// text.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				// While preparing, the title comes from the service and the pause button is shown,
				// with progress reset to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (null != blinker && null != currentTimeView) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}

				// Rows redraw so their play/pause/status icons follow the new state, and a fresh
				// reconciliation task updates the cache statuses behind them.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.execute();
			}
			else if ("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// Positions are in the same unit as the seek bar maximum, which setupSeekBar
					// sets from the service duration in milliseconds and TimeFormatter formats.
					int progress = intent.getIntExtra("com.dordevo.urdutafsir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));

				}
			}
			else if ("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track; with the service stopped, any other text is
				// replaced by an empty title unless the title currently shows no_track.
				String status = intent.getStringExtra("com.dordevo.urdutafsir.extra.NOW_PLAYING_TEXT");

				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped) {
					if (null != statusText) {
						if (!statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}

				setTrackTitle(status);

			}
			else if ("com.dordevo.urdutafsir.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dordevo.urdutafsir.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE");

				// Show message
				if (null != status) {
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and walks every playlist item: it clears the downloaded flag of
	 * cached items unless downloads are kept and their file still exists, starts queued downloads
	 * when auto-download is on, resets stale PLAYING or STREAMING statuses to STOPPED, and then
	 * marks the service's current item. It returns whether any status changed.
	 */
	final class CacheUpdateTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateUI = false;

			if (playlist != null && audioCacheService != null) {
				boolean keepDownloads = SettingsHelper.isKeepDownloadsEnabled();
				boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();
				// Placeholder used as the current item when the service is playing a playlist with
				// another source.
				AudioItem currentItem = AudioItem.empty();

				if (audioService != null) {
					boolean serviceHasCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());

					if (serviceHasCurrentPlaylist) {
						currentItem = audioService.getCurrentItem();
					}

					int numberOfItems = playlist.size();

					for (int index = 0; index < numberOfItems && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (null != audioItem) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									// The flag is cleared unless downloads are kept and the file
									// is present. Example: keepDownloads false clears it for every
									// downloaded item; keepDownloads true clears it only for items
									// whose cache file is missing. Only the flag changes here; no
									// file is removed.
									boolean deleteIt = true;
									if (keepDownloads) {

										if (null != audioCacheService && null != uri && uri.length() > 0) {
											File file = new File(audioCacheService.getPath(uri));
											deleteIt = !file.exists();
										}
									}

									if (deleteIt) {
										audioCacheService.setDownloaded(uri, false);
										updateUI = true;
									}
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued items start downloading only with auto-download on, and
								// only if they are cacheable and not live streams.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// Only the service's current item keeps its PLAYING or
									// STREAMING status; any other item showing one is reset to
									// STOPPED.
									if (serviceHasCurrentPlaylist && isCurrentItem) {
										// Special case for current item is done below
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										updateUI = true;
									}
								}
							}

							// Maps the service state onto the current item: playing a stream gives
							// STREAMING, playing otherwise gives PLAYING, paused gives PAUSED; any
							// other state leaves the status as it was.
							if (serviceHasCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										updateUI = true;
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										updateUI = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service only the downloaded flags are checked,
					// because no item can be identified as current.
					int numberOfItems = playlist.size();

					for (int index = 0; index < numberOfItems && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (null != audioItem) {
							String uri = audioItem.uri;

							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean deleteIt = true;
									if (keepDownloads) {

										if (null != audioCacheService && null != uri && uri.length() > 0) {
											File file = new File(audioCacheService.getPath(uri));
											deleteIt = !file.exists();
										}
									}

									if (deleteIt) {
										audioCacheService.setDownloaded(uri, false);
										updateUI = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(updateUI);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The adapter redraws only when the task was not cancelled and reported a change.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updateUI = (Boolean) result;

			if (!isCancelled() && updateUI) {
				if (null != recyclerView) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Copies the service position onto the seek bar and time label, then reschedules itself every
	 * 1000 ms for as long as the service reports playing. A position of -1 resets the progress and
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null && seekBar != null) {

				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}

		}
	};

	// Required connector

	@Override
	protected void setContentView() {
		// Layout hosting the ViewStub for the music controls and the recycler list that onCreate
		// looks up.
		this.setContentView(R.layout.audio_main);
	}

	// Required AndromoActivity methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio344264_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the material theme is active.
		return sHelper.isThemeActive(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Activity lifecycle methods

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When returning from the system write-settings screen, the pending set-as-sound action
		// resumes if writing is now allowed; otherwise the pending code and row are discarded.
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionPosition != -1) {
					requestWriteAndSet(pendingPermissionCode, pendingPermissionPosition);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int index;

			switch(view.getId()) {


			case R.id.play:
				if (audioService != null) {
					// The service is handed this playlist before play so that the TRACK_INDEX sent
					// with the intent refers to this list; with no playlist the index falls back
					// to 0.
					audioService.setPlaylist(playlist);
					audioService.playbackMode = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", index);
					intent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;


		    case R.id.prev:
		        // When the service plays this list it moves the track itself; otherwise only the
		        // local selection moves and the rows redraw, without starting playback.
		        if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
		        }
			    else if (playlist != null) {
			    	playlist.previous();

			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
			    }
			    else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		        break;

		    case R.id.next:
		        if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
		        }
			    else if (playlist != null) {
			    	playlist.next(Playlist.AdvanceType.MANUAL);

			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if (adapter != null) {
			    		adapter.notifyDataSetChanged();
			    	}
			    }
			    else {
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		        break;

			// Any mode other than SEQUENTIAL counts as shuffled, so a tap switches to SEQUENTIAL
			// from it.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;


			}
		}
	}

	/**
	 * Each menu item's id is the row index and its group id is the action. Groups 1 to 4 and 6
	 * match those added in onCreateItemContextMenu, and the remaining groups download, play,
	 * pause, stop, rewind or delete the track. Every case that breaks falls through to the return
	 * true after the switch; only unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Setting a sound first needs the system write-settings right; without it the user is
			// sent to grant it, and onActivityResult picks the action up again.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestWriteAndSet(RINGTONE_PERMISSION_CODE, position);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, position);
					}
					return true;
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestWriteAndSet(NOTIFICATION_PERMISSION_CODE, position);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, position);
					}
					return true;
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestWriteAndSet(ALARM_PERMISSION_CODE, position);
					}
					else {
						requestWriteSettingsPermission(ALARM_PERMISSION_CODE, position);
					}
				}
				return true;
			case 4:
				if (showShareMenu) {
					Intent intent = null;

					// Share the track at the selected index
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildListeningText(audioItem);

							// if text is empty, fall back to the default
							if (message.length() == 0) {
								message = getString(R.string.listening_to, SourceNames.getSourceName(this, defaultSourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Share text
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6:
				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// actual metadata fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Downloads the track with the third argument set to true; the AUTOPLAY extra marks
			// the same choice for the intent used when no cache service is bound. The playback
			// service is given this playlist first so it can take it once the download ends.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioService != null) {
							// The player takes this list when the download ends
							audioService.setDownloadPlaylist(playlist);
						}
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent pinIntent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							pinIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
							pinIntent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", true);
							startService(pinIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent pinIntent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							pinIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
							pinIntent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", false);
							startService(pinIntent);
						}
					}
				}
				break;
			// Cancelling a download requires the cache service to be bound; there is no intent
			// fallback here.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
			    getAnalyticsEventName();
			    getActivityTitleForAnalytics();
				break;
			// Pause, stop (17) and rewind (18) act only on the row that is the current track of a
			// service playing this playlist's source, and they turn auto-play off first.
			case 16: {
				Intent serviceIntent;
				boolean sameAsServicePlaylist = false;
				if (audioService != null && playlist != null) {
					sameAsServicePlaylist = playlist.hasSameSource(audioService.getPlaylist());
					if (sameAsServicePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playbackMode = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				}
				return true;
			case 17: {
				Intent serviceIntent;
				boolean sameAsServicePlaylist = false;
				if (audioService != null && playlist != null) {
					sameAsServicePlaylist = playlist.hasSameSource(audioService.getPlaylist());
					if (sameAsServicePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playbackMode = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				}
				return true;
			case 18: {
				boolean updateUI = false;

				if (audioService != null && playlist != null ) {
					boolean sameAsServicePlaylist = playlist.hasSameSource(audioService.getPlaylist());
					if (sameAsServicePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playbackMode = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setIndex(playlist.getItemUri(position), 0);
						}
						updateUI = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setIndex(playlist.getItemUri(position), 0);
						updateUI = true;
					}

		            if (updateUI) {
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (null != adapter) {
		            		adapter.notifyDataSetChanged();
		            		return true;
		            	}
		            }
				}
				}
				break;
			// Deletes the cached copy through the bound cache service, or through a DELETE intent
			// if it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent pinIntent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							pinIntent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
							startService(pinIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}

	    return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
	 * and then either waits for the playlist manager, asks it to load the saved playlist, or
	 * builds the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio344264_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
			// of getting a new one.
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}

		// Setup buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultSourceId == -1) {
			defaultSourceId = SourceNames.getDefaultSourceId(this);
		}

		boolean isConfigurationChange = false;

		// Initialize our instance state
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending track item marks this start as a configuration change, which
			// shortens the playlist load's maximum age below.
			isConfigurationChange = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// For wanting to start the progress spinner when the refresh menu item is ready
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// For enabling the refresh menu item
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// For enabling the playlist manager
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		resumePending = false;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// delivers the result, and an ongoing expansion shows the refresh spinner.
		if (Audio344264_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.hasExpandableTracks(this, R.array.Audio344264_track_types, R.array.Audio344264_track_files);
			}

			if (Audio344264_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		else {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio344264_track_types, R.array.Audio344264_track_files);
			if (playlistExpandable) {
				// Playlist needs to be loaded from the file.
				needRefreshAction = true;
				// Passes a maximum age of 0 ms when a dialog was open or a fetch was pending, and
				// DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
				loadPlaylist(showingTrackInfo || isConfigurationChange ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Create the playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.assetPath = ASSET_FOLDER;
				builder = builder.loadFromResources(this,
					R.array.Audio344264_track_files, R.array.Audio344264_track_titles, R.array.Audio344264_track_descriptions,
					R.array.Audio344264_track_types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
		     displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the tint from the toolbar theme instead of a swatch
		// colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        switch(id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
            })
            .create();
        }

        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog creates it anew and onPrepareDialog starts a fresh fetch.
        case DIALOG_GETTING_TRACK_INFO: {
    		ProgressDialog pd = new ProgressDialog(this);
    		pd.setMessage(getString(R.string.getting_track_info));
    		pd.setIndeterminate(true);
    		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

    			@Override
    			public void onCancel(DialogInterface dialog) {
    				if (null != metadataTask) {
    					metadataTask.cancel(true);
    					metadataTask = null;
    					pendingTrackItem = null;
    					removeDialog(DIALOG_GETTING_TRACK_INFO);
    				}
    			}});
    		return pd;
        }
        }

        return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an always-visible action with its icon; otherwise it is removed from
		// the menu.
		if (showShareButton) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference so later callbacks see it
	 * as unbound.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.share:
			String message = "";
			// Prefers the service's now-playing text whenever it has a current track, appending
			// the uri for Shoutcast items; otherwise the local playlist's current item is
			// described, and an empty result falls back to the default source name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String status = audioService.getNowPlayingText();
				if (null != status && status.length() > 0) {
					if (!status.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, status);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (null != audioItem) {
					boolean isStream = audioItem.isShoutcast();
					if (isStream) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildListeningText(playlist.getCurrentItem());
			}

			// if message is empty, fall back to the default
			if (message.length() == 0) {
				message = getString(R.string.listening_to, SourceNames.getSourceName(this, defaultSourceId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			result = true;
			break;

		// Scroll position and player state are saved before the manager rebuilds the playlist, and
		// the spinner runs until the expanded broadcast arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;


		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.stop:
			if (null != audioService) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;

		// These two cases leave result false, so super.onOptionsItemSelected is also called for
		// them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Persists scroll position, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section is filled from the trackInfo fields and hidden when its
	 * value is empty. For the progress dialog, the metadata fetch matching the pending item's kind
	 * is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleView) {
					titleView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != contentView) {
						contentView.setVisibility(View.GONE);
					}
				}
				else {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != contentView) {
						contentView.setText(trackInfoArtist);
						contentView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != contentView) {
						contentView.setVisibility(View.GONE);
					}
				}
				else {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != contentView) {
						contentView.setText(trackInfoAlbum);
						contentView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != contentView) {
						contentView.setVisibility(View.GONE);
					}
				}
				else {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != contentView) {
						contentView.setText(trackInfoYear);
						contentView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != contentView) {
						contentView.setVisibility(View.GONE);
					}
				}
				else {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != contentView) {
						contentView.setText(trackInfoShoutcast);
						contentView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if (null != contentView) {
						contentView.setVisibility(View.GONE);
					}
				}
				else {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (null != contentView) {
						contentView.setText(trackInfoDescription);
						contentView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out the new
						// description text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							scrollView.post(new Runnable() {
						        @Override
						        public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
						        }
						    });

						}
					}
				}
			}
			break;

		// Live streams fetch remote metadata unless their uri equals lastBadHtml; assets are
		// opened from the asset folder; other items are read as local files. Each listener reports
		// back to this activity.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				boolean isStream = audioItem.type.isLiveStream();

				if (isStream) {
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio344264StreamInfoListener(this, audioItem));
			    		metadataTask = remoteTask;
			    		remoteTask.execute(new String[]{audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else {
		    		pendingTrackItem = audioItem;

					Audio344264TrackTagsListener trackInfoListener = new Audio344264TrackTagsListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
			    		metadataTask = assetTask;
						try {
							String uri = audioItem.uri;
							// Asset uris are relative to the playlist's folder. Example: uri
							// "a.mp3" in ASSET_FOLDER becomes
							// "Audio344264/playlist_818205_27966_344264/a.mp3" for openFd.
							String configFolder = playlist != null ? playlist.assetFolder : ASSET_FOLDER;
							if (configFolder != null && !("".equals(configFolder))) {
								uri = configFolder + "/" +  uri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
				    		metadataTask = null;
				    		pendingTrackItem = null;
							if (null != handler) {
								handler.post(new Audio344264ShowBasicTrackInfo(this, audioItem));
							}
						}
					}
					else {
						LocalMetadataTask localTask = new LocalMetadataTask(trackInfoListener);
			    		metadataTask = localTask;
						localTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				if (null != handler) {
					handler.post(new Audio344264ShowTrackInfoFailure(this));
				}
			}
			break;
		}
	}

	/**
	 * Uses the row stored in pendingPermissionPosition, since the callback carries only the
	 * request code, and clears the pending state whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_PERMISSION_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_PERMISSION_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		pendingPermissionCode = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; a mode other than
	 * ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean shuffleOn = getShuffleMode() != ShuffleMode.SEQUENTIAL;
		int id = shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (null != subMenu) {
				item = subMenu.findItem(id);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}

		RepeatMode repeatMode = getRepeatMode();
		id = R.id.repeat_mode_off;
		switch (repeatMode) {
		case ALL_TRACKS:
			id = R.id.repeat_mode_all;
			break;
		case OFF:
		default:
			break;
		case ONE_TRACK:
			id = R.id.repeat_mode_single;
			break;
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (null != subMenu) {
				item = subMenu.findItem(id);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, returning from another app re-expands an expanded playlist or
	 * reloads a saved one that is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio344264_PlaylistManager.getStatus(this);

			// Load or expand when returned from other apps
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Only marks that an instance is being retained; the object returned comes from the
	 * superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewWidget = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollViewWidget) {
				trackInfoScrollY = scrollViewWidget.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// so if we come back to life via the activity being destroyed, remember
		// the state of the progress dialog
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// so if we come back to life via the activity being destroyed, remember
		// whether the refresh menu item is to be shown
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		// so if we come back to life via the activity being destroyed, remember
		// whether a playlist was available and can be saved and refreshed
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// so if we come back to life via the activity being destroyed, we can restore the status text, if any
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services, registers the three receivers and refreshes the seek
	 * bar; all of these are undone in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getStreamMode(this);

		// Bind to the playing service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.dordevo.urdutafsir.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheServiceBound) {
			// The playback service is bound with BIND_AUTO_CREATE, so binding creates it if it is
			// not running.
			cacheServiceBound = bindService(new Intent("com.dordevo.urdutafsir.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the filters so we only get the messages we are interested in
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordevo.urdutafsir.broadcast.STATE_CHANGED");
			filter.addAction("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED");
			filter.addAction("com.dordevo.urdutafsir.broadcast.TRACK_CHANGED");
			filter.addAction("com.dordevo.urdutafsir.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up the filters so we only get the messages we are interested in
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dordevo.urdutafsir.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up the filters so we only get the messages we are interested in
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dordevo.urdutafsir.Audio344264.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		setupSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is busy saving or expanding, cancels reconciliation,
	 * unbinds both services and unregisters all receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio344264_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views forces fresh lookups, and a null trackTitleView makes the next
		// setupSeekBar rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the controls' background unchanged; the text colour is passed
	 * on to retint the buttons.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor_, int textColor) {
		if (toolbarColor_ != -1) {
			toolbarColor = toolbarColor_;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With -1 the active tint is the foreground colour of the toolbar theme; otherwise it is the
	 * given colour. The inactive tint is derived from it through the theme. Transport buttons and
	 * time labels use the active tint, while shuffle and repeat start inactive until their
	 * indicators are updated.
	 */
	private void applyThemeColors(int textColor) {

		if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
            	// Get the overall tint color to use for the toolbar
            	Context toolbarColorApp = ThemeUtils.getThemedContext(this, toolbarTheme);

            	// Determine the best contrasting color for it
            	activeTint = ThemeUtils.getForegroundColor(toolbarColorApp);
            }
		}
		else {
			activeTint = textColor;
		}

		inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Get the overall tint color to use for the toolbar
            Context toolbarColorApp = ThemeUtils.getThemedContext(this, toolbarTheme);

            inactiveTint = ThemeUtils.getTintColor(toolbarColorApp, activeTint);
        }

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackField = (TextView)findViewById(R.id.track_title);
		if (null != trackField) {
			trackField.setTextColor(activeTint );
		}

		trackField = (TextView) findViewById(R.id.time_current);
		if (trackField != null) {
			trackField.setTextColor(activeTint);
		}

		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		trackField = (TextView) findViewById(R.id.time_total);
		if (trackField != null) {
			trackField.setTextColor(activeTint);
		}
	}

	// Members

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		// Called with fetched metadata or TrackMetadata.empty(); clears the fetch state at once,
		// and the posted block swaps the progress dialog for the info dialog.
		metadataTask = null;
		pendingTrackItem = null;

		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// Example: title "A" and song title "B" give "A", a blank line, then "B";
						// an empty song title leaves just "A".
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
						// Builds Shoutcast lines: online when streamStatus is non-zero, then
						// listener counts, peak, maximum and bitrate, each on its own line.
						shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)  +
							lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)  +
							lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)  +
							lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
				    trackInfoScrollY = 0;


				    showingTrackInfo = true;
		            showDialog(DIALOG_TRACK_INFO);

		            isNewHtml(audioItem.uri);
				}
			});
		}
	}

	//
	// Tend to use a single instance of the toast
	// instead of stacking them up.
	//
	private void showToast(String text) {
		// Reuses one Toast so repeated mode changes replace the shown text instead of queueing new
		// toasts; empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Example: title "T", artist "R" and album "L" give "T (R, L)"; title only gives "T"; a
	 * Shoutcast item appends a space and its uri; with no title the uri is used. The result is
	 * wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String status = audioItem.title;
			if (status != null && status.length() > 0) {

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {

					String fullSection = status  +  " (";
					if (hasArtist) {
						fullSection += artist;
						if (hasAlbum) {
							fullSection += ", " + album;
						}
						if (hasYear) {
							fullSection += ", " + year;
						}
					}
					else if (hasAlbum) {
						fullSection += album;
						if (hasYear) {
							fullSection += ", " + year;
						}
					}
					else if (hasYear) {
						fullSection += year;
					}
					fullSection += ")";

					status = fullSection;
				}

				if (audioItem.isShoutcast()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audioItem.uri;
				}

				message = status;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Preference file shared by the repeat and shuffle settings, separate from the activity
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dordevo.urdutafsir.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for a stored name that RepeatMode does
	 * not define. The playlist and service fallbacks apply only when no preferences object is
	 * available.
	 */
	private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode playlistMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			playlistMode = ShuffleMode.valueOf(modeName);
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * SEQUENTIAL resets the icon and dims it with the inactive tint; SHUFFLE keeps the icon and
	 * uses the active tint.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tint;
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = inactiveTint;
				break;
			case SHUFFLE:
				tint = activeTint;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen, then to the
	 * service's playlist, which is shuffled only when its order differs from the local one. The
	 * mode is then drawn, persisted and announced.
	 */
	private void setPlaylistMode(ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and ONE_TRACK uses the repeat-one icon; the
	 * final colour filter is the inactive tint for OFF and the active tint otherwise.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int tint;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = inactiveTint;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = activeTint;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				tint = activeTint;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and persists
	 * the mode under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int textId = -1;

		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			textId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			textId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			textId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(textId);
	}

	/**
	 * Asks the manager to load the saved playlist file; its result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMilliSecs) {
		Intent intent = new Intent("com.dordevo.urdutafsir.Audio344264.PlaylistManager.action.LOAD", null, this,
				Audio344264_PlaylistManager.class);

		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344264_playlist.json");
		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);

		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dordevo.urdutafsir.Audio344264.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio344264_PlaylistManager.class);

		// The manager receives an empty playlist carrying the asset folder, modes and owner class;
		// it fills it from the resource arrays named below and saves the file after expanding.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.assetPath = ASSET_FOLDER;
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio344264_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio344264_track_files);
		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio344264_track_titles);
		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio344264_track_descriptions);
		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio344264_track_types);
		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344264_playlist.json");
		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshItem();
	}

	/**
	 * The playlist goes through the manager's static holder because the save intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dordevo.urdutafsir.Audio344264.PlaylistManager.action.SAVE", null,
				this, Audio344264_PlaylistManager.class);

		intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344264_playlist.json");
		Audio344264_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service holds another instance from the same source, its current track is
		// located in the new list, first by item and then by uri. Example: service index 3 plays
		// item X, and X sits at index 5 in the new list, so index 5 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.init();

				// A service list from a different source is left alone, and the new playlist is
				// not handed over.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOfItem(audioItem);
							if (currentIndex == -1) {
								// Fall back to comparing by uri
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service state so rows render the right play or pause status.
				newPlaylist.playerState = audioService.getState();
			}

			// Set playlist in service
			audioService.setPlaylist(newPlaylist);
			audioService.playbackMode = 0;
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, attaches the cache, then
	 * scrolls to the row saved by savePlaybackState.
	 */
	private void refreshList() {
		if (null == recyclerView) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio344264));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);

		// Scroll to last known position
		SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending resume plays track 0 only if the service is preparing, or is paused on a
		// playlist from another source.
		if (resumePending && playlist != null && audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean sameAsServicePlaylist = playlist.hasSameSource(servicePlaylist);

			if (audioService.isPreparing() || (audioService.isPaused() && !sameAsServicePlaylist)) {
				playTrackAt(0);
			}

			resumePending = false;
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is) for refreshList, plus the player state
	 * and current index under the activity's own preferences.
	 */
	private void savePlaybackState() {
		if (null != layoutManager) {
			// Save position so we can scroll to it later...
			int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == lastVisible) {
				lastVisible = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (null != prefsEditor) {

					prefsEditor.putInt("listIndex", lastVisible);

					if (playlist != null) {

						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions come from rows without a valid adapter position and are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Each added item uses the row index as its id and the action as its group, which
	 * onContextItemSelected decodes; invalid rows get no menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
	    }

		AudioItem audioItem = playlist.getItem(index);

		if (null != audioItem) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        // The ringtone entry appears only on devices with telephony.
        if (showRingtoneMenu && isPhone()) {
		    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
		if (showNotificationMenu) {
		    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
		    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
		    menu.add(4, index, 0, R.string.audio_context_menu_share);
		}

		// Download, play and cache items, each where it applies to the track
		PlaylistAdapter.addTrackMenuItems(menu, index, playlist, audioService, audioCacheService);
	}

	private void stopRefreshAnimation() {
		if (null != refreshMenuItem) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Shows a spinner in place of the refresh item, or remembers the request until
	 * onCreateOptionsMenu finds the item.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			startProgressWhenReady = false;

		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
	}

	/**
	 * The write-settings right only needs checking from Android M on; earlier versions grant it
	 * with the manifest.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

	        return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Records the pending action, then asks the user to open the system write-settings screen;
	 * declining or cancelling clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int code, final int position) {
		pendingPermissionCode = code;
		pendingPermissionPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	Intent changeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        			changeIntent.setData(Uri.parse("package:com.dordevo.urdutafsir"));
        			startActivityForResult(changeIntent, WRITE_SETTINGS_REQUEST);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                	pendingPermissionCode = -1;
            		pendingPermissionPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
            	pendingPermissionCode = -1;
        		pendingPermissionPosition = -1;
        	}
        });
	}

	/**
	 * With storage permission granted, the sound is set at once and the pending state is cleared.
	 * Otherwise it stays recorded and the method returns early, so onRequestPermissionsResult can
	 * complete the action, after showing a rationale dialog first when the system asks for one.
	 */
	private void requestWriteAndSet(final int code, final int position) {
		pendingPermissionCode = code;
		pendingPermissionPosition = position;

		boolean permissionGranted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));

		if (!permissionGranted) {
			boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (rationale){
                // show rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio344264.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
							pendingPermissionCode = -1;
                    		pendingPermissionPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
                    	pendingPermissionCode = -1;
                		pendingPermissionPosition = -1;
                	}
                });
            } else {
            	ActivityCompat.requestPermissions(Audio344264.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
			return;
        }
		else {
			switch (code) {
			case RINGTONE_PERMISSION_CODE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_CODE:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_CODE:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingPermissionCode = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Refuses when external storage is not mounted, when the item is a live stream, or when a
	 * ringtone is requested on a device without telephony; otherwise SetRingtoneService receives
	 * the item, the asset folder and the sound type.
	 */
	private void setAsSound(int itemIndex, int soundType) {

        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)){
 			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
 				Toast.LENGTH_LONG).show();
        	return;
        }

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show();
				}
				else {
					if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the playlist index first, then reads the item through the adapter; with no item or no
	 * bound service nothing plays. Otherwise the service is given this playlist and a play intent
	 * for that index.
	 */
	private void playTrackAt(int index) {
		Intent serviceIntent;

		if (playlist != null) {
			// Set current index of the list
			playlist.setCurrentIndex(index);
		}

		// Get the audio item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null != adapter ? (AudioItem) adapter.getItem(index) : null;


		if (null != audioItem) {
			// Set the playlist in the service
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playbackMode = 0;
				audioService.setAutoPlay(false);

				// Start playing that item
				String action = audioService.getPlayAction();
				serviceIntent = new Intent(action, null, this, audioService.getClass());
				serviceIntent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Make sure we get track info updates when it starts
				trackTitleView = null;

				// If the binding was lost, the play intent is reused to bind again; otherwise the
				// seek bar is refreshed immediately.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					setupSeekBar();
				}
			}
		}
	}

	/**
	 * Disables the bar unless the service is playing this playlist. Otherwise it sets the maximum
	 * to the track duration, shows position and total time (0:00 for -1), starts the
	 * once-per-second updater while playing, and installs a listener that seeks on user drags.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						String currentTimeText = TimeFormatter.format(progress);
						setCurrentTimeText(currentTimeText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int durationInMilliSeconds = audioService.getDuration();
					String totalTimeText = "0:00";
					if (durationInMilliSeconds != -1) {
						totalTimeText = TimeFormatter.format(durationInMilliSeconds);
					}
					setTotalTimeText(totalTimeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// User drags move the time label at once, but seek the service only while it plays
				// this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

						if (fromUser && audioService != null) {

							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTimeText = TimeFormatter.format(progress);
							setCurrentTimeText(currentTimeText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});


			    updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Records the text in statusText even when no title view exists, so it survives into the saved
	 * state.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows pause only when playing and the service plays this playlist. Example: service playing
	 * another screen's list gives nowPlaying true but shows play.
	 */
	private void updatePlayPauseButtons(boolean nowPlaying) {
		boolean showPauseButton = nowPlaying;
		if (nowPlaying && !isPlayingThisPlaylist()) {
			showPauseButton = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
        	playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
        	pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Matches by source, so a playlist rebuilt from the same source still counts as the one the
	 * service plays.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.hasSameSource(audioService.getPlaylist());
	}

	/**
	 * OK and Cancel share the given click listener, which tells them apart through the which
	 * argument.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener onPositiveButtonClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
        	    .setMessage(text)
        	    .setPositiveButton(android.R.string.ok, onPositiveButtonClickListener)
        	    .setNegativeButton(android.R.string.cancel, onPositiveButtonClickListener)
        	    .setOnCancelListener(onCancelListener)
        	    .create()
        	    .show();
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; true otherwise, which lets a remote
	 * metadata fetch start.
	 */
	private boolean isNewHtml(String metadata) {
		return metadata != null && !metadata.equals(lastBadHtml);
	}

}
