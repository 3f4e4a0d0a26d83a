/*
 * Plays one Playlist at a time, with a new MediaPlayer for each track. Commands arrive as start
 * intents (play, pause, stop, next, previous) through onStartCommand, or as direct calls on the
 * bound service. play() releases the old player, picks the source (an asset, the cached file for
 * the URL, or the URL itself) and prepares it asynchronously; onPrepared, onCompletion and onError
 * carry playback on from there. Each state and track change is broadcast for the screens. A
 * receiver registered in onCreate starts a track when its download finishes, if the download asked
 * for auto-play.
 */
package com.dordevo.urdutafsir;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer and tells the screens what it does by broadcasts
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.dordevo.urdutafsir.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dordevo.urdutafsir.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dordevo.urdutafsir.audio.action.STOP";
    private static final String ACTION_NEXT = "com.dordevo.urdutafsir.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.dordevo.urdutafsir.audio.action.PREVIOUS";

    public int playbackMode;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Changed only through setState, which broadcasts each change.
     */
    private State state = State.Stopped;
    /**
     * True only when the current track is read from its URL rather than from an asset or the
     * cache.
     */
    private boolean streaming;
    private boolean autoPlay;

    // The list of the screen whose "download and play" was chosen last
    private Playlist downloadPlaylist;

    // Plays a track when its "download and play" finishes, in the list of the screen that asked
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri;
            int index;

            uri = intent.getStringExtra("com.dordevo.urdutafsir.extra.FROM_URI");
            // Downloads started without AUTOPLAY are ignored.
            if (intent.getBooleanExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", false)) {
                // The list of the screen that asked for the download takes over when it holds the
                // URI; otherwise the current list is used if it holds it. For example, a
                // downloaded track found in the last download list makes that list current and
                // plays the track. A URI found in neither list is ignored.
                if (downloadPlaylist != null && downloadPlaylist.indexOfUri(uri) != -1) {
                    playlist = downloadPlaylist;
                }
                index = playlist != null ? playlist.indexOfUri(uri) : -1;
                if (index != -1) {
                    playlist.setCurrentIndex(index);
                    play();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        IntentFilter filter;

        super.onCreate();
        filter = new IntentFilter("com.dordevo.urdutafsir.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.dordevo.urdutafsir.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the service's whole life and is unregistered in
        // onDestroy.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // A null intent has no action and is ignored.
        action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index;

            index = intent.getIntExtra("com.dordevo.urdutafsir.extra.TRACK_INDEX", -1);
            // Resumes only the paused track: the screens select a tapped row before they send it
            if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))
                    && AudioItem.areEqual(playlist.getCurrentItem(), currentItem)) {
                player.start();
                setState(State.Playing);
            } else if (playlist != null) {
                if (index == -1) {
                    // With no index given and no current track (-1), playback starts from the
                    // first track.
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                playlist.setCurrentIndex(index);
                play();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // Nothing happens when the list cannot move, because next or previous then returns
            // false.
            if (playlist != null && (ACTION_NEXT.equals(action)
                    ? playlist.next(Playlist.AdvanceType.MANUAL) : playlist.previous())) {
                // While stopped, moving only selects and announces the new track; it does not play
                // it.
                if (state == State.Stopped) {
                    // The screens refresh their rows on a state broadcast
                    broadcastTrack(playlist.getCurrentItem());
                    setState(State.Stopped);
                } else {
                    play();
                }
            }
        }
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** True while a track is prepared: playing or paused */
    public boolean hasCurrentTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; with auto-play on, its current track starts */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto-play on, the new list's current track starts at once, replacing whatever was
        // playing.
        if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
            play();
        }
    }

    /** Takes the list of a screen whose track is to play when its download ends */
    public void setDownloadPlaylist(Playlist playlist) {
        downloadPlaylist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Position in milliseconds, -1 when no track is prepared */
    public int getPosition() {
        // Preparing and Stopped both give -1, so the player is only queried once it has been
        // prepared.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 when unknown */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        Intent intent;

        if (hasCurrentTrack()) {
            player.seekTo(position);
            // Screens receive the requested position, not a position read back from the player.
            intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra("com.dordevo.urdutafsir.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    // Starts the playlist's current track
    private void play() {
        AudioItem item;
        String cachedPath;

        item = playlist.getCurrentItem();
        // The previous player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        if (item == null) {
            setState(State.Stopped);
            return;
        }

        // The track is announced before preparing, so screens can show its title while the state
        // is Preparing.
        broadcastTrack(item);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cache path depends only on the URL, so a fresh map finds the same file as the index
        // that downloaded it, without loading that index.
        cachedPath = new AudioCacheMap().createPath(item.uri);
        try {
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor descriptor;
                String folder;

                folder = playlist.assetFolder;
                // Example: folder audio and URI one.mp3 open audio/one.mp3; with no folder, the
                // URI itself is the asset path.
                descriptor = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player keeps its own reference to the descriptor, so the descriptor can be
                // closed right after setDataSource.
                descriptor.close();
            } else if (new File(cachedPath).exists()) {
                // A downloaded track plays from its file in the cache
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            // Playback continues in onPrepared, or in onError if preparing fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while opening or setting the source stops playback and broadcasts an error
            // naming the track.
            fail(item);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(AudioItem item) {
        Intent intent;

        // Stopping first means the Stopped state is broadcast before the ERROR broadcast.
        stop();
        intent = broadcastIntent("ERROR");
        intent.putExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item.title));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next with TRACK_ENDED decides whether the list moves on after a finished track; when it
        // does not, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.TRACK_ENDED)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // currentItem is the track that play() announced last.
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Intent broadcastIntent(String name) {
        Intent intent;

        intent = new Intent("com.dordevo.urdutafsir.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastTrack(AudioItem item) {
        Intent intent;

        currentItem = item;
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.dordevo.urdutafsir.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private void setState(State newState) {
        Intent intent;

        // The state is broadcast even when it has not changed; for example, NEXT while stopped
        // sends Stopped again so the screens refresh.
        state = newState;
        intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("com.dordevo.urdutafsir.extra.STATE", newState.name());
        intent.putExtra("com.dordevo.urdutafsir.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }
}
