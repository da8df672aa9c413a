/*
 * Shows a list of ImageLoadable items in a RecyclerView, followed by one loader-bar row after the
 * last item. Subclasses build holders in createViewHolder and fill them in updateHolder; the final
 * onCreateViewHolder and onBindViewHolder only forward to these. setDataList replaces the list and
 * resets the more-page flag, while appendDataList adds to it. Both methods trigger a full refresh.
 */
package net.quarino.kream.util.view.ThumbnailBrowser;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.quarino.kream.util.data.ImageLoadable;

public abstract class BaseThumbnailAdapter<T extends ImageLoadable> extends RecyclerView.Adapter {
    public static final int VIEW_TYPE_THUMBNAIL = 0;
    public static final int VIEW_TYPE_LOADER_BAR = 1;

    private boolean mHasMorePage = true;
    private ArrayList<T> mDataList;

    public BaseThumbnailAdapter() {
        mDataList = new ArrayList<T>();
    }

    public void setDataList(ArrayList<T> dataList) {
        // Keeps the caller's list by reference, so a later appendDataList adds to that same list.
        mDataList = dataList;
        setHasMorePage(true);
        notifyDataSetChanged();
    }

    public void appendDataList(ArrayList<T> dataList) {
        if (dataList != null) {
            if (mDataList == null)
                mDataList = new ArrayList<T>();

            mDataList.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    public ArrayList<T> getDataList() {
        return mDataList;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the data count is the loader bar. For example, with 3 items,
        // position 3 is the loader bar.
        return (position >= getDataListCount()) ? VIEW_TYPE_LOADER_BAR : VIEW_TYPE_THUMBNAIL;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mDataList != null) {
            // The loader-bar row is bound with null data. If mDataList is null, nothing is bound.
            if (position < mDataList.size())
                updateHolder((BaseThumbnailHolder)holder, mDataList.get(position));
            else
                updateHolder((BaseThumbnailHolder)holder, null);
        }
    }

    @Override
    public int getItemCount() {
        // There is always one extra row, so an empty list still yields a count of 1: the loader
        // bar alone.
        return getDataListCount() + 1;
    }

    public int getDataListCount() {
        return (mDataList != null) ? mDataList.size() : 0;
    }

    public void setHasMorePage(boolean hasMorePage) {
        mHasMorePage = hasMorePage;
    }

    public boolean hasMorePage() {
        return mHasMorePage;
    }

    public abstract void updateHolder(BaseThumbnailHolder holder, T data);
    public abstract BaseThumbnailHolder createViewHolder(int viewType);
}
