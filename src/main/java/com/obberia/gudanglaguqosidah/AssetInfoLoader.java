/*
 * Reads an asset's tags off the main thread and hands the result to a TrackInfoListener on the
 * main thread. doInBackground points a MediaMetadataRetriever at the descriptor's byte range and
 * builds a TrackInfo from it, then releases the retriever and closes the descriptor. onPostExecute
 * passes that TrackInfo to the listener, or null when reading failed.
 */
package com.obberia.gudanglaguqosidah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset of the app. Executed with the asset's opened file descriptor, which
 * it closes.
 */
final class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancelableTask {

    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the file the descriptor opens,
            // since the asset sits inside a larger file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A null result tells the listener that no tags could be read.
            return null;
        } finally {
            // The finally block runs on success and on failure, so the descriptor the caller
            // opened is closed in both cases.
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // This runs on the main thread, so the listener may update views.
        listener.onTrackInfo(info);
    }
}
