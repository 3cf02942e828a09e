package com.obberia.gudanglaguqosidah;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from URL to CacheItem. It is Parcelable, so it travels in the intents
 * and broadcasts of AudioCacheSaver and AudioCacheLoader, and it tells its listener when an
 * item's status changes. The screens read it from a background task while broadcasts update it
 * on the main thread, so every access is synchronized.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** Shared empty map. AudioCacheService never attaches a listener to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();

    // Not parcelled: a map that arrives in an intent has no listener until one is set
    private ChangeListener changeListener;

    public AudioCacheMap() {
    }

    /**
     * The cached files live in the app's cache folder, which the system may clear, which is why
     * AudioCacheService checks that a cached file still exists before trusting the cached flag.
     */
    @Override
    public String getCachePath() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String urlString) {
        // An unknown URL gets an empty item that is not stored; setters use itemFor, which stores
        // it.
        CacheItem item = items.get(urlString);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String urlString) {
        // True once any setter or a load has stored the URL, even if its item is still empty.
        return items.containsKey(urlString);
    }

    @Override
    public synchronized boolean isCached(String urlString) {
        return getItem(urlString).cached;
    }

    @Override
    public synchronized void setCached(String urlString, boolean cached) {
        itemFor(urlString).cached = cached;
    }

    @Override
    public synchronized void setProgress(String urlString, int progress) {
        itemFor(urlString).progress = progress;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String urlString) {
        return getItem(urlString).state;
    }

    @Override
    public synchronized void setStatus(String urlString, CacheItem.CacheState status) {
        CacheItem item = itemFor(urlString);
        CacheItem.CacheState oldStatus = item.state;
        item.state = status;
        // The listener fires only on a real change of state, and it runs while this map's lock is
        // held.
        if (status != oldStatus && changeListener != null) {
            changeListener.onChange(urlString, status);
        }
    }

    @Override
    public synchronized void setProgressStatus(String urlString, int progress, CacheItem.CacheState status) {
        // Progress is stored first, so a listener woken by the status change already sees it.
        itemFor(urlString).progress = progress;
        setStatus(urlString, status);
    }

    @Override
    public synchronized void setFilePath(String urlString, String filePath) {
        itemFor(urlString).filePath = filePath;
    }

    @Override
    public String getTargetPath(String urlString) {
        return new File(getCachePath(), getFileName(urlString)).getPath();
    }

    /**
     * The URL's hash keeps apart the files of URLs that end in the same name.
     */
    @Override
    public String getFileName(String urlString) {
        String name = Uri.parse(urlString).getLastPathSegment();
        // toHexString treats the hash as unsigned: a hashCode of -123 gives ffffff85. A URL
        // without a path segment gives only the hash.
        String hash = Integer.toHexString(urlString.hashCode());
        return name != null ? hash + "_" + name : hash;
    }

    /**
     * FileDownloader writes the file here and renames it to the target path once it is complete.
     */
    @Override
    public String getTempPath(String urlString) {
        // Same folder as the target, so the finished file is renamed within one directory.
        return getTargetPath(urlString) + ".tmp";
    }

    @Override
    public synchronized void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Every caller is synchronized, so the check and put below run under the map's lock.
     */
    private CacheItem itemFor(String urlString) {
        CacheItem item = items.get(urlString);
        if (item == null) {
            item = CacheItem.empty();
            items.put(urlString, item);
        }
        return item;
    }

    /**
     * Writes the items as AudioCacheSaver stores them in a file.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: item count, then per item the key, state name, cached flag, progress and file
        // path; read must follow the same order. writeUTF rejects strings longer than 65535
        // encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
        }
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String urlString = in.readUTF();
            CacheItem item = CacheItem.empty();
            // valueOf throws IllegalArgumentException for an unknown state name, which
            // AudioCacheLoader reports as ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            map.items.put(urlString, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as createFromParcel reads; the cached flag travels as an int, 1 or 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String urlString = source.readString();
                CacheItem item = CacheItem.empty();
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.cached = source.readInt() != 0;
                item.progress = source.readInt();
                item.filePath = source.readString();
                map.items.put(urlString, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
