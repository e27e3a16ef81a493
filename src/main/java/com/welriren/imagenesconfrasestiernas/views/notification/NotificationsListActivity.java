/*
 * Shows the signed-in user's notifications in a list that grows as the user scrolls. onCreate sets
 * up the toolbar and sends a signed-out user to the login screen. Otherwise it wires a
 * NotificationsAdapter whose scroll listener calls loadPage with the paginator's current page
 * number. loadPage fetches that page through AppUser.findNotifications and then replaces the list,
 * appends to it, or marks its end. The request that marks notifications seen is sent once, when
 * the screen is created.
 */
package com.welriren.imagenesconfrasestiernas.views.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.model.AppNotification;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * The current user's notifications, newest first, a page at a time. Opening the screen marks them
 * all seen, so the toolbar badge drops to zero.
 */
public class NotificationsListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private NotificationsAdapter adapter;

    /**
     * Callers need not build the Intent themselves; it carries no extras, so the screen depends
     * only on who is signed in.
     */
    public static void start(BaseActivity activity) {
        activity.startActivity(new Intent(activity, NotificationsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called just above
        // with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar's up arrow goes back the same way as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Notifications belong to a user: without one the login is shown instead.
        if (!AppUser.isLoggedIn()) {
            // finish comes before showLogin, so this screen is not left under the login. The
            // return keeps loadPage, which goes through AppUser.getCurrent(), from running with no
            // user.
            finish();
            showLogin();
            return;
        }

        recyclerView = (RecyclerView) findViewById(R.id.notifications_list_recycler_view);
        // The paginator inside the adapter reads the layout manager, so it is set first.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new NotificationsAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        adapter.setProfileClickListener(new NotificationsAdapter.ProfileClickListener() {
            @Override
            public void onProfileClicked(AppUser user) {
                ProfileActivity.startWithUser(NotificationsListActivity.this, user);
            }
        });

        // The paginator, not this activity, tracks which page comes next; each load-more request
        // asks for the page number it holds at that moment.
        adapter.addScrollListener(new LinearPaginator.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadPage(adapter.getEndlessScroll().getPage());
            }
        });

        // The first page is requested directly because the scroll listener fires only on
        // scrolling; page 0 replaces whatever the adapter held.
        loadPage(0);

        // Both the result and the error are ignored: a failure leaves the notifications unseen and
        // tells the user nothing.
        CloudFunctions.markNotificationsSeen(new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
            }
        });
    }

    /**
     * Page 0 replaces the list; later pages are appended, and an empty page ends the scrolling.
     */
    private void loadPage(final int page) {
        AppUser.getCurrent().findNotifications(page, new AppNotification.NotificationCallback() {
            @Override
            public void done(List<AppNotification> notifications, ParseException e) {
                // On an error nothing changes: the items stay as they are and the end is not
                // marked.
                if (e == null) {
                    // Example: page 0 with 3 notifications sets exactly those 3, page 1 with 5
                    // adds them after the existing ones, and page 2 with none marks the end while
                    // the adapter keeps its items.
                    if (page == 0) {
                        adapter.setItems(notifications);
                    } else if (notifications.isEmpty()) {
                        // An empty page 0 never reaches this branch: it sets an empty list and
                        // leaves the end unmarked.
                        adapter.getEndlessScroll().setEndReached();
                    } else {
                        adapter.appendItems(notifications);
                    }
                }
            }
        });
    }
}
