/*
 * Runs each cache request on the IntentService worker thread. It reads FILENAME, lets the
 * subclass's handle do the work and put extras into a fresh result intent, then names that intent
 * after the result and broadcasts it. The stopped flag is set in onDestroy and read by the worker,
 * and it is volatile so the worker sees the change.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * The base of AudioCacheSaver and AudioCacheLoader: each request names a cache file (extra FILENAME)
 * in the app's storage, and its result goes out as the broadcast "<name>.broadcast.<result>" with
 * FILENAME. A job that ends after the service was stopped is CANCELLED, and its result is dropped.
 */
abstract class CacheFileService extends IntentService {
    static final String PREFIX = "com.jaldarel.kumpulan.suara.burung.offline.";
    static final String EXTRA_AUDIO_CACHE = PREFIX + "extra.AUDIO_CACHE";
    private final String name;
    volatile boolean stopped;

    CacheFileService(String name) {
        super(name);
        this.name = name;
    }

    /** Does the job on the file and returns its result (SAVED, LOADED or ERROR), with any extras put in done. */
    abstract String handle(Intent request, String fileName, Intent done);

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent done = new Intent();
        String result = handle(intent, fileName, done);
        // A job that finishes after onDestroy reports CANCELLED whatever handle returned, though
        // any extras handle put into done are still sent.
        if (this.stopped) result = "CANCELLED";
        // With name "AudioCacheSaver" and result "SAVED", the action is PREFIX +
        // "AudioCacheSaver.broadcast.SAVED".
        done.setAction(PREFIX + this.name + ".broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", fileName);
        sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }
}
