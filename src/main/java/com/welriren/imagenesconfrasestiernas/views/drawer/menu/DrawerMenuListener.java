package com.welriren.imagenesconfrasestiernas.views.drawer.menu;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.PusherManager;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsListActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.home.HomeActivity;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.ImagesActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedActivity;
import com.welriren.imagenesconfrasestiernas.views.posts.horizontal.PostsListHorizontalActivity;
import com.welriren.imagenesconfrasestiernas.views.videos.VideoActivity;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.WallpapersTabsActivity;

/**
 * Items of the navigation drawer that BaseActivity adds to screens asking for one: they open the
 * app's top screens, and log the user in or out. The menu is put in the drawer here, so the
 * screens' layouts only hold an empty NavigationView with the id nav_view.
 */
public class DrawerMenuListener implements NavigationView.OnNavigationItemSelectedListener {

    private BaseActivity activity;
    private NavigationView navigationView;

    public DrawerMenuListener(BaseActivity activity, NavigationView navigationView) {
        this.activity = activity;
        this.navigationView = navigationView;

        // The menu is inflated before refresh, as refresh looks items up by id and findItem
        // returns null for an id not in the menu.
        navigationView.inflateMenu(R.menu.menu_drawer);
        refresh();
    }

    /**
     * Shows the log-in item to logged-out users and the log-out item to logged-in ones. Called on
     * every resume, as the user may have logged in or out on another screen.
     */
    public void refresh() {
        Menu menu = navigationView.getMenu();
        boolean loggedIn = AppUser.isLoggedIn();
        // Both items must exist in menu_drawer, or findItem returns null here.
        menu.findItem(R.id.nav_log_in).setVisible(!loggedIn);
        menu.findItem(R.id.nav_log_out).setVisible(loggedIn);
    }

    /**
     * Called when a dialog shown over the screen is closed; the items are shown again for the
     * current user.
     */
    public void onDialogClosed() {
        refresh();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_main) {
            activity.startActivity(new Intent(activity, MainTabsActivity.class));
        } else if (id == R.id.nav_home) {
            activity.startActivity(new Intent(activity, HomeActivity.class));
        } else if (id == R.id.nav_news_feed) {
            NewsFeedActivity.start(activity);
        } else if (id == R.id.nav_images) {
            ImagesActivity.start(activity);
        } else if (id == R.id.nav_posts) {
            activity.startActivity(new Intent(activity, PostsListHorizontalActivity.class));
        } else if (id == R.id.nav_videos) {
            activity.startActivity(new Intent(activity, VideoActivity.class));
        } else if (id == R.id.nav_chats) {
            // Logged-in users get the tabbed chat list; others get the plain list.
            if (AppUser.isLoggedIn()) {
                ChatsListTabsActivity.launch(activity);
            } else {
                ChatsListActivity.start(activity);
            }
        } else if (id == R.id.nav_wallpapers) {
            WallpapersTabsActivity.start(activity);
        } else if (id == R.id.nav_log_in) {
            activity.showLogin();
        } else if (id == R.id.nav_log_out) {
            logOut();
        }

        // The drawer closes after any item, even an unknown id, so every screen using this
        // listener needs a drawer_layout.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the item as selected.
        return true;
    }

    private void logOut() {
        // The presence channel belongs to the user who is logging out.
        PusherManager.disconnect();
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // The cached location belonged to the user who logged out.
                Application.getDataCache().clear();
                refresh();
            }
        });
    }
}
