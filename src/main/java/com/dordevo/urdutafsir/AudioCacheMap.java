/*
 * Keeps a CacheItem for each track URL in a HashMap behind synchronized methods. Readers never add
 * entries: for an unknown URL they return the shared empty item, NONE, false or an empty path.
 * Every setter first creates the entry through obtain. Status changes go to one StatusListener,
 * which is notified only when a status really changes. The map moves between components as its
 * JSON through toJson and fromJson, and file locations are a fixed directory on external storage
 * plus a name hashed from the URL.
 */
package com.dordevo.urdutafsir;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.dordevo.urdutafsir.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem for each track URL.
 * Its methods are synchronized: the screens update it from background tasks.
 */
public class AudioCacheMap implements MetadataTask, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Rebuilds the map from the JSON string that writeToParcel wrote. A malformed string surfaces
     * as IllegalArgumentException, because a Creator method cannot throw the checked
     * JSONException.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items;
    private final String directory;
    // Not parcelled: the owner sets it again
    private StatusListener listener;

    public AudioCacheMap() {
        items = new HashMap<String, CacheItem>();
        // A fixed path, the same for every instance, so a fresh map computes the same file paths
        // as the one that owns the index.
        directory = Environment.getExternalStorageDirectory() + "/Android/data/com.dordevo.urdutafsir/cache/audio";
    }

    // The item for the URL, added when absent
    private CacheItem obtain(String url) {
        CacheItem item;

        item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Writing the same status twice notifies only once: QUEUED followed by QUEUED leaves the
     * second call silent. The listener is called on the caller's thread while the map's lock is
     * held.
     */
    private void changeStatus(String url, CacheItem item, CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item;

        item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setIndex(String url, int index) {
        obtain(url).index = index;
    }

    @Override
    public synchronized void setStatusAt(String url, int index, CacheStatus status) {
        CacheItem item;

        item = obtain(url);
        // The index is stored before the status change, so a listener that reads the item sees the
        // new index.
        item.index = index;
        changeStatus(url, item, status);
    }

    @Override
    public synchronized void setStatus(String url, CacheStatus status) {
        changeStatus(url, obtain(url), status);
    }

    @Override
    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    @Override
    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String url) {
        // True for any entry, including one created only by a status or index setter when nothing
        // has been downloaded. isCached checks the downloaded flag instead.
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item;

        item = items.get(url);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheStatus getStatus(String url) {
        CacheItem item;

        item = items.get(url);
        return item != null ? item.status : CacheStatus.NONE;
    }

    @Override
    public synchronized String getPath(String url) {
        CacheItem item;

        item = items.get(url);
        return item != null ? item.path : "";
    }

    /**
     * A file name for the URL: the hex MD5 of the URL plus the extension of its path
     */
    @Override
    public String getFileName(String url) {
        final StringBuilder name;
        String segment;
        String extension;
        byte[] digest;

        try {
            digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        name = new StringBuilder();
        for (byte b : digest) {
            // Masking gives 0 to 255, so each of the 16 digest bytes becomes exactly two hex
            // digits, 32 characters in all.
            name.append(String.format("%02x", b & 0xff));
        }

        // A query is not part of the last path segment: for a URL whose path ends in /a/track.mp3
        // followed by a query, the segment is track.mp3 and the name ends in .mp3.
        segment = Uri.parse(url).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            // Only the text after the last dot counts, so archive.tar.gz gives gz. A segment
            // ending in a dot gives an empty extension, which fails the pattern, so no dot is
            // added.
            extension = segment.substring(segment.lastIndexOf('.') + 1);
            // Only a plain extension is safe in a file name
            if (extension.matches("[A-Za-z0-9]+")) {
                name.append('.').append(extension);
            }
        }
        return name.toString();
    }

    @Override
    public String createPath(String url) {
        return directory + "/" + getFileName(url);
    }

    /**
     * The index as JSON: an object from each URL to its item
     */
    public synchronized String toJson() throws JSONException {
        final JSONObject json;

        json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            JSONObject item;

            item = new JSONObject();
            // Statuses are stored by enum name, so renaming a CacheStatus constant breaks reading
            // files written before the rename.
            item.put("status", entry.getValue().status.name());
            item.put("path", entry.getValue().path);
            item.put("downloaded", entry.getValue().downloaded);
            item.put("index", entry.getValue().index);
            json.put(entry.getKey(), item);
        }
        return json.toString();
    }

    /**
     * The index read back from what toJson() wrote
     */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        final AudioCacheMap cache;
        final JSONObject json;
        Iterator<String> urls;

        cache = new AudioCacheMap();
        json = new JSONObject(text);
        urls = json.keys();
        while (urls.hasNext()) {
            String url;
            JSONObject entry;
            CacheItem item;

            url = urls.next();
            entry = json.getJSONObject(url);
            item = new CacheItem();
            // An unknown status name makes valueOf throw IllegalArgumentException, and a missing
            // key throws JSONException. Either way, one bad entry fails the whole load.
            item.status = CacheStatus.valueOf(entry.getString("status"));
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.index = entry.getInt("index");
            cache.items.put(url, item);
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcelled as its JSON
        try {
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
