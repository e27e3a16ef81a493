/*
 * Shows a two-column grid of wallpapers fetched with findMostLiked and opens a wallpaper's screen
 * when one is tapped. onCreateView builds the grid, attaches the load-more listener and requests
 * page 0, whose result replaces the adapter's contents. Later pages, numbered by the adapter's
 * load-more helper, are appended.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.list.recent;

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

public class RecentFragment extends Fragment {

    // ----------
    // Vars
    // ----------

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private WallpapersAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Empty or failed pages are ignored, so nothing is appended for them.
     */
    private GridPaginator.OnLoadMoreListener loadMoreListener = new GridPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Wallpaper.findMostLiked(adapter.getLoadMoreHelper().getPage(),
                    new FindCallback<Wallpaper>() {
                @Override
                public void done(List<Wallpaper> list, ParseException e) {
                    if (e == null && list.size() > 0)
                        adapter.appendWallpapers(list);
                }
            });
        }
    };

    // ----------
    // LifeCycle
    // ----------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallpapers_list_recent, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_wallpapers_list_recent_recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Init Recycler View
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WallpapersAdapter((BaseActivity) getActivity(), recyclerView, layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(loadMoreListener);
        // Page 0 is requested as soon as the view is built; the progress bar stays visible until
        // that request succeeds.
        loadPage(0);
        adapter.setItemClickListener(new WallpapersAdapter.OnWallpaperClickListener() {
            @Override
            public void onWallpaperClick(Wallpaper wallpaper) {
                // Each tap hands the wallpaper object to WallpaperActivity.start along with the
                // hosting activity.
                WallpaperActivity.start((BaseActivity) getActivity(), wallpaper);
            }
        });
        return v;
    }

    /**
     * Hides the progress bar only on success, so a failed first load leaves the spinner showing
     * and the grid empty.
     */
    private void loadPage(int page) {
        Wallpaper.findMostLiked(page, new FindCallback<Wallpaper>() {
            @Override
            public void done(List<Wallpaper> list, ParseException e) {
                if (e == null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    adapter.replaceWallpapers(list);
                }
            }
        });
    }

}
