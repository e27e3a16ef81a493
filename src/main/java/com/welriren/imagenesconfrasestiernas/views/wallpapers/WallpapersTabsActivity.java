/*
 * Hosts the wallpaper section as seven tabbed fragments in a ViewPager: categories,
 * RecentFragment, RecentWallpapersFragment and four popularity rankings (daily, weekly, monthly,
 * all-time). onCreate sets up a toolbar whose up arrow acts as back, links the tabs to the pager
 * and opens on the third tab. It may then offer to create a home-screen shortcut and either
 * records a shortcut launch or shows an interstitial. If the launch intent names a controller and
 * a wallpaper id, it also opens that wallpaper in WallpaperActivity.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.PreferencesHelper;
import com.welriren.imagenesconfrasestiernas.libs.ShortcutUtils;
import com.welriren.imagenesconfrasestiernas.model.Wallpaper;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.adapter.WallpaperPagerAdapter;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.dialog.ShortcutDialog;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.categories.CategoriesFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.category.CategoryFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.recent2.RecentWallpapersFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.recent.RecentFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.wallpaper.WallpaperActivity;
import com.tabs.indicator.helper.TabIndicatorHelper;

import java.util.ArrayList;

public class WallpapersTabsActivity extends BaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private WallpaperPagerAdapter adapter;
    private TabIndicatorHelper tabIndicator;

    /**
     * The intent carries no extras, so a launch through here always takes the interstitial branch
     * in onCreate.
     */
    public static void start(BaseActivity activity) {
        Intent intent = new Intent(activity, WallpapersTabsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpapers_tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpapersTabsActivity.this.onBackPressed();
            }
        });

        viewPager = (ViewPager)findViewById(R.id.content_wallpapers_tabs_container_view_pager);
        tabLayout = (TabLayout)findViewById(R.id.wallpapers_tabs_tab_layout);

        // Insertion order sets the tab positions: 0 categories, 1 RecentFragment, 2
        // RecentWallpapersFragment, 3 to 6 the popularity rankings.
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new CategoriesFragment());
        fragments.add(new RecentFragment());
        fragments.add(new RecentWallpapersFragment());
        fragments.add(CategoryFragment.newInstance(Wallpaper.SortOrder.DAILY, getString(R.string.daily_popular)));
        fragments.add(CategoryFragment.newInstance(Wallpaper.SortOrder.WEEKLY, getString(R.string.weekly_popular)));
        fragments.add(CategoryFragment.newInstance(Wallpaper.SortOrder.MONTHLY, getString(R.string.monthly_popular)));
        fragments.add(CategoryFragment.newInstance(Wallpaper.SortOrder.ALL_TIME, getString(R.string.all_time_popular)));
        
        adapter = new WallpaperPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
        // Forwards swipe offsets and selections to the TabLayout so the selected tab follows the
        // pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Opens on index 2, RecentWallpapersFragment, without a scroll animation.
        viewPager.setCurrentItem(2, false);

        //Mostrar el dialog del Shortcut si es necesario
        if (!PreferencesHelper.isWallpapersShortcutCreated()) {
            // The preference is marked only inside onCreateShortcut, so if the user declines, the
            // dialog is offered again on the next onCreate.
            ShortcutDialog shortcutDialog = new ShortcutDialog(this);
            shortcutDialog.setShortcutListener(new ShortcutDialog.ShortcutListener() {
                @Override
                public void onCreateShortcut() {
                    //Crear el shortcut
                    ShortcutUtils.createShortcut(getActivity());

                    //Marcamos el shortcutCreated
                    PreferencesHelper.markWallpapersShortcutCreated();

                    //Enviar evento de creación
                    Application.getInstance().trackEventWithLabel("Wallpaper", "CreateShortcut", "Success");
                }
            });
            shortcutDialog.showShortcutDialog();
        }

        //Si venimos a la Actividad desde el shortcut no mostramos el Interstitial
        if (getIntent().getExtras() != null && !isBroughtToFront()) {
            String activityToOpen = getIntent().getExtras().getString("activityToOpen");
            if (activityToOpen != null && activityToOpen.equals("Wallpaper")) {
                Application.getInstance().trackEvent("Wallpaper", "OpenFromShortcut");
            }
        } else {
            //Mostrar el Intersticial
            getAdsHelper().showInterstitial();
        }

        //Ver si estamos abriendo un wallpaper determinado
        if (getIntent().getExtras() != null) {
            // Both extras must be present; with only a controller or only a wallpaper id, nothing
            // is opened.
            Intent intent = getIntent();
            String className = intent.getStringExtra("controller");
            String wallpaperId = intent.getStringExtra("wallpaperId");

            if (className != null && wallpaperId != null) {
                WallpaperActivity.startById(this, className, wallpaperId);
            }
        }

        // Created after the pager has its adapter and the tabs are linked, since the helper
        // receives both views.
        tabIndicator = new TabIndicatorHelper(tabLayout, viewPager);
        tabIndicator.setEnabled(true);
    }

    @Override
    protected boolean shouldShowBanner() {
        return true;
    }
}
