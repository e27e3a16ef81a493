/*
 * Main news-feed screen. It lists feed posts with endless paging, pull-to-refresh and a "fresh
 * posts" banner, plus a floating action menu for discovery, chats and publishing. Every feed
 * request first fetches the app configuration through Application.fetchConfig. It then queries
 * AppUser.getCurrent() for logged-in users or FeedPost.getFeedPage for anonymous ones. reloadPosts
 * replaces the list with page 0, while the load-more listener appends the paginator's current
 * page. refreshFeed, run on resume, on reconnect and after a share, checks for newer posts and may
 * show the banner. Publish events come back from the adapter through FeedActionListener and
 * trigger reloads.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.PreferencesHelper;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.ShortcutUtils;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.libs.onlineusers.OnlineUsersBar;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.notification.push.NotificationRouter;
import com.welriren.imagenesconfrasestiernas.views.exit.ExitDialog;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsListActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.discovery.DiscoveryActivity;
import com.welriren.imagenesconfrasestiernas.views.rating.AnnouncementDialog;
import com.welriren.imagenesconfrasestiernas.views.toolbar.AppBarController;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.dialog.ShortcutDialog;
import com.renriza.customads.AdConfig;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewsFeedActivity extends BaseActivity
    implements NewsFeedAdapter.FeedActionListener {

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private NewsFeedAdapter adapter;

    private AppBarController toolbarController;

    private ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    private RelativeLayout freshPostsLayout;
    private DrawerLayout drawerLayout;


    private FloatingActionsMenu fabMenu;
    private FloatingActionButton makeFriendsFab;
    private FloatingActionButton sendMessageFab;
    private FloatingActionButton publishTextFab;
    private FloatingActionButton publishPhotoFab;
    /**
     * Y position of the FAB menu, read once in onCreate; scrollListener animates back to it when
     * the user scrolls up.
     */
    private float fabRestingY;
    /**
     * Analytics label ("Anonymous" or "Registered") sent with every FAB event. It is set only in
     * onCreate, so it keeps its value if the user logs in while this activity is alive.
     */
    private String userStatus;

    /**
     * Set after a text post is published so that the next refreshFeed skips the fresh-posts check
     * once; refreshFeed clears it every time it runs.
     */
    private boolean pendingReload = false;

    private OnlineUsersBar onlineUsersBar;

    private ExitDialog exitDialog;

    public static void start(BaseActivity activity) {
        activity.startActivity(new Intent(activity, NewsFeedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getAdsHelper().preloadAds();

        userStatus = "Anonymous";
        if (AppUser.isLoggedIn()) {
            userStatus = "Registered";
        }

        toolbarController = new AppBarController(getActivity(), toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        recyclerView = (RecyclerView) findViewById(R.id.content_news_feed_items_recycler_view);
        recyclerView.setHasFixedSize(true);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.content_news_feed_what_are_you_thinking_reload_swipe_refresh_layout);
        freshPostsLayout = (RelativeLayout) findViewById(R.id.content_news_feed_fresh_posts_relative_layout);

        fabMenu = (FloatingActionsMenu) findViewById(R.id.fab);
        makeFriendsFab = (FloatingActionButton) findViewById(R.id.fab_make_friends);
        sendMessageFab = (FloatingActionButton) findViewById(R.id.fab_send_message);
        publishTextFab = (FloatingActionButton) findViewById(R.id.fab_publish_text);
        publishPhotoFab = (FloatingActionButton) findViewById(R.id.fab_publish_photo);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Creamos el adapter
        adapter = new NewsFeedAdapter(getActivity(), recyclerView, coordinatorLayout, progressBar);
        // The adapter owns the endless-scroll paginator; loadMoreListener reads the page number
        // from it, and scrollListener is attached to it further down.
        adapter.getEndlessScroll().setOnLoadMoreListener(loadMoreListener);

        // El listener se enlaza
        adapter.setFeedActionListener(this);
        adapter.setPostSharedListener(postSharedListener);

        // Le pasamos el adapter al recycler viewer
        recyclerView.setAdapter(adapter);

        adapter.setShowComposer(true);
        adapter.setShowFollowMore(true);

        // First load of page 0. The progress bar stays as it is until a successful response hides
        // it inside reloadPosts.
        reloadPosts();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPosts();
            }
        });

        freshPostsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed scroll is ignored so that the reload below still runs when the banner
                // is tapped.
                try {
                    recyclerView.scrollToPosition(0);
                } catch (Exception ignored) {}
                reloadPosts();
            }
        });

        fabRestingY = fabMenu.getY();

        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                Application.getInstance().trackEventWithLabel("NewsFeedFab", "Expanded", userStatus);
            }

            @Override
            public void onMenuCollapsed() {

            }
        });

        makeFriendsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                DiscoveryActivity.start(getActivity());

                Application.getInstance().trackEventWithLabel("NewsFeedFab", "MakeFriends", userStatus);
            }
        });

        sendMessageFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();

                // Logged-in users get the tabbed chat list; everyone else gets the plain chat
                // list.
                if (AppUser.isLoggedIn()) {
                    ChatsListTabsActivity.launch(getActivity());
                } else {
                    ChatsListActivity.start(getActivity());
                }

                Application.getInstance().trackEventWithLabel("NewsFeedFab", "SendMessage", userStatus);
            }
        });

        publishTextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().trackEventWithLabel("NewsFeedFab", "PublishText", userStatus);

                fabMenu.collapse();
                // Publishing needs an account: an anonymous tap only opens the login screen and
                // publishes nothing.
                if (!AppUser.isLoggedIn()) {
                    showLogin();
                } else {
                    adapter.openWhatAreYouThinking();
                }
            }
        });

        publishPhotoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().trackEventWithLabel("NewsFeedFab", "PublishPhoto", userStatus);

                fabMenu.collapse();
                if (!AppUser.isLoggedIn()) {
                    showLogin();
                } else {
                    // The photo action only calls publishPhoto here; the post is saved
                    // through the onSaveStarted and onSaveFinished callbacks.
                    adapter.publishPhoto();
                }
            }
        });

        getSupportActionBar().setTitle(getString(R.string.title_activity_posts));

        // The dialog appears on each onCreate until a shortcut creation has been recorded in
        // preferences. Dismissing it without creating one means it appears again next time.
        if (!PreferencesHelper.isWallpapersShortcutCreated()) {
            ShortcutDialog shortcutDialog = new ShortcutDialog(this);
            shortcutDialog.setShortcutListener(new ShortcutDialog.ShortcutListener() {
                @Override
                public void onCreateShortcut() {
                    ShortcutUtils.createShortcut(getActivity());
                    PreferencesHelper.markWallpapersShortcutCreated();

                    Application.getInstance().trackEventWithLabel("Wallpaper", "CreateShortcut", "Success");
                }
            });
            shortcutDialog.showShortcutDialogCompat();
        }

        /**
         * Comprobemos el rate it
         */
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                onAppLoaded((AndroidApp) object, e);
            }
            /**
             * Llamdo cuando la configuracion de la aplicacion esta lista
             */
            public void onAppLoaded(final AndroidApp androidApp, ParseException e) {
                // Each UI change below is wrapped in runOnUiThread, so it runs on the main thread
                // whichever thread delivers this callback.
                if (e == null) {
                    // Whether to ask for a rating is decided by the configuration for the
                    // "newsFeed" key. The dialog receives the configured access count, and when it
                    // is dismissed the navigation listener, if present, is told.
                    if (androidApp.shouldShowRateIn("newsFeed")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AnnouncementDialog(getActivity(), androidApp.getRateNumberOfAccess())
                                        .setDismissListener(new AnnouncementDialog.DismissListener() {
                                            @Override
                                            public void onDismissed() {
                                                if (getNavigationListener() != null) {
                                                    getNavigationListener().onDialogClosed();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        });
                    }

                    if (androidApp.isAppHouseAdAppOfTheDayEnable()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AdConfig.showAppOfTheDay(getActivity(),
                                        androidApp.isAppHouseAdAppOfTheDayDaily());
                            }
                        });
                    }

                    // The FAB menu is made visible only when the configuration enables it;
                    // otherwise it keeps the visibility set by the layout.
                    if (androidApp.isNewsFeedFabEnable()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fabMenu.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // The banner ad is placed into the R.id.banner container only when the
                    // configuration enables it.
                    if (androidApp.isAppNewsFeedBannerEnable()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.banner);
                                getAdsHelper().showBanner(linearLayout);
                            }
                        });
                    }
                }
            }
        });

        adapter.getEndlessScroll().setScrollListener(scrollListener);

        // When a pending notification is routed without error, the left drawer is opened.
        NotificationRouter.route(this, new NotificationRouter.RouteCallback() {
            @Override
            public void onRouted(boolean error) {
                if (!error) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        // Tapping the online-users bar opens discovery; refreshFeed later collapses the bar and
        // updates its count.
        onlineUsersBar = new OnlineUsersBar(this);
        onlineUsersBar.setListener(new OnlineUsersBar.OnBarClickListener() {
            @Override
            public void onBarClick() {
                DiscoveryActivity.start(getActivity());
            }
        });
        // Built and loaded here so its ads are ready when back is pressed on the task root.
        exitDialog = new ExitDialog(this);
        exitDialog.loadAds();
    }

    /**
     * firstScrollHandled makes the toolbar showcase run once per activity instance. The
     * fabHidden/fabShown pair makes each change of direction animate only once. For example, dy=12
     * then dy=8 hides the menu once; a following dy=-5 shows it once; another dy=-3 does nothing.
     */
    private LinearPaginator.ScrollListener scrollListener = new LinearPaginator.ScrollListener() {
        private boolean firstScrollHandled = false;
        private boolean fabHidden = false;
        private boolean fabShown = false;

        @Override
        public void onScrolled(int dx, int dy) {
            // On the first downward scroll the showcase always runs, but the tooltip only runs
            // when this is not the first launch.
            if (dy > 0 && !firstScrollHandled) {
                toolbarController.showShowcase();
                if (!PreferencesHelper.isFirstLaunch()) {
                    toolbarController.showTooltip();
                }
                firstScrollHandled = true;
            }
            if (dy > 0 & !fabHidden) {
                fabHidden = true;
                fabShown = false;
                try {
                    // Moves the menu down by its own height, off the bottom edge. An expanded menu
                    // is also collapsed at once so its buttons do not stay on screen.
                    fabMenu.animate().translationYBy(fabMenu.getHeight());
                } catch (Exception ignored) {}
                if (fabMenu.isExpanded()) {
                    fabMenu.collapseImmediately();
                }
            } else if (dy < 0 && !fabShown){
                fabShown = true;
                fabHidden = false;
                try {
                    // On scrolling up, the menu's translation is animated to fabRestingY;
                    // animation failures are ignored like the hide path.
                    fabMenu.animate().translationY(fabRestingY);
                } catch (Exception ignored) {}
            }
        }
    };

    /**
     * Each load-more fetches the configuration again, then requests the paginator's current page.
     * The result is appended through findFeed for logged-in users or FeedPost.getFeedPage for
     * anonymous ones.
     */
    private LinearPaginator.OnLoadMoreListener loadMoreListener = new LinearPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {

            Application.logDebug("Load more launched");

            Application.fetchConfig(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    onAppLoaded((AndroidApp) object, e);
                }
                /**
                 * Llamdo cuando la configuracion de la aplicacion esta lista
                 */
                public void onAppLoaded(AndroidApp androidApp, ParseException e) {
                    if (e == null) {
                        if (AppUser.isLoggedIn()) {
                            // The page number is read again inside the result callback, so each
                            // FeedItem is tagged with whatever page the paginator reports when the
                            // response arrives.
                            AppUser.getCurrent().findFeed(androidApp, adapter.getEndlessScroll().getPage(), new FindCallback<FeedPost>() {
                                @Override
                                public void done(List<FeedPost> objects, ParseException e) {
                                    if (e == null) {
                                        List<NewsFeedAdapter.FeedItem> feedItems = new ArrayList<NewsFeedAdapter.FeedItem>();
                                        for (FeedPost post : objects) {
                                            feedItems.add(new NewsFeedAdapter.FeedItem(
                                                    post,
                                                    adapter.getEndlessScroll().getPage()
                                            ));
                                        }
                                        adapter.appendItems(feedItems);
                                        // Login is checked again after appending. If the user
                                        // logged out during the request, the login screen opens;
                                        // otherwise the ads helper is told a page was loaded.
                                        if (!AppUser.isLoggedIn()) {
                                            showLogin();
                                        } else {
                                            getAdsHelper().onPageLoaded();
                                        }
                                    }
                                }
                            });
                        } else {
                            // Anonymous branch: the same page request without a user.
                            FeedPost.getFeedPage(androidApp, adapter.getEndlessScroll().getPage(), new FindCallback<FeedPost>() {
                                @Override
                                public void done(List<FeedPost> objects, ParseException e) {
                                    if (e == null) {
                                        List<NewsFeedAdapter.FeedItem> feedItems = new ArrayList<NewsFeedAdapter.FeedItem>();
                                        for (FeedPost post : objects) {
                                            feedItems.add(new NewsFeedAdapter.FeedItem(post,
                                                    adapter.getEndlessScroll().getPage()));
                                        }
                                        adapter.appendItems(feedItems);
                                        // This request only starts for anonymous users, so unless
                                        // they log in while it loads, each extra page is followed
                                        // by the login screen.
                                        if (!AppUser.isLoggedIn()) {
                                            showLogin();
                                        } else {
                                            getAdsHelper().onPageLoaded();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    };

    /**
     * Sharing a post does not reload the list; refreshFeed may show the fresh-posts banner
     * instead.
     */
    private NewsFeedAdapter.OnPostSharedListener postSharedListener = new NewsFeedAdapter.OnPostSharedListener() {
        @Override
        public void onPostShared(FeedPost sharedPost) {
            refreshFeed();
        }
    };


    @Override
    public boolean shouldSetupDrawer() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles the result first, then the adapter receives the same codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        adapter.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to the adapter after the base class.
        adapter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume refreshes badges, may check for fresh posts, and updates the online-users
        // bar.
        refreshFeed();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        refreshFeed();
        // If the list is still empty on reconnect (for example, the first load failed offline), a
        // full reload of page 0 runs in addition to the refresh.
        if (adapter != null && adapter.isEmpty()) {
            reloadPosts();
        }
    }

    private void refreshFeed() {

        toolbarController.refreshBadges();

        // The fresh-posts check runs only for a logged-in user with at least one item shown and no
        // reload pending. The banner is shown only when verifyFeed reports true, and it is never
        // hidden here.
        if (AppUser.isLoggedIn() && adapter != null && adapter.countItems() > 0 && !pendingReload) {
            checkForFreshPosts(new BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        freshPostsLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        // Cleared unconditionally, so one publish skips exactly one check.
        pendingReload = false;

        onlineUsersBar.collapseBar();
        onlineUsersBar.updateOnlineCount();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded FAB menu. On the task root it shows the exit dialog
        // instead of leaving; in any other case it uses normal back navigation.
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        } else if (isTaskRoot()){

            // The listener is set again on every back press. Choosing to stay reloads ads for the
            // next exit prompt, and choosing to exit finishes the activity.
            exitDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onExit() {
                    getActivity().finish();
                }

                @Override
                public void onStay() {
                    exitDialog.loadAds();
                }
            });
            getAdsHelper().onExitRequested();
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNotification(JSONObject jsonObject) {
        super.onNotification(jsonObject);

        // The toolbar handles the push first. A payload of type "newsFeedUpdated" then shows the
        // banner; a payload without a "type" throws JSONException, which is ignored.
        toolbarController.handlePush(jsonObject);

        try {
            if (jsonObject.getString("type").equals("newsFeedUpdated")) {
                freshPostsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Always loads page 0 and replaces the whole list, tagging each item with page 0. The progress
     * bar is hidden only on success, while the swipe indicator is stopped whatever the result.
     */
    public void reloadPosts() {
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                onAppLoaded((AndroidApp) object, e);
            }
            /**
             * Llamdo cuando la configuracion de la aplicacion esta lista
             */
            public void onAppLoaded(final AndroidApp androidApp, ParseException e) {

                // Hidden before the error check, so a failed config fetch still clears the banner;
                // the swipe indicator is stopped in the feed callbacks, or below when the config
                // fetch fails.
                freshPostsLayout.setVisibility(View.INVISIBLE);

                if (e == null) {
                    if (AppUser.isLoggedIn()) {
                        // Logged-in users get their own feed, while anonymous users get the public
                        // page from FeedPost.getFeedPage.
                        AppUser.getCurrent().findFeed(androidApp, 0, new FindCallback<FeedPost>() {
                            @Override
                            public void done(List<FeedPost> objects, ParseException e) {
                                if (e == null) {
                                    progressBar.setVisibility(View.GONE);
                                    List<NewsFeedAdapter.FeedItem> feedItems = new ArrayList<NewsFeedAdapter.FeedItem>();
                                    for (FeedPost post : objects) {
                                        feedItems.add(new NewsFeedAdapter.FeedItem(post, 0));
                                    }
                                    adapter.replaceItems(feedItems);
                                }
                                // Hidden again after the response, since onNotification may have
                                // shown the banner while the request was running.
                                freshPostsLayout.setVisibility(View.INVISIBLE);
                                swipeRefresh.setRefreshing(false);
                            }
                        });
                    } else {
                        FeedPost.getFeedPage(androidApp, 0, new FindCallback<FeedPost>() {
                            @Override
                            public void done(List<FeedPost> objects, ParseException e) {
                                if (e == null) {
                                    progressBar.setVisibility(View.GONE);
                                    List<NewsFeedAdapter.FeedItem> feedItems = new ArrayList<NewsFeedAdapter.FeedItem>();
                                    for (FeedPost post : objects) {
                                        feedItems.add(new NewsFeedAdapter.FeedItem(post, 0));
                                    }
                                    adapter.replaceItems(feedItems);
                                }
                                freshPostsLayout.setVisibility(View.INVISIBLE);
                                swipeRefresh.setRefreshing(false);
                            }
                        });
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onSaveStarted() {
        // Shown while the adapter saves a photo post; reloadPosts hides it once the reload
        // succeeds.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveFinished() {
        // A finished photo save reloads the list from page 0 so the new post appears.
        reloadPosts();

        Application.getInstance().trackEventWithLabel("NewsFeed", "Publish", "Photo");
    }

    @Override
    public void onTextPostPublished() {
        reloadPosts();
        // Set after the reload has started so the refreshFeed that follows (for example, on
        // resume) skips the fresh-posts check once.
        pendingReload = true;

        Application.getInstance().trackEventWithLabel("NewsFeed", "Publish", "Text");
    }

    /**
     * Only for logged-in users: the first page of the main feed is fetched and handed to
     * adapter.verifyFeed, which calls back with the result. For anonymous users, or on any fetch
     * error, the callback is never called.
     */
    private void checkForFreshPosts(final BooleanCallback callback) {
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                onAppLoaded((AndroidApp) object, e);
            }
            /**
             * Llamdo cuando la configuracion de la aplicacion esta lista
             */
            public void onAppLoaded(AndroidApp androidApp, ParseException e) {
                if (e == null) {
                    if (AppUser.isLoggedIn()) {
                        AppUser.getCurrent().findMainFeedPost(androidApp, 0, new FindCallback<FeedPost>() {
                            @Override
                            public void done(List<FeedPost> objects, ParseException e) {
                                if (e == null && callback != null) {
                                    adapter.verifyFeed(objects, callback);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
