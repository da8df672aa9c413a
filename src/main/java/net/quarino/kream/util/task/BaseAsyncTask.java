/*
 * Splits AsyncTask into doJob on a worker thread and onPostExecuteIfNotCancelled on the UI thread;
 * AsyncTask skips onPostExecute for a cancelled task.
 */
package net.quarino.kream.util.task;

import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

public abstract class BaseAsyncTask<T> extends AsyncTask<Void, Void, T> {

    @WorkerThread
    public abstract T doJob();

    @UiThread
    public abstract void onPostExecuteIfNotCancelled(T result);

    @Override
    protected final T doInBackground(Void... voids) {
        return doJob();
    }

    @Override
    protected final void onPostExecute(T t) {
        super.onPostExecute(t);
        onPostExecuteIfNotCancelled(t);
    }

    public BaseAsyncTask execute() {
        // Uses the shared thread pool, so tasks run in parallel rather than one after another on
        // the default serial executor.
        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return this;
    }

}
