package com.dordevo.urdutafsir;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks, with the current track, the shuffle order and the repeat and shuffle modes
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked, or the current track ended */
    public enum AdvanceType { MANUAL, TRACK_ENDED }

    // The application's context, kept by the builder for the expander, which is given none
    private static Context appContext;
    /**
     * Created on first use by init() and shared by all playlists.
     */
    private static Random random;

    public String id = "";
    public String title = "";
    public String assetFolder = "";
    public String ownerClassName = "";
    /**
     * The fields from baseUrl to version are set by the expander and the loader. From the Builder
     * they stay null.
     */
    public String baseUrl;
    public String fileExtension;
    public String author;
    public String language;
    public String description;
    public String copyright;
    public String link;
    public String imageUrl;
    public String version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of 0..size-1 giving the play order when shuffling. add() appends each new
     * index in place, so an unshuffled order reads 0, 1, 2...
     */
    private int[] order = new int[0];
    /**
     * Set once an order has been shuffled. Turning shuffle off and on again keeps that old order.
     */
    private boolean shuffled;
    /**
     * -1 means no current track. setCurrentIndex cannot set it back to -1.
     */
    private int currentIndex = -1;

    /** Makes sure the shuffle order has its source of randomness */
    public static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track of the given arrays is a playlist file, which is expanded into its entries */
    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        String[] types;

        types = context.getResources().getStringArray(typesResId);
        for (String type : types) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private void add(AudioItem item) {
        items.add(item);
        order = Arrays.copyOf(order, items.size());
        // Keeps order as long as items, with the new track last.
        order[items.size() - 1] = items.size() - 1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Out-of-range indexes, -1 included, are ignored, so the current track can't be cleared here.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when both playlists come from the same screen's source */
    public boolean hasSameSource(Playlist other) {
        // Compares ids only, so two playlists with the same id match even if their tracks differ.
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two unshuffled playlists of the same size always match, since both orders are 0..size-1.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new shuffled order that starts with the current track */
    public void shuffle() {
        init();
        shuffled = true;
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher-Yates shuffle: every order of the tracks is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j;
            int swap;

            j = random.nextInt(i + 1);
            swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track to the front, so shuffling never jumps away from it. With
        // currentIndex -1 nothing moves. E.g. order [2,0,1] with current 1 becomes [1,0,2].
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    // Position of the current track in the play order; a loaded or expanded playlist set to shuffle gets its order here
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (!shuffled) {
            shuffle();
        }
        return orderPosition();
    }

    // Position of the current track in the shuffled order
    private int orderPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // Returns -1 when there is no current track, so next() then starts at order[0].
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. When the current track ended, repeat ONE_TRACK keeps it and
     * OFF stops after the last track; otherwise the list wraps. Returns false when there is no next track.
     */
    public boolean next(AdvanceType type) {
        int position;

        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track keeps the current index, but only if a track is current.
        if (type == AdvanceType.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }

        // From -1 (no current track) the next position is 0, the first in play order. E.g. with 3
        // tracks, position 2 goes to 3 and wraps to 0, unless the track ended with repeat OFF.
        position = playPosition();
        position++;
        if (position >= items.size()) {
            if (type == AdvanceType.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping before the first */
    public boolean previous() {
        int position;

        if (items.isEmpty()) {
            return false;
        }
        // From the first position, or from -1, this wraps to the last track.
        position = playPosition();
        position--;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private static AudioItem[] readItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        AudioItem[] result;

        // Titles and descriptions may be shorter than files, and missing ones become "". types
        // needs an entry for every file.
        result = new AudioItem[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "", AudioItem.Type.parse(types[i]));
        }
        return result;
    }

    /** The UTF-8 text of the stream, a line each, which it closes */
    static String readText(InputStream in) throws IOException {
        StringBuilder text;
        String line;

        text = new StringBuilder();
        // readLine drops "\r\n" or "\n", so "a\r\nb" comes back as "a\nb\n".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Builds a screen's playlist from its resource arrays
     */
    public static class Builder {
        public String assetPath = "";
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
            // Stored statically for every expander. An expander can't open assets until a Builder
            // has been made.
            appContext = context.getApplicationContext();
        }

        public Builder loadFromResources(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources;

            resources = context.getResources();
            tracks.addAll(Arrays.asList(readItems(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId))));
            return this;
        }

        public Playlist build() {
            Playlist playlist;

            // The asset folder names the playlist
            playlist = new Playlist();
            playlist.id = assetPath;
            playlist.assetFolder = assetPath;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            for (AudioItem item : tracks) {
                playlist.add(item);
            }
            // No track is current yet, so this order is fully random. It also marks the playlist
            // as shuffled, so playPosition keeps this order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Replaces each playlist-file track (M3U or PLS, bundled in the asset folder or fetched over HTTP) by its entries
     */
    public static class PlaylistExpander {
        public String baseUrl;
        public String fileExtension;
        public String author;
        public String language;
        public String description;
        public String copyright;
        public String link;
        public String imageUrl;
        public String version;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        /**
         * Pending until expand() starts. Running is true only while it runs.
         */
        private volatile boolean pending = true;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            for (AudioItem item : readItems(files, titles, descriptions, types)) {
                // Cancel and failure are checked between items only, so a fetch already under way
                // runs to its end. After the first failure the rest is skipped and build() returns
                // null.
                if (cancelled || failed) {
                    break;
                }
                if (item.type != AudioItem.Type.PLAYLIST) {
                    tracks.add(item);
                    continue;
                }
                try {
                    // This also catches a malformed URL, since that is an IOException.
                    addEntries(item, read(item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            running = false;
            return this;
        }

        // The playlist file's text, from its URL or from the asset folder
        private String read(String file) throws IOException {
            InputStream in;

            // Bundled files sit under the id folder: id "x" with file "list.m3u" opens
            // "x/list.m3u". With an empty id the file name is used alone.
            if (isUrl(file)) {
                HttpURLConnection connection;

                connection = (HttpURLConnection) new URL(file).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(file + ": " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(id.length() > 0 ? id + "/" + file : file);
            }
            return readText(in);
        }

        // Adds the entries of an M3U or PLS text, with their titles
        private void addEntries(AudioItem playlistItem, String text) throws IOException {
            String[] lines;
            String pendingTitle;
            List<String> files;
            List<String> names;
            URL base;

            lines = text.split("\n");
            files = new ArrayList<String>();
            names = new ArrayList<String>();
            pendingTitle = "";
            // A PLS text is recognised by its "[playlist]" header, in any case. Anything else is
            // read as M3U.
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                // FileN and TitleN pair up by their number N, in any order
                for (String line : lines) {
                    line = line.trim();
                    // Numbers start at 1, so number - 1 is a valid index. E.g. File2=b.mp3 before
                    // File1=a.mp3 still gives [a.mp3, b.mp3]. Gaps stay "" and are skipped below.
                    if (line.matches("(?i)(file|title)[1-9]\\d*=.*")) {
                        boolean isFile;
                        int number;

                        isFile = line.toLowerCase().startsWith("file");
                        number = Integer.parseInt(line.substring(isFile ? 4 : 5, line.indexOf('=')));
                        while (files.size() < number) {
                            files.add("");
                            names.add("");
                        }
                        (isFile ? files : names).set(number - 1, line.substring(line.indexOf('=') + 1));
                    }
                }
            } else {
                for (String line : lines) {
                    line = line.trim();
                    // The #EXTINF title, after its first comma, names only the next entry. Other
                    // "#" lines are skipped and keep that title waiting.
                    if (line.startsWith("#EXTINF:")) {
                        pendingTitle = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        files.add(line);
                        names.add(pendingTitle);
                        pendingTitle = "";
                    }
                }
            }

            // Relative entries resolve against baseUrl, or else against the URL the playlist came from
            base = null;
            if (baseUrl != null && baseUrl.length() > 0) {
                base = new URL(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
            } else if (isUrl(playlistItem.uri)) {
                base = new URL(playlistItem.uri);
            }
            for (int i = 0; i < files.size(); i++) {
                String file;
                AudioItem.Type type;

                file = files.get(i);
                if (file.length() == 0) {
                    continue;
                }
                type = AudioItem.Type.REMOTE;
                // Entries that have a scheme stay remote as written. Relative entries with no base
                // become assets.
                if (!file.contains("://")) {
                    if (base != null) {
                        file = new URL(base, file).toString();
                    } else {
                        type = AudioItem.Type.ASSET;
                    }
                }
                // An untitled entry takes the playlist item's title. Every entry takes the
                // playlist item's description.
                tracks.add(new AudioItem(file, names.get(i).length() > 0 ? names.get(i) : playlistItem.title,
                        playlistItem.description, type));
            }
        }

        private static boolean isUrl(String file) {
            // Only http and https count as URLs. Any other scheme is looked up among the assets.
            return file.startsWith("http://") || file.startsWith("https://");
        }

        /** The expanded playlist, or null when expanding failed or was cancelled */
        public Playlist build() {
            Playlist playlist;

            if (failed || cancelled) {
                return null;
            }
            playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // The id doubles as the asset folder, matching where read() found bundled files.
            playlist.assetFolder = id;
            playlist.baseUrl = baseUrl;
            playlist.fileExtension = fileExtension;
            playlist.author = author;
            playlist.language = language;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            for (AudioItem item : tracks) {
                playlist.add(item);
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files
     */
    public static class PlaylistLoader {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isInterrupted() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Leaves a cancelled state as it is
        private void finish(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file; FileNotFoundException when it is absent, IOException when it can't be read */
        public void readFile(Context context, String filename) throws IOException {
            JSONObject json;

            // Starting a read replaces any earlier state, CANCELLED included.
            state = State.READING;
            try {
                json = new JSONObject(readText(context.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
                playlist = parse(json);
                finish(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(State.FAILED);
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                // This includes FileNotFoundException, when the file doesn't exist.
                finish(State.FAILED);
                throw e;
            }
        }

        /** The playlist that was read */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        private static Playlist parse(JSONObject json) throws JSONException {
            Playlist result;
            JSONArray array;

            result = new Playlist();
            result.id = json.getString("id");
            // The required keys are timestamp, id, the three modes and items. optString with no
            // default gives "" for an absent key. With a null default the field stays null.
            result.title = json.optString("title");
            result.assetFolder = json.optString("assetFolder");
            result.ownerClassName = json.optString("ownerClassName");
            result.baseUrl = json.optString("baseUrl", null);
            result.fileExtension = json.optString("fileExtension", null);
            result.author = json.optString("author", null);
            result.language = json.optString("language", null);
            result.description = json.optString("description", null);
            result.copyright = json.optString("copyright", null);
            result.link = json.optString("link", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.version = json.optString("version", null);
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object;
                AudioItem item;

                object = array.getJSONObject(i);
                item = new AudioItem(object.getString("uri"), object.optString("title"),
                        object.optString("description"), AudioItem.Type.valueOf(object.getString("type")));
                item.artist = object.optString("artist");
                item.album = object.optString("album");
                item.year = object.optString("year");
                result.add(item);
            }
            // A missing or out-of-range index leaves no current track. The shuffled order isn't
            // stored, so a shuffled playlist gets a new order on its first next or previous.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        public void writeFile(Context context, String filename) throws IOException {
            JSONObject object;
            JSONArray array;

            state = State.WRITING;
            object = new JSONObject();
            array = new JSONArray();
            try {
                timestamp = System.currentTimeMillis();
                object.put("timestamp", timestamp);
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("assetFolder", playlist.assetFolder);
                object.put("ownerClassName", playlist.ownerClassName);
                // Putting a null value leaves the key out. parse reads it back as null, or as ""
                // for the item fields.
                object.put("baseUrl", playlist.baseUrl);
                object.put("fileExtension", playlist.fileExtension);
                object.put("author", playlist.author);
                object.put("language", playlist.language);
                object.put("description", playlist.description);
                object.put("copyright", playlist.copyright);
                object.put("link", playlist.link);
                object.put("imageUrl", playlist.imageUrl);
                object.put("version", playlist.version);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("updateMode", playlist.updateMode.name());
                object.put("currentIndex", playlist.currentIndex);
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                object.put("items", array);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }

            // The JSON is fully built before the file is opened, so a JSON error leaves the old
            // file untouched. MODE_PRIVATE replaces the file's contents.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                finish(State.DONE);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }
    }
}
