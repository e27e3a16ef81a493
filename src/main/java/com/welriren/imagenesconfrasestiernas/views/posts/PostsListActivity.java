/*
 * Shows the home feed: remote wall posts mixed with ad rows in a RecyclerView, with
 * pull-to-refresh and paging on scroll. onCreate wires the views and adapter and settles the feed
 * language, from the current user or, with no user, from the device locale. It then calls
 * loadPosts, which fetches the app config and feed page 0 and replaces the adapter's list. The
 * load-more listener fetches the pager's current page the same way and appends it, and both paths
 * pass their items through insertAds. onResume reloads from page 0 when the user's language has
 * changed.
 */
package com.welriren.imagenesconfrasestiernas.views.posts;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.PreferencesHelper;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.LocationPermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.ShortcutUtils;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.model.WallPost;
import com.welriren.imagenesconfrasestiernas.notification.push.NotificationRouter;
import com.welriren.imagenesconfrasestiernas.views.ads.model.RecommendedPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.model.NormalPostAd;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.exit.ExitDialog;
import com.welriren.imagenesconfrasestiernas.views.toolbar.AppBarController;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.dialog.ShortcutDialog;
import com.renriza.customads.AdConfig;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostsListActivity extends BaseActivity {
	
	private CoordinatorLayout coordinatorLayout;
    private RecyclerView postsRecyclerView;
    private LinearLayoutManager layoutManager;
    private PostsListAdapter postsAdapter;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppBarController toolbarHelper;
	private DrawerLayout drawerLayout;
    /**
     * Feed language, set in onCreate (possibly later, inside the Language lookup callback) and
     * replaced in onResume when the user's language differs.
     */
    private Language language;
    private LocationPermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts_list);
        getAdsHelper().loadAds();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// drawerLayout is assigned just above because this callback uses it; when the router
		// reports no routing, the drawer opens from the left.
		NotificationRouter.route(this, new NotificationRouter.RouteCallback() {
			@Override
			public void onRouted(boolean routed) {
				if (!routed)
					drawerLayout.openDrawer(Gravity.LEFT);
			}
		});
        permissionHelper = new LocationPermissionHelper(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		toolbarHelper = new AppBarController(this, toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_posts));
		// At startup only a logged-in user without permission is asked; anyone still lacking it is
		// asked again on the first downward scroll.
		if (AppUser.isLoggedIn() && !LocationPermissionHelper.hasLocationPermission())
			requestConsent();
	    
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.post_container_swipe_refresh_layout);
        postsRecyclerView = (RecyclerView) findViewById(R.id.posts_container_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.content_posts_progress_bar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        layoutManager = new LinearLayoutManager(this);
        postsRecyclerView.setLayoutManager(layoutManager);
        postsAdapter = new PostsListAdapter(this, postsRecyclerView, coordinatorLayout, progressBar);
        postsRecyclerView.setAdapter(postsAdapter);
        postsRecyclerView.setHasFixedSize(true);
        // Without a current user the language is chosen from the full list by device locale; posts
        // load only after that lookup returns, so language stays null until then.
        if (AppUser.getCurrent() == null) {
            Language.findAll(new Language.LanguageCallback() {
                @Override
                public void done(List<Language> objects, ParseException e) {
                    language = Language.chooseForLocale(objects);
                    loadPosts();
                }
            });
        }
        else {
            language = AppUser.getCurrent().getLanguage();
            loadPosts();
        }

        // Paging reads its page number from the adapter's pager, the same pager that gets the
        // scroll listener below.
        postsAdapter.addScrollListener(loadMoreListener);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull before language is set does nothing, because loadPosts would run before the
				// feed language is known.
				if (language != null) {
					swipeRefreshLayout.setRefreshing(true);
					loadPosts();
				}
			}
		});
		postsAdapter.getPager().setScrollListener(scrollListener);
        // The shortcut dialog is offered when rate-us should not show or on first launch, and only
        // while no shortcut has been recorded; creating one marks it in preferences.
        if (!PreferencesHelper.shouldShowRateUs() || PreferencesHelper.isFirstLaunch()) {
            if (!PreferencesHelper.isWallpapersShortcutCreated()) {
                ShortcutDialog dialog = new ShortcutDialog(PostsListActivity.this);
                dialog.setShortcutListener(new ShortcutDialog.ShortcutListener() {
                    @Override
                    public void onCreateShortcut() {
                        ShortcutUtils.createShortcut(getActivity());
                        PreferencesHelper.markWallpapersShortcutCreated();
                        Application.getInstance().trackEventWithLabel("Wallpaper","CreateShortcut", "Success");
                    }
                });
                dialog.showShortcutDialogCompat();
            }
        }

        // A separate config fetch drives the app-of-the-day house ad; app is read only when e is
        // null, so a failed fetch shows nothing.
        Application.fetchConfig(new GetCallback<AndroidApp>() {
            @Override
            public void done(AndroidApp app, ParseException e) {
                if (e == null && app.isAppHouseAdAppOfTheDayEnable()) {
                    AdConfig.showAppOfTheDay(getActivity(), app.isAppHouseAdAppOfTheDayDaily());
                }
            }
        });
    }
    
    
    @Override
	public void onBackPressed() {
		// Only when this activity is the task's root does back show the exit ad and then the exit
		// dialog; onStay is empty, so staying leaves the activity as it was.
		if (isTaskRoot()) {
			ExitDialog dialog = new ExitDialog(PostsListActivity.this);
			dialog.setListener(new ExitDialog.ExitDialogListener() {
				@Override
				public void onExit() {
					getActivity().finish();
				}
				
				@Override
				public void onStay() { }
				});
			getAdsHelper().showExitAd();
			dialog.show();
		} else
			super.onBackPressed();
	}

	@Override
    public boolean shouldSetupDrawer() {
        return true;
    }
	
	@Override
	protected boolean shouldShowBanner() {
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (postsAdapter != null)
            postsAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go to the adapter first, then to permissionHelper, which holds the
        // listener set in requestConsent.
        if (postsAdapter != null)
            postsAdapter.onPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	protected void onResume() {
		super.onResume();
		toolbarHelper.refreshBadges();
        // When the user's language changed elsewhere, returning here swaps language and reloads page
        // 0 from scratch.
        if (AppUser.getCurrent() != null && language != null && !AppUser.getCurrent().getLanguage().isSameAs(language)) {
            language = AppUser.getCurrent().getLanguage();
            loadPosts();
        }
	}

	@Override
	public void onNotification(JSONObject jsonObject) {
		super.onNotification(jsonObject);
		toolbarHelper.handlePush(jsonObject);
	}

    /**
     * The listener is set before ensurePermission so it is in place for the result. On a grant the
     * Runnable is run directly, so the cache refresh happens on the calling thread.
     */
    private void requestConsent() {
        permissionHelper.setListener(new BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    new Runnable() {
                        @Override
                        public void run() {
                            Application.getDataCache().refresh();
                        }
                    }.run();
                }
            }
        });
        permissionHelper.ensurePermission();
    }

    /**
     * Always fetches page 0 and replaces the whole adapter list, so first load, pull-to-refresh
     * and language changes share this path.
     */
    private void loadPosts() {
        Application.fetchConfig(new GetCallback<AndroidApp>() {
            @Override
            public void done(final AndroidApp app, ParseException e) {
                // A failed fetch stops the progress bar and refresh spinner and says so.
                if (e == null) {
                    app.getFeedPage(0, new FindCallback<WallPost>() {
                        @Override
                        public void done(List<WallPost> objects, ParseException e) {
                            if (e == null) {
                                List<PostListItem>items = new ArrayList<>();

                                // The recommended ad is always index 0, so insertAds sees it as
                                // position 0, which never gets an ad, and posts start at index 1.
                                RecommendedPostAd recommendedPostAd = new RecommendedPostAd(getActivity());
                                items.add(new PostListItem(PostListItem.ItemType.NATIVE_AD_RECOMMENDED, recommendedPostAd));

                                for (WallPost w : objects) {
                                    items.add(new PostListItem(w, 0));
                                }

                                insertAds(app, items);

                                // Progress bar and refresh spinner are cleared only after the new
                                // list is in place.
                                postsAdapter.setPosts(items);
                                progressBar.setVisibility(View.INVISIBLE);
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                progressBar.setVisibility(View.INVISIBLE);
                                swipeRefreshLayout.setRefreshing(false);
                                showSnackbar(coordinatorLayout, R.string.error_loading_posts, false);
                            }
                        }
                    });
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                    showSnackbar(coordinatorLayout, R.string.error_loading_posts, false);
                }
            }
        });
    }

	// Puts an ad at every fifth position; every tenth position always gets a normal ad.
	private void insertAds(AndroidApp app, List<PostListItem> items) {
		// The list grows while it is walked: i < items.size() is rechecked each pass and each
		// insert shifts later items right. Example: a first load of 10 posts has 11 items; i=5
		// inserts an ad (12 items), i=10 inserts a normal ad (13 items), i=15 is past the end, so
		// ads sit at 5 and 10. An ad always goes before an existing item, never after the last
		// one.
		for (int i = 0; i < items.size(); i++) {
			// Position 0 is skipped, so no batch starts with an inserted ad.
			if (i != 0) {
				if (i % 5 == 0 && i % 10 != 0) {
					// Odd multiples of five (5, 15, 25) get a NativeAdLoader, reloaded before
					// insertion, when the house native flag is on; otherwise a normal ad.
					if (app.isAppHouseAdNativePostListEnable()) {
						NativeAdLoader ad = new NativeAdLoader(getActivity());
                        ad.reload();
                        items.add(i, new PostListItem(ad));
					}
					else {
                        NormalPostAd postAd = new NormalPostAd(getActivity());
						items.add(i, new PostListItem(PostListItem.ItemType.NATIVE_AD_NORMAL, postAd));
					}
				}
                else if (i % 10 == 0) {
                    NormalPostAd postAd = new NormalPostAd(getActivity());
                    items.add(i, new PostListItem(PostListItem.ItemType.NATIVE_AD_NORMAL, postAd));
                }
			}
		}
	}

	/**
	 * Fires once per activity instance: the first scroll with dy > 0 shows the showcase, the
	 * tooltip unless this is the first launch, and asks for location consent if still missing.
	 * Upward or sideways scrolls are ignored.
	 */
	private LinearPaginator.ScrollListener scrollListener = new LinearPaginator.ScrollListener() {
		private boolean scrolled = false;
		@Override
		public void onScrolled(int dx, int dy) {
			if (dy > 0 && !scrolled) {
				toolbarHelper.showShowcase();
                if (!PreferencesHelper.isFirstLaunch()) {
                    toolbarHelper.showTooltip();
                }
				scrolled = true;
                if (!LocationPermissionHelper.hasLocationPermission())
                    requestConsent();
			}
		}
	};

	private LinearPaginator.OnLoadMoreListener loadMoreListener = new LinearPaginator.OnLoadMoreListener() {
        private int loadedPages = 0;
		@Override
		public void onLoadMore() {
			Application.fetchConfig(new GetCallback<AndroidApp>() {
                @Override
                public void done(AndroidApp app, ParseException e) {
                    onAppLoaded(app, e);
                }

                private void onAppLoaded(final AndroidApp app, ParseException e) {
                    if (e == null) {
                        // The page number comes from the pager and is also stored on each new
                        // item.
                        app.getFeedPage(postsAdapter.getPager().getPage(), new FindCallback<WallPost>() {
                            @Override
                            public void done(List<WallPost> objects, ParseException e) {
                                // A failed or empty page appends nothing and shows no error. Ads
                                // are placed by position within this batch, so with no leading
                                // recommended ad the first post takes position 0 and gets none.
                                if (e == null && objects.size() > 0) {
                                    List<PostListItem> posts = new ArrayList<>();
                                    for (WallPost p : objects)
                                        posts.add(new PostListItem(p, postsAdapter.getPager().getPage()));
                                    insertAds(app, posts);
                                    postsAdapter.appendPosts(posts);
                                    // After appending, a logged-out user is sent to login; only
                                    // logged-in users trigger the ads page hook and the
                                    // loadedPages count.
                                    if (!AppUser.isLoggedIn())
                                        showLogin();
                                    else {
                                        getAdsHelper().onPageLoaded();
                                        loadedPages++;
                                    }
                                }
                            }
                        });
                    }
                }
            });
		}
	};
}
