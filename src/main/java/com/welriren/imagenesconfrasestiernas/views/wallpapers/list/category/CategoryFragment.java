/*
 * Shows a two-column grid of wallpapers fetched with findTopByDownloads for a sort order given at
 * creation. It pages in more as the user scrolls and opens a wallpaper when tapped. newInstance
 * stores the sort order and title both in fields and in the arguments bundle. onCreateView
 * re-reads them from the bundle, so the fields are set again when the system recreates the
 * fragment with only its arguments. The first page replaces the grid's contents, and each later
 * page, numbered by the adapter's load-more helper, is appended.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.list.category;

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

public class CategoryFragment extends Fragment {

    // ----------
    // Vars
    // ----------

    private Wallpaper.SortOrder sortOrder;
    private String title;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private WallpapersAdapter adapter;
    private ProgressBar progressBar;

    /**
     * The page number comes from the adapter's load-more helper; an empty or failed page leaves
     * the grid unchanged.
     */
    private GridPaginator.OnLoadMoreListener loadMoreListener = new GridPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Wallpaper.findTopByDownloads(sortOrder, adapter.getLoadMoreHelper().getPage(),
                    new FindCallback<Wallpaper>() {
                @Override
                public void done(List<Wallpaper> list, ParseException e) {
                    if (e == null && list.size() > 0)
                        adapter.appendWallpapers(list);
                }
            });
        }
    };

    // --------------
    // Instance
    // --------------

    public static CategoryFragment newInstance(Wallpaper.SortOrder sortOrder, String title) {
        CategoryFragment fragment = new CategoryFragment();
        fragment.configure(sortOrder, title);
        // Kept in the arguments too, so a fragment the system recreates gets them back.
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateView; note the title is stored under
        // "category" and the sort order under "query".
        args.putSerializable("query", sortOrder);
        args.putString("category", title);
        fragment.setArguments(args);
        return fragment;
    }

    // ----------
    // LifeCycle
    // ----------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires the fragment to have been built through newInstance, since these values are
        // read only from its arguments.
        configure((Wallpaper.SortOrder) getArguments().getSerializable("query"), getArguments().getString("category"));
        View v = inflater.inflate(R.layout.fragment_wallpapers_list_recent, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_wallpapers_list_recent_recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Init Recycler View
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WallpapersAdapter((BaseActivity) getActivity(), recyclerView, layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(loadMoreListener);
        loadPage(0);
        adapter.setItemClickListener(new WallpapersAdapter.OnWallpaperClickListener() {
            @Override
            public void onWallpaperClick(Wallpaper wallpaper) {
                WallpaperActivity.start((BaseActivity) getActivity(), wallpaper);
            }
        });
        return v;
    }

    // ----------
    // Methods
    // ----------

    public void configure(Wallpaper.SortOrder sortOrder, String title) {
        // Only fills the fields; called from newInstance and again from onCreateView with the
        // bundle values.
        this.sortOrder = sortOrder;
        this.title = title;
    }

    /**
     * Returns the title passed to configure; this class never uses it for querying.
     */
    public String getTitle () {
        return title;
    }

    /**
     * On failure the progress bar stays visible and the grid stays empty. On success the list
     * replaces whatever the adapter held.
     */
    private void loadPage(int page) {
        Wallpaper.findTopByDownloads(sortOrder, page, new FindCallback<Wallpaper>() {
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
