/*
 * Fills this FrameLayout with a RecyclerView that uses a grid layout. The number of columns comes
 * from the constructor. The span lookup reads the adapter's data count, so each thumbnail takes
 * one cell and the trailing loader bar takes a whole row.
 */
package net.quarino.kream.util.view.ThumbnailBrowser;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

public class ThumbnailBrowserView extends FrameLayout {
    private static final int DEFAULT_HORIZONTAL_GRID_COUNT = 3;
    private static final float DEFAULT_THUMBNAIL_VIEW_RATIO = 1.25f;

    private int mHorizontalGridCount = DEFAULT_HORIZONTAL_GRID_COUNT;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;

    public ThumbnailBrowserView(Context context, int horizontalGridCount) {
        super(context);

        mHorizontalGridCount = horizontalGridCount;
        initView();
    }

    private void initView() {
        mRecyclerView = new RecyclerView(getContext());

        mGridLayoutManager = new GridLayoutManager(getContext(), mHorizontalGridCount);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // Thumbnails take one span each; the trailing loader bar spans the full row
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // This cast requires that a BaseThumbnailAdapter has been set before any layout
                // pass.
                BaseThumbnailAdapter adapter = (BaseThumbnailAdapter)mRecyclerView.getAdapter();
                // For example, with 3 columns and 4 items, positions 0 to 3 span 1 cell each and
                // position 4 spans all 3.
                return (adapter.getDataListCount() > position) ? 1 : mHorizontalGridCount;
            }
        });

        addView(mRecyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setAdapter(BaseThumbnailAdapter adapter) {
        // A null adapter is ignored, so the current adapter stays in place.
        if (adapter != null) {
            mRecyclerView.setAdapter(adapter);
        }
    }
}
