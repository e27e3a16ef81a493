/*
 * Loads one feed post by id and shows it through a NewsFeedAdapter set up as in the feed, with the
 * screen's coordinator layout and progress bar. Launchers go through startWithInterstitial, which
 * puts both extras; onCreate reads them, may show an interstitial, then loads the post. Permission
 * results are passed to the adapter, and any RESULT_OK from a screen started here loads the post
 * again.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.feedpost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.parse.GetCallback;
import com.parse.ParseException;

/**
 * Shows one feed post, found by the "feedPostId" extra, through the same card binders as the news
 * feed. Opened from notifications.
 */
public class FeedPostActivity extends BaseActivity {

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Shared with the news feed so cards, actions and permission handling behave the same.
     */
    private NewsFeedAdapter adapter;

    /**
     * Read once in onCreate and reused by every reload.
     */
    private String feedPostId;

    /**
     * Starts without an interstitial; a push may still trigger one through its own extra.
     */
    public static void start(BaseActivity activity, String feedPostId) {
        startWithInterstitial(activity, feedPostId, false);
    }

    public static void startWithInterstitial(BaseActivity activity, String feedPostId, boolean showInterstitial) {
        Intent intent = new Intent(activity, FeedPostActivity.class);
        intent.putExtra("feedPostId", feedPostId);
        intent.putExtra("showInterstitial", showInterstitial);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_post);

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

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.content_feed_post_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Built after the layout manager is set and given the progress bar, which the adapter
        // receives too.
        adapter = new NewsFeedAdapter(getActivity(), recyclerView, coordinatorLayout, progressBar);
        recyclerView.setAdapter(adapter);

        Intent intent = getIntent();
        feedPostId = intent.getStringExtra("feedPostId");

        // Opened from a push ("controller" extra) or asked for by the router: an interstitial first,
        // as the post viewer does.
        if (intent.getStringExtra("controller") != null || intent.getBooleanExtra("showInterstitial", false)) {
            // Shown before the post is requested, so both happen together.
            getAdsHelper().showInterstitial();
        }

        loadPost();
    }

    /**
     * A hidden or missing post leaves the screen empty with the progress bar hidden.
     */
    private void loadPost() {
        // Each call fetches the post again from the stored id.
        FeedPost.fetchById(feedPostId, new GetCallback<FeedPost>() {
            @Override
            public void done(FeedPost feedPost, ParseException e) {
                // Hidden on every result so the spinner never stays after a failure.
                progressBar.setVisibility(View.GONE);
                if (e == null) {
                    // The adapter shows only this post; the true flag is passed as the adapter
                    // defines it.
                    adapter.showSinglePost(feedPost, true);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so permission requests made from the post's card finish in the adapter.
        adapter.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Comments or the viewer changed the post: it is loaded again so its counts are current.
        if (resultCode == Activity.RESULT_OK) {
            // Any other result code keeps the post that is already shown.
            loadPost();
        }
    }
}
