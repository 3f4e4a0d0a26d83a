/*
 * Shows a list of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and leaves the actual playback to a bound player service. The activity binds to the
 * player service and a cache service in onStart and unbinds in onStop. Controls send action
 * intents to the player, which reports back through broadcasts that update the seek bar, title and
 * buttons. The track list is either built directly from resource arrays or, when those arrays
 * contain expandable tracks, loaded, expanded and saved by a playlist manager service that passes
 * playlists through a static field and answers with broadcasts. Shuffle and repeat modes persist
 * in shared preferences, and a long-press menu offers ringtone, notification and alarm setting
 * behind permission checks, plus sharing, track info dialogs and cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity registers itself as the click listener for every control button, and refreshAdapter
 * passes it to PlaylistAdapter as both the item click listener and the context menu listener, so
 * row taps and long-presses come back through onItemClick and onCreateItemContextMenu.
 */
public class Audio344258 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance. It is used only by isParentReachable to
     * test whether the "material" theme is active.
     */
    private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();
    // The folder of the bundled tracks under assets
    private static final String ASSET_FOLDER = "Audio344258/playlist_818205_27966_344258";

    /**
     * Holds a PlaylistAdapter once refreshAdapter has run. Many methods cast getAdapter() to
     * PlaylistAdapter, so installing a different adapter type would make those casts throw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It can be replaced by the service's copy when the player
     * connects, or by the manager's playlist on a load or expand broadcast. It is null until one
     * of those paths supplies it, so every use checks for null first.
     */
    private Playlist playlist;

    /**
     * The three receivers are created and registered in onStart, and unregistered and nulled in
     * onStop, so they only get broadcasts while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected. It is not cleared on disconnect, only in
     * onDestroy, so the null checks elsewhere mean "never connected or already destroyed".
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that onStart does not bind a second time while a bind is
     * still pending. onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Takes the boolean returned by bindService in onStart, so it becomes true as soon as the bind
     * request is accepted, before cacheConnection has supplied cacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private TextView titleView;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and it is compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once and reused by showToast, so a quick run of mode toggles replaces the visible
     * message instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate and onToolbarSwatchReady
     * call. The indicator updaters read them: primaryColor marks an active mode, secondaryColor an
     * inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True when the track resources contain expandable tracks. In that case the playlist comes
     * from the manager service, is saved in onStop and is reloaded or re-expanded in onRestart. It
     * is kept in saved state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * -1 means the default source has not been looked up yet; onCreate fills it in. Its name is
     * used for the fallback share text when no track text is available.
     */
    int defaultSourceId = -1;
    /**
     * When true, the next player connection (or the next refreshAdapter with a bound service)
     * starts track 0 and then clears the flag.
     */
    private boolean pendingExpand;
    /**
     * Flipped on each blink tick so the current time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean progressBlinkState = false;
    private boolean configurationChanging;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then shows the spinner. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is only set when the playlist
     * is expandable, because only those playlists can be re-expanded.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    private int displayRotation = -1;
    private int toolbarBackgroundColor;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission answer. -1 in either field means nothing is pending. Every result, decline or
     * cancel path puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    private MetadataTask metadataTask;
    /**
     * True while the track info dialog (id 2) is open. The OK button and cancel clear it, and
     * onSaveInstanceState stores it so the info load in onCreate can tell that a dialog is being
     * restored.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These strings fill the track info dialog in onPrepareDialog and are stored in saved state,
     * so the dialog can be refilled after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description scroll view. It is captured only in
     * onSaveInstanceState and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It is stored as a parcelable in
     * saved state, and onCreate treats its presence as a restored info request.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a write from a worker thread is seen by the main thread. It is saved under
     * the "LastBad7Html" key and compared by hasNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Created with no Looper argument while the activity is being constructed, so it is bound to
     * the main thread and its posted runnables can touch views.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * toolbar item; setting one to false hides the entry and makes its selection fall through.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Receives the player service once bindService succeeds, then brings the UI and the two
     * playlists into line with the service's current state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service)
    	{
            // Get service
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar and title reflect
            // what the service is doing even if the lists end up unrelated.
            syncWithService();

            // A paused service makes the current time blink, the same cue the STATE_CHANGED
            // broadcast gives for Paused.
            if (audioService.getState() == AudioService.State.Paused)
            {
                startProgressBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // Three cases. If the service has no tracks it takes ours. If it holds a list from
                // the same source, we adopt its object so both sides share one current index. If
                // it holds a different list, both are left alone and the service keeps playing its
                // own list.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // Copy activity's playlist to service if service playlist is null or empty
                    audioService.setPlaylist(playlist);
                    // Sets playbackMode to 0 and turns autoplay off, the same two steps playTrack
                    // takes before it hands over a playlist.
                    audioService.playbackMode = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.hasSameSource(currentPlaylist))
                {
                    // Replace activity's playlist with copy from service
                    playlist = currentPlaylist;
                    audioService.playbackMode = 0;
                    audioService.setAutoPlay(false);

                    // The adapter still references the old object, so it must be pointed at the
                    // service's list or its rows would show a stale current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A pending auto-start waits until the service exists, because playTrack does
                // nothing without audioService.
                if (pendingExpand)
                {
                    playTrack(0);
                    pendingExpand = false;
                }
            }

            // Reads the persisted shuffle and repeat modes, not the service's, so the indicators
            // match what the options menu will show.
            updateModeIndicators();
        }

        @Override
    	public final void onServiceDisconnected(ComponentName name)
    	{
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, attaches it to the adapter, and starts a CacheSyncTask to
     * reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get service
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this activity's own data file before any lookups, so the
            // entries read by CacheSyncTask belong to this playlist.
            cacheService.onFileSelected("Audio344258_cache.dat");

            // The adapter may not exist yet. In that case refreshAdapter attaches the cache later,
            // so either order of adapter creation and connection ends up with the cache set.
            if (recyclerView.getAdapter() != null)
            {
                ((PlaylistAdapter)recyclerView.getAdapter()).setCache(cacheService);
            }

            // A new task is created on every connection, because an AsyncTask instance can only be
            // executed once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio344258.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Clears the metadata task reference along with the bound flag.
            metadataTask = null;
        }
    };

    /**
     * ProgressBlinker calls this runnable repeatedly between start and stop. Each call flips
     * visibility, so two ticks make one on-off cycle of the current time text.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run()
        {
            // currentTimeView stays null until setCurrentTimeText has looked it up, so early ticks
            // do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(progressBlinkState ? View.VISIBLE : View.INVISIBLE);
                progressBlinkState = !progressBlinkState;
            }
        }
    });

    /**
     * Polls the service once a second for the position. It reschedules itself only while isPlaying
     * is true, so the loop ends by itself after a pause or stop. syncWithService starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // The service returns -1 when it has no position. The text then falls back to
                    // "0:00", while the bar receives the raw value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar's message queue, so it runs on the main thread. A
                        // delay of 1000 ms gives one update per second, matching the seconds shown
                        // by TimeFormatter.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row tap from the adapter. The position is the adapter index, and playTrack uses it as the
     * playlist index.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Ignore clicks outside of a valid list item
        if (position < 0) return;
        // Makes the tapped row current and, if the service is bound, starts it playing from that
        // index.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs each time the overflow menu opens, and checks the shuffle and repeat radio items that
     * match the persisted modes so the menu reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle has two visible states. SEQUENTIAL checks "off", and any other mode
                // checks "on".
                MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts as "off" so that a mode matching no case still checks a valid item.
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the player control buttons. Play, pause and stop are sent as action intents through
     * startService, and the player service picks the action from the intent.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    // Without a bound service the button does nothing; it has no fallback path.
                    if (audioService != null)
                    {
                        // Ensure service has our playlist
                        audioService.setPlaylist(playlist);
                        // Playback mode 0 is set on every hand-over of a playlist to the service
                        // in this activity.
                        audioService.playbackMode = 0;

                        // Tell service to start playing
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts at the playlist's current index, or at 0 when no playlist is
                        // loaded. Example: after the user moved to row 3 with the next button
                        // while idle, play starts at index 3.
                        serviceIntent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        // Pause and stop leave the playlist alone; the service acts on whatever it
                        // is playing.
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    // If the service holds this list, the service steps back and the UI follows
                    // through broadcasts. Otherwise only the local current index moves and the
                    // rows redraw to show the new selection, without starting playback.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Reached only when the service is not on this list and no playlist has
                        // loaded yet.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        // Marked as a manual advance, so the playlist can tell a user skip apart
                        // from an automatic one at track end.
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Two-state toggle. The toast text tells the user the new state, because the
                // indicator only changes color.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        // Currently it's sequential, so switch to shuffle.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        // Currently it's shuffle, so resume sequential play.
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF.
                // Example: from OFF, one tap shows "repeating current song", and two more taps
                // return to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Each entry uses its group id to name the action and its item id to carry the row position,
     * so onContextItemSelected can decode both. Example: long-pressing row 4 adds the share entry
     * as group 4, item 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only when the row has an item to describe.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs a telephony device as well as the flag; notification and alarm sounds
        // need only their flags.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareItemEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Download, play and cache items, each where it applies to the track
        PlaylistAdapter.addTrackMenuItems(menu, position, playlist, audioService, cacheService);
    }

    /**
     * Decodes an entry built by onCreateItemContextMenu: the item id is the row position and the
     * group id is the action. Entries with id -1 belong to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group)
        {
            // Ringtone, notification and alarm follow the same two-step path. If the app may
            // already write system settings it goes straight to the storage permission step;
            // otherwise it first asks for the settings permission, whose result returns through
            // onActivityResult code 50.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveSound(1, position);
                    }
                    else
                    {
                        requestSettingsPermission(1, position);
                    }

                    // Returns true straight away, although setting the sound finishes later in the
                    // service or after a permission answer.
                    return true;
                }
                break;

            case 2: // notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveSound(2, position);
                    }
                    else
                    {
                        requestSettingsPermission(2, position);
                    }

                    return true;
                }
                break;

            case 3: // alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveSound(3, position);
                    }
                    else
                    {
                        requestSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            // Shares a text description of the long-pressed row through the standard ACTION_SEND
            // chooser. Failures show a toast and fall through to the final return.
            case 4: // share
                if (shareItemEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String sharedText = buildNowPlayingText(audioItem);

                            if (sharedText.length() == 0)
                            {
                                // Uses the default source's name as the fallback text when the
                                // built description is empty.
                                sharedText = getString(R.string.listening_to, SourceNames.getSourceName(this, defaultSourceId));
                            }

                            // Use Android standard share action
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);

                        return true;
                    }
                }
                break;

            // Stores the item and shows progress dialog 3. onPrepareDialog reads pendingTrackItem
            // and starts the matching metadata task, so the fetch begins when the dialog is shown.
            case 6: // info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads and then plays. The same download request goes straight to the
            // bound cache service or, when the cache service is not connected yet, is sent by
            // startService with AUTOPLAY true.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    // Live streams and non-cacheable items are ignored; the download groups act
                    // only on fixed files.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioService != null)
                        {
                            // The player takes this list when the download ends
                            audioService.setDownloadPlaylist(playlist);
                        }
                        if (cacheService != null)
                        {
                            // The third argument matches the AUTOPLAY extra of the unbound path:
                            // true here and false for group 12.
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else // cache service not bound yet
                        {
                            Intent intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Group 12 downloads without playing. It uses the same two delivery paths as group 11
            // with autoplay off.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else // cache service not bound yet
                        {
                            Intent intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound service; there is no intent fallback for this action.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14: // select item and play it
            case 15:
                // Both groups play the row the same way a tap does.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16: // pause the current selected item
                // Acts only when the service holds this list and the long-pressed row is the
                // current one, so pausing from a row that is not playing does nothing.
                if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playbackMode = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                    return true;
                }
                break;

            case 17: // stop the current selected item
                if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playbackMode = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                    return true;
                }
                break;

            // Group 18 rewinds to the start. For the row the service is playing, it seeks to 0 and
            // resets the cached index. For any other row, it only resets the cached index, which
            // needs the cache service.
            case 18:
                if (audioService != null && playlist != null)
                {
                    // Flag to notify that view needs to be invalidated
                    boolean refreshView = false;

                    if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playbackMode = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setIndex(playlist.getItemUri(position), 0);
                        }
                        // The flag records that a row's state changed, so the list is redrawn only
                        // in those cases.
                        refreshView = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setIndex(playlist.getItemUri(position), 0);
                        refreshView = true;
                    }

                    if (refreshView)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletion goes to the bound cache service directly or, if it is not connected,
            // through a DELETE intent.
            case 19: // delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else // cache service not bound yet
                        {
                            Intent intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that matched but took no action, such as ringtone with ringtoneEnabled false,
        // still report the item as handled.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio344258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from a resource array, so the parent classes can change without code
        // changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only under the "material" theme.
        return parentHelper.isThemeActive(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen started by
     * requestSettingsPermission. The permission is checked again because the result code does not
     * tell whether it was granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    {
                        // Resumes the deferred request at its storage permission step, using the
                        // sound type and row stored before leaving.
                        requestSaveSound(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        // The base class always sees the result too, including codes this method does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the controls, restores saved state, then either builds the playlist at once or asks
     * the manager service for it, depending on whether the tracks are expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio344258_activity_title);

        // Inflate music player layout and initialize its view objects.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The stub is swapped for the music controls layout. If inflation returns nothing, the
        // stub is hidden so no empty space remains.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared inside the inflated layout instead of giving the
            // inflated root the stub's own id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often. The other buttons only need a listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.stop);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Looked up without a null check: the audio_main layout must contain this RecyclerView,
        // because later code dereferences it directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1)
        {
            defaultSourceId = SourceNames.getDefaultSourceId(this);
        }

        // True if track info was being shown or fetched before the restart
        boolean restoredTrackInfo;

        if (savedInstanceState != null)
        {
            // restoredTrackInfo also becomes true when a fetch was in progress, so both an open
            // dialog and a pending fetch count as restored.
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, or the values
            // come back as null or defaults.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title text back before any service data arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoredTrackInfo = false;
        }

        // Cleared even after recreation, so an auto-start never survives a rotation.
        pendingExpand = false;

        // Runs only when the manager has no load or expand in progress. Otherwise a broadcast from
        // the running job will deliver the playlist.
        if (!Audio344258_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio344258_track_types, R.array.Audio344258_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // Asks the manager to load the saved file with a one-day maximum age on a normal
                // start. When track info is being restored it passes 0 instead. Example: a
                // rotation with the info dialog open loads with 0L, while a cold start loads with
                // DateUtils.DAY_IN_MILLIS.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else // empty or non-expandable
            {
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with the persisted modes, and shown immediately with no manager round-trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = ASSET_FOLDER;
                builder = builder.loadFromResources(this, R.array.Audio344258_track_files, R.array.Audio344258_track_titles, R.array.Audio344258_track_descriptions, R.array.Audio344258_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else // a worker is working
        {
            // A job is already running. On a fresh start the expandability must be computed here,
            // because no saved state carries it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio344258_track_types, R.array.Audio344258_track_files);
                needsRefresh = playlistExpandable;
            }

            boolean isExpanding = Audio344258_PlaylistManager.isExpanding(this);

            // Only an expand shows the spinner; a load in progress shows nothing.
            if (isExpanding)
            {
                showRefreshProgress();
            }
        }

        // Volume keys control media volume while this activity is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the title color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Activity managed dialogs: each id is created once and reused, and onPrepareDialog refills it
     * every time it is shown. removeDialog(3) discards the progress dialog so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id)
        {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a closed dialog is saved as closed
                        // and is not treated as restored on the next onCreate.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch with interruption, clears the pending item so
                        // saved state will not restart it, and discards the dialog.
                        if (Audio344258.this.trackInfoTask != null)
                        {
                            Audio344258.this.trackInfoTask.cancel(true);
                            Audio344258.this.trackInfoTask = null;
                            Audio344258.this.pendingTrackItem = null;
                            Audio344258.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the toolbar with its icon. When it
        // is disabled the item is removed, so onOptionsItemSelected never receives it.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field so showRefreshProgress and hideRefreshProgress can
        // swap a spinner in and out. A spinner requested before this point is applied now.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) interrupts the task, and AsyncTask then skips onPostExecute, so no info dialog
     * is shown for a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Shuffle entries leave processed false, so the base class also receives them after the mode
     * is stored. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                // This menu entry only shows a message; it does not scroll to a track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                processed = true;
                break;

            // Saves the scroll position and current track before rebuilding through the manager,
            // so refreshAdapter can scroll back when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            // Chooses share text in order: the service's now-playing text (unless it is the
            // no_track string, with the stream URI added for shoutcast items), then the local
            // current item, then the default source name. Example: service text "Song" gives the
            // listening_to text for "Song".
            case R.id.share:
                String sharedText = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShoutcast())
                    {
                        if (sharedText.length() > 0)
                        {
                            sharedText += " ";
                        }

                        sharedText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0)
                {
                    sharedText = getString(R.string.listening_to, SourceNames.getSourceName(this, defaultSourceId));
                }

                // Use Android standard share action
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                processed = true;
                break;
        }

        if (!processed)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Scroll position and current track are written on every pause, so refreshAdapter can restore
     * them even if the process is killed afterwards.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // pause is for a configuration change.
        configurationChanging = false;
    }

    /**
     * Fills the info dialog (2) or starts the fetch behind the progress dialog (3). The dialog
     * framework calls this before every show, including the re-show after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Skipped when the dialog is not meant to be open, so a stale dialog is left with its
            // old contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title is replaced by a placeholder, because the title row is never
                    // hidden.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional field controls a heading, a divider line and a text view together.
                // Example: an empty artist hides all three artist views, so no empty section
                // appears.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll is applied after layout has measured the new
                            // description text. Scrolling immediately would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // pendingTrackItem was set by the context menu or by restored state before
            // showDialog(3).
            AudioItem audioItem = pendingTrackItem;

            if (audioItem != null)
            {
                // Live streams query remote metadata only when hasNewBadHtml returns true for the
                // URI; otherwise the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    if (hasNewBadHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        Audio344258StreamInfoListener callback = new Audio344258StreamInfoListener(this, audioItem);
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        // Stored before execute, so a cancel that happens at once can still reach
                        // the task.
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri } );
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;
                    Audio344258TrackTagsListener callback = new Audio344258TrackTagsListener(this, audioItem);

                    // Assets are opened as file descriptors under the playlist's asset folder.
                    // Example: uri "t.mp3" with folder "F" opens "F/t.mp3". An empty or null
                    // folder uses the bare uri.
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String fileName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.assetFolder : ASSET_FOLDER;

                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                fileName = assetFolder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { afd } );
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and basic info
                            // is shown instead. The result is posted to run after this dialog
                            // callback returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio344258ShowBasicTrackInfo(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are read by their URI string on the task's worker
                        // thread.
                        LocalMetadataTask task = new LocalMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else // no item to get info for
            {
                if (handler != null)
                {
                    // No item to describe, so the failure runnable is posted to the main thread.
                    handler.post(new Audio344258ShowTrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * The request code is the sound type that requestSaveSound passed, 1 to 3. Each is mapped to
     * its RingtoneManager type; an empty or denied result drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Complete deferred operation.
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Complete deferred operation.
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Complete deferred operation.
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Always reset pending items.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-fetched on restart. An EXPANDED status re-expands them,
        // and SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio344258_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming stop as part of a configuration change; onPause clears it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The pending fetch item is written only when present,
     * so a missing key means no fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is open; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. onStop undoes each step, so all
     * service traffic is limited to the started period.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        // Skipped while a bind from onStart or playTrack is still pending, to avoid binding twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Connect to the player service.
            Intent intent = new Intent("com.dordevo.urdutafsir.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play button sends.
            intent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent("com.dordevo.urdutafsir.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver handles all five player broadcasts. CATEGORY_DEFAULT is added so that
        // intents carrying that category still match the filter.
        if (audioServiceReceiver == null)
        {
            // Register for broadcasts
            IntentFilter intentFilter = new IntentFilter("com.dordevo.urdutafsir.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dordevo.urdutafsir.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dordevo.urdutafsir.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the player connects, this finds no service and disables the seek bar. The
        // connection callback calls it again once the service arrives.
        syncWithService();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio344258_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next syncWithService or setTrackTitle looks them up
        // again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        // -1 means the theme colors are used
        if (backgroundColor != -1)
        {
            // The swatch color is applied to the controls bar so it matches the toolbar.
            toolbarBackgroundColor = backgroundColor;

            // Music controls
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(titleColor);
    }

    /**
     * The view is looked up on first use and cached. If the layout lacks it, the call does
     * nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the stream URI
     * for shoutcast items, and falls back to the URI when there is no title. Example: title "T",
     * artist "A", year "Y" gives "T (A, Y)". The result is always wrapped in the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isShoutcast())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            }
            else
            {
                String url = audioItem.uri;

                if (url != null && url.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Returns "audio_event". The builder's capacity is 5 + 6 = 11, exactly the length of the
     * result.
     */
    private static String getEventName()
    {
        String name = "Audio";
        StringBuilder nameBuilder = new StringBuilder(name.length() + 6);
        nameBuilder.append(name.toLowerCase()).append("_event");
        return nameBuilder.toString();
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;

        switch (soundType)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE: // ringtone
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: // notification
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM: // alarm
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * With -1, the title color comes from the toolbar theme; if that theme does not resolve,
     * primaryColor keeps its previous value. secondaryColor is a tint of primaryColor when the
     * theme resolves, and equals it otherwise.
     */
    private void applyThemeColors(int titleColor)
    {
        if (titleColor == -1)
        {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (id != 0)
            {
                titleColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
                primaryColor = titleColor;
            }
        }
        else
        {
            primaryColor = titleColor;
        }

        secondaryColor = primaryColor;

        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (id != 0)
        {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets the mode on both the local and the service playlist. The service list is shuffled only
     * when its order differs from the local one, so a shared or already matching list is not
     * reshuffled a second time. The enum name is stored under "PLAYLIST_MODE" for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * An active shuffle tints the icon with primaryColor; sequential and any other mode use
     * secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null)
        {
            switch (shuffleMode)
            {
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in its own icon. ALL_TRACKS and ONE_TRACK are tinted primaryColor, and OFF
     * secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorView != null)
        {
            switch (mode)
            {
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are driven from the persisted modes read through getShuffleMode and
     * getRepeatMode.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and preferences, so every
     * reader agrees on it. It is stored under "REPEAT_MODE" by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file for the player modes, kept apart from the per-activity file
        // used by savePlaybackState.
        return getSharedPreferences("com.dordevo.urdutafsir.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum valueOf never returns null and throws for an unknown stored name, so the fallback
     * branches run only if getSharedPreferences returns null. Missing keys default to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode: a missing key gives SEQUENTIAL, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the pending request, then takes one of three paths. Without the storage permission
     * it shows a rationale dialog first or requests the permission directly. With it, the sound is
     * set at once and the pending fields are cleared.
     */
    private void requestSaveSound(final int soundType, final int position)
    {
        pendingPermissionType = soundType;
        pendingPermissionItem = position;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, which
                                // onRequestPermissionsResult maps back to a ringtone, notification
                                // or alarm.
                                ActivityCompat.requestPermissions(Audio344258.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        // Cancelled by user - reset pending values
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
                // result is onRequestPermissionsResult
            }
        }
        else
        {
            // Permission has already been granted - do requested operation.
            switch (soundType)
            {
                case 1: // ringtone
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen with request code
     * 50, and Cancel or a back press clear the pending request.
     */
    private void requestSettingsPermission(int soundType, int position)
    {
        pendingPermissionType = soundType;
        pendingPermissionItem = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Result arrives in onActivityResult with request code 50
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only, not the
                        // global list.
                        intent.setData(Uri.parse("package:com.dordevo.urdutafsir"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0)
            {
                // Cancelled by user - reset pending values
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and a phone device for ringtones. Each failure shows a toast and stops. Success
     * hands the item, asset folder and type to SetRingtoneService.
     */
    private void setAsSound(int position, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs telephony; notification and alarm sounds are allowed without it.
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the first fully visible row as the scroll position, plus the player state and current
     * track. Example: when no row is fully visible the layout manager returns -1, which is saved
     * as 0.
     */
    private void savePlaybackState()
    {
        // Save current list index
        if (layoutManager != null)
        {
            // -1 comes back when no row is entirely on screen, for example in an empty list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list from the same source as ours, whether or not it is
     * playing right now.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * True only when the cache is connected and a file exists at the cache path derived from the
     * uri. An empty or null uri returns false without touching the cache.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Puts a spinner in the refresh item. If the menu is not built yet, refreshPending records the
     * request and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshPending = false;
        }
        else
        {
            // Set later when the menu item is ready.
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when the item is missing, so a later menu build will not show a
     * stale spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        refreshPending = false;
    }

    private void startProgressBlink()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the time visible. If the view has not been looked up yet, the
     * blinker is left running.
     */
    private void stopProgressBlink()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again each call, enables it only when the service holds this list, and
     * copies duration, position and title from the service. setMax runs before setProgress, so the
     * position is not clamped by an old maximum.
     */
    private void syncWithService()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is refreshed from the service only after titleView was nulled, which
                // playTrack and onStop do, so titles set by broadcasts are not overwritten.
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                // A duration of -1 means the service does not know it, so the total shows "0:00".
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // The updater keeps itself going while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A listener is attached on each sync. A user drag seeks only when the service still
            // holds this list, but the time text always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // Change player position
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        // Update time display
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else // no player
        {
            seekBar.setEnabled(false);
        }
    }

    /**
     * The pause button is shown only when the player is playing and holds this list. In every
     * other case the play button is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = false;

        if (isPlaying)
        {
            showPauseButton = isPlayingCurrentPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the text in statusText before showing it, so the title can be restored after
     * recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    /**
     * Makes the row current, reads the item from the adapter, and starts the service playing it.
     * Without a bound service or an item, only the current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (audioItem != null && audioService != null)
        {
            // Ensure service has our playlist
            audioService.setPlaylist(playlist);
            audioService.playbackMode = 0;
            audioService.setAutoPlay(false);

            // Tell service to start playing
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Nulled so the next syncWithService fetches the new track's title from the service.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;

                // Connect to the player service.
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncWithService();
            }
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button id. The cancel
     * listener handles back-press dismissal.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Gives the manager an empty playlist, built with the current modes, through the static
     * setter, and starts an EXPAND job with the four resource ids. The job saves the result to the
     * JSON file when done and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio344258_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = ASSET_FOLDER;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio344258_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio344258_track_files);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio344258_track_titles);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio344258_track_descriptions);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio344258_track_types);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344258_playlist.json");
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until an expand result or an expand error broadcast hides it, or until
        // onStop.
        showRefreshProgress();
    }

    /**
     * The manager reads the playlist from its static field rather than from the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.SAVE", null, this, Audio344258_PlaylistManager.class);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344258_playlist.json");

        // Hand the playlist to the manager service through a static field
        Audio344258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A not-loaded answer makes
     * the receiver start an expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dordevo.urdutafsir.Audio344258.PlaylistManager.action.LOAD", null, this, Audio344258_PlaylistManager.class);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344258_playlist.json");
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, attaches whatever cache
     * service is bound (possibly null), and scrolls to the index saved by savePlaybackState.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio344258));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter)recyclerView.getAdapter()).setCache(cacheService);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playing the first track
        if (pendingExpand && playlist != null && audioService != null)
        {
            // A pending auto-start plays track 0 only if the player is stopped, or paused on a
            // different list, so it does not interrupt a list the user paused.
            boolean isSameList = playlist.hasSameSource(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
            {
                playTrack(0);
            }

            pendingExpand = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track if it is in the new list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a connected service or a new list. If the service already holds a
        // list from a different source, it returns early and the service keeps that list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.init();

                // When the service shares our object, its index is already correct and the search
                // below is skipped.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.hasSameSource(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item equals the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player's state so the rows show the right playing or
                // paused marker.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playbackMode = 0;
        }
    }

    /**
     * May be called from a task callback, so the work is posted to the main-thread handler. It
     * clears the task and pending item, closes the progress dialog, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String description = "";

                    // The empty sentinel is compared by identity, so only the shared empty
                    // instance counts as "no metadata".
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        boolean isOnline = metadata.streamStatus != 0;

                        // With a song title the heading is item title, blank line, song title;
                        // otherwise just the item title. Example: "Station" plus "Song" gives
                        // "Station\n\nSong".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;
                        // The stream statistics are joined with the platform line separator into
                        // the shoutcast section; fields not supplied by the metadata are cleared
                        // to empty strings.
                        description = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns true for any non-null url that differs from lastBadHtml, and false for a null url or
     * an exact match.
     */
    private boolean hasNewBadHtml(String url)
    {
        boolean hasBad7 = false;

        if (url != null)
        {
            hasBad7 = !url.equals(lastBadHtml);
        }

        return hasBad7;
    }

    /**
     * Brings cache entries in line with the playlist and player. doInBackground reads the
     * activity's fields from a worker thread, and onPostExecute redraws on the main thread only if
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio344258 activity;

        @Override
        protected final Boolean doInBackground(Void...params)
        {
            boolean dataModified = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change during a run takes effect on
                // the next run.
                boolean keepDownloads = SettingsHelper.isKeepDownloadsEnabled();
                boolean cacheOfflineMedia = SettingsHelper.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is the comparison value,
                    // and the current-track marking below is skipped.
                    AudioItem audioItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int pendingCount = activity.playlist.size();

                    // Checks isCancelled on each row, so onStop's cancel ends the loop after the
                    // current row.
                    for (int i = 0; i < pendingCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean currentTrack = item.matches(audioItem);

                            if (activity.cacheService.contains(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                // A downloaded flag is cleared unless keep-downloads is on and the
                                // file exists. Example: keep-downloads on but the file deleted
                                // clears the flag; keep-downloads off clears it regardless of the
                                // file.
                                if (cacheItem.downloaded && !(keepDownloads && activity.cachedFileExists(filename)))
                                {
                                    activity.cacheService.setDownloaded(filename, false);
                                    dataModified = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued entries start downloading only with auto-download on, and
                                // only for cacheable, non-live items.
                                if (cacheOfflineMedia && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING status on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!playingThisList || !currentTrack)
                                    {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                        dataModified = true;
                                    }
                                }
                            }

                            // Mark the current track's cache status from the player state
                            if (playingThisList && currentTrack)
                            {
                                // The current track's status is rewritten from the live player on
                                // each run, even when it did not change.
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheStatus cacheStatus = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    activity.cacheService.setStatus(filename, cacheStatus);
                                    dataModified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    dataModified = true;
                                }
                            }
                        }
                    }
                }
                else // audioService == null
                {
                    // Without a player only the downloaded flags are checked.
                    int pendingCount = activity.playlist.size();

                    for (int i = 0; i < pendingCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String filename = item.uri;

                            if (activity.cacheService.contains(filename) && activity.cacheService.getItem(filename).downloaded && !(keepDownloads && activity.cachedFileExists(filename)))
                            {
                                activity.cacheService.setDownloaded(filename, false);
                                dataModified = true;
                            }
                        }
                    }
                }
            }
            else // null playlist or service
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return Boolean.valueOf(dataModified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Boolean dataModified)
        {
            // Skipped after cancellation or when nothing changed, so an idle sync does not redraw
            // the list.
            if (!isCancelled() && dataModified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's answers. A load or expand replaces the activity's playlist with the
     * manager's static one, applies the persisted modes, aligns the service, and redraws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service gets the new list only if
                // it had none or held a list from the old list's source.
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio344258_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // The loaded list is saved straight back through the manager; the answer it
                    // triggers, PLAYLIST_SAVED, is ignored below.
                    savePlaylist();

                    if (setServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 0;
                    }

                    syncWithService();

                    // Restores the paused blink, which a fresh sync would not show.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Call service to expand
                expandPlaylist();
            }
            else if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the loaded case, except the expanded list is not saved here,
                // because the expand job was told to save after expanding.
                boolean setServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio344258_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (setServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing for now
            }
            else if ("com.dordevo.urdutafsir.Audio344258.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS");

                // Stop refresh progress if expanding failed
                if (statusText != null)
                {
                    // valueOf throws for a status name the enum does not contain. Only an expand
                    // failure hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.dordevo.urdutafsir.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds this activity's list, so a track from
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            boolean isOnCurrentPlaylist = isPlayingCurrentPlaylist();

            if (!isOnCurrentPlaylist)
            {
                return;
            }

            if ("com.dordevo.urdutafsir.broadcast.STATE_CHANGED".equals(action))
            {
                // Player state changed
                String stateName = intent.getStringExtra("com.dordevo.urdutafsir.extra.STATE");
                intent.getIntExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);

                // Paused shows play and blinks; Playing resyncs and shows pause; Preparing shows
                // pause and resets the position to zero; Stopped resets the position, shows play
                // and clears the title.
                switch (state)
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    case Playing:
                        syncWithService();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Preparing:
                        // Update the status message
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        // Set the player controls to starting values
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Set the player controls to ending values
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopProgressBlink();

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows and starts a new sync so the cache statuses
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio344258.this;
                cacheSyncTask.execute();
            }
            else if ("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra gives position 0.
                    int position = intent.getIntExtra("com.dordevo.urdutafsir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the media player text
                String text = intent.getStringExtra("com.dordevo.urdutafsir.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A non-empty text arriving while the
                // player is stopped and the title is not already no_track is replaced by an empty
                // title.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.dordevo.urdutafsir.broadcast.ERROR".equals(action))
            {
                // There was a player error
                String errorMessage = intent.getStringExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE");

                // A broadcast error without a message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
