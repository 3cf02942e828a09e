package com.obberia.gudanglaguqosidah;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's SHOUTcast status page, the stream URL plus
 * "/7.html". Executed with the stream URL.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, StreamInfo> implements CancelableTask {

    /**
     * onError comes first when the status can't be had; onLoaded then gets StreamInfo.empty().
     */
    interface LoadCallback {
        void onLoaded(StreamInfo info);

        /**
         * @param url the stream URL
         * @param code one of the ERROR_ codes
         */
        void onError(String url, int code);
    }

    /** No stream URL was given */
    static final int ERROR_NO_URL = 0;
    /** The page is not a status page */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or read */
    static final int ERROR_NETWORK = -2;
    /** The server has no status page (an HTTP error) */
    static final int ERROR_HTTP = -3;

    private final LoadCallback callback;
    private String url;
    /**
     * Only meaningful when the result is null. It is written in doInBackground and read in
     * onPostExecute, which AsyncTask runs afterwards.
     */
    private int errorCode;

    MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // No argument, or an empty string, ends with ERROR_NO_URL and no request is made.
        url = urls.length > 0 ? urls[0] : null;
        if (url == null || url.length() == 0) {
            errorCode = ERROR_NO_URL;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.endsWith("/") ? url + "7.html" : url + "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to a client that is not a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reading stops once the task is cancelled. The partial page is never delivered,
            // because a cancelled AsyncTask gets onCancelled instead of onPostExecute.
            while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                page.write(buffer, 0, n);
            }
            in.close();
            StreamInfo info = StreamInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Every run that is not cancelled ends in onLoaded, a failed one included, so listeners
        // always get a StreamInfo to show.
        if (info == null) {
            callback.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        callback.onLoaded(info);
    }
}
