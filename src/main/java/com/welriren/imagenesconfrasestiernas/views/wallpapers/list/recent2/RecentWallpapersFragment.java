/*
 * Shows the newest wallpapers in a two-column grid that loads further pages as the user scrolls.
 * onCreateView builds the grid and the adapter, attaches the load-more listener and then requests
 * page 0 through Wallpaper.findNewest. That first result replaces the adapter's contents and hides
 * the progress bar. Later pages are requested by loadMoreListener with the page number kept by the
 * adapter's load-more helper, and they are appended. Tapping a tile opens WallpaperActivity for
 * that wallpaper.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.list.recent2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.GridPaginator;
import com.welriren.imagenesconfrasestiernas.model.Wallpaper;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.WallpapersAdapter;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.wallpaper.WallpaperActivity;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

public class RecentWallpapersFragment extends Fragment {


    /*
     |--------------------------------------------------------------------------
     | Variables
     |--------------------------------------------------------------------------
     |
     */

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private WallpapersAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * Called through the paginator attached to the adapter. The page index is read from the
     * adapter's load-more helper, not from a field here, so the adapter owns the paging state. A
     * failed query or an empty page leaves the list as it was, and the progress bar is not
     * touched.
     */
    private GridPaginator.OnLoadMoreListener loadMoreListener = new GridPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Wallpaper.findNewest(adapter.getLoadMoreHelper().getPage(), new FindCallback<Wallpaper>() {
                @Override
                public void done(List<Wallpaper> wallpapers, ParseException e) {
                    if (e == null) {
                        if (wallpapers.size() > 0) {
                            adapter.appendWallpapers(wallpapers);
                        }
                    }
                }
            });
        }
    };


    /*
     |--------------------------------------------------------------------------
     | Life cycle
     |--------------------------------------------------------------------------
     |
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpapers_list_recent, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_wallpapers_list_recent_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Two columns per row. The same layout manager instance goes to both the RecyclerView and
        // the adapter.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new WallpapersAdapter((BaseActivity) getActivity(), recyclerView, layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setLoadMoreListener(loadMoreListener);

        // The first page goes through loadPage, not the listener, because its result must replace
        // the list and clear the spinner rather than append.
        loadPage(0);

        adapter.setItemClickListener(new WallpapersAdapter.OnWallpaperClickListener() {
            @Override
            public void onWallpaperClick(Wallpaper wallpaper) {
                WallpaperActivity.start((BaseActivity)getActivity(), wallpaper);
            }
        });

        return view;
    }


    /*
     |--------------------------------------------------------------------------
     | Internal methods
     |--------------------------------------------------------------------------
     |
     */

    private void loadPage(int pageNumber) {
        // On error the spinner stays visible and the adapter keeps whatever it already held;
        // nothing retries here.
        Wallpaper.findNewest(pageNumber, new FindCallback<Wallpaper>() {
            @Override
            public void done(List<Wallpaper> wallpapers, ParseException e) {
                if (e == null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    adapter.replaceWallpapers(wallpapers);
                }
            }
        });
    }
}
