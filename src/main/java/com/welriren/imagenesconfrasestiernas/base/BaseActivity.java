/*
 * Provides a base activity that screens extend to share ad handling, an optional navigation drawer
 * and banner, snackbar helpers, and hooks for real-time notifications and network status. onCreate
 * builds the notification dispatcher and ad manager, and connects the push client when a user is
 * logged in. onStart sets up the drawer and banner once per instance, then lets the ad manager
 * show an interstitial. While resumed, the activity is registered for notifications and network
 * changes, and onPause removes the network listener. Incoming "newMessage" notifications go to the
 * dispatcher together with the chat stored through setChat.
 */
package com.welriren.imagenesconfrasestiernas.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.libs.AdManager;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.notification.NotificationCallbacks;
import com.welriren.imagenesconfrasestiernas.notification.local.NotificationDispatcher;
import com.welriren.imagenesconfrasestiernas.services.networkstatus.NetworkChangeReceiver;
import com.welriren.imagenesconfrasestiernas.views.drawer.menu.DrawerMenuListener;
import com.welriren.imagenesconfrasestiernas.views.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements
        NotificationCallbacks.OnNotificationListener, 
        NetworkChangeReceiver.NetworkStatusListener {

    /**
     * Guards setupOptionalViews so it runs once per activity instance, even though onStart runs
     * again every time the activity returns from the stopped state.
     */
    private boolean initialized = false;

    private NavigationView navigationView;
    /**
     * Null until setupDrawer runs; onResume checks it so activities without a drawer skip the
     * refresh.
     */
    private DrawerMenuListener navigationListener;

    private NotificationDispatcher notificationDispatcher;

    private AdManager adsHelper;

    /**
     * Set through setChat and passed to the notification dispatcher for new-message notifications;
     * may be null.
     */
    private Chat chat;
    
    private Post post;
    private FeedPost feedPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationDispatcher = new NotificationDispatcher(this);

        // The push connection sends the current user's session token, so it is opened only for a
        // logged-in user; PusherManager.connect also returns early when a client already exists.
        if (AppUser.isLoggedIn()) {
            PusherManager.connect();
        }

        // Created here so that onStart, onResume, onPause and onDestroy can use it; those methods
        // assume onCreate has already run.
        adsHelper = new AdManager(this);
        adsHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the drawer menu each time the screen comes back, but only when setupDrawer
        // created a listener.
        if (navigationListener != null) {
            navigationListener.refresh();
        }

        NotificationCallbacks.register(this);

        adsHelper.onPause();

        try {
            // The screen name is the simple class name with "Activity" removed, e.g. LoginActivity
            // is tracked as "Login"; any exception from tracking is swallowed so it cannot stop
            // the resume.
            String screenName = this.getClass().getSimpleName().replace("Activity", "");
            Application.getInstance().trackScreen(screenName);
        } catch (Exception ex) {
        }

        // Added here and removed in onPause, so network callbacks reach this activity only between
        // resume and pause.
        NetworkChangeReceiver.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        adsHelper.saveLastOpenTime();

        NetworkChangeReceiver.removeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Optional views are set up only once
        if (!initialized) {
            initialized = true;
            // By onStart the subclass's onCreate has finished, so the layout holding the drawer
            // and banner views is expected to be set when findViewById looks them up.
            setupOptionalViews();
        }

        adsHelper.showInterstitialIfDue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        adsHelper.destroyAds();
    }

    // Sets up the drawer and the banner when the subclass asks for them
    protected void setupOptionalViews() {
        if (shouldSetupDrawer()) {
            setupDrawer();
        }

        if (shouldShowBanner()) {
            setupBanner();
        }
    }

    public BaseActivity getActivity() {
        return this;
    }

    public AdManager getAdsHelper() {
        return adsHelper;
    }

    /**
     * True when the launch intent carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, meaning the
     * activity was started from the recent-apps list; the bit mask tests only that flag.
     */
    protected boolean isBroughtToFront() {
        return (getActivity().getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    public void showLogin() {
        LoginActivity.start(this);
    }

    public Snackbar showSnackbar(View parentView, int messageResId, boolean longDuration) {
        return showSnackbar(parentView, getString(messageResId), longDuration);
    }

    public Snackbar showSnackbar(View parentView, String message, boolean longDuration) {
        if (parentView == null) {
            // With no parent given, the snackbar attaches to the window's content view, so callers
            // may pass null.
            parentView = getWindow().getDecorView().findViewById(android.R.id.content);
        }

        Snackbar snackbar = Snackbar
            .make(parentView, message, longDuration?Snackbar.LENGTH_LONG:Snackbar.LENGTH_SHORT);

        snackbar.show();

        // The shown snackbar is returned so callers can dismiss it or change it.
        return snackbar;
    }

    public boolean shouldSetupDrawer() {
        // Subclasses override this to get a navigation drawer
        return false;
    }

    /**
     * Expects the layout to hold drawer_layout, toolbar and nav_view; if drawer_layout or nav_view
     * is missing, the calls below throw NullPointerException. The toggle is added as a drawer
     * listener and synced so the toolbar icon matches the drawer's open or closed state.
     */
    public void setupDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The menu listener is kept in a field so onResume can refresh it and
        // getNavigationListener can return it.
        this.navigationListener = new DrawerMenuListener(this, this.navigationView);
        this.navigationView.setNavigationItemSelectedListener(this.navigationListener);
    }

    public DrawerMenuListener getNavigationListener() {
        return this.navigationListener;
    }



    public void goToLogin() {
        Intent loginActivityIntent = new Intent(BaseActivity.this, LoginActivity.class);
        startActivity(loginActivityIntent);
    }

    /**
     * Shows a long snackbar saying login is required, with an action that opens LoginActivity
     * through goToLogin; a null parentView falls back to the content view, as in showSnackbar.
     */
    public void showLogInMessage(View parentView) {
        if (parentView == null) {
            parentView = getWindow().getDecorView().findViewById(android.R.id.content);
        }

        Snackbar snackbar = Snackbar
            .make(parentView, getString(R.string.log_in_required), Snackbar.LENGTH_LONG)
            .setAction(getString(R.string.log_in_action), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToLogin();
                }
            });

        // Changing action button text color
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();

        snackbar.show();
    }

    // Network status callbacks
    @Override
    public void onConnected() {}

    @Override
    public void onDisconnected() {}

    @Override
    public void onNotification(JSONObject jsonObject) {
        try {
            // getString throws JSONException when "type" or "messageId" is missing; it is caught
            // below, so a malformed payload is only logged.
            String type = jsonObject.getString("type");
            // Any other notification type is ignored here.
            if (type.equals("newMessage")) {
                String messageId = jsonObject.getString("messageId");
                // Passes the chat set through setChat, which may be null if the
                // screen never set one.
                notificationDispatcher.dispatch(messageId, this.chat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*
    Banner methods
     */
    protected boolean shouldShowBanner() {
        // Subclasses override this to get a banner
        return false;
    }

    public void setupBanner() {
        // Requires a LinearLayout with id banner in the layout; the ad manager puts the banner ad
        // into it.
        LinearLayout layout = (LinearLayout)findViewById(R.id.banner);
        adsHelper.showBanner(layout);
    }

    /*
    Public methods after this point
     */

    public void setChat(Chat chat) {
        this.chat = chat;
    }
    
    public void setPost(Post post) {
        this.post = post;
    }

    public void setFeedPost(FeedPost feedPost) {
        this.feedPost = feedPost;
    }
}
