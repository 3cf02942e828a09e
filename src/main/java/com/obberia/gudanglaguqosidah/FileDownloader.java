/*
 * Downloads files in a queue, one intent at a time on the IntentService worker thread, and reports
 * each stage by broadcast. onStartCommand runs on the main thread as each intent arrives and
 * records CANCEL requests in the shared cancelled set. onHandleIntent later checks that set inside
 * the copy loop, and removes the URL again when the CANCEL intent itself reaches the front of the
 * queue. statusIntent builds every broadcast, and broadcastError adds the message to an ERROR one.
 */
package com.obberia.gudanglaguqosidah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over http to TO_PATH, one intent after the other on a worker thread. It
 * writes to TO_PATH + ".tmp" and renames the file once it is complete, and broadcasts
 * DOWNLOADING, DOWNLOADED (with AUTOPLAY), CANCELLED and ERROR (with ERROR_MESSAGE), each with
 * FROM_URI and TO_PATH. Responses of a type in UNACCEPTABLE_MIME_TYPES are refused.
 */
public class FileDownloader extends IntentService {

    /**
     * URLs whose download has been asked to stop. The CANCEL intent is noted here as soon as it
     * arrives, because in the queue it would only be handled after the download it stops.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a download already in progress can see the
        // request on its next chunk.
        if (intent != null && "com.obberia.gudanglaguqosidah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlString = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI");
        if ("com.obberia.gudanglaguqosidah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download it was meant for has ended by now
            cancelled.remove(urlString);
            return;
        }
        String toPath = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", false);
        File target = new File(toPath);
        // Unless OVERWRITE is true, an existing target counts as done: DOWNLOADED is broadcast at
        // once, with no connection and no DOWNLOADING broadcast.
        if (!intent.getBooleanExtra("com.obberia.gudanglaguqosidah.extra.OVERWRITE", false) && target.exists()) {
            // Keep the file that is there
            Intent downloaded = statusIntent("DOWNLOADED", urlString, toPath);
            downloaded.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", autoPlay);
            sendBroadcast(downloaded);
            return;
        }
        // Bytes go to a separate .tmp file so that a half-written download never sits at toPath,
        // where the existence check above would take it as finished.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            String acceptHeader = intent.getStringExtra("com.obberia.gudanglaguqosidah.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any code but 200, such as 404, ends the download here with the code in the message,
            // and no file is written.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(urlString, toPath, getString(R.string.download_http_error, responseCode));
                return;
            }
            // Compare the type without its parameters, e.g. "text/html; charset=utf-8"
            String mimeType = connection.getContentType();
            // For example, "Audio/MPEG ; x=1" becomes "audio/mpeg", so the refused list must hold
            // lowercase types without parameters. A missing type becomes the empty string.
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obberia.gudanglaguqosidah.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(urlString, toPath, getString(R.string.download_unacceptable_type, mimeType));
                return;
            }
            // DOWNLOADING is sent only after the status and type checks pass.
            sendBroadcast(statusIntent("DOWNLOADING", urlString, toPath));
            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The set is checked after each read and before the write, so the chunk just
                    // read is dropped. A cancel takes effect within one 8192-byte buffer, but only
                    // once read returns.
                    if (cancelled.contains(urlString)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download leaves no file behind: the partial temp file is deleted.
            if (wasCancelled) {
                temp.delete();
                sendBroadcast(statusIntent("CANCELLED", urlString, toPath));
            } else if (temp.renameTo(target)) {
                Intent downloaded = statusIntent("DOWNLOADED", urlString, toPath);
                downloaded.putExtra("com.obberia.gudanglaguqosidah.extra.AUTOPLAY", autoPlay);
                sendBroadcast(downloaded);
            } else {
                temp.delete();
                broadcastError(urlString, toPath, getString(R.string.unable_to_write_file, toPath));
            }
        } catch (IOException e) {
            // This covers connection, read and write failures: the partial temp file is removed
            // and the exception's message, which may be null, is broadcast.
            temp.delete();
            broadcastError(urlString, toPath, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent statusIntent(String status, String urlString, String toPath) {
        // The status becomes the last part of the action, e.g. "broadcast.ERROR", and setPackage
        // limits delivery to receivers in this app.
        Intent broadcastIntent = new Intent("com.obberia.gudanglaguqosidah.FileDownloader.broadcast." + status);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.FROM_URI", urlString);
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.TO_PATH", toPath);
        return broadcastIntent;
    }

    private void broadcastError(String urlString, String toPath, String errorMessage) {
        Intent broadcastIntent = statusIntent("ERROR", urlString, toPath);
        broadcastIntent.putExtra("com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }
}
