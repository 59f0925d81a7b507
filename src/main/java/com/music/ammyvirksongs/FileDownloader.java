/*
 * Downloads one URL per queued request to a local path on the IntentService worker thread. Each
 * stage is reported as a local broadcast that copies the request's extras. A request goes through
 * a status check, an optional MIME-type rejection and a DOWNLOADING broadcast, then a buffered
 * copy with throttled PROGRESS broadcasts, and ends in ERROR, CANCELLED or DOWNLOADED.
 * onStartCommand records a CANCEL before it is queued, and the copy loop checks it.
 */
package com.music.ammyvirksongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file over HTTP, telling how it goes with local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * These are volatile because onStartCommand writes them on the main thread while the worker
     * reads them. Only the latest CANCEL is kept.
     */
    private volatile String cancelledUri;
    private volatile long cancelledTime;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL stops the downloads of its URL that were asked for before it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.music.ammyvirksongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
            // A CANCEL without a TIMESTAMP uses the current time, so it covers every earlier
            // request for that URL.
            cancelledTime = intent.getLongExtra("com.music.ammyvirksongs.extra.TIMESTAMP", System.currentTimeMillis());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.music.ammyvirksongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.music.ammyvirksongs.extra.FROM_URI");
        // A request without a TIMESTAMP counts as time 0, so any CANCEL for its URL stops it.
        long timestamp = intent.getLongExtra("com.music.ammyvirksongs.extra.TIMESTAMP", 0L);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.music.ammyvirksongs.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(intent.getStringExtra("com.music.ammyvirksongs.extra.TO_PATH"));
        boolean cancelled = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.music.ammyvirksongs.extra.ACCEPT_HEADER"));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Only the media type before any parameters is compared, so text/html;
                // charset=utf-8 is matched as text/html.
                if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                    throw new IOException("Not an audio file: " + type);
                }
                broadcast(newBroadcast("com.music.ammyvirksongs.FileDownloader.broadcast.DOWNLOADING", intent));
                // getContentLength returns -1 when the length is unknown, and that value is sent
                // as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0L;
                long lastProgressTime = 0L;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // lastProgressTime starts at 0, so the first buffer always sends PROGRESS;
                        // later buffers send it at most every 500 ms.
                        if (System.currentTimeMillis() - lastProgressTime >= 500L) {
                            lastProgressTime = System.currentTimeMillis();
                            broadcast(newBroadcast("com.music.ammyvirksongs.FileDownloader.broadcast.PROGRESS", intent)
                                    .putExtra("com.music.ammyvirksongs.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.music.ammyvirksongs.extra.TOTAL_BYTES", total));
                        }
                        // The check runs after each write, so at least the first buffer is written
                        // before a cancel takes effect. timestamp <= cancelledTime limits it to
                        // requests made no later than the CANCEL.
                        cancelled = fromUri.equals(cancelledUri) && timestamp <= cancelledTime;
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed download leaves no partial file. The message is built from
            // unable_to_download with the URL and the exception text.
            file.delete();
            broadcast(newBroadcast("com.music.ammyvirksongs.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.music.ammyvirksongs.extra.ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri, e.getMessage())));
            return;
        }
        if (cancelled) {
            file.delete();
            broadcast(newBroadcast("com.music.ammyvirksongs.FileDownloader.broadcast.CANCELLED", intent));
        } else {
            broadcast(newBroadcast("com.music.ammyvirksongs.FileDownloader.broadcast.DOWNLOADED", intent));
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * @return a broadcast with the extras of the request
     */
    static Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // putExtras copies every extra of the request, so receivers can match a status to its
        // request by FROM_URI or any other key. The loader, saver and updater services build their
        // broadcasts the same way.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
