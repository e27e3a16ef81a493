/*
 * Shows the wallpapers of one category in a two-column grid, with a toolbar back arrow. start
 * passes the category id and title as extras. onCreate sets the title at once, fetches the
 * category by id, and only on success loads page 0, which replaces the adapter's contents and
 * hides the progress bar. Later pages come from the adapter's paginator through loadMoreListener
 * and are appended. A tapped wallpaper opens its own screen.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.GridPaginator;
import com.welriren.imagenesconfrasestiernas.model.Wallpaper;
import com.welriren.imagenesconfrasestiernas.model.WallpaperCategory;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.wallpaper.WallpaperActivity;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.List;

public class WallpapersListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private WallpapersAdapter adapter;
    private ProgressBar progressBar;
    private GridLayoutManager layoutManager;

    private WallpaperCategory category;

    public static void start(BaseActivity activity, String categoryId, String categoryTitle) {

        Intent intent = new Intent(activity, WallpapersListActivity.class);
        Bundle bundle = new Bundle();
        // These extra keys must match the ones read back in onCreate.
        bundle.putString("wallpaperCategoryId", categoryId);
        bundle.putString("wallpaperCategoryTitle", categoryTitle);
        intent.putExtras(bundle);
        activity.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpapers_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.content_wallpapers_list_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Two columns, so the adapter's two-span ad items fill a whole row.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new WallpapersAdapter(this, recyclerView, layoutManager);
        recyclerView.setAdapter(adapter);

        // Relies on extras put there by start; if the activity is opened with none, getExtras
        // returns null and this line throws.
        String categoryId = getIntent().getExtras().getString("wallpaperCategoryId");
        String categoryTitle = getIntent().getExtras().getString("wallpaperCategoryTitle");
        // The title comes from the extras, so it shows before the category fetch finishes.
        setTitle(categoryTitle);

        // If the fetch fails, nothing loads and the progress bar stays visible, since only the
        // success path calls loadWallpapers.
        WallpaperCategory.fetchById(categoryId, new GetCallback<WallpaperCategory>() {
            @Override
            public void done(WallpaperCategory category, ParseException e) {
                if (e == null) {
                    WallpapersListActivity.this.category = category;
                    loadWallpapers(0);
                }
            }
        });

        adapter.setLoadMoreListener(loadMoreListener);
        adapter.setItemClickListener(new WallpapersAdapter.OnWallpaperClickListener() {
            @Override
            public void onWallpaperClick(Wallpaper wallpaper) {

                WallpaperActivity.start(getActivity(), wallpaper);

            }
        });

    }

    @Override
    protected boolean shouldShowBanner() {
        return true;
    }

    private void loadWallpapers(int page) {

        // Used only for the first page. replaceWallpapers drops any existing items and resets the
        // paginator.
        Wallpaper.findByCategory(category, page, new FindCallback<Wallpaper>() {
            @Override
            public void done(List<Wallpaper> list, ParseException e) {
                if (e == null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    adapter.replaceWallpapers(list);
                }
            }
        });

    }

    /**
     * Created when the activity object is constructed, before onCreate. The listener reads
     * category and adapter only when it is called.
     */
    private GridPaginator.OnLoadMoreListener loadMoreListener = new GridPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {

            // The page number comes from the paginator, which appendWallpapers advances and
            // replaceWallpapers resets.
            Wallpaper.findByCategory(category, adapter.getLoadMoreHelper().getPage(), new FindCallback<Wallpaper>() {
                @Override
                public void done(List<Wallpaper> list, ParseException e) {
                    // An empty page appends nothing, so it does not advance the paginator either.
                    if (e == null && list.size() > 0) {
                        adapter.appendWallpapers(list);
                    }
                }
            });

        }
    };

}
