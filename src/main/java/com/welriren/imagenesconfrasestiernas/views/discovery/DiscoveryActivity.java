/*
 * Shows users in a three-column grid that pages through results: page 0 replaces the adapter's
 * items and later pages are appended when the adapter's paginator asks for more. Logged-in users
 * get results from findSuggestions and others from findDiscoveryUsers, both through one callback.
 * For a logged-in user a LocationPermissionHelper is set up at creation, and permission results
 * are passed on to it. Tapping a user opens their profile.
 */
package com.welriren.imagenesconfrasestiernas.views.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.GridPaginator;
import com.welriren.imagenesconfrasestiernas.libs.LocationPermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.welriren.imagenesconfrasestiernas.views.tutorials.discovery.DiscoveryTutorial;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.List;

/**
 * Grid of users to meet. Logged-in users get suggestions filtered by their settings and stored
 * location; others get the plain discovery list.
 */
public class DiscoveryActivity extends BaseActivity
        implements GridPaginator.OnLoadMoreListener, DiscoveryAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private DiscoveryAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Stays null for a logged-out user, hence the null check when permission results arrive.
     */
    private LocationPermissionHelper permissionHelper;

    public static void start(BaseActivity activity) {
        Intent intent = new Intent(activity, DiscoveryActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was set as the support action bar just
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation arrow behaves like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.content_discovery_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The layout manager goes in before the adapter, whose paginator reads it.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DiscoveryAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        // This activity receives the adapter's load-more and item click events.
        adapter.addScrollListener(this);
        adapter.setItemClickListener(this);

        // The stored location is only refreshed for a logged-in user, once permission is granted;
        // the list is then loaded again for the new location.
        if (AppUser.isLoggedIn()) {
            permissionHelper = new LocationPermissionHelper(this);
            permissionHelper.setListener(new BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        // Only a successful refresh reloads page 0, which replaces the grid; a
                        // failed one keeps the list already shown.
                        Application.getDataCache().refresh(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    loadUsers(0);
                                }
                            }
                        });
                    }
                }
            });
            permissionHelper.ensurePermission();
        }

        // Runs whether or not a user is logged in; the config call decides whether slides open.
        showTutorial();

        // The first page loads right away, so with granted permission a logged-in user may see the
        // grid load twice.
        loadUsers(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The slides open only when the app config asks for the "tutorial" kind; DiscoveryTutorial
     * itself skips them once they were marked shown.
     */
    private void showTutorial() {
        Application.fetchConfig(new GetCallback<AndroidApp>() {
            @Override
            public void done(AndroidApp app, ParseException e) {
                // Any other tutorial type, or a failed config fetch, opens nothing.
                if (e == null && app.getDiscoveryTutorialType().equals("tutorial")) {
                    DiscoveryTutorial.start(getActivity());
                }
            }
        });
    }

    private void loadUsers(final int page) {
        FindCallback<AppUser> callback = new FindCallback<AppUser>() {
            @Override
            public void done(List<AppUser> users, ParseException e) {
                // The progress bar is hidden on every result, failed or not.
                progressBar.setVisibility(View.INVISIBLE);

                // Empty or failed later pages add nothing and leave the paginator waiting.
                if (e == null) {
                    if (page == 0) {
                        // Page 0 always replaces the items, so an empty first page clears the
                        // grid.
                        adapter.setItems(users);
                    } else if (users.size() > 0) {
                        adapter.appendItems(users);
                    }
                }
            }
        };

        if (AppUser.isLoggedIn()) {
            // Suggestions come from the current user's object; the page is passed through
            // unchanged.
            AppUser.getCurrent().findSuggestions(page, callback);
        } else {
            AppUser.findDiscoveryUsers(page, callback);
        }
    }

    @Override
    public void onLoadMore() {
        // Asks for whatever page the adapter's paginator reports at this moment.
        loadUsers(adapter.getPaginator().getPage());
    }

    @Override
    public void onItemClick(View view, AppUser user) {
        // The tapped user object is handed to the profile screen.
        ProfileActivity.startWithUser(getActivity(), user);
    }
}
