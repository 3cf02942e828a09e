package com.obberia.gudanglaguqosidah;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the file FILENAME in the app's files, one intent
 * after the other on a worker thread, and broadcasts SAVED, CANCELLED (on its CANCEL action) or
 * ERROR with FILENAME. The map is written to FILENAME + ".tmp" first, so an old file is only
 * replaced by a complete one.
 */
public class AudioCacheSaver extends IntentService {

    // File names whose save has been asked to stop; noted as the CANCEL intent arrives
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, ahead of the queue. A CANCEL
        // can therefore mark a save that is still waiting or already being written.
        if (intent != null && "com.obberia.gudanglaguqosidah.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FILENAME");
        if ("com.obberia.gudanglaguqosidah.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            // The save it was meant for has ended by now
            cancelled.remove(filename);
            return;
        }
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.obberia.gudanglaguqosidah.extra.AUDIO_CACHE");
        File file = new File(getFilesDir(), filename);
        File temp = new File(getFilesDir(), filename + ".tmp");
        String status;
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                cacheMap.write(out);
            } finally {
                out.close();
            }
            // The mark is checked only after writing. A cancel that comes in during the write
            // still discards the temp file, and the existing file is left untouched.
            if (cancelled.contains(filename)) {
                temp.delete();
                status = "CANCELLED";
            } else if (temp.renameTo(file)) {
                status = "SAVED";
            } else {
                temp.delete();
                status = "ERROR";
            }
        } catch (IOException e) {
            // A failed write leaves no partial temp file behind.
            temp.delete();
            status = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.obberia.gudanglaguqosidah.AudioCacheSaver.broadcast." + status);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
