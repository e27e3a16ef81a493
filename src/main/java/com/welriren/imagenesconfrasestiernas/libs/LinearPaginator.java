/*
 * Watches a RecyclerView that uses a LinearLayoutManager, forwards every scroll delta to an
 * optional ScrollListener and calls OnLoadMoreListener when the end comes within visibleThreshold
 * positions. A trigger needs a non-zero vertical delta, the loading flag clear and the end not yet
 * reached. nextPage clears loading and advances page. setEndReached stops further triggers until
 * reset, which also sets page to 1.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LinearPaginator {

    public interface OnLoadMoreListener {

        public void onLoadMore();
    }

    public interface ScrollListener {

        public void onScrolled(int dx, int dy);
    }

    private ScrollListener scrollListener;
    private OnLoadMoreListener loadMoreListener;

    private RecyclerView recyclerView;

    private int totalItemCount;

    private int lastVisibleItem;

    private boolean loading = false;
    private boolean endReached = false;

    /**
     * Static, so one value is shared by every LinearPaginator and is read on each scroll.
     */
    public static int visibleThreshold = 5;

    private int page = 0;

    public LinearPaginator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        this.attachListener();
    }

    public LinearPaginator(RecyclerView recyclerView, int _visibleThreshold) {
        this.recyclerView = recyclerView;
        // Writes the shared static, which changes the threshold for every instance, including
        // those already attached.
        this.visibleThreshold = _visibleThreshold;

        this.attachListener();
    }

    private void attachListener() {

        final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Forwarded on every scroll callback, before and independent of the load check.
                if (scrollListener != null) scrollListener.onScrolled(dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // dy != 0 skips callbacks with no vertical movement, such as the (0, 0) call
                // RecyclerView makes after a layout. Example: 30 items, last visible 26, threshold
                // 5: 30 <= 31 triggers.
                if (!loading && !endReached && totalItemCount <= (lastVisibleItem + visibleThreshold) && dy != 0) {

                    if ( loadMoreListener != null ) loadMoreListener.onLoadMore();

                    loading = true;

                }
            }
        });
    }

    public void setScrollListener(ScrollListener _scrollListener) {
        this.scrollListener = _scrollListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public int getPage() {
        return page;
    }

    public void reset() {
        page = 1;
        loading = false;
        endReached = false;
    }

    public void nextPage() {
        loading = false;
        page++;
    }

    /**
     * Stays set until reset is called; nextPage does not clear it.
     */
    public void setEndReached() {
        endReached = true;
    }

    public boolean isEndReached() {
        return endReached;
    }

}
