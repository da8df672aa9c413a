/*
 * Wraps an item view and keeps the most recently assigned loading task so it can be cancelled.
 */
package net.quarino.kream.util.view.ThumbnailBrowser;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.quarino.kream.util.task.BaseAsyncTask;

public class BaseThumbnailHolder extends RecyclerView.ViewHolder {
    private View mView;
    private BaseAsyncTask mLoadingTask;

    public BaseThumbnailHolder(View itemView) {
        super(itemView);

        mView = itemView;
    }

    public View getView() {
        return mView;
    }

    public void setCurrentLoadingTask(BaseAsyncTask task) {
        mLoadingTask = task;
    }

    public void cancelLoadingTask() {
        // Only the last task that was set is cancelled, with interruption allowed. If no task was
        // set, this does nothing.
        if (mLoadingTask != null)
            mLoadingTask.cancel(true);
    }
}
