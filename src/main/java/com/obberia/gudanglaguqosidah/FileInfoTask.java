/*
 * Reads a track's metadata on a background thread and hands the result, or null on failure, to the
 * listener on the main thread.
 */
package com.obberia.gudanglaguqosidah;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or of a file on a web server. Executed with its path or URL.
 */
final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancelableTask {

    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = urls[0];
            // Web URLs go through the overload that takes request headers, here an empty map, and
            // any other string is treated as a local path.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
