/*
 * Hosts the main screen: a toolbar, a two-tab ViewPager and an exit dialog. onCreate builds the
 * toolbar controller and finds the coordinator layout before creating MainPagerAdapter, which
 * hands both to the tab fragments. Activity and permission results go through the adapter to the
 * fragments, and the optional location helper gets permission results after them. Pressing back at
 * the task root opens the exit dialog instead of leaving.
 */
package com.welriren.imagenesconfrasestiernas.views.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.PreferencesHelper;
import com.welriren.imagenesconfrasestiernas.libs.LocationPermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.notification.push.NotificationRouter;
import com.welriren.imagenesconfrasestiernas.views.exit.ExitDialog;
import com.welriren.imagenesconfrasestiernas.views.toolbar.AppBarController;
import com.welriren.imagenesconfrasestiernas.views.tutorials.welcome.WelcomeTutorialActivity;

import org.json.JSONObject;

public class MainTabsActivity extends BaseActivity {


    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MainPagerAdapter pagerAdapter;
    private CoordinatorLayout coordinatorLayout;
    private AppBarController toolbarController;


    private LocationPermissionHelper locationPermissionHelper;
    private ExitDialog exitDialog;


    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);

        this.setContentView(R.layout.activity_main_tabs);

        this.getAdsHelper().initialize();
        // The exit dialog's apps load now, so that they are there when back is pressed.
        this.exitDialog = new ExitDialog(this);
        this.exitDialog.loadAds();

        NotificationRouter.route(this);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar before AppBarController wraps it, and the
        // controller is then passed to the pager adapter and the posts tab.
        this.setSupportActionBar(toolbar);
        this.toolbarController = new AppBarController(this, toolbar);

        this.coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.coordinator_layout);

        this.viewPager = (ViewPager) this.findViewById(R.id.content_main_tabs_view_pager);
        this.tabLayout = (TabLayout) this.findViewById(R.id.main_tabs_tab_layout);

        // toolbarController and coordinatorLayout must already be set here, because the adapter
        // creates both fragments in its constructor with these values.
        this.pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), coordinatorLayout, this.toolbarController);
        this.viewPager.setAdapter(this.pagerAdapter);

        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Tabs are added in the same order as the adapter's fragments, so tab 0 is the posts list
        // and tab 1 the apps list.
        TabLayout.Tab postsTab = this.tabLayout.newTab().setIcon(R.drawable.ic_home_white_24dp);
        TabLayout.Tab companyTab = this.tabLayout.newTab().setIcon(R.drawable.ic_favorite_white_24dp);

        this.tabLayout.addTab(postsTab);
        this.tabLayout.addTab(companyTab);
        // Page swipes update the selected tab, and the listener below moves the pager when a tab
        // is tapped; together they keep tab and page in step.
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The location helper is created only for a logged-in user who lacks location permission,
        // so locationPermissionHelper stays null in every other case.
        if (AppUser.isLoggedIn() && !LocationPermissionHelper.hasLocationPermission()) {
            this.requestLocationPermission();
        }

        // The welcome tutorial opens over the launcher on the first launch only.
        if (savedInstance == null && PreferencesHelper.isFirstLaunch()) {
            startActivity(new Intent(this, WelcomeTutorialActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // The exit dialog appears only when this activity is the task root; otherwise back behaves
        // as usual and returns to the activity below it.
        if (this.isTaskRoot()) {
            ExitDialog dialog = this.exitDialog;
            // Each press replaces the previous listener; choosing exit finishes this activity,
            // while staying does nothing here.
            dialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onStay() {
                }

                @Override
                public void onExit() {
                    getActivity().finish();
                }
            });
            // The ads helper is told of the exit request before the preloaded dialog is shown.
            this.getAdsHelper().onExitRequested();
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean shouldSetupDrawer() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once BaseActivity has handled the result, each tab fragment also receives it.
        this.pagerAdapter.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Fragments see the result first, then the location helper.
        this.pagerAdapter.dispatchPermissionsResult(requestCode, permissions, grantResults);

        // The helper only exists when requestLocationPermission() ran
        if (this.locationPermissionHelper != null) {
            this.locationPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens.
        this.toolbarController.refreshBadges();
    }

    @Override
    public void onNotification(JSONObject data) {
        super.onNotification(data);
        // The base class handles the push first, then the toolbar controller gets the same data.
        this.toolbarController.handlePush(data);
    }



    private void requestLocationPermission() {
        this.locationPermissionHelper = new LocationPermissionHelper(this);
        // The listener is attached before ensurePermission() so a result reported by that call has
        // somewhere to go; a grant refreshes the application data cache, while a denial leaves it
        // as it is.
        this.locationPermissionHelper.setListener(new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    Application.getDataCache().refresh();
                }
            }
        });
        this.locationPermissionHelper.ensurePermission();
    }
}
