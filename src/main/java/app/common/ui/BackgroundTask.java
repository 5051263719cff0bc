package app.common.ui;

import android.os.AsyncTask;

/**
 * A task whose work runs off the main thread and whose result comes back on it.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
