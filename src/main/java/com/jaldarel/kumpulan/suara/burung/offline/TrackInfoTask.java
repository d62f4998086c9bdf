package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.AsyncTask;

/** A background track-info lookup; the screen keeps one in a field so its dialog can cancel it. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
