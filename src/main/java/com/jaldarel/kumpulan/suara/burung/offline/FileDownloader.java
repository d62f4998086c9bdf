/*
 * Each start command either registers a download and runs a Download on a new thread, or marks a
 * running URL as cancelled. The running map is shared by those threads and the main thread: a
 * URL's flag is checked between buffer reads, and its entry is removed on the main thread when the
 * download ends. active and lastStartId change only on the main thread, and the service stops
 * itself when active returns to 0. Every broadcast echoes FROM_URI, TO_PATH, AUTOPLAY and the
 * error message, so each result can be matched to its request.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each file on its own thread, and tells AudioCacheService
 * how it goes: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops a running
 * download. A file is written beside TO_PATH and only moved there once it is complete.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.jaldarel.kumpulan.suara.burung.offline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /** The running downloads by URL, each with whether its cancel has been asked for. */
    private final ConcurrentHashMap<String, Boolean> running = new ConcurrentHashMap<String, Boolean>();
    /**
     * The handler is created with the service on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    private int active;
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // replace only turns false into true, so cancelling a URL that is not downloading, or
            // is already cancelled, changes nothing.
            this.running.replace(fromUri, false, true);
            // With no download running, the cancel is the only work, so the service stops for it
            // at once.
            if (this.active == 0) stopSelf(startId);
        } else {
            // Starting the same URL again reuses its map entry and resets any cancel asked for it.
            this.running.put(fromUri, false);
            this.active++;
            new Thread(new Download(intent)).start();
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String fromUri) {
        return Boolean.TRUE.equals(this.running.get(fromUri));
    }

    private final class Download implements Runnable {
        private final Intent request;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            final String fromUri = this.request.getStringExtra(EXTRA_FROM_URI);
            String toPath = this.request.getStringExtra(EXTRA_TO_PATH);
            ArrayList<String> refused = this.request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Bytes go to TO_PATH plus ".part" first: for "/cache/a.mp3" that is
            // "/cache/a.mp3.part", renamed to the target only after the whole body has arrived.
            File part = new File(toPath + ".part");
            String error = null;
            boolean downloaded = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = this.request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // The content type is cut at its first ';' and lowercased, so "Audio/MPEG;
                // charset=x" is checked against the refused list as "audio/mpeg".
                String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                // A non-200 answer or a refused type becomes an error before any file is written,
                // and no DOWNLOADING broadcast is sent.
                if (code != HttpURLConnection.HTTP_OK) {
                    error = getString(R.string.download_failed, code + " " + connection.getResponseMessage());
                } else if (refused != null && refused.contains(mimeType)) {
                    error = getString(R.string.download_refused_type, mimeType);
                } else {
                    send("DOWNLOADING", null);
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        // The cancel flag is checked before each read, so a cancel takes effect
                        // once the read in progress returns.
                        int count;
                        while (!isCancelled(fromUri) && (count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A cancel after the last read still wins over the rename. A failed rename
                    // without a cancel is an error that names the target path.
                    downloaded = !isCancelled(fromUri) && part.renameTo(new File(toPath));
                    if (!downloaded && !isCancelled(fromUri)) error = getString(R.string.download_failed, toPath);
                }
            } catch (IOException e) {
                error = getString(R.string.download_failed, e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
            // The partial file is removed in every case; after a successful rename it no longer
            // exists and the delete does nothing.
            part.delete();
            // The result is DOWNLOADED on success and CANCELLED when no error was recorded, which
            // only a cancel leaves; otherwise it is ERROR with the message.
            send(downloaded ? "DOWNLOADED" : error == null ? "CANCELLED" : "ERROR", error);
            // This bookkeeping runs on the main thread, so active and lastStartId are never
            // changed from two threads. Stopping with the latest start id ends the service once
            // the last download is done.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    running.remove(fromUri);
                    if (--active == 0) stopSelf(lastStartId);
                }
            });
        }

        private void send(String broadcast, String error) {
            Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + broadcast);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Each extra is copied from the request, so one the request lacked stays null in the
            // broadcast.
            intent.putExtra(EXTRA_FROM_URI, this.request.getStringExtra(EXTRA_FROM_URI));
            intent.putExtra(EXTRA_TO_PATH, this.request.getStringExtra(EXTRA_TO_PATH));
            intent.putExtra(PREFIX + "extra.AUTOPLAY", this.request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
            sendBroadcast(intent);
        }
    }
}
