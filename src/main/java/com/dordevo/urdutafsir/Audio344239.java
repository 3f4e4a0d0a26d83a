/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads. The transport controls, seek bar and title
 * follow broadcasts from those services. onStart binds both services and registers the broadcast
 * receivers, and onStop unbinds and unregisters them, so service callbacks and broadcasts arrive
 * only between those two calls. The playlist is built directly from resource arrays, unless its
 * tracks are expandable. In that case Audio344239_PlaylistManager loads or expands it in the
 * background, stores the result in a static slot and announces it by broadcast. Shuffle and repeat
 * modes are kept in shared preferences and pushed into both the activity's playlist and the
 * service's. Long-pressing a row opens actions that set a system sound through a chain of
 * permission prompts, share text, show a track info dialog backed by asynchronous metadata tasks,
 * and manage cached downloads.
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
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * item-click and context-menu listener. refreshPlaylistAdapter passes this object for all three
 * roles when it builds the adapter.
 */
public class Audio344239 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Sets audio_main as the content layout. onCreate later dereferences the recycler view found
     * in it without a null check, so that layout must contain the recycler id.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances of the class. Here it is only used to ask whether the material theme
     * is active.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();
    // The folder of the bundled tracks under assets
    private static final String ASSET_FOLDER = "Audio344239/playlist_818205_27966_344239";

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Up navigation to a parent is offered only while the material theme is active.
     */
    protected boolean isParentReachable()
    {
        return helper.isThemeActive(this, "material");
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio344239_activity_title);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The parent activities come from a string array resource rather than from code, so editing
     * that array changes where Up navigation leads.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One Toast object is reused for every mode message, so tapping shuffle or repeat repeatedly
     * swaps its text instead of queuing separate toasts. showToast creates it the first time it is
     * needed.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint used for controls in their "on" look. applyColors replaces this initial value from the
     * toolbar theme or swatch, and the shuffle and repeat icon updaters choose between this tint
     * and inactiveColor.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyColors derives it
     * from activeColor through the toolbar theme, or leaves it equal to activeColor when no
     * toolbar theme attribute resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text written to the title view. It is saved across recreation, and it is compared with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Filled in by playerConnection once binding succeeds. It is nulled only in onDestroy, so code
     * checks it for null before every use.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    /**
     * serviceBinding marks a bind request that is still in flight. onStart and playTrack check it
     * so they don't issue a second bindService before onServiceConnected sets serviceBound. onStop
     * clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The ringtone, notification, alarm and share switches are checked twice: when the context
     * menu is built and again when one of its entries is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the options menu keeps the share action, pinned as an icon, or removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Holds the boolean returned by bindService in onStart and is set again when the cache
     * connects. It is cleared on disconnect and in onStop, so the cache is bound again on the next
     * start.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The most recent cache reconciliation pass. A new one replaces it on each cache connection
     * and on each player state change, and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog (id 2). It is inflated once in onCreateDialog and
     * refilled in onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState captures it while the dialog is
     * showing, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    /**
     * fillTrackInfo fills each trackInfo* string, and they survive recreation through the saved
     * bundle. A null or empty value hides the matching heading, divider and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up. It is stored in the
     * saved state as a parcelable so the fetch restarts after recreation. It is cleared when the
     * fetch finishes, is cancelled or fails to open.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is running for pendingItem. Cancelling progress dialog 3 or
     * destroying the activity cancels it and drops the reference.
     */
    TrackInfoTask infoTask;
    private MetadataTask metadataLoader;
    /**
     * URI checked by isNewHtml: a live stream whose URI equals this value skips the remote fetch
     * and shows empty metadata instead. Being volatile, a write from any thread is visible to the
     * UI thread's next read.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * True when the resource track list contains expandable entries. That routes loading through
     * the playlist manager service, saves the list in onStop and reloads or re-expands it in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Menu item whose action view is swapped for a spinner during expansion. It is null whenever
     * the refresh entry has been removed from the menu or the menu hasn't been created yet.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner has been requested but could not be shown yet because refreshItem didn't
     * exist. onCreateOptionsMenu starts it then, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh entry. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should be on screen. onPrepareDialog fills the dialog only when
     * this is set, and the flag is saved so the same content shows after recreation.
     */
    boolean showingTrackInfo;
    /**
     * When set, the first track starts automatically once the service connects or the adapter is
     * refreshed. onCreate clears it on every creation.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the default source has not been looked up yet. onCreate resolves it once, and the
     * share fallbacks use it to get the source name.
     */
    int defaultSourceId = -1;
    /**
     * Re-read from PodcastPreferences in each onStart, so a setting changed on another screen
     * applies after returning here.
     */
    private StreamMode downloadMode = StreamMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Signals paused playback by toggling the elapsed-time label on each tick. stopBlinking stops
     * the ticks and forces the label visible, so it never stays hidden after a pause ends.
     */
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable()
    {
        public final void run()
        {
            // Nothing happens until setCurrentTime has looked up currentTimeView. Each call flips
            // blinkOn, so consecutive ticks alternate between visible and invisible.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main looper. The dialog runnables therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service instance out of the binder's reference. It then reconciles playlists:
        // an empty service playlist adopts the activity's list, and a service playlist from the
        // same source replaces the activity's list. In that second case both sides share one
        // object, and the adapter shows the service's current track. A service playing another
        // source is left alone, so playback started on another screen continues. Finally the
        // shuffle and repeat icons are redrawn from the saved preferences.
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            playerService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // The service may already be paused, so start the blinker here.

            if (playerService.getState() == AudioService.State.Paused)
            {
                // Starts the blinker here because a paused service sends no STATE_CHANGED
                // broadcast on binding, so the receiver would never start it.
                startBlinking();
            }

            // Make sure that the service and the activity share the same playlist.

            if (playlist != null && playerService != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    playerService.setPlaylist(playlist);
                    playerService.playbackMode = 0;
                    playerService.setAutoPlay(false);
                }
                else if (playlist.hasSameSource(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    playerService.playbackMode = 0;
                    playerService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts the first track only after the playlists are
                // reconciled, so playTrack gives the service the final playlist object.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();

            updateRepeatIcon(repeatMode);
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here. playerService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Opens the cache's data file, hands the cache to an existing adapter so rows can show
        // download state, and starts a CacheSyncTask. The task reconciles the cache entries with
        // the playlist and the player's current track.
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.onFileSelected("Audio344239_cache.dat");

            if (recycler.getAdapter() != null)
            {
                ((PlaylistAdapter) recycler.getAdapter()).setCache(cacheService);
            }

            syncTask = new CacheSyncTask();
            syncTask.owner = Audio344239.this;
            syncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // metadataLoader is dropped together with the bound flag. cacheService itself keeps
            // its last reference.
            metadataLoader = null;
        }
    };

    /**
     * Builds "title (album, artist, year)" from only the parts that are non-empty. For example,
     * title T, an empty album, artist A and year 1999 give "T (A, 1999)". The parentheses are left
     * out when all three parts are empty. Shoutcast items get their URI appended after a space. An
     * item without a title shows its URI alone. A null item, or one with no title and no URI,
     * gives an empty display title, which is still passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String displayTitle = "";

        if (currentItem != null)
        {
            String baseTitle = currentItem.title;

            if (baseTitle != null && baseTitle.length() > 0)
            {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Each branch adds commas only between parts that are present. With only a year,
                // for example, the result is "T (1999)", with no leading comma.
                if (hasAlbum || hasArtist || hasYear)
                {
                    baseTitle += " (";

                    if (hasAlbum)
                    {
                        baseTitle += album;

                        if (hasArtist)
                        {
                            baseTitle += ", " + artist;
                        }

                        if (hasYear)
                        {
                            baseTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        baseTitle += artist;

                        if (hasYear)
                        {
                            baseTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        baseTitle += year;
                    }

                    baseTitle += ")";
                }

                if (currentItem.isShoutcast())
                {
                    if (baseTitle.length() > 0)
                    {
                        baseTitle += " ";
                    }

                    baseTitle += currentItem.uri;
                }

                displayTitle = baseTitle;
            }
            else
            {
                String file = currentItem.uri;

                if (file != null && file.length() > 0)
                {
                    displayTitle = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, displayTitle);
    }

    /**
     * An argument of -1 means no explicit color. The active color then comes from the toolbar
     * theme's foreground, or keeps its previous value when no toolbar theme resolves. The inactive
     * color starts equal to the active one and becomes the theme's tint of it when a theme exists.
     * Play, pause, previous, next, the title and both time labels get the active color. Shuffle
     * and repeat get the inactive one here, and updateShuffleIcon and updateRepeatIcon can
     * override that per mode.
     */
    private void applyColors(int newActiveColor)
    {
        if (newActiveColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = newActiveColor;
        }

        inactiveColor = activeColor;

        // The theme attribute is read a second time because the first lookup happened only on the
        // -1 path. The inactive tint needs it whichever path set the active color.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playToggle = (ImageView) findViewById(R.id.play);

        if (playToggle != null)
        {
            playToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseToggle = (ImageView) findViewById(R.id.pause);

        if (pauseToggle != null)
        {
            pauseToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(activeColor);
        }

        TextView playedDuration = (TextView) findViewById(R.id.time_current);

        if (playedDuration != null)
        {
            playedDuration.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalDuration = (TextView) findViewById(R.id.time_total);

        if (totalDuration != null)
        {
            totalDuration.setTextColor(activeColor);
        }
    }

    /**
     * A default color of -1 leaves the control bar background unchanged but still reapplies the
     * tints. titleTextColor is passed straight through, so -1 there falls back to the theme's
     * foreground color.
     */
    @Override protected void onToolbarSwatchReady(int defaultColor, int titleTextColor)
    {
        if (defaultColor != -1)
        {
            toolbarColor = defaultColor;
            LinearLayout toolbarContainer;
            toolbarContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (toolbarContainer != null)
            {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleTextColor);
    }

    /**
     * Moves the activity playlist's current index to position. Then, if the adapter has an item at
     * that position and a service exists, it gives the service this playlist and sends a play
     * intent carrying the index. When the service isn't bound yet, it binds with the same intent
     * so the connection callback finishes the setup. Otherwise it only refreshes the seek bar.
     * Without a service, only the local index moves and nothing plays.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem newItem = null;

        if (adapter != null)
        {
            newItem = (AudioItem) adapter.getItem(position);
        }

        if (newItem != null && playerService != null)
        {
            playerService.setPlaylist(playlist);
            playerService.playbackMode = 0;
            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, Audio344239.this, playerService.getClass());
            intent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the cached title view makes updateSeekBar see titleView as null, so it
            // rewrites the title from the service's now-playing text for the new track.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row that no longer has an adapter position, are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        String action = Audio344239.getEventName();
        String description = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action code and its item id is the track position, which
     * onContextItemSelected decodes: 6 for info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also requires a device with telephony. A missing playlist or an out-of-range
     * position leaves the menu empty. A null item at a valid position still gets the sound and
     * share entries, under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem trackItem = playlist.getItem(position);

        if (trackItem != null)
        {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Download, play and cache items, each where it applies to the track
        PlaylistAdapter.addTrackMenuItems(menu, position, playlist, playerService, cacheService);
    }

    /**
     * Maps a RingtoneManager type to its localized label for error toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only the alarm, ringtone or notification
     * constant.
     */
    private String getRingtoneTypeName(int type)
    {
        int ringtoneName;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(ringtoneName);
    }

    /**
     * Checks its conditions in order: external storage mounted, a playlist present, a valid index,
     * not a live stream, and telephony for ringtones. The first one that fails is reported in a
     * toast. Only when every check passes does it start SetRingtoneService with the item, the
     * asset folder and the type, and the outcome comes back later as a broadcast.
     */
    private void setRingtoneForItem(int trackIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(Audio344239.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem selectedItem = null;

            if (playlist.isValidIndex(trackIndex))
            {
                selectedItem = playlist.getItem(trackIndex);
            }

            if (selectedItem == null)
            {
                Toast.makeText(Audio344239.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (selectedItem.type.isLiveStream())
            {
                Toast.makeText(Audio344239.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(Audio344239.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(Audio344239.this, SetRingtoneService.class);
                intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
        else
        {
            Toast.makeText(Audio344239.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The action code (1 ringtone, 2 notification, 3 alarm) and the track are stored across the
     * permission prompts, and -1 means nothing is pending. The type also serves as the
     * runtime-permission request code, which onRequestPermissionsResult maps back to a sound type.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Stores the request, then checks storage write access. If it is missing, the method asks for
     * it, showing a rationale dialog first when the platform says one is due. If it is already
     * granted, the sound is applied at once and the pending state is cleared. Declining or
     * dismissing the rationale clears the pending state too, so a later permission result cannot
     * act on an old request.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int choice)
                        {
                            switch (choice)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is read from the field when OK is tapped
                                    // rather than captured earlier, so it carries the type stored
                                    // by the latest call.
                                    ActivityCompat.requestPermissions(Audio344239.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(Audio344239.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
            }
        }
        else
        {
            // Codes outside 1 to 3 do nothing here but still clear the pending state below.
            switch (type)
            {
                case 1:
                {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the action codes from setSoundWithPermission. When the request is
     * cancelled grantResults is empty, and that case, like a denial, just drops the action. The
     * pending state is cleared after every result, including results passed on to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * The same listener receives both the OK and Cancel buttons, so callers switch on the button
     * id. Dismissing with back or a tap outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Play resends the playlist with its current index, or index 0 without a playlist. Previous
     * and next go to the service only when it is playing this playlist's source. Otherwise they
     * just move the local index and redraw the rows, without starting playback. Shuffle toggles
     * between its two modes, and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
     * OFF, showing a toast for each step.
     */
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (playerService != null)
            {
                playerService.setPlaylist(playlist);
                playerService.playbackMode = 0;

                Intent intent = new Intent(playerService.getPlayAction(), null, Audio344239.this, playerService.getClass());
                intent.putExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
                startService(intent);

                String action = Audio344239.getEventName();
                String description = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (playerService != null)
            {
                startService(new Intent(playerService.getPauseAction(), null, Audio344239.this, playerService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (playerService != null)
            {
                startService(new Intent(playerService.getStopAction(), null, Audio344239.this, playerService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Without this source check, next or previous would skip tracks in whatever other
            // playlist the service happens to be playing.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(playerService.getPreviousAction(), null, Audio344239.this, playerService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio344239.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(playerService.getNextAction(), null, Audio344239.this, playerService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio344239.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, and ids of -1 go to super.
     * On Android M and later, the sound actions (1 to 3) first need write-settings access, which
     * goes through the system settings screen before the storage permission step. Most cases
     * return true directly. Only 14 and 15, and 11 when it starts a download, break out to the
     * trailing lines. Unknown groups go to super.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                return true;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                return true;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                return true;
            }

            // Shares the buildNowPlayingText string for the chosen row. If that comes back empty,
            // the text names the app's default source instead.
            case 4:
            {
                if (shareAllowed)
                {
                    Intent intent = null;
                    int errorMessage;

                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(trackIndex);

                        if (currentItem != null)
                        {
                            String title = buildNowPlayingText(currentItem);

                            if (title.length() == 0)
                            {
                                String appName = SourceNames.getSourceName(this, defaultSourceId);
                                title = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            errorMessage = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio344239.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        errorMessage = R.string.error_no_playlist;
                        Toast.makeText(Audio344239.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                return true;
            }

            // Stores the item and opens progress dialog 3. Its onPrepareDialog starts the metadata
            // fetch for pendingItem.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null)
                    {
                        boolean online = trackItem.type.isLiveStream();

                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            case 13:
            {
                // Cancelling requires a bound cache service. Without one the request is dropped
                // and no intent is sent.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }

                return true;
            }

            case 14:
            case 15:
            {
                playTrack(trackIndex);
                break;
            }

            case 16:
            {
                // Pause takes effect only when the service is playing this playlist's source and
                // the row is the current index. Long-pressing any other row does nothing.
                if (playerService != null && playlist != null)
                {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    boolean playing = playlist.hasSameSource(servicePlaylist);
                    boolean selected = playing && playlist.isCurrentIndex(trackIndex);

                    if (playing && selected)
                    {
                        playerService.playbackMode = 0;
                        playerService.setAutoPlay(false);

                        Intent intent = new Intent(playerService.getPauseAction(), null, Audio344239.this, playerService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;
            }

            case 17:
            {
                // Like the pause case: stop is sent only for the current row of the playlist the
                // service is playing.
                if (playerService != null && playlist != null)
                {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    boolean playing = playlist.hasSameSource(servicePlaylist);
                    boolean selected = playing && playlist.isCurrentIndex(trackIndex);

                    if (playing && selected)
                    {
                        playerService.playbackMode = 0;
                        playerService.setAutoPlay(false);

                        Intent intent = new Intent(playerService.getStopAction(), null, Audio344239.this, playerService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;
            }

            case 18:
            {
                // Rewinds a row. For the row that is currently playing, the service seeks to 0.
                // With a bound cache, the stored position for the row's URI is also reset to 0,
                // which also applies to rows that aren't playing. Without a cache, only the
                // playing row can be rewound, and the list is redrawn only when something changed.
                if (playerService != null && playlist != null)
                {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    boolean playing = playlist.hasSameSource(servicePlaylist);
                    boolean selected = playing && playlist.isCurrentIndex(trackIndex);
                    boolean removed = true;

                    if (playing && selected)
                    {
                        playerService.playbackMode = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);

                        if (cacheService != null)
                        {
                            String uriString = playlist.getItemUri(trackIndex);
                            cacheService.setIndex(uriString, 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        String uriString = playlist.getItemUri(trackIndex);
                        cacheService.setIndex(uriString, 0);
                    }
                    else
                    {
                        removed = false;
                    }

                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;
            }

            case 19:
            {
                // Deletes the cached file directly through a bound cache service. Otherwise it
                // starts the service with a DELETE intent carrying the URI.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;
            }

            case 11:
            {
                // Handles only cacheable items that are not live streams. The player first
                // receives this playlist as its download playlist. Then a bound cache downloads
                // with the third flag set to true, or, without a binding, a DOWNLOAD intent with
                // AUTOPLAY set to true starts the cache service.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null)
                    {
                        if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            // If there is an existing service instance, use it, otherwise
                            // start a download.

                            if (playerService != null)
                            {
                                // The player takes this list when the download ends
                                playerService.setDownloadPlaylist(playlist);
                            }
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            break;
                        }
                    }
                }

                return true;
            }

            case 12:
            {
                // Same as the previous case but with AUTOPLAY false, and it doesn't give the
                // player a download playlist.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null)
                    {
                        if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            // If there is an existing service instance, use it, otherwise
                            // start a download-only.

                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dordevo.urdutafsir.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                }

                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        String action = Audio344239.getEventName();
        String description = getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Inflates the control bar, wires every control button to onClick and sets up the list. It
     * then restores the dialog, title and refresh state from the bundle and obtains the playlist.
     * If the playlist manager is idle, an expandable list is requested from it and a plain list is
     * built synchronously from resource arrays. If the manager is already busy, the receiver
     * registered in onStart delivers the result later.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio344239_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            controlsStub.setInflatedId(View.NO_ID);

            // Hides the stub if inflation produces no view.
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the content layout. It and its adapter are dereferenced
        // unchecked in several places.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The default source is looked up only once per instance.
        if (defaultSourceId == -1)
        {
            defaultSourceId = SourceNames.getDefaultSourceId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pendingItem counts as pending track info even when the dialog flag was
            // false. The fetch will restart when dialog 3 is prepared again.
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores whether the spinner was waiting for the menu, so the menu shows it again
            // after rotation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        refreshPending = false;

        if (!Audio344239_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio344239_track_types, R.array.Audio344239_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age passed depends on the dialogs. On a plain start it is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms. While the info dialog is showing or
                // pending it is 0 instead.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Shuffle and repeat come from preferences, so a list rebuilt after recreation
                // keeps the modes the user last chose.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = ASSET_FOLDER;
                builder = builder.loadFromResources(this, R.array.Audio344239_track_files, R.array.Audio344239_track_titles, R.array.Audio344239_track_descriptions, R.array.Audio344239_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, no bundle supplies the expandable
                // flag, so it is recomputed from the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio344239_track_types, R.array.Audio344239_track_files);
            }

            // Only an expansion in progress shows the spinner. A plain load does not.
            if (Audio344239_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Sets the initial tints from the theme. onToolbarSwatchReady may replace them once a
        // swatch is available.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track info box, and both its OK button and cancelling clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress box. Cancelling it aborts the
     * running fetch and removes the dialog, so it is rebuilt fresh next time. Other ids go to
     * super.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater li = LayoutInflater.from(this);

                // The view is stored in a field because onPrepareDialog and onSaveInstanceState
                // look up its children later.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio344239.this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            // If no task is running, cancelling only closes the dialog and leaves
                            // pendingItem and the dialog instance in place.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills every section, hiding the heading, divider and text together when a
     * value is null or empty. For dialog 3 it starts a fetch chosen by the kind of item. Live
     * streams get remote metadata unless their URI matches lastBadHtml, in which case empty
     * metadata is shown at once. Assets are read through an asset file descriptor, and all other
     * items are read as local paths. With no pending item, a failure runnable is posted instead.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted rather than applied at once because before layout
                        // the view has no height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // isNewHtml returns false for a null URI or for one equal to lastBadHtml.
                    // Either leads to the empty-metadata path below.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Audio344239StreamInfoListener listener = new Audio344239StreamInfoListener(this, item);
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                Audio344239TrackTagsListener listener = new Audio344239TrackTagsListener(this, item);

                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;

                    try
                    {
                        String file = item.uri;
                        String folder = playlist != null ? playlist.assetFolder : ASSET_FOLDER;
                        // A null or empty folder leaves the bare file name. Otherwise folder and
                        // file are joined with a slash, so folder f and file a.mp3 give f/a.mp3.
                        // With no playlist the constant asset folder is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio344239ShowBasicTrackInfo(this, item));
                        }

                        return;
                    }
                }

                LocalMetadataTask task = new LocalMetadataTask(listener);
                infoTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }

            // Reached only when dialog 3 opens with no pending item, for example after the item
            // has already been cleared.
            if (handler != null)
            {
                handler.post(new Audio344239ShowTrackInfoFailure(this));
            }
        }
    }

    /**
     * Share is pinned as an always-visible action with a share icon, or removed when disabled.
     * Refresh is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed starts here now that refreshItem is available.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing refreshItem makes later spinner requests defer through refreshAnimating
            // instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so changes made with the toolbar buttons appear here too.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position and forces a new
     * expansion. The repeat entries need a playlist, and without one they fall to super. The
     * shuffle entries apply the mode but still report the item as unhandled, so super also
     * receives them.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio344239.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                String action = Audio344239.getEventName();
                String description = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.share:
            {
                String text = "";

                // Share prefers the service's now-playing text, ignores the no_track placeholder
                // and appends a Shoutcast URI. Without a current service track it uses the
                // activity's current item. If the text is still empty, it names the source
                // instead.
                if (playerService != null && playerService.hasCurrentTrack())
                {
                    String nowPlaying = playerService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();

                    if (currentItem != null && currentItem.isShoutcast())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text, for example when the service's text is exactly no_track and the item
                // isn't Shoutcast, falls back to the listening_to string with the source name.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, SourceNames.getSourceName(this, defaultSourceId)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (playerService != null)
                {
                    startService(new Intent(playerService.getStopAction(), null, Audio344239.this, playerService.getClass()));
                }

                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the player with the START action only when it is neither bound nor already binding.
     * The cache is bound with the result stored as cacheBound. Each receiver is registered only
     * while its field is null, so a repeated onStart without onStop doesn't register duplicates.
     */
    protected void onStart()
    {
        super.onStart();

        downloadMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dordevo.urdutafsir.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false, and the next onStart tries again.
            cacheBound = bindService(new Intent("com.dordevo.urdutafsir.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (playerReceiver == null)
        {
            // The player receiver listens for state, now-playing text, position, track and error
            // broadcasts. It still filters them against this playlist's source.
            IntentFilter filter = new IntentFilter("com.dordevo.urdutafsir.broadcast.STATE_CHANGED");
            filter.addAction("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED");
            filter.addAction("com.dordevo.urdutafsir.broadcast.TRACK_CHANGED");
            filter.addAction("com.dordevo.urdutafsir.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();

            if (playerReceiver != null)
            {
                registerReceiver(playerReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dordevo.urdutafsir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dordevo.urdutafsir.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // The playlist receiver's actions are scoped to this activity's manager, so another
            // playlist screen's broadcasts don't match.
            IntentFilter filter = new IntentFilter("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs right away, though playerService may still be null until the connection callback
        // arrives, which calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED starts a new expansion, and
     * SAVED reloads the stored list, accepting a copy up to a day old. Any other status leaves the
     * current list as it is.
     */
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio344239_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position and playback index each time the activity leaves the
     * foreground, so onCreate and refreshPlaylistAdapter can restore them.
     */
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters every receiver, drops cached
     * views and stops the spinner. Nulling the receiver fields lets the next onStart register new
     * ones.
     */
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio344239_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playerReceiver != null)
        {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null seekBar also ends the progressUpdater loop, which checks the field before each
        // reschedule. updateSeekBar looks the view up again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch that is still running. playerService is nulled only here, not
     * when unbinding in onStop.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        playerService = null;
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that state is being carried over a configuration change. onPause clears the flag
     * again.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the fetch item, the dialog flag, all info strings, the spinner and refresh flags and
     * the status text under the keys onCreate reads back. The scroll offset is written only while
     * the info dialog is showing. Otherwise no scroll key is written and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * With null metadata or the shared empty instance, the dialog title is the item title and the
     * stream section is empty. Otherwise the current song, if any, goes two line separators below
     * the item title. The stream section then lists, one per line, online or offline status,
     * listener counts and bitrate. Artist, album and year are always set to empty, which hides
     * those rows. The description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String title;

        // The empty instance is compared by reference, so a separate metadata object that merely
        // has no values still takes the full formatting path.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            title = "";
            trackInfoTitle = item.title;
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            // Any nonzero streamStatus counts as online, so a status of 2 shows the same text as
            // 1.
            int reachabilityId = (metadata.streamStatus != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline;

            String trackTitle = metadata.getSongTitle();

            if (trackTitle.length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            title = getString(reachabilityId) + lineSeparator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoShoutcast = title;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch by clearing the task and item at once. Then, on the handler's thread, it
     * removes progress dialog 3, fills the info fields, resets the scroll and shows dialog 2.
     * Clearing pendingItem first stops a save during that gap from restarting the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    public final void run()
                    {
                        removeDialog(3);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Always yields "audio_event", since the lower-cased type name is fixed.
     */
    private static String getEventName()
    {
        String eventName;
        String typeName = "Audio".toLowerCase();
        eventName = typeName + "_event";
        return eventName;
    }

    /**
     * True only when both a service and a playlist exist and hasSameSource matches them. It
     * controls previous and next, the seek bar, the pause button and every player broadcast.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (playerService != null && playlist != null && playlist.hasSameSource(playerService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as a phone. Only devices that report PHONE_TYPE_NONE lose
     * the ringtone action.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pause shows only while playing on this playlist's source. Otherwise play shows, so playback
     * of another list leaves this screen's play button visible. Exactly one of the two buttons is
     * visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. The blinker's runnable cannot have
     * hidden the label before then.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different object from the same
     * source, its current track carries over. Its own index is trusted when that entry still
     * equals the service's current item. Otherwise the item is searched for in newPlaylist, first
     * as an item and then by URI. An index that isn't valid there leaves newPlaylist's current
     * index unchanged. A service playlist from another source returns early, leaving the service
     * untouched.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.init();

                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.hasSameSource(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // With servicePlaylist index 3 whose entry no longer matches the current item,
                    // the index is recomputed. If the item now sits at 5 in newPlaylist, 5 becomes
                    // current.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), playerService.getCurrentItem()))
                    {
                        AudioItem currentItem = playerService.getCurrentItem();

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

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state into the new playlist, so rows and savePlaybackState
                // reflect whether it is playing or paused.
                newPlaylist.playerState = playerService.getState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.playbackMode = 0;
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is shown and only applies the active tint. Every other mode
     * resets the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        int nextDrawable;
        int nextColor;

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    nextDrawable = R.drawable.ic_shuffle_black_24dp;
                    nextColor = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    // Only the tint changes in shuffle mode
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

                default:
                {
                    nextDrawable = R.drawable.ic_shuffle_black_24dp;
                    nextColor = inactiveColor;
                    break;
                }
            }

            shuffleIcon.setImageDrawable(getResources().getDrawable(nextDrawable));
            shuffleIcon.setColorFilter(nextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the service's playlist as well only when hasSameOrder reports a difference from the
     * activity's list, or when there is no activity list. When both share one already shuffled
     * object, it isn't shuffled a second time. The mode name is committed under PLAYLIST_MODE,
     * which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Update the activity and service playlists, then persist the mode.

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (playerService != null)
        {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already in place when the
                // next getShuffleMode runs.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The preference always wins, defaulting to SEQUENTIAL when unset, so the playlist and service
     * fallbacks apply only if getPrefs returns null. A stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (playerService != null)
            {
                mode = playerService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Ignores null or empty messages. Otherwise it replaces the single toast's text and shows it
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        int nextDrawable;
        int nextColor;

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    nextDrawable = R.drawable.ic_repeat_black_24dp;
                    nextColor = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    nextDrawable = R.drawable.ic_repeat_one_black_24dp;
                    nextColor = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    nextDrawable = R.drawable.ic_repeat_black_24dp;
                    nextColor = activeColor;

                    repeatIcon.setImageDrawable(getResources().getDrawable(nextDrawable));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(nextColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

                default:
                {
                    nextDrawable = R.drawable.ic_repeat_black_24dp;
                    nextColor = inactiveColor;
                    break;
                }
            }

            repeatIcon.setImageDrawable(getResources().getDrawable(nextDrawable));
            repeatIcon.setColorFilter(nextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than through its
     * playlist's field. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (playerService != null)
        {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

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

    /**
     * Like getShuffleMode, the preference always wins, defaulting to OFF when unset. The fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (playerService != null)
            {
                mode = playerService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter on first use, with this activity as the click and context-menu listener,
     * or else swaps in the current playlist. It then attaches the cache and scrolls to the saved
     * row. If a refresh is pending, the first track starts when the service is stopped, or when it
     * is paused on another source.
     */
    private void refreshPlaylistAdapter()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio344239);
            recycler.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        ((PlaylistAdapter) recycler.getAdapter()).setCache(cacheService);

        SharedPreferences prefs;
        // These per-activity preferences are a separate file from getPrefs. savePlaybackState
        // writes listIndex here.
        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (refreshPending && playlist != null && playerService != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();

            boolean playing = playlist.hasSameSource(servicePlaylist);

            // A service paused on this same source is left paused rather than restarted from the
            // first track.
            if (playerService.isStopped())
            {
                playTrack(0);
            }
            else if (playerService.isPaused() && !playing)
            {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing the largest age it should
     * accept. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.LOAD", null, this, Audio344239_PlaylistManager.class);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344239_playlist.json");
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the text in statusText even when the view can't be found, so it is still saved and
     * shown again after recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the bar and the elapsed label. It is used when playback stops, so a stale position
     * doesn't stay visible.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Polls the service once a second while it plays, copying the position to the bar and the
     * elapsed label. A position of -1 shows "0:00". The loop ends by itself when playback stops or
     * seekBar is nulled, because it reschedules only while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (playerService != null && seekBar != null)
            {
                int position = playerService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (playerService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks up the bar again and disables it unless the service is playing this playlist.
     * Otherwise it sets the maximum to the duration and fills the title when the view isn't
     * cached. It shows the position and total, with "0:00" for -1, and starts the updater when
     * playing. Last, it installs a listener that seeks on user drags and syncs the play and pause
     * buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (playerService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                if (playerService.hasCurrentTrack())
                {
                    int max = playerService.getDuration();
                    seekBar.setMax(max);
                    String timeString;

                    if (titleView == null)
                    {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int position = playerService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    int totalDuration = playerService.getDuration();

                    if (totalDuration != -1)
                    {
                        timeString = TimeFormatter.format(totalDuration);
                    }
                    else
                    {
                        timeString = "0:00";
                    }

                    setTotalTime(timeString);

                    // Waits a second before the first update because the position was just drawn
                    // above.
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek, and only while this playlist's source is
                            // playing. The updater's own setProgress calls report fromUser as
                            // false and are ignored.
                            if (fromUser)
                            {
                                if (playerService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        playerService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );

                boolean playing = playerService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Builds a playlist holding the asset path and current modes, places it in the manager's
     * static slot, and asks the manager to expand the resource arrays into it and save the result.
     * PLAYLIST_EXPANDED later returns it through getCurrentPlaylist. The spinner starts at once
     * and stops on the expanded or error broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio344239_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = ASSET_FOLDER;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist p = builder.build();
        Audio344239_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio344239_track_files);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio344239_track_titles);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio344239_track_descriptions);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio344239_track_types);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344239_playlist.json");
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With the item present, the spinner replaces its view and refreshAnimating stays false.
     * Without it the flag stays true, and onSaveInstanceState keeps it across recreation.
     */
    private void startRefreshAnimation()
    {
        boolean rcShowing = true;

        // Without a menu item yet, the animation starts once the menu is created
        if (refreshItem != null)
        {
            refreshItem.setActionView(new ProgressBar(this));
            rcShowing = false;
        }

        refreshAnimating = rcShowing;
    }

    /**
     * Restores the refresh item's normal view and clears the deferred request, so
     * onCreateOptionsMenu won't start a spinner later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        refreshAnimating = false;
    }

    /**
     * The activity's playlist is put in the manager's static slot before the SAVE intent starts,
     * so the service saves the current object.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dordevo.urdutafsir.Audio344239.PlaylistManager.action.SAVE", null, this, Audio344239_PlaylistManager.class);
        intent.putExtra("com.dordevo.urdutafsir.PlaylistManager.extra.FILENAME", "Audio344239_playlist.json");
        Audio344239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dordevo.urdutafsir.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for example in an empty list. It also
     * stores the playlist's player state and current index. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaybackState()
    {
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Explains why access is needed, then opens the system write-settings screen for this package
     * with request code 50. onActivityResult picks up the stored action from there. Declining or
     * dismissing clears it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int choice)
                {
                    switch (choice)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dordevo.urdutafsir"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            }
        );
    }

    /**
     * Only request code 50 is handled. Once write access exists, the stored action continues into
     * the storage permission step. Returning without access drops the pending state, which cancels
     * the action.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    setSoundWithPermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A non-null URI that differs from the one in lastBadHtml counts as new.
     */
    private boolean isNewHtml(String newHtml)
    {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * True only when a bound cache maps the URI to a path that exists on disk. Null or empty URIs,
     * or an unbound cache, give false.
     */
    private boolean hasCachedFile(String uriString)
    {
        boolean result = false;

        if (cacheService != null && uriString != null && uriString.length() > 0)
        {
            String fullPath = cacheService.getPath(uriString);
            File file = new File(fullPath);
            result = file.exists();
        }

        return result;
    }

    /**
     * Runs over the owner's playlist and cache on a background thread. Downloaded flags are
     * cleared unless keep-downloads is on and the file exists. With auto-download on, queued items
     * that are cacheable and not live start downloading. Any other item still marked PLAYING or
     * STREAMING that isn't the current track becomes STOPPED. The current item gets PLAYING,
     * STREAMING or PAUSED from the player. Without a player only the downloaded flags are checked.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio344239 owner;

        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean keepDownloads = SettingsHelper.isKeepDownloadsEnabled();
                boolean autoCache = SettingsHelper.isAutoDownloadEnabled();

                if (owner.playerService != null)
                {
                    boolean playlistLoaded = owner.playlist.hasSameSource(owner.playerService.getPlaylist());
                    // When another playlist is playing, an empty item stands in as the current
                    // item, so playingThisItem still has something to compare against.
                    AudioItem currentItem = playlistLoaded ? owner.playerService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // Checking isCancelled on each pass lets the cancel in onStop end a long list
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i += 1)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uriString = item.uri;
                            boolean playingThisItem = item.matches(currentItem);

                            if (owner.cacheService.contains(uriString))
                            {
                                CacheItem cacheHelper;

                                cacheHelper = owner.cacheService.getItem(uriString);
                                boolean deleteThis = cacheHelper.downloaded;

                                // For example, a downloaded item with keep-downloads off gets its
                                // flag cleared. With keep-downloads on and the file present, the
                                // flag stays. With keep-downloads on and the file gone, it is
                                // cleared.
                                if (deleteThis && !(keepDownloads && owner.hasCachedFile(uriString)))
                                {
                                    owner.cacheService.setDownloaded(uriString, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheHelper.status;

                                if (autoCache && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else
                                {
                                    // Reset items still marked as playing that are not the
                                    // current track.

                                    if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistLoaded || !playingThisItem))
                                    {
                                        owner.cacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status is rewritten on every pass while it plays
                            // or is paused, even if unchanged, so the rows are always redrawn
                            // then.
                            if (playlistLoaded && playingThisItem)
                            {
                                boolean running = true;
                                CacheItem.CacheStatus newStatus = null;

                                if (owner.playerService.isPlaying())
                                {
                                    if (owner.playerService.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else if (owner.playerService.isPaused())
                                {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                else
                                {
                                    running = false;
                                }

                                if (running)
                                {
                                    owner.cacheService.setStatus(uriString, newStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service, only purge the items marked for deletion

                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i += 1)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uriString = item.uri;

                            if (owner.cacheService.contains(uriString))
                            {
                                CacheItem cacheHelper;

                                cacheHelper = owner.cacheService.getItem(uriString);
                                boolean deleteThis = cacheHelper.downloaded;

                                if (deleteThis && !(keepDownloads && owner.hasCachedFile(uriString)))
                                {
                                    owner.cacheService.setDownloaded(uriString, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the rows only when something changed and the task was
         * not cancelled.
         */
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed)
            {
                if (owner.recycler != null)
                {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is on this playlist's source. A state
     * change updates the buttons, blinker and progress, then redraws the rows and starts a cache
     * sync so row statuses follow. Position, now-playing text and error broadcasts each update
     * their own view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.dordevo.urdutafsir.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dordevo.urdutafsir.extra.STATE");

                intent.getIntExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state))
                {
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, unless it already reads no_track or has
                        // never been set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Preparing:
                    {
                        if (playerService != null)
                        {
                            String title = playerService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                }

                // Refresh the list rows
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                // A new sync is started after every state change, so a cached row's status follows
                // play, pause and stop.
                syncTask = new CacheSyncTask();
                syncTask.owner = Audio344239.this;
                syncTask.execute();
            }
            else if ("com.dordevo.urdutafsir.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dordevo.urdutafsir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dordevo.urdutafsir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dordevo.urdutafsir.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped blanks the title, unless the title currently reads no_track or is unset.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (playerService != null && playerService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.dordevo.urdutafsir.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dordevo.urdutafsir.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's static playlist, reapply the stored modes, sync
     * it with the service and refresh the adapter and icons. LOADED also saves the list back,
     * refreshes the seek bar and restarts the pause blinker. EXPANDED stops the spinner.
     * NOT_LOADED falls back to expansion. Among the errors, only ERROR_EXPANDING has an effect: it
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. A service with no playlist counts as equal and then receives the new list.
                boolean playlistEqual = playerService != null;

                if (playerService != null && playerService.getPlaylist() != null)
                {
                    playlistEqual = playerService.getPlaylist().hasSameSource(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachePlaylist = Audio344239_PlaylistManager.getCurrentPlaylist();

                if (cachePlaylist != null)
                {
                    playlist = cachePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (playlistEqual)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playbackMode = 0;
                    }

                    updateSeekBar();

                    if (playerService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (playerService.getState() == AudioService.State.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same comparison as in the loaded branch, again made before the field is
                // replaced.
                boolean playlistEqual = playerService != null;

                if (playerService != null && playerService.getPlaylist() != null)
                {
                    playlistEqual = playerService.getPlaylist().hasSameSource(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachePlaylist = Audio344239_PlaylistManager.getCurrentPlaylist();

                if (cachePlaylist != null)
                {
                    playlist = cachePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistEqual)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playbackMode = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions. Both actions are matched here,
     * and neither branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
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

}
