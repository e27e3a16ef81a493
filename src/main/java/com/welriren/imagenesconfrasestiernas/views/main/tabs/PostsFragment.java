/*
 * Shows the feed of wall posts with ads mixed in. onCreateView builds the list and then loads page
 * 0, right away with the current user's language, or after picking one for the locale when there
 * is no user. loadPosts replaces the list with a recommended-ad item, the page's posts and
 * interleaved ads. The pager's load-more listener fetches the next page the same way and appends
 * it. Both paths first fetch the app config and then ask it for a feed page.
 */
package com.welriren.imagenesconfrasestiernas.views.main.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.model.WallPost;
import com.welriren.imagenesconfrasestiernas.views.ads.model.NormalPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.model.RecommendedPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.toolbar.AppBarController;
import com.welriren.imagenesconfrasestiernas.views.posts.PostListItem;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsListAdapter;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class PostsFragment extends Fragment {


    /***********************************************************************************************
     ************************************* MEMBERS  ************************************************
     **********************************************************************************************/
    private static final int INSERT_ADS_AFTER = 4;


    private BaseActivity activity;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CoordinatorLayout coordinatorLayout;
    private PostsListAdapter postsAdapter;
    private ProgressBar progressBar;
    private Language language;

    private AppBarController toolbarController;


    /***********************************************************************************************
     ************************************ SCROLL LISTENERS *****************************************
     **********************************************************************************************/
    private LinearPaginator.ScrollListener scrollListener = new LinearPaginator.ScrollListener() {
        // The flag lives as long as this listener, so the tooltip shows at most once per fragment
        // instance.
        private boolean tooltipShown = false;

        @Override
        public void onScrolled(final int dx, final int dy) {
            // Waits for the first downward scroll before showing the tooltip.
            if (dy > 0 && !tooltipShown) {
                if (toolbarController != null) {
                    toolbarController.showTooltip();
                }
                // The flag is set even when the controller is null, so later scrolls do not try
                // again.
                this.tooltipShown = true;
            }
        }
    };

    private LinearPaginator.OnLoadMoreListener loadListener = new LinearPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Each page load fetches the app config again, then asks it for the page the pager
            // currently reports.
            Application.fetchConfig(new GetCallback<AndroidApp>() {
                @Override
                public void done(AndroidApp config, ParseException e) {
                    onAppFetched(config, e);
                }

                public void onAppFetched(AndroidApp config, ParseException e) {
                    if (e == null) {
                        config.getFeedPage(postsAdapter.getPager().getPage(), new FindCallback<WallPost>() {
                            @Override
                            public void done(List<WallPost> posts, ParseException e) {

                                // An error or an empty page leaves the list unchanged.
                                if (e == null && posts.size() > 0) {

                                    List<PostListItem> items = new ArrayList<PostListItem>();
                                    for (WallPost post : posts) {
                                        // Each post is tagged with the page number it came from.
                                        items.add(new PostListItem(post, postsAdapter.getPager().getPage()));
                                    }
                                    // Ads are placed by index within this batch only, not within
                                    // the whole list.
                                    insertAds(items);
                                    postsAdapter.appendPosts(items);

                                    // activity.showLogin() is called after every appended page
                                    // while no user is logged in.
                                    if (!AppUser.isLoggedIn()) {
                                        activity.showLogin();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    };





    /***********************************************************************************************
     ******************************** INSTANCE & INITIALIZERS  *************************************
     **********************************************************************************************/
    public static PostsFragment newInstance(CoordinatorLayout layout, AppBarController toolbarController) {
        PostsFragment f = new PostsFragment();
        f.setLayout(layout, toolbarController);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View base = inflater.inflate(R.layout.content_posts_list, container, false);

        this.swipeRefresh = base.findViewById(R.id.post_container_swipe_refresh_layout);
        this.recyclerView = base.findViewById(R.id.posts_container_recycler_view);
        this.progressBar = base.findViewById(R.id.content_posts_progress_bar);
        // Replaces the layout given through setLayout with the view of this id in the fragment's
        // own layout, and the adapter and snackbars here use that one.
        this.coordinatorLayout = base.findViewById(R.id.coordinator_layout);
        // The host activity must be a BaseActivity.
        this.activity = (BaseActivity) this.getActivity();
        this.layoutManager = new LinearLayoutManager(this.activity);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.postsAdapter = new PostsListAdapter(this.activity, this.recyclerView, this.coordinatorLayout, this.progressBar);
        this.recyclerView.setAdapter(this.postsAdapter);
        this.recyclerView.setHasFixedSize(true);

        // Without a current user, the language is picked from the locale before posts load.
        // Pull-to-refresh is ignored until language is set.
        if (AppUser.getCurrent() == null) {
            Language.findAll(new Language.LanguageCallback() {
                @Override
                public void done(List<Language> languages, ParseException e) {
                    language = Language.chooseForLocale(languages);

                    loadPosts();
                }
            });
        } else {

            this.language = AppUser.getCurrent().getLanguage();
            loadPosts();
        }

        // The load-more listener is added once the adapter exists, and it appends the pages after
        // page 0.
        this.postsAdapter.addScrollListener(this.loadListener);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (language != null) {
                    swipeRefresh.setRefreshing(true);
                    loadPosts();
                }
            }
        });

        // Passes the tooltip listener above to the adapter's pager.
        this.postsAdapter.getPager().setScrollListener(this.scrollListener);
        return base;
    }





    /***********************************************************************************************
     ******************************* SETTER METHODS & REQUESTS *************************************
     **********************************************************************************************/
    public void setLayout(CoordinatorLayout layout, AppBarController toolbarController) {
        this.coordinatorLayout = layout;
        this.toolbarController = toolbarController;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MainPagerAdapter can forward results before this view exists, while postsAdapter is
        // still null, and such results are dropped.
        if (this.postsAdapter != null)
            this.postsAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.postsAdapter != null)
            this.postsAdapter.onPermissionsResult(requestCode, permissions, grantResults);
    }


    /***********************************************************************************************
     ********************************* COMMUNICATION METHODS  **************************************
     **********************************************************************************************/
    private void loadPosts() {
        Application.fetchConfig(new GetCallback<AndroidApp>() {
            @Override
            public void done(AndroidApp config, ParseException e) {
                onAppFetched(config, e);
            }

            public void onAppFetched(AndroidApp config, ParseException e) {
                if (e == null) {
                    // The first load always asks for page 0, and its items are tagged with page 0.
                    config.getFeedPage(0, new FindCallback<WallPost>() {
                        @Override
                        public void done(List<WallPost> posts, ParseException e) {
                            if (e == null) {

                                List<PostListItem> items = new ArrayList<>();
                                RecommendedPostAd recommendedAd = new RecommendedPostAd(activity);
                                // The recommended ad goes first, at index 0, which insertAds never
                                // fills or shifts.
                                items.add(new PostListItem(PostListItem.ItemType.NATIVE_AD_RECOMMENDED, recommendedAd));

                                for (WallPost post : posts) {
                                    items.add(new PostListItem(post, 0));
                                }
                                // Example: with 10 posts the list has 11 items; a loader goes in
                                // at 4 (size 12), a normal ad at 8 (size 13) and another loader at
                                // 12 (size 14).
                                insertAds(items);
                                // setPosts replaces the list, unlike appendPosts in the load-more
                                // path, so a pull to refresh starts over from page 0.
                                postsAdapter.setPosts(items);

                                progressBar.setVisibility(View.INVISIBLE);
                                swipeRefresh.setRefreshing(false);
                            } else {
                                // A failed load stops the spinners and says so; a pull retries.
                                progressBar.setVisibility(View.INVISIBLE);
                                swipeRefresh.setRefreshing(false);
                                activity.showSnackbar(coordinatorLayout, R.string.error_loading_posts, false);
                            }
                        }
                    });
                } else {
                    // A failed config fetch is reported the same way as a failed page fetch.
                    progressBar.setVisibility(View.INVISIBLE);
                    swipeRefresh.setRefreshing(false);
                    activity.showSnackbar(coordinatorLayout, R.string.error_loading_posts, false);
                }
            }
        });
    }


    /***********************************************************************************************
     ************************************ OTHER METHODS  *******************************************
     **********************************************************************************************/
    private void insertAds(List<PostListItem> items) {

        // The loop reads the list size each time, so i always indexes the growing list. Each
        // insert shifts the later items one place, which leaves three posts between ads. For
        // example, with 9 posts a loader goes in at 4 (size 10) and a normal ad at 8 (size 11),
        // and the loop then ends.
        for (int i = 0; i < items.size(); i++) {
            // Index 0 is skipped, so no batch begins with an ad.
            if (i != 0) {
                if (i % INSERT_ADS_AFTER == 0 && i % (INSERT_ADS_AFTER * 2) != 0) {
                    NativeAdLoader loader = new NativeAdLoader(this.activity);
                    loader.reload();
                    items.add(i, new PostListItem(loader));
                } else if (i % (INSERT_ADS_AFTER * 2) == 0) {
                    NormalPostAd ad = new NormalPostAd(this.activity);
                    items.add(i, new PostListItem(PostListItem.ItemType.NATIVE_AD_NORMAL, ad));
                }
            }
        }
    }
}
