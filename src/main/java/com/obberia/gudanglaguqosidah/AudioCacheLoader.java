package com.obberia.gudanglaguqosidah;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file FILENAME in the app's files,
 * one intent after the other on a worker thread, and broadcasts LOADED (with the map in
 * AUDIO_CACHE), CANCELLED (on its CANCEL action) or ERROR with FILENAME. A file that was never
 * saved holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    // File names whose load has been asked to stop; noted as the CANCEL intent arrives
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.obberia.gudanglaguqosidah.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
        if ("com.obberia.gudanglaguqosidah.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            // The load it was meant for has ended by now
            cancelled.remove(filename);
            return;
        }
        // No file yet means an empty map sent with LOADED, not an error.
        File file = new File(getFilesDir(), filename);
        AudioCacheMap cacheMap = null;
        String status;
        try {
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    cacheMap = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } else {
                cacheMap = new AudioCacheMap();
            }
            // Checked only after the read, so a cancelled load still reads the file but sends no
            // map.
            status = cancelled.contains(filename) ? "CANCELLED" : "LOADED";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name that CacheState does not have
            status = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.obberia.gudanglaguqosidah.AudioCacheLoader.broadcast." + status);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILENAME", filename);
        // CANCELLED and ERROR carry only the file name.
        if ("LOADED".equals(status)) {
            broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.AUDIO_CACHE", cacheMap);
        }
        sendBroadcast(broadcastIntent);
    }
}
