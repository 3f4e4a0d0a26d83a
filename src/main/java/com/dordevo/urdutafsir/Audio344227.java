/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next commands to AudioService as start intents, while a
 * binding to the same service supplies live state. When the resource tracks are expandable, the
 * list comes from Audio344227_PlaylistManager: its LOADED and EXPANDED broadcasts replace the
 * shared playlist field and push it to the service. A bound AudioCacheService records downloads,
 * and CacheSyncTask reconciles its per-track status with the player on a background thread before
 * the rows are redrawn. Services are bound and receivers registered in onStart and released in
 * onStop, so code that uses audioService or cacheService must tolerate null.
 */
package com.dordevo.urdutafsir;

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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click target for the control bar buttons and as the row-click and context-menu
 * listener for PlaylistAdapter. refreshAdapter passes this activity three times when it builds the
 * adapter, so rows call back into onItemClick and onCreateItemContextMenu below.
 */
public class Audio344227 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Receivers
     */

    /** Receives state broadcasts from the {@link AudioService} */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless this screen's playlist has the same source as the list
         * the service is playing, so playback started from another list never moves these
         * controls. STATE_CHANGED updates the title, buttons, seek bar and blink to match the new
         * state, then redraws the rows and starts a new CacheSyncTask so the cache icons follow
         * the player.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action;
            AudioService.State newState;

            action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dordevo.urdutafsir.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;

                stateString = intent.getStringExtra("com.dordevo.urdutafsir.extra.STATE");
                intent.getIntExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that State does not have
                // and NullPointerException when the extra is missing, so the service must always
                // send a valid state name with this action.
                newState = AudioService.State.valueOf(stateString);
                switch (newState) {
                    // A new track is starting. Show its text, switch to the pause button, end any
                    // paused blink and put both the bar and the time label back at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // The title is cleared unless it currently reads the "No Track" string, which
                    // stays visible so the user sees why nothing plays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // If we didn't show "No Track" then clear the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // bindPlayerUi reads duration and position from the service and starts the
                    // one-second progress loop, so no position work is needed here.
                    case Playing:
                        bindPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The current time blinks only while paused. The Preparing, Stopped and
                    // Playing branches each call stopBlinking, which also leaves the label
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the Playlist icon
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Every row is redrawn, not just the old and new current rows, because neither
                    // position is tracked here.
                    adapter.notifyDataSetChanged();
                }

                // A new task is created each time because an AsyncTask instance can run only once.
                // The field keeps only the latest task, and that task is the one onStop cancels.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio344227.this;
                cacheSyncTask.execute();

            } else if ("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, for example after onStop cleared it, position updates are
                // dropped entirely, including the time label.
                if (seekBar != null) {
                    int position;

                    // A missing position extra defaults to 0, which moves the bar and the label
                    // back to the start.
                    position = intent.getIntExtra("com.dordevo.urdutafsir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle;

                newTitle = intent.getStringExtra("com.dordevo.urdutafsir.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "No Track". While the player is stopped, a real
                // title is replaced by an empty string unless "No Track" is on screen now, in
                // which case the new title is shown. This matches the Stopped branch above.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }

                setTrackTitle(newTitle);

            } else if ("com.dordevo.urdutafsir.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dordevo.urdutafsir.broadcast.ERROR".equals(action)) {
                String message;

                // The error text takes the title's place. A missing message leaves the title as it
                // was.
                message = intent.getStringExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dordevo.urdutafsir.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles answers from the playlist manager service. LOADED and EXPANDED adopt
     * Audio344227_PlaylistManager.getCurrentPlaylist() as this screen's list. NOT_LOADED falls
     * back to rebuilding the list from the resource arrays. An ERROR carrying ERROR_EXPANDING
     * removes the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no list yet or plays
                // this screen's list, and false when unbound or playing another list.
                isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(playlist)));
                // The modes come from preferences and overwrite those on the list the manager
                // returned, so the user's last shuffle and repeat choice survives a reload.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio344227_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service and carries over the service's current
                    // track. The field has already been set to newPlaylist, which
                    // syncServicePlaylist's same-instance test depends on.
                    syncServicePlaylist(playlist);

                    // Update the views
                    refreshAdapter();
                    updateModeIndicators();

                    // Ensure we keep up-to-date data on disk
                    savePlaylistFile();

                    // Ensure that the player knows that this is the current playlist
                    if (isPlaying) {
                        // syncServicePlaylist returns early without handing over the list when the
                        // service's list differs in source from the new one. This makes sure a
                        // service that was playing the old list moves on to the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 0;
                    }

                    bindPlayerUi();

                    // bindPlayerUi never starts the blink, so a paused player has to be flagged
                    // again after the list is swapped.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays. The answer arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The list is adopted the same way as for PLAYLIST_LOADED, except that the file is
                // not saved (expandPlaylist already asked the manager to save after expanding) and
                // the player UI is not rebound. The spinner is hidden even when the manager
                // returned no list.
                boolean isPlaying;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio344227_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the views
                    refreshAdapter();
                    updateModeIndicators();

                    // Ensure that the player knows that this is the current playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;

                // Only ERROR_EXPANDING needs UI work, removing the spinner that expandPlaylist
                // showed. valueOf throws for a status name that PlaylistStatus lacks, so the
                // manager must send one of its constants.
                statusString = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and corrects the cache service's per-track
     * records. It clears downloaded flags for files that are gone or may not be kept, starts
     * queued auto-downloads, and moves the PLAYING, STREAMING or PAUSED mark onto the player's
     * current track only. It returns Boolean true when any record changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set by the creator before execute(). doInBackground and onPostExecute read the
         * activity's playlist, services and list view through it.
         */
        Audio344227 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist;
            boolean wantUpdate;

            currentPlaylist = activity.playlist;
            // Stays false when there is no playlist or no bound cache service, so the task then
            // returns false and nothing is redrawn.
            wantUpdate = false;

            // If we have no playlist or cache, no need to run
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepCached;
                boolean autodownload;

                // With keepCached false, every downloaded flag is cleared. With it true, a flag
                // survives only while hasCachedFile finds the file on disk.
                keepCached = SettingsHelper.isKeepDownloadsEnabled();
                autodownload = SettingsHelper.isAutoDownloadEnabled();

                // Only check playing status if we are bound
                if (activity.audioService != null) {
                    AudioItem current;
                    int n;
                    boolean isPlaylistPlaying;

                    // When another list is playing, current is the empty item and
                    // isPlaylistPlaying is false. The STOPPED test below is then true for every
                    // row, so every PLAYING or STREAMING mark in this list is cleared.
                    isPlaylistPlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    if (isPlaylistPlaying) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    n = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) in onStop ends the
                    // walk at the next row instead of finishing the whole list.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename;
                            boolean isCurrentTrack;

                            filename = item.uri;
                            isCurrentTrack = item.matches(current);

                            if (activity.cacheService.contains(filename)) {
                                CacheItem cacheItem;
                                CacheItem.CacheStatus status;

                                // Only items the cache service already knows are corrected. Tracks
                                // it has never seen are skipped except for the current-track
                                // marking further down.
                                cacheItem = activity.cacheService.getItem(filename);

                                // Drop the download if it may not be kept or the file is gone
                                if (cacheItem.downloaded
                                        && !(keepCached && activity.hasCachedFile(filename))) {
                                    // Example: keepCached true with the file present keeps the
                                    // flag. The file missing, or keepCached false, clears the flag
                                    // and sets wantUpdate so the row icon changes.
                                    activity.cacheService.setDownloaded(filename, false);
                                    wantUpdate = true;
                                }

                                // A QUEUED item starts downloading only when auto-download is on,
                                // the item is cacheable and it is not a live stream. The two false
                                // flags match the download-only action in the context menu.
                                status = cacheItem.status;
                                if (autodownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    // Only the playing track of the playing list may keep PLAYING
                                    // or STREAMING. Any other row holding either mark drops back
                                    // to STOPPED.
                                    activity.cacheService.setStatus(filename,
                                            CacheItem.CacheStatus.STOPPED);
                                    wantUpdate = true;
                                }
                            }

                            // The current track then gets its live status from the player. A
                            // player that is neither playing nor paused leaves whatever status the
                            // steps above set.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                // If we are the current playlist and the item is the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    wantUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename,
                                            CacheItem.CacheStatus.PAUSED);
                                    wantUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Simplified version that doesn't need to look for streaming or
                    // playing states, since we can't do that while not bound to
                    // AudioService
                    int n;
                    // Without a player binding, only the downloaded flag can be corrected, using
                    // the same keep-and-exists rule as the bound branch.
                    n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item;
                        String filename;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            filename = item.uri;
                            // The three tests short-circuit in order, so getItem is only called
                            // for a uri the cache contains, and the disk check runs only for a
                            // downloaded item.
                            if (activity.cacheService.contains(filename)
                                    && activity.cacheService.getItem(filename).downloaded
                                    && !(keepCached && activity.hasCachedFile(filename))) {
                                activity.cacheService.setDownloaded(filename, false);
                                wantUpdate = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(wantUpdate);
        }

        @Override
        protected final void onPostExecute(Object o) {
            RecyclerView.Adapter adapter;
            Boolean result;

            result = (Boolean)o;

            // Runs on the main thread. The rows are redrawn only when the task was not cancelled,
            // something changed, and the list view still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Update the Playlist icon
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }


    /**
     * Fields
     */

    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes, so
     * onRequestPermissionsResult can map a result back to the sound type to set.
     */
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * refills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // The folder of the bundled tracks under assets
    private static final String ASSET_FOLDER = "Audio344227/playlist_818205_27966_344227";

    /**
     * Key in the activity's private preferences that holds the playlist's current index, written
     * by savePlaybackState.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    protected RecyclerView recyclerView;

    // Layout manager is required by RecyclerView
    protected LinearLayoutManager layoutManager;

    /**
     * Lower-cased and joined with a fixed suffix by buildEventName.
     */
    private static final String EVENT_ACTION = "Audio";

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private MenuItem refreshMenuItem;

    // Our data
    private Playlist playlist;
    private AudioService audioService;
    /**
     * -1 means not yet set. onCreate fills it from SourceNames, and the share actions use it to
     * name the source when no track text is available.
     */
    int defaultSourceId = -1;
    private StreamMode playerType = StreamMode.STREAM;
    private Toast toast = null;

    // Colors
    private int foregroundColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * foregroundColor and tintColor start with fixed defaults. applyThemeColors replaces them from
     * the toolbar theme and then applies them to the control bar views.
     */
    private int tintColor = 0xDFFFFFFF;

    // State
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested and cleared on unbind, so onStart does not bind a second
     * time while the first connection is still pending.
     */
    private boolean bindingStarted = false;
    private boolean retainingInstance;
    /**
     * Copy of the last text passed to setTrackTitle. It is saved and restored across recreation
     * and compared with the "No Track" string to decide whether to clear the title.
     */
    private String statusText;
    /**
     * When true, the next service connection or refreshAdapter call starts playback from track 0
     * and then clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * True when the resource track types include expandable tracks. The list then comes from the
     * playlist manager, a refresh action is offered, and the list is saved on stop and reloaded on
     * restart.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner should appear once onCreateOptionsMenu has created
     * refreshMenuItem. Set when a spinner is requested before the menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    private static boolean enabled = true;

    // Pending permission request
    private int pendingPermissionRequest = -1;
    /**
     * Menu group and row of a sound-setting request waiting on the permission dialogs or the
     * write-settings screen. -1 in either field means nothing is pending.
     */
    private int pendingPermissionPosition = -1;

    // Track info
    boolean showingTrackInfo;
    /**
     * Static and shared by all instances. It is used only in isParentReachable, to test for the
     * material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * The info dialog's text is kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read back on save and
     * reapplied after the dialog is laid out again.
     */
    int trackInfoScrollY;
    /**
     * The metadata task now running. Cancelling the wait dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable so the fetch can start again
     * after recreation, and cleared once info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * A uri compared in hasChangedBadHtml. A live stream whose uri equals it gets basic info
     * without a remote fetch. Volatile, so a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;

    private int displayRotation = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Async tasks
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the sound and share entries of the row context menu. Each is checked when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar share action is pinned with an icon or removed from the options
     * menu.
     */
    private boolean shareVisible = true;

    /**
     * The visibility the next blink tick applies to the current-time label. It flips on every
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and can touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Null until cacheConnection connects. Several actions fall back to starting AudioCacheService
     * with an intent when it is missing.
     */
    private AudioCacheService cacheService;
    /**
     * Takes bindService's return value in onStart, so it is true from the moment the bind is
     * requested, before onServiceConnected has set cacheService.
     */
    private boolean cacheBound;
    private MetadataTask pendingCacheTask;


    /**
     * Implemented abstract methods
     */

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only while the material theme is active.
        return themeHelper.isThemeActive(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint() {}
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Service connections
     */

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once AudioService binds. It restores the controls and then
        // reconciles the playlists. If the service plays the same source, this screen switches to
        // the service's instance so both share one current index. If the service has no list or an
        // empty one, it receives this screen's list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();

            serviceBound = true;

            // Restore the UI
            bindPlayerUi();

            // Paused playback is shown by the blinking time, as in the receiver's Paused branch.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // If there is a new playlist waiting to be played, do so
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                // A service list of size 0 is treated like no list and gets replaced by this
                // screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the index it advances as tracks change
                    // is the same one the rows read.
                    if (playlist.hasSameSource(servicePlaylist)) {
                        // Our playlist is the same as the one being played, so
                        // use the service's instance
                        playlist = servicePlaylist;
                        audioService.playbackMode = 0;
                        audioService.setAutoPlay(false);

                        // Update the Adapter to use the new playlist
                        PlaylistAdapter adapter;

                        // The adapter is switched to the same instance, so row highlights follow
                        // the service.
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist, ensure that it gets ours
                    audioService.setPlaylist(playlist);
                    audioService.playbackMode = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service existed starts playback at the first
                // track now that the service can take the command.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Restore UI indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects this screen's cache data file, gives the service to the adapter if one exists,
        // and runs a CacheSyncTask so row statuses are corrected as soon as the cache is
        // available.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;

            cacheService.onFileSelected("Audio344227_cache.dat");
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio344227.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. Starting with blinkOn
     * false, the first tick hides the label and the second shows it. startBlinking and
     * stopBlinking control the runs through ProgressBlinker.
     */
    private ProgressBlinker blinkRunnable = new ProgressBlinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for its position and reposts itself after 1000 ms only while the service
     * reports playing. A pause or stop therefore ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // -1 means the service has no position. The label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Standard activity methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires the buttons and list, and restores dialog and menu state
        // from the bundle, then decides how to get the playlist. With expandable tracks and no
        // load running, it asks the manager to load the saved file. With plain tracks, it builds
        // the list from the resource arrays at once. While a load is already running, only the
        // flags are set and a broadcast delivers the list later.
        ViewStub stub;
        // A local that shadows the field. It also becomes true when a track-info fetch was
        // pending, and it only affects the max age chosen below.
        boolean showingTrackInfo;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio344227_activity_title);

        // The control bar is inflated from a stub. setInflatedId(NO_ID) leaves the inflated view
        // with the id from its own layout instead of assigning a new one.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while not yet cached. updatePlayPauseButtons uses the same
        // lazy lookup, so either method may run first.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change its own size, so it
        // can skip a full relayout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (defaultSourceId == -1) {
            defaultSourceId = SourceNames.getDefaultSourceId(this);
        }

        if (savedInstanceState != null) {
            // The dialog fields are restored here so the framework's re-prepare of the info dialog
            // after rotation can refill it from them.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // These keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was interrupted. When the wait dialog is prepared
            // again, onPrepareDialog starts the fetch for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is shown at once, before the service sends its own.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restored flags decide whether the refresh item appears and whether its spinner
            // shows once the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        pendingRefresh = false;

        // Ensure our playlist is correct
        if (!Audio344227_PlaylistManager.isLoading(this)) {
            // Expandable tracks make the list depend on the manager service. Plain tracks are
            // built synchronously in the else branch.
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio344227_track_types,
                    R.array.Audio344227_track_files);
            if (playlistExpandable) {
                long maxAge;

                // Maximum age is 24 hours, unless track info is being shown
                needRefreshAction = true;
                maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver rebuild the list from resources. A max age of 0 is passed
                // whenever track info is showing or was being fetched.
                startPlaylistLoad(maxAge);
            } else {
                Playlist.Builder builder;

                // The playlist is not expandable, so build it from the resources now
                builder = new Playlist.Builder(this);
                builder.assetPath = ASSET_FOLDER;
                builder = builder.loadFromResources(this, R.array.Audio344227_track_files, R.array.Audio344227_track_titles,
                        R.array.Audio344227_track_descriptions, R.array.Audio344227_track_types);
                // Shuffle and repeat come from preferences, so a list rebuilt on every creation
                // keeps the user's choice.
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter, attaches the cache service if bound, and scrolls back to
                // the row saved by savePlaybackState.
                refreshAdapter();
            }
        } else {
            // These are computed only on a fresh start. After recreation the bundle has already
            // restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio344227_track_types,
                        R.array.Audio344227_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expansion runs, the spinner is shown, or flagged to show once the options menu
            // exists.
            if (Audio344227_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Force the volume controls to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show ads
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current display rotation
        Display display;

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // applyThemeColors treats 0xFFFFFFFF as no override, so the colors here come from the
        // toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once. Their content is filled each time they are shown, in
        // onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                AlertDialog.Builder builder;

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag on OK or cancel stops onPrepareDialog from refilling
                        // the view and stops the dialog from being saved as visible.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog;

                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the task and forgets the item, so a later
                // state save does not carry the fetch into a new instance.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog for
                            // this id builds a new one through onCreateDialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the toolbar menu, then pins or removes share and keeps or removes refresh.
        // refreshMenuItem is cached so updateRefreshMenu can put a spinner on it later, and it
        // stays null when refresh is removed.
        final MenuInflater inflater;

        // Create the menu
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show refresh if we are able to do so, and save a reference to it for later
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now that the item is available.
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are loaded again into the same content layout when the base class reports a delayed
        // ad load.
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and drops the service reference. The binding and receivers
        // were already released in onStop.
        super.onDestroy();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Find which menu item has been selected
        handled = false;
        // Menu items not handled here fall through to the base class's onOptionsItemSelected.
        switch (item.getItemId())
        {
            case R.id.stop:
                // Tell the player to stop
                if (audioService != null) {
                    // Commands go to the service as start intents built from the service's own
                    // action strings and class, not as direct method calls.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position and current track are saved before the list is rebuilt, so
                // refreshAdapter can scroll back to the same row afterwards.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                String messageText;

                // Look first for a currently-playing track, then the current playlist track
                messageText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle;

                    // A now-playing text equal to the "No Track" string counts as no text.
                    currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, currentTitle);
                    }

                    // Add the URL, if it's a shoutcast stream
                    AudioItem currentItem;

                    currentItem = audioService.getCurrentItem();
                    // For a shoutcast item the stream uri is appended after a space, or alone when
                    // no title text was built.
                    if (currentItem != null && currentItem.isShoutcast()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service holding a current track, the playlist's selected item is
                    // described through describeItem.
                    messageText = describeItem(playlist.getCurrentItem());
                }

                // If we got no usable text, fall back to the source name
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            SourceNames.getSourceName(this, defaultSourceId));
                }

                // Get an Intent with text to share and send it
                Intent shareIntent;

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Chosen from the menu, the mode changes without a toast, unlike the indicator
                // button, which passes a message.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows a message. It never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Pass on up the chain
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio344227_activity_title);
    }

    /**
     * Analytics methods
     */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event": EVENT_ACTION "Audio" is lower-cased to "audio" and joined to
     * "event" with an underscore.
     */
    private static String buildEventName() {
        // Concatenate the action and the type to make one event name
        return EVENT_ACTION.toLowerCase() + "_" + "event";
    }

    @Override
    protected void onPause() {
        // Saving on every pause puts the list position and current track on disk before the
        // activity leaves the foreground.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog each time it is shown. Each optional section shows its heading,
        // divider line and text only when its text is non-empty, and hides all three otherwise.
        // For the wait dialog it starts the matching metadata task: a remote fetch for live
        // streams, an asset read for bundled files, or a local read for the rest.
        View layout;

        super.onPrepareDialog(id, dialog);

        // Make sure the track info is laid out correctly based on what we have
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled once the dialog has been closed or while its view has not been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;

                layout = trackInfoView;

                // Title
                text = (TextView)layout.findViewById(R.id.title_text);
                if (text != null) {
                    String title;

                    title = trackInfoTitle;
                    // A null or empty title shows the placeholder string instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                // Artist
                View header;
                View line;

                // showTrackInfo always stores empty artist, album and year, so after a fetch these
                // three sections stay hidden.
                header = layout.findViewById(R.id.artist_heading);
                line = layout.findViewById(R.id.artist_line);
                text = (TextView)layout.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                header = layout.findViewById(R.id.album_heading);
                line = layout.findViewById(R.id.album_line);
                text = (TextView)layout.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                header = layout.findViewById(R.id.year_heading);
                line = layout.findViewById(R.id.year_line);
                text = (TextView)layout.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                header = layout.findViewById(R.id.shoutcast_heading);
                line = layout.findViewById(R.id.shoutcast_line);
                text = (TextView)layout.findViewById(R.id.shoutcast_text);
                // The shoutcast text is non-empty only when showTrackInfo received metadata, so
                // this section appears only for streams that answered.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description text
                header = layout.findViewById(R.id.description_heading);
                line = layout.findViewById(R.id.description_line);
                text = (TextView)layout.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Make sure that we scroll to the proper position if we have been restored
                        ScrollView sv;

                        // The scroll is posted so it runs after the dialog has been laid out and
                        // its content has a height to scroll through.
                        sv = (ScrollView)layout.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;

                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item;

            // Set by the track-info menu entry or restored from the bundle after recreation.
            item = pendingItem;
            if (item != null) {
                // Live streams get a remote fetch unless their uri equals lastBadHtml. In that
                // case basic info is shown right away with empty metadata.
                if (item.type.isLiveStream()) {
                    // Start a new task to retrieve the stream metadata, unless the stream is known bad
                    if (hasChangedBadHtml(item.uri)) {
                        Audio344227StreamInfoListener listener;
                        RemoteMetadataTask task;

                        pendingItem = item;
                        listener = new Audio344227StreamInfoListener(this, item);
                        task = new RemoteMetadataTask(listener);
                        infoLoadTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    // TrackMetadata.empty() makes showTrackInfo show only the item title and
                    // description, with no stream section.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                Audio344227TrackTagsListener listener;

                pendingItem = item;
                listener = new Audio344227TrackTagsListener(this, item);
                // Bundled files are read through an asset file descriptor, since they are not
                // ordinary files with a path.
                if (item.isAsset()) {
                    AssetMetadataTask task;

                    task = new AssetMetadataTask(listener);
                    infoLoadTask = task;

                    // Open the requested asset from the playlist's asset folder
                    try {
                        String filename;
                        String folder;

                        filename = item.uri;
                        // Path example: folder "a/b" and uri "x.mp3" open "a/b/x.mp3". A null or
                        // empty folder opens the uri as given. Without a playlist the fixed asset
                        // folder is used.
                        folder = playlist != null ? playlist.assetFolder : ASSET_FOLDER;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        return;
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the task is dropped and basic info is
                        // shown through a runnable posted to the main handler.
                        ioe.printStackTrace();
                        infoLoadTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio344227ShowBasicTrackInfo(this, item));
                        }
                        return;
                    }
                }

                // Any other item is read by LocalMetadataTask from its uri, and the listener
                // passes the result back to this activity.
                LocalMetadataTask task;

                task = new LocalMetadataTask(listener);
                infoLoadTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // With no pending item, for example after a cancel cleared it, the failure runnable is
            // posted instead.
            if (mainHandler != null) {
                mainHandler.post(new Audio344227ShowTrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem item;
        SubMenu subMenu;
        Playlist.ShuffleMode playlistMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;

                playlistMode = getShuffleMode();
                id = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode playlistMode1;
                int id;

                playlistMode1 = getRepeatMode();

                id = R.id.repeat_mode_off;
                switch (playlistMode1) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request codes are the context menu group ids, so each one maps back to a sound type.
        // The pending position tells which row to use. An empty result array, which Android
        // delivers when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                // External storage
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                // External storage
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                // External storage
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, so a later grant cannot act on an
        // old row.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        // When the activity returns from the background, an expandable list is brought up to date.
        // A list the manager holds as EXPANDED is expanded again, and a SAVED one is reloaded with
        // a one-day max age.
        PlaylistStatus playlistStatus;

        super.onRestart();

        // Ensure our playlist is up to date if possible
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            playlistStatus = Audio344227_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back. The scroll offset is taken from the live dialog
        // view first, so the description keeps its position across rotation.
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending. A missing key means nothing is resumed.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Handles the control bar. Play hands the service this list and asks it to play the selected
     * index, or 0 without a playlist. Previous and next go through the service only when it plays
     * this list; otherwise they just move this list's selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        // If we get a null view, ignore the click
        if (v == null) {
            return ;
        }

        // Respond to clicks on the actions
        switch (v.getId()) {
            case R.id.play: {
                // Tell the player to play
                if (audioService != null) {
                    Intent intent;

                    // The service gets this list first, so the index in the intent refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playbackMode = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int track;
                    if (playlist != null) {
                        // getCurrentIndex may return -1 when nothing is selected, and that value
                        // is sent unchanged.
                        track = playlist.getCurrentIndex();
                    } else {
                        track = 0;
                    }

                    intent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", track);
                    intent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause: {
                // Tell the player to pause
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            break;

            case R.id.stop: {
                // Tell the player to stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            break;

            case R.id.prev: {
                // A true isPlaylistPlaying also guarantees audioService is non-null in this
                // branch.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Moves only the local selection. Nothing plays until the user presses
                        // play or taps a row.
                        playlist.previous();

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case R.id.next: {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // The shuffle indicator is a toggle: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL, with a toast naming the result.
            case R.id.indicator_shuffle:
                // Shuffle indicator click (toggle)
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode;

                // Cycle to the next repeat mode
                repeatMode = getRepeatMode();

                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast for the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context item carries the row position as its item id and the action as its group
        // id. Sound and share entries are added that way in onCreateItemContextMenu, and groups 11
        // to 19 are handled below.
        int position;

        // Determine the current position
        position = item.getItemId();
        // An item id of -1 is passed to the base class without being handled here.
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog, so onPrepareDialog knows which
                            // track to fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Changing system sounds needs the write-settings grant first. Without it,
                        // the user is sent to the settings screen, and onActivityResult continues
                        // with the storage permission step.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE: {
                    if (!shareAllowed) {
                        break;
                    }

                    Intent intent;

                    // The intent stays null after any failure, so only the error toast appears.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String messageText;

                            messageText = describeItem(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        SourceNames.getSourceName(this, defaultSourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }

                // Download and play: the service is given this list as its download playlist, then
                // the cache service downloads with autoplay. When the cache service is not bound,
                // the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                case 11: {
                    // Download the track and play it
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded. Other
                        // rows do nothing and record no event.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioService != null) {
                                // The player takes this list when the download ends
                                audioService.setDownloadPlaylist(playlist);
                            }
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent;

                                intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // The same checks as download-and-play, but autoplay is off and the player's
                // download playlist is left alone.
                case 12: {
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent;

                                intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service. Without one, nothing happens and the
                // item is still reported as handled.
                case 13: {
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups play the chosen row, handing the service this list.
                case 14:
                case 15:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service plays. Any other row is ignored.
                case 16: {
                    // Pause the track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playbackMode = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }

                case 17: {
                    // Stop the track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playbackMode = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }

                // Restart: when the row is the playing track, the player seeks to 0 and the row's
                // cache index is set to 0. For any other row, only the cache index is reset, which
                // needs the cache service. The rows are redrawn only when one of these happened.
                case 18: {
                    boolean wantUpdate;

                    wantUpdate = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playbackMode = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setIndex(playlist.getItemUri(position), 0);
                            }
                            wantUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setIndex(playlist.getItemUri(position), 0);
                            wantUpdate = true;
                        }

                        if (wantUpdate) {
                            RecyclerView.Adapter adapter;

                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the track's cached data directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    // Delete cached data for the track
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent;

                                intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the base class, as does a -1 item id.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A tap plays the tapped row. Negative positions, such as RecyclerView's NO_POSITION of -1,
     * are ignored.
     */
    @Override
    public final void onItemClick(final int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }

        playTrackAt(adapterPosition);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, so
     * onContextItemSelected can find the track. Nothing is added for an index outside the
     * playlist, and track info is offered only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        final AudioItem item;

        // Set the header of the menu to the title associated with the item
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service. hasPhoneService treats a missing
            // telephony service as having it.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, adapterPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, adapterPosition,0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, adapterPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }

            // Download, play and cache items, each where it applies to the track
            PlaylistAdapter.addTrackMenuItems(menu, adapterPosition, playlist, audioService, cacheService);
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen opened in
     * requestWriteSettingsPermission. If the grant now holds, the saved request continues to the
     * storage permission step; otherwise the pending request is dropped. The base class sees every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services and registers the three receivers each time the activity becomes
     * visible. onStop undoes all of it, so broadcasts only change this screen while it is visible.
     * It ends by restoring the controls from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Make sure we are using the correct type of player
        playerType = PodcastPreferences.getStreamMode(this);
        // bindingStarted prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindingStarted) {
            Intent intent;

            // Try and bind to the player service
            bindingStarted = true;
            intent = new Intent("com.dordevo.urdutafsir.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent("com.dordevo.urdutafsir.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dordevo.urdutafsir.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dordevo.urdutafsir.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter(
                    "com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dordevo.urdutafsir.Audio344227.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Restore the UI
        bindPlayerUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * both services and unregisters the receivers, so no callback updates this screen while it is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio344227_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped. setTrackTitle and bindPlayerUi look them up again on the
        // next start.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner is not restored after the screen comes
        // back.
        hideRefreshSpinner();
    }

    /**
     * Builds share text. The title is followed by "(artist, album, year)" using only the non-empty
     * parts, a shoutcast item adds its uri, and an item without a title uses its uri. The result
     * is wrapped in the "listening to" string. Example: title T, artist A, no album, year Y gives
     * "T (A, Y)".
     */
    private String describeItem(AudioItem audioItem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String artist;
        String album;
        String year;
        String baseTitle;
        String fullTitle;

        baseTitle = "";
        if (audioItem != null) {
            baseTitle = audioItem.title;
            if (baseTitle != null && baseTitle.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    baseTitle += " (";
                    if (hasArtist) {
                        baseTitle += artist;
                        if (hasAlbum) {
                            baseTitle += ", " + album;
                        }
                        if (hasYear) {
                            baseTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            baseTitle += album;
                            if (hasYear) {
                                baseTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                baseTitle += year;
                            }
                        }
                    }
                    baseTitle += ")";
                }

                if (audioItem.isShoutcast()) {
                    if (baseTitle.length() > 0) {
                        baseTitle += " ";
                    }
                    baseTitle += audioItem.uri;
                }
            } else {
                // Without a title, the uri stands in, or an empty string when the uri is also
                // missing.
                baseTitle = audioItem.uri;
                if (baseTitle == null || baseTitle.length() <= 0) {
                    baseTitle = "";
                } else {
                    baseTitle = audioItem.uri;
                }
            }
        }
        fullTitle = getString(R.string.listening_to, baseTitle);

        return fullTitle;
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestRingtonePermission(int requestCode, int position)
    {
        // The request is stored first because its answer arrives later, in
        // onRequestPermissionsResult or in a dialog listener. With storage permission already
        // granted, the sound is set at once and the pending values are cleared.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the need. OK makes the
            // system request with the stored code; Cancel, any other button, or dismissing the
            // dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio344227.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
                return;
            }
            // The request code is the menu group, which onRequestPermissionsResult maps back to a
            // sound type.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Returns the user-facing name of a sound type for messages. Any type other than the three
     * RingtoneManager types throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        String typeString;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult resumes the stored request if the grant was given. Cancel,
     * any other button, or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dordevo.urdutafsir"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Sends the chosen row to SetRingtoneService with the item, the playlist's asset folder and
     * the sound type. The checks run in order: external storage mounted, a playlist present, a
     * valid row, not a live stream, and, for the ringtone type only, phone service. Each failed
     * check shows its own toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        Intent intent;
        AudioItem selectedItem;
        String status;

        // If we have no external storage, we can't do this, so tell the user
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                String errorMessage;

                errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            selectedItem = null;
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }

            if (selectedItem != null) {
                // Live streams can't be used as a ringtone
                if (selectedItem.type.isLiveStream()) {
                    String message;

                    message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Tell the Service to do the actual work
                if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // Notification and alarm sounds skip the phone check; only TYPE_RINGTONE needs
                    // it. The result comes back as a SetRingtoneService broadcast.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_FOLDER",
                            playlist.assetFolder);
                    intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    status = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                }
            } else {
                status = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, status, Toast.LENGTH_LONG).show();
            }
        } else {
            status = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A value of 0xFFFFFFFF means no override. The foreground then comes from the toolbar theme
     * when one is set, and otherwise the current foregroundColor stays. The tint is derived from
     * that foreground through the same theme, or equals it when there is no theme.
     */
    private void applyThemeColors(int overrideToolbarIconColor)
    {
        if (overrideToolbarIconColor != 0xFFFFFFFF) {
            // Preset, probably explicitly set
            foregroundColor = overrideToolbarIconColor;
        } else {
            final int theme;

            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        }

        tintColor = foregroundColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, theme), foregroundColor);
        }

        ImageView imageView;

        // The transport buttons, title and both times use foregroundColor. The shuffle and repeat
        // indicators start with tintColor, and updateShuffleIndicator and updateRepeatIndicator
        // switch them per mode later.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView;
        titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(foregroundColor);
        }
        TextView timeView;
        timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(foregroundColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(foregroundColor);
        }
    }

    /**
     * A previousToolbarColor of 0xFFFFFFFF leaves the control bar background unchanged; any other
     * color is copied onto it. The icon colors are then reapplied with the given override.
     */
    @Override
    protected void onToolbarSwatchReady(int previousToolbarColor, int overrideToolbarIconColor)
    {
        // Use the toolbar color for the music control bar
        if (previousToolbarColor != 0xFFFFFFFF) {
            LinearLayout layout;

            toolbarColor = previousToolbarColor;

            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(overrideToolbarIconColor);
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so it is reported as
     * held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. A device without a phone radio reports NONE and gets false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null url that differs from lastBadHtml, which allows a remote fetch. A null
     * url gives false.
     */
    private boolean hasChangedBadHtml(String url) {
        boolean valid;

        valid = (url != null && !url.equals(lastBadHtml));

        return valid;
    }

    // True if the downloaded file for the given uri exists on disk
    private boolean hasCachedFile(String uri) {
        // The tests short-circuit, so without a cache service, or with a null or empty uri, the
        // result is false without touching the file system.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON file. maxAge is in milliseconds, a day or 0
     * from the callers here. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent;

        intent = new Intent("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.LOAD", null,
                this, Audio344227_PlaylistManager.class);

        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344227_playlist.json");

        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * One Toast is reused, so quick mode changes replace the shown message instead of queueing
     * several. Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the fetch state, then posts the UI work to the main handler so it runs on the main
     * thread whatever thread calls it. The posted code removes the wait dialog, builds the title
     * and stream summary, stores all texts in the track-info fields and shows the info dialog,
     * which onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoLoadTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String artist;
                    String album;
                    String year;
                    String shoutcast;
                    String description;

                    title = item.title;
                    // With metadata, the stream section lists online or offline status, current
                    // and unique listeners, peak, maximum and bitrate, each on its own line except
                    // the last.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline;

                        newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "A" with song title "B" gives "A", two line
                            // separators, then "B". An empty song title leaves just the item
                            // title.
                            title = item.title + newline + newline + metadata.getSongTitle();
                        }

                        // Shoutcast info
                        if (metadata.streamStatus != 0) {
                            // A non-zero streamStatus reads as online, and 0 as offline.
                            shoutcast = getString(R.string.metadata_status_online) + newline;
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline) + newline;
                        }
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Always display the item title, even if we got no metadata
                        title = item.title;

                        shoutcast = "";
                    }

                    // Things that must come from the Item
                    artist = "";
                    album = "";
                    year = "";
                    description = item.description;

                    // Store the text
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in tintColor. SHUFFLE keeps the current drawable and
     * switches to foregroundColor, so the color alone marks the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button;
        int color;

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = foregroundColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and, separately, to the service's list, then updates the
     * indicator and saves the mode under PLAYLIST_MODE for getShuffleMode. Shuffling this list
     * comes first, so the service's list is shuffled only when hasSameOrder reports it differs, or
     * when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the single-repeat icon and
     * ALL_TRACKS the plain icon, both ending in foregroundColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view;
        int color;

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = foregroundColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = foregroundColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through setRepeatMode, while this list only gets its field set. The mode
     * is saved under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows pause only when playing is true and the service plays this list, and shows play
     * otherwise. When both buttons exist, exactly one is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;

        showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Leaves the time visible whatever phase the blink was in. Does nothing while currentTimeView
     * is still null.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared it, before it is moved to 0 along with the
     * label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping its current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist;

            playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.init();

                // The same-instance test uses the playlist field, which both callers have already
                // set to newPlaylist. A service already holding that instance needs no index
                // transfer.
                if (!playingPlaylist.isSameInstance(playlist)) {
                    // A service playing a list from another source is left alone and does not get
                    // the new list.
                    if (!playingPlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }

                    int index;

                    // The service's index is trusted only when it points at the item the service
                    // is playing. Otherwise that item is searched for in the new list, first by
                    // item and then by uri. Example: index 3 holds Y while X plays, and X sits at
                    // 5 in the new list, so 5 becomes current.
                    index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(playingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found, -1, leaves the new list's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Always update the player status
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service is bound and a list was given, unless the
            // different-source return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackMode = 0;
        }
    }

    /**
     * If the menu item does not exist yet, the request is stored, and onCreateOptionsMenu shows
     * the spinner when it creates the item.
     */
    private void updateRefreshMenu() {
        // Show the spinning refresh button if its MenuItem exists
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and also cancels a spinner still waiting for the menu to be created.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again and, when the service plays this list, sets its range to the track
     * duration, shows position and both times, starts the one-second refresh while playing,
     * installs a listener that seeks on user drags, and syncs the play and pause buttons.
     * Otherwise the bar is disabled.
     */
    private void bindPlayerUi() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {

            // Align the play/pause controls with the current state
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int duration;

                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only while no title view is cached.
                    // onStop and playTrackAt clear it so the next call sets it again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);

                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeString);
                    duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Keep the progress updated while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        // Only user drags act. The progress loop's own setProgress calls report
                        // fromTouch false and are ignored.
                        if (fromTouch && audioService != null) {
                            if (isPlaylistPlaying()) {
                                // The player seeks only when this list is playing. Otherwise only
                                // the label follows the thumb.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Runs inside the branch where audioService is known to be non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Writes the first fully visible row, the player state name and the current track index to the
     * activity's private preferences, a different file from the one getPrefs opens. refreshAdapter
     * scrolls back to the stored row.
     */
    private void savePlaybackState() {
        // Save the list index
        if (layoutManager != null) {
            int index;

            // -1 means no row is fully visible, for example an empty list, and row 0 is stored
            // instead.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences p;

            p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e;

                e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to save the playlist to the JSON file. The list is passed through
     * the static setCurrentPlaylist rather than the intent, and it is set before the SAVE intent
     * is sent.
     */
    private void savePlaylistFile() {
        Intent intent;

        // Store the playlist to disk
        intent = new Intent("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.SAVE", null,
                this, Audio344227_PlaylistManager.class);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344227_playlist.json");

        Audio344227_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True only with a bound service whose list has the same source as this one. Receivers,
     * buttons and seeking use it to ignore playback of other lists.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.hasSameSource(audioService.getPlaylist()));
    }

    private void setCurrentTime(String timeString) {
        // Find our time view if we don't know it
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        // Find our time view if we don't know it
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Selects the row in this list. Then, when the adapter has an item there and the service
     * reference exists, the service gets this list and a play intent with the row index. If the
     * connection was lost, binding is requested again with that intent; otherwise the controls are
     * rebound at once.
     */
    private void playTrackAt(int newPosition) {
        PlaylistAdapter adapter;
        Intent intent;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(newPosition);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(newPosition);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackMode = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", newPosition);
            startService(intent);

            // Clearing the cached title view makes bindPlayerUi read the now-playing text from the
            // service again.
            titleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerUi();
            }
        }
    }

    /**
     * Starts a rebuild. A playlist from a fresh builder carrying this screen's asset path, modes
     * and owner is stored in the manager, and the EXPAND intent carries the resource array ids,
     * the file name and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        final Playlist.Builder builder;
        Intent intent;

        // Try and expand the current playlist, then show it
        intent = new Intent("com.dordevo.urdutafsir.Audio344227.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio344227_PlaylistManager.class);

        builder = new Playlist.Builder(this);
        builder.assetPath = ASSET_FOLDER;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The list is stored before the intent is sent, since the manager receives it through the
        // static field rather than the intent.
        Audio344227_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add our information to the intent
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio344227_track_files);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio344227_track_titles);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio344227_track_descriptions);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio344227_track_types);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME",
                "Audio344227_playlist.json");
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh progress
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then passes the cache
     * service, which is null until bound. Returns early without a list view.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        // Tell our adapter to use the new playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio344227));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheService);

        // Restore the saved list position
        SharedPreferences p;

        // Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
        p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int index;

            index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playing the first item if a refresh is pending
        if (pendingRefresh && playlist != null && audioService != null) {
            // A pending refresh plays track 0 when the player is stopped, or paused on another
            // list. The flag is cleared either way.
            boolean isSameList = playlist.hasSameSource(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameList)) {
                playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * The stored name wins, and getString supplies OFF when none was saved, so the fallback chain
     * is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences stateSettings;
        Playlist.RepeatMode repeatMode;

        // Get the repeat mode we want to use
        repeatMode = null;
        stateSettings = getPrefs();
        if (stateSettings != null) {
            String repeatModeName;

            repeatModeName = stateSettings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that RepeatMode does not have.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If we don't have a saved mode, take it from the current playlist or the service
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences stateSettings;
        Playlist.ShuffleMode playlistMode;

        // Get the shuffle mode we want to use
        playlistMode = null;
        stateSettings = getPrefs();
        if (stateSettings != null) {
            String playlistModeName;

            playlistModeName = stateSettings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that ShuffleMode does not have.
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        // If we don't have a saved mode, take it from the current playlist or the service
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * One private preferences file holds the shuffle and repeat modes. Its name is fixed rather
     * than taken from this class.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences stateSettings;

        stateSettings = getSharedPreferences("com.dordevo.urdutafsir.AudioActivity",
                MODE_PRIVATE);

        return stateSettings;
    }
}
