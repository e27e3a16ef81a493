/*
 * Watches a RecyclerView that uses a GridLayoutManager and calls OnLoadMoreListener once the last
 * visible item comes within threshold positions of the end. After a trigger the loading flag
 * blocks further calls until the caller calls nextPage or reset. page changes only through those
 * two methods: it starts at 0 and reset sets it to 1.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class GridPaginator {

    public interface OnLoadMoreListener {

        public void onLoadMore();
    }

    private OnLoadMoreListener loadMoreListener;

    private RecyclerView recyclerView;

    private int totalItemCount;

    private int lastVisibleItem;

    private boolean loading = false;

    private int threshold = 5;
    private int page = 0;

    public GridPaginator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        this.attachListener();
    }

    public GridPaginator(RecyclerView recyclerView, int _visibleThreshold) {
        this.recyclerView = recyclerView;
        this.threshold = _visibleThreshold;

        this.attachListener();
    }

    private void attachListener() {

        // The RecyclerView must already have a GridLayoutManager when the paginator is built; any
        // other manager makes this cast throw ClassCastException.
        final GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items, last visible position 15 and threshold 5, 20 <= 20
                // triggers. Any scroll callback can trigger, whatever its direction.
                if (!loading && totalItemCount <= (lastVisibleItem + threshold)) {

                    if ( loadMoreListener != null ) loadMoreListener.onLoadMore();

                    // Set even when no listener is attached, so loading stays blocked until
                    // nextPage or reset is called.
                    loading = true;

                }
            }
        });
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public int getPage() {
        return page;
    }

    public void reset() {
        page = 1;
        loading = false;
    }

    public void nextPage() {
        loading = false;
        page++;
    }

}
