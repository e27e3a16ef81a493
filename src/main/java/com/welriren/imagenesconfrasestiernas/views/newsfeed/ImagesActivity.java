/*
 * Shows the logged-in user's feed posts as a paged list in a RecyclerView. On create it wires the
 * toolbar back arrow, builds a NewsFeedAdapter whose endless-scroll paginator asks for more pages,
 * and fetches the app configuration. Once the configuration arrives, it stores the AndroidApp and
 * requests page 0. Each page comes from AppUser.findAppFeed; its posts are wrapped in FeedItem
 * objects and appended to the adapter. Users who are not logged in get the activity finished and
 * the login screen shown.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class ImagesActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private CoordinatorLayout coordinatorLayout;

    private NewsFeedAdapter adapter;

    private AndroidApp androidApp;

    /**
     * Opens this screen from any BaseActivity; the intent carries no extras.
     */
    public static void start(BaseActivity activity) {
        activity.startActivity(new Intent(activity, ImagesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);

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

        recyclerView = (RecyclerView) findViewById(R.id.images_recycler_view);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new NewsFeedAdapter(this ,recyclerView, coordinatorLayout);
        recyclerView.setAdapter(adapter);

        // The paginator owned by the adapter triggers loadMoreListener, which reads the next page
        // number back from it.
        adapter.getEndlessScroll().setOnLoadMoreListener(loadMoreListener);

        // Later page requests go through AppUser.getCurrent(), so a user who is not logged in is
        // sent to the login screen instead.
        if (!AppUser.isLoggedIn()) {
            finish();
            showLogin();
        }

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
                    // loadPage passes androidApp to findAppFeed, so it must be set before the
                    // first page is requested.
                    ImagesActivity.this.androidApp = androidApp;
                    loadFirstPage();
                }
            }
        });
    }

    /**
     * Page counting lives in the adapter's paginator, not in this activity, so the page requested
     * here is whatever the paginator reports at the moment of the callback.
     */
    private LinearPaginator.OnLoadMoreListener loadMoreListener = new LinearPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadPage(adapter.getEndlessScroll().getPage());
        }
    };

    private void loadFirstPage() {
        loadPage(0);
    }

    /**
     * The request is asynchronous. On an error, the page is dropped without notice and nothing is
     * appended. On success, items are added after the existing ones rather than replacing them.
     */
    private void loadPage(int page) {

        AppUser.getCurrent().findAppFeed(androidApp, page, new FindCallback<FeedPost>() {
            @Override
            public void done(List<FeedPost> objects, ParseException e) {
                if (e == null) {
                    List<NewsFeedAdapter.FeedItem> feedItems = new ArrayList<NewsFeedAdapter.FeedItem>();
                    for (FeedPost post : objects) {
                        feedItems.add(new NewsFeedAdapter.FeedItem(post));
                    }
                    adapter.appendItems(feedItems);
                }
            }
        });
    }
}
