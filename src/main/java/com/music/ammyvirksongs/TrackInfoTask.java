package com.music.ammyvirksongs;

import android.os.AsyncTask;

/**
 * A background task that reads the details of a track for the Track info dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
