package com.dordevo.urdutafsir;

import android.os.AsyncTask;

/**
 * Common base of the background tasks that look up a track's information for the
 * track info dialog. The screens keep the running task so that they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
