/*
 * Handles each intent on the IntentService worker thread. It reads an AudioItem, its playlist
 * folder and a RingtoneManager type, which defaults to ringtone. It copies the track into the
 * matching public directory, inserts a media-store row for the copy flagged for that type, and
 * makes that row's URI the system default of the type. A broadcast then reports success, or ERROR
 * when an IOException was raised.
 */
package com.obberia.gudanglaguqosidah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the matching
 * shared folder of external storage, adds it to the media store and makes it the default sound
 * of that type. Broadcasts RINGTONE_SET when done, ERROR when the track could not be copied.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.obberia.gudanglaguqosidah.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.obberia.gudanglaguqosidah.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.obberia.gudanglaguqosidah.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Success is assumed; only an IOException from the copy switches the broadcast to ERROR.
        String result = BROADCAST_RINGTONE_SET;
        try {
            File file = copyToSharedFolder(item, folder, type);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three standard types exactly one flag is true; any other type value leaves
            // all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // The default must point at the content URI the insert returned, so the insert has to
            // come first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    // An asset is read from the playlist's folder, a remote file is downloaded
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        // TYPE_RINGTONE goes to Ringtones, TYPE_NOTIFICATION to Notifications, and TYPE_ALARM or
        // any other value to Alarms.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the directory is still missing, FileOutputStream
        // throws FileNotFoundException, an IOException, and the service broadcasts ERROR.
        dir.mkdirs();
        // The copy keeps the last path segment of the url, so "dir/song.mp3" becomes "song.mp3",
        // and a file of that name is overwritten.
        File file = new File(dir, new File(item.url).getName());

        InputStream in;
        // An asset is opened relative to the folder (folder "f" and url "a.mp3" give "f/a.mp3"), a
        // cacheable item as a URL, and anything else as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.url);
        } else if (item.isCacheable()) {
            in = new URL(item.url).openStream();
        } else {
            in = new FileInputStream(item.url);
        }
        // Both streams are closed even when a read or write fails, the output first.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
